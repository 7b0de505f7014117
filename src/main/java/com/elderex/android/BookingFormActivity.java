/*
 * Collects a restaurant booking and sends it through RestAPI.Add_Booking. The static restaurant
 * supplies which seating options are shown and its opening and closing times. Populate fills the
 * form with today's date and the current time and wires the pickers. The time listener checks the
 * picked time against those hours and stores the verdict as the time view's tag. The submit
 * handler reads that tag to decide between sending the booking and showing a "not open" message.
 */
package com.elderex.android;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.elderex.adapters.AdvSpinnerAdapter;
import com.elderex.controls.AnyTimePicker;
import com.elderex.controls.FadingActionBarHelper;
import com.elderex.library.APIListener;
import com.elderex.library.Place;
import com.elderex.library.RResponse;
import com.elderex.library.RestAPI;
import com.elderex.library.User;
import com.elderex.media.Colorer;
import com.elderex.media.SystemBarTintManager;
import com.elderex.media.Text;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BookingFormActivity extends FragmentActivity {
	/**
	 * Must be assigned before this activity is created, because onCreate reads its booking flags
	 * and name without a null check.
	 */
	public static Place restaurant;
	/**
	 * Rebuilt from the restaurant's times on each tap of the time view and read later by
	 * TimeSetListener, so a tap must come before any time is set.
	 */
	protected AnyTimePicker.MinMaxTimes mmTimes;

	private int paramDate;
	/**
	 * Month is stored 1-based, unlike Calendar, and is shifted back by one when handed to the date
	 * picker.
	 */
	private int paramMonth;
	private int paramYear;
	private String paramStringTime;
	protected int paramGuestNo;
	private boolean paramIndoor;
	private boolean paramOutdoor;
	private boolean paramSmoking;
	private boolean paramNonSmoking;

	private Date paramTime = null;

	private TextView mDate;
	private TextView mTime;
	private Spinner mGuests;
	private CheckBox mIndoor;
	private CheckBox mOutdoor;
	private CheckBox mSmoking;
	private CheckBox mNonSmoking;
	private Button mSubmit;

    private Bundle mArguments;
    private FadingActionBarHelper mFadingHelper;

    private  Bundle bundle;
	private int mStackLevel;

	/**
	 * Holds the moment Populate ran and serves as the lower bound for picked dates.
	 */
	private Calendar cal;
	private int UserId;

    
    @Override
    public void onSaveInstanceState(Bundle bundle) {
       super.onSaveInstanceState(bundle);
       if (bundle != null)
       {
    	  bundle.putInt("Profile_Data_id", UserId);
       }
    }    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    	setContentView(R.layout.fragment_booking);

		// Intent extras win over saved state; saved state is consulted only when the intent
		// carries no extras at all.
		Bundle bundle = getIntent().getExtras();
		if (bundle == null)
			bundle = savedInstanceState;
		if (bundle != null)
		{
			if (bundle.containsKey("Profile_Data_id"))
				UserId = bundle.getInt("Profile_Data_id", 0);
		}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	SystemBarTintManager mTint = new SystemBarTintManager(this);
        	mTint.setStatusBarTintEnabled(true);
        	mTint.setStatusBarTintColor(getResources().getColor(R.color.neebbletheme_color));
        }
		mDate = (TextView)findViewById(R.id.tv_date);
		mTime = (TextView)findViewById(R.id.tv_time);
		mGuests = (Spinner)findViewById(R.id.sp_no_guest);
		TextView tvPreference = (TextView) findViewById(R.id.rb_no_pref);
		mIndoor = (CheckBox)findViewById(R.id.rb_indoor);
		mOutdoor = (CheckBox)findViewById(R.id.rb_outdoor);
		mSmoking= (CheckBox)findViewById(R.id.rb_smoking);
		mNonSmoking = (CheckBox)findViewById(R.id.rb_non_smoking);
		mSubmit = (Button) findViewById(R.id.bt_submit);
		mIndoor.setVisibility(restaurant.booking_indoor ? View.VISIBLE: View.GONE);
		mOutdoor.setVisibility(restaurant.booking_outdoor ? View.VISIBLE: View.GONE);
		mSmoking.setVisibility(restaurant.booking_smoking ? View.VISIBLE: View.GONE);
		mNonSmoking.setVisibility(restaurant.booking_non_smoking ? View.VISIBLE: View.GONE);
		// The preference label shows only if at least one of the four options is offered.
		tvPreference.setVisibility(restaurant.booking_indoor || restaurant.booking_outdoor || restaurant.booking_smoking || restaurant.booking_non_smoking ? View.VISIBLE: View.GONE);

		getActionBar().setTitle(Text.t(this, R.string.book) + " - " + restaurant.getName());

		mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is set once a time was picked; true marks a time outside opening hours
				if (mTime.getTag() !=null && !(mTime.getTag() != null && mTime.getTag().equals(true))) {
					// Parts are not zero-padded, so month 3 and day 5 give year-3-5.
					String d = paramYear + "-" + paramMonth + "-" + paramDate;
					String t = mTime.getText().toString();

					// Outdoor and smoking are sent as 1 or 0, and the guest count is parsed from
					// the spinner's text, which is "1" to "30".
					new RestAPI(BookingFormActivity.this)
					.Add_Booking(User.self, BookingFormActivity.restaurant, d + " " + t,
							Integer.valueOf(mGuests.getSelectedItem().toString()),
							mOutdoor.isChecked() ? 1 : 0,
									mSmoking.isChecked() ? 1 : 0,
											new APIListener() {
						@Override
						public void APICallback(RResponse responce) {
							Toast.makeText(BookingFormActivity.this,
									Text.t(BookingFormActivity.this, R.string.your_booking_was_sent_to_the_restaurant), Toast.LENGTH_SHORT).show();
						} } );

					// The activity closes right after issuing the request, and the callback's
					// toast uses this activity as its context.
					finish();
				} else {
					Toast.makeText(BookingFormActivity.this,
							Text.t(BookingFormActivity.this, R.string.restaurant_is_not_open_at_the_requested_time), Toast.LENGTH_SHORT).show();
				}
			}
		});

		Populate();
	}

	
	@SuppressLint("NewApi")
	private void Populate()
	{
		cal = Calendar.getInstance();
		Date now = cal.getTime();
		paramDate = cal.get(java.util.Calendar.DATE);
		paramMonth = cal.get(java.util.Calendar.MONTH) + 1;
		paramYear = cal.get(java.util.Calendar.YEAR);

		mDate.setText(DateFormat.getLongDateFormat(this).format(now));
		mTime.setText(new SimpleDateFormat("HH:mm").format(now));


		mDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		 		CalendarDatePickerDialog cdpd = CalendarDatePickerDialog.newInstance(new CalendarDatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
						Calendar c = Calendar.getInstance();
						c.set(Calendar.MONTH, monthOfYear);
						c.set(Calendar.YEAR, year);
						c.set(Calendar.DATE, dayOfMonth);
						// c keeps the current time of day, so picking today lands after cal and is
						// accepted; only earlier days fail the check below.
						Date date = c.getTime();
						// A picked date before the form opened is ignored and the previous
						// selection stays.
						if (date.before(cal.getTime())) return;
						paramMonth = (monthOfYear + 1);
						paramYear = year;
						paramDate = dayOfMonth;

						mDate.setText(DateFormat.getLongDateFormat(BookingFormActivity.this).format(date));
						}
					}, paramYear, paramMonth - 1, paramDate);
		 
		 		cdpd.setCancelable(true);
		 		if (cal.get(Calendar.MONTH) == 12) {
		 			cdpd.setYearRange(cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.YEAR) + 1);
		 		} else {
		 			cdpd.setYearRange(cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.YEAR) + 1);
		 		}
		 		cdpd.show(getSupportFragmentManager(), "dialog");
			}
		});

		mTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				int hour = -1;
				int minute = -1;

				// Reopens the picker at the previously chosen time; otherwise it starts at the
				// current time.
				if (paramTime != null && paramStringTime != getResources().getString(R.string.anytime)) {
					if (paramStringTime != "") {
						hour = Integer.valueOf(paramStringTime.split(":")[0]);
						minute = Integer.valueOf(paramStringTime.split(":")[1]);
					}
				} else {
					Calendar c = Calendar.getInstance();
					hour = c.get(Calendar.HOUR_OF_DAY);
					minute = c.get(Calendar.MINUTE);
				}

				AnyTimePicker.TimePickerFragment newFragment = new BookingTimePickerFragment();
				mmTimes = new AnyTimePicker.MinMaxTimes();
				if (restaurant.OpeningTimes != null && !restaurant.OpeningTimes.isEmpty()) {
					try { 
						// Times are expected as "hours:minutes"; a malformed value is swallowed
						// and the MinMaxTimes defaults stay for that bound.
						String[] time = restaurant.OpeningTimes.split(":");
						mmTimes.minHour = Integer.parseInt(time[0]);
						mmTimes.minMinute = Integer.parseInt(time[1]);
					} catch (Exception ec) {
					}
				}
				if (restaurant.ClosureTimes != null && !restaurant.ClosureTimes.isEmpty()) {
					try { 
						String[] time = restaurant.ClosureTimes.split(":");
						mmTimes.maxHour = Integer.parseInt(time[0]);
						mmTimes.maxMinute = Integer.parseInt(time[1]);
					} catch (Exception ec) {
					}
				}
				newFragment.setInformation(hour, minute, TimeSetListener, R.string.cancel, new AnyTimePicker.MinMaxTimes());
				newFragment.show(getSupportFragmentManager(), "timePicker");
			}
		});

		List<String> guestCount = new ArrayList<String>();
		// Fills the list with the strings "1" to "30".
		for(int i=0; i < 30; i++) {
			guestCount.add(String.valueOf(i + 1));
		}
		mGuests.setAdapter(new AdvSpinnerAdapter(this, guestCount) {
			@Override
			public Spanned OnAmendTextView(Spanned text) {
				// The closed spinner shows "Guests: N", while the dropdown rows show the bare
				// number.
				return new SpannableString(BookingFormActivity.this.getResources().getString(R.string.guests) + ": " + text);
			}
			@Override
			public Spanned OnAmendTextDropDownView(Spanned text) {
				return new SpannableString(text);
			}
		});
		mGuests.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				paramGuestNo = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		// One listener serves all four checkboxes and tells them apart by identity.
		checked check = new checked();
		mIndoor.setOnCheckedChangeListener(check);
		mOutdoor.setOnCheckedChangeListener(check);
		mSmoking.setOnCheckedChangeListener(check);
		mNonSmoking.setOnCheckedChangeListener(check);
		mGuests.setSelection(0);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish(); return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

 	// Implement OnTimeSetListener to listen for time being set
	private TimePickerDialog.OnTimeSetListener TimeSetListener =
			new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, minute);
			paramTime = c.getTime();
			if (mTime == null) {
				paramStringTime = getString(R.string.anytime);
			} else {
				paramStringTime = pad(hourOfDay) + ":" + pad(minute);
			}
			boolean invalidtime = false;
			// Closing hour before opening hour means the restaurant closes after midnight
			boolean closesLate = mmTimes.minHour > mmTimes.maxHour; 
			// Closing is exclusive and opening inclusive: with 09:00 to 17:30, 17:29 is valid and
			// both 17:30 and 08:59 are red.
			if ( (hourOfDay < mmTimes.minHour && !closesLate) || (hourOfDay == mmTimes.minHour && minute < mmTimes.minMinute) ||
					(hourOfDay > mmTimes.maxHour && !closesLate) || (hourOfDay == mmTimes.maxHour && minute >= mmTimes.maxMinute) ||
					(closesLate && hourOfDay < mmTimes.minHour && hourOfDay > mmTimes.maxHour) ) {
				mTime.setTextColor(Colorer.c(getBaseContext(), R.color.red));
				invalidtime = true;
			} else {
				mTime.setTextColor(Colorer.c(getBaseContext(), R.color.dark_gray));
			} 
			mTime.setTag(invalidtime);
			mTime.setText(paramStringTime);

		}
	};

	/**
	 * Left-pads to two digits, so 7 gives "07" and 10 gives "10".
	 */
	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	/**
	 * Cancelling does nothing here, so the time view keeps its text and tag.
	 */
	public static class BookingTimePickerFragment extends AnyTimePicker.TimePickerFragment {
		@Override
		public void onCancel(DialogInterface dialog) { }
	}

	private class checked implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// These four fields only mirror the checkbox states.
			if (buttonView == mIndoor) {
		    	paramIndoor=isChecked;
		    } else if (buttonView == mOutdoor) {
		    	paramOutdoor=isChecked;
		    } else if (buttonView == mSmoking) {
		    	paramSmoking=isChecked;
		    } else if (buttonView == mNonSmoking) {
		    	paramNonSmoking=isChecked;
		    }
		}
	}
   
}
