// Stand-in for the betterpickers NumberPickerBuilder: sets up and shows a NumberPickerDialogFragment.
package com.doomonafireball.betterpickers.numberpicker;

import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class NumberPickerBuilder {
	private FragmentManager manager;
	private int minNumber, maxNumber;
	private String labelText;
	private final List<NumberPickerDialogFragment.NumberPickerDialogHandler> handlers =
			new ArrayList<NumberPickerDialogFragment.NumberPickerDialogHandler>();

	public NumberPickerBuilder setFragmentManager(FragmentManager manager) {
		this.manager = manager;
		return this;
	}

	public NumberPickerBuilder setMinNumber(int minNumber) {
		this.minNumber = minNumber;
		return this;
	}

	public NumberPickerBuilder setMaxNumber(int maxNumber) {
		this.maxNumber = maxNumber;
		return this;
	}

	/** Ignored: the platform picker has no sign. */
	public NumberPickerBuilder setPlusMinusVisibility(int visibility) {
		return this;
	}

	/** Ignored: the platform picker picks whole numbers only. */
	public NumberPickerBuilder setDecimalVisibility(int visibility) {
		return this;
	}

	public NumberPickerBuilder setLabelText(String labelText) {
		this.labelText = labelText;
		return this;
	}

	/** Ignored: the dialog uses the platform style. */
	public NumberPickerBuilder setStyleResId(int styleResId) {
		return this;
	}

	public NumberPickerBuilder addNumberPickerDialogHandler(NumberPickerDialogFragment.NumberPickerDialogHandler handler) {
		handlers.add(handler);
		return this;
	}

	/**
	 * Calls show even when no fragment manager was set, unlike betterpickers, which logs an error
	 * and returns without showing.
	 */
	public void show() {
		NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
		fragment.minNumber = minNumber;
		fragment.maxNumber = maxNumber;
		fragment.labelText = labelText;
		fragment.handlers.addAll(handlers);
		fragment.show(manager, "number_dialog");
	}
}
