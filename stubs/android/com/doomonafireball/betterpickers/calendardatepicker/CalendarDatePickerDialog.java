// Stand-in for the betterpickers CalendarDatePickerDialog: a dialog fragment that shows the
// platform DatePicker and reports the chosen date.
package com.doomonafireball.betterpickers.calendardatepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class CalendarDatePickerDialog extends DialogFragment {

	public interface OnDateSetListener {
		void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
	}

	private OnDateSetListener listener;
	private int year, monthOfYear, dayOfMonth;
	private int minYear = -1, maxYear = -1;

	public static CalendarDatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
		CalendarDatePickerDialog dialog = new CalendarDatePickerDialog();
		dialog.listener = listener;
		dialog.year = year;
		dialog.monthOfYear = monthOfYear;
		dialog.dayOfMonth = dayOfMonth;
		return dialog;
	}

	/**
	 * No range check here, unlike betterpickers, which throws IllegalArgumentException when
	 * endYear is not after startYear.
	 */
	public void setYearRange(int startYear, int endYear) {
		minYear = startYear;
		maxYear = endYear;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final DatePicker picker = new DatePicker(getActivity());
		if (minYear != -1) {
			Calendar c = Calendar.getInstance();
			c.set(minYear, Calendar.JANUARY, 1, 0, 0, 0);
			picker.setMinDate(c.getTimeInMillis());
			c.set(maxYear, Calendar.DECEMBER, 31, 23, 59, 59);
			picker.setMaxDate(c.getTimeInMillis());
		}
		picker.updateDate(year, monthOfYear, dayOfMonth);
		return new AlertDialog.Builder(getActivity())
				.setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						picker.clearFocus();
						if (listener != null)
							listener.onDateSet(CalendarDatePickerDialog.this, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
