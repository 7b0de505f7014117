// Stand-in for the betterpickers NumberPickerDialogFragment: a dialog with the platform
// NumberPicker between the min and max numbers; OK hands the number to the handlers.
package com.doomonafireball.betterpickers.numberpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

public class NumberPickerDialogFragment extends DialogFragment {

	public interface NumberPickerDialogHandler {
		void onDialogNumberSet(int reference, int number, double decimal, boolean isNegative, double fullNumber);
	}

	int minNumber, maxNumber;
	String labelText;
	final List<NumberPickerDialogHandler> handlers = new ArrayList<NumberPickerDialogHandler>();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final NumberPicker picker = new NumberPicker(getActivity());
		picker.setMinValue(minNumber);
		picker.setMaxValue(maxNumber);
		picker.setWrapSelectorWheel(false);
		return new AlertDialog.Builder(getActivity())
				.setTitle(labelText)
				.setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						picker.clearFocus();
						int number = picker.getValue();
						// Whole numbers only here: decimal is always 0 and isNegative false,
						// unlike the betterpickers dialog, whose keypad can enter decimals and a
						// sign.
						for (NumberPickerDialogHandler handler : handlers)
							handler.onDialogNumberSet(-1, number, 0, false, number);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
