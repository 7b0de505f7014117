/*
 * Time picker dialog whose minute spinner steps in 15-minute slots. onCreate finds the framework
 * TimePicker and its hour and minute NumberPickers by their system ids, limits the hours in
 * 24-hour view from MinMaxTimes, and then relabels the minute spinner. The spinner therefore
 * reports a slot index from 0 to 3 rather than minutes. For that reason TimePickerFragment divides
 * its starting minute by the interval, and multiplies the chosen index back before passing it to
 * its listener.
 */
package com.elderex.controls;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.elderex.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AnyTimePicker extends TimePickerDialog
{
    // timepicker interval in minutes
    public static final int  TIME_PICKER_INTERVAL=15;
    /**
     * Step used by updateMinuteDisplay to build the spinner range and labels.
     */
    static final int increment=TIME_PICKER_INTERVAL;
    private boolean                 mIgnoreEvent       = false;
    private TimePicker mTimePicker;
    private OnTimeSetListener mCallBack;
    private MinMaxTimes times;
    private TimePicker pickStartTime;

    public AnyTimePicker(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView, int cancelString, MinMaxTimes times)
    {
        super(context, callBack, hourOfDay, minute, is24HourView);
        mCallBack = callBack;

        // Both buttons route to this dialog's own onClick, so the override decides the result. The
        // negative label is cancelString, which is R.string.anytime when the short constructor is
        // used.
        setButton(TimePickerDialog.BUTTON_POSITIVE, getContext().getText(R.string.set), this);
        setButton(TimePickerDialog.BUTTON_NEGATIVE, getContext().getText(cancelString), this);

        this.times = times;

        setTitle(R.string.set_time);
    }

    public AnyTimePicker(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView)
    {
        this(context, callBack, hourOfDay, minute, is24HourView, R.string.anytime, new MinMaxTimes());
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (which == TimePickerDialog.BUTTON_POSITIVE)
        {
            // mTimePicker is only set in onCreate; if it is still null, the positive click reports
            // nothing.
            if (mCallBack != null && mTimePicker != null)
            {
                mTimePicker.clearFocus();
                // The minute passed on is the spinner's slot index, not minutes.
                mCallBack.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(),mTimePicker.getCurrentMinute());
            }
        }
        else
        {
            // Any button other than the positive one cancels the dialog.
            cancel();
        }
    }

   @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // Look up the internal TimePicker and its spinners by their framework ids
            Resources res = Resources.getSystem();
            // If a framework id is not found, getIdentifier returns 0, and the lookups or the
            // casts below fail into the catch.
            mTimePicker = (TimePicker) this.findViewById(res.getIdentifier("timePicker", "id", "android"));
            int m = res.getIdentifier("minute", "id", "android");

            int h = res.getIdentifier("hour", "id", "android");

            NumberPicker mMinuteSpinner = (NumberPicker) mTimePicker.findViewById(m);
            NumberPicker mHourSpinner = (NumberPicker) mTimePicker.findViewById(h);

            // Default MinMaxTimes gives hours 0 to 23; minMinute and maxMinute are not applied
            // here. The 12-hour view keeps its own 1 to 12 hours.
            if (mTimePicker.is24HourView())
            {
                mHourSpinner.setMinValue(times.minHour);
                mHourSpinner.setMaxValue(times.maxHour);
            }

            List<String> displayedValues = new ArrayList<>();
            List<Integer> Values = new ArrayList<>();
            updateMinuteDisplay(mMinuteSpinner, mHourSpinner, displayedValues, Values);
        }
        catch (Exception e)
        {
            // A failed lookup is only printed, so the dialog still shows with the stock minute
            // spinner.
            e.printStackTrace();
        }
    }

    /**
     * Appends to the lists it is given, so callers pass empty lists.
     */
    public void updateMinuteDisplay(NumberPicker mMinuteSpinner, NumberPicker mHourSpinner, List<String> displayedValues, List<Integer> Values)
    {
        int min = 0;
        // With an interval of 15, 60/15 = 4.0, which rounds to 4, giving max 60, indices 0 to 3
        // and the labels 00, 15, 30, 45. With 25, 2.4 rounds to 2, giving max 50 and the labels 00
        // and 25.
        int max = Math.round(((float) 60 / increment)) * increment;
        mMinuteSpinner.setMinValue(min);
        mMinuteSpinner.setMaxValue((max / increment) - 1);

        // Adds one label per index, max/increment in all, matching the spinner range that
        // setDisplayedValues must cover.
        for (int i = 0; i < max; i += increment) {
            displayedValues.add(String.format("%02d", i));
            Values.add(i);
        }

        mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[0]));

    }

    /**
     * Picker bounds; defaults are 0 to 23 hours and 0 to 60 minutes.
     */
    public static class MinMaxTimes
    {
        public int minHour = 0;
        public int minMinute = 0;
        public int maxHour = 23;
        public int maxMinute = 60;

        /**
         * Returns the defaults; callers change the public fields afterwards.
         */
        public static MinMaxTimes newInstance()
        {
            return new MinMaxTimes();
        }
    }

    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
    {
        /**
         * -1 means the value was not set, and onCreateDialog then falls back to the current time.
         */
        private int mHour = -1, mMinute = -1, cancelString = R.string.anytime;
        private OnTimeSetListener listener;
        private AnyTimePicker.MinMaxTimes minMaxTimes;

        /**
         * The short form keeps the earlier cancelString and minMaxTimes.
         */
        public void setInformation(int hour, int minute, OnTimeSetListener listen)
        {
            mHour = hour;
            mMinute = minute;
            listener = listen;
        }

        public void setInformation(int hour, int minute, OnTimeSetListener listen, int cancelstring, AnyTimePicker.MinMaxTimes minmaxTimes)
        {
            mHour = hour;
            mMinute = minute;
            listener = listen;
            cancelString = cancelstring;
            minMaxTimes = minmaxTimes;
        }

        public void seterTitle(String title){

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = mHour == -1 ? c.get(Calendar.HOUR_OF_DAY) : mHour;
            // The minute spinner holds interval slots, so the minute goes in as its slot index
            int minute = (mMinute == -1 ? c.get(Calendar.MINUTE) : mMinute) / TIME_PICKER_INTERVAL;

            // Create a new instance of TimePickerDialog and return it
            return new AnyTimePicker(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()), cancelString,
                    minMaxTimes != null ? minMaxTimes : new MinMaxTimes());
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            // The minute spinner holds an interval index, convert it back to minutes
            if (listener != null)
                listener.onTimeSet(view, hourOfDay, minute * TIME_PICKER_INTERVAL);
       }
    }
}
