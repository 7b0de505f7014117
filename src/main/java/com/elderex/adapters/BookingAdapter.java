/*
 * Shows a user's bookings as list rows, with the status coloured and past bookings greyed out. The
 * constructor filters out ignored bookings into a private copy, and every position refers to that
 * copy. getView reuses rows through a ViewHolder stored in the row's tag. It builds each booking's
 * date from its day, month, year, hour and minute, and compares that date with the current time.
 * getCurrentCount applies the same date test to count upcoming bookings that are not rejected or
 * cancelled.
 */
package com.elderex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elderex.android.R;
import com.elderex.library.Booking;
import com.elderex.media.Text;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BookingAdapter extends BaseAdapter {

	/**
	 * Holds the row's child views so that a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder {
		public TextView tvTitle;
		public TextView tvDate;
		public TextView tvTime;
		public TextView tvPlace;
		public TextView tvGuest;
		public TextView tvStatus;
	}

	/**
	 * Contains only bookings whose ignore flag was false, so its indices can differ from those of
	 * the caller's list.
	 */
	public List<Booking> bookings = new ArrayList<Booking>();

	private Context context;

	public BookingAdapter(Context context, List<Booking> bookings) {
		// Copies the references into a new list, so later changes to the caller's list do not
		// reach the adapter.
		for (Booking booking : bookings) {
			if (booking.ignore)
				continue;
			this.bookings.add(booking);
		}
		this.context = context;
	}

	@Override
	public int getCount() {
		return bookings.size();
	}

	@Override
	public Object getItem(int position) {
		return bookings.get(position);
	}

	public Booking getBooking(int position) {
		return bookings.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Counts bookings that are in the future and have a State of 0 or more. For example, a State 0
	 * booking tomorrow is counted, while a State -1 booking tomorrow or a State 1 booking
	 * yesterday is not.
	 */
	public int getCurrentCount() {
		int count = 0;
		for (Booking booking : bookings) {

			// The calendar starts at the current instant, so seconds and milliseconds carry over
			// from now. Month goes straight into the zero-based Calendar.MONTH field.
			java.util.Calendar calendar = java.util.Calendar.getInstance();
			calendar.set(Calendar.MONTH, booking.Month);
			calendar.set(Calendar.YEAR, booking.Year);
			calendar.set(Calendar.DATE, booking.Day);
			calendar.set(Calendar.HOUR_OF_DAY, booking.getHour());
			calendar.set(Calendar.MINUTE, booking.getMinute());
			Date date = calendar.getTime();
			boolean isOld = date.before(Calendar.getInstance().getTime());

			// Ignore old dates and Rejected bookings from count:
			if (!isOld && booking.State >= 0)
				count++;
		}
		return count;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		final Booking booking = getBooking(position);
		ViewHolder holder = null;
		String status = "";

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.item_booking, null);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) view
					.findViewById(R.id.tv_restaurant_title);
			holder.tvDate = (TextView) view.findViewById(R.id.tv_date);
			holder.tvTime = (TextView) view.findViewById(R.id.tv_time);
			holder.tvPlace = (TextView) view.findViewById(R.id.tv_vicinity);
			holder.tvGuest = (TextView) view.findViewById(R.id.tv_number_guests);
			holder.tvStatus = (TextView) view.findViewById(R.id.tv_status);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.set(Calendar.MONTH, booking.Month);
		calendar.set(Calendar.YEAR, booking.Year);
		calendar.set(Calendar.DATE, booking.Day);
		calendar.set(Calendar.HOUR_OF_DAY, booking.getHour());
		calendar.set(Calendar.MINUTE, booking.getMinute());
		Date date = calendar.getTime();
		
		// Any State other than -1, -2 or 1, including 0, falls to default and shows as pending.
		switch (booking.State) {
		default:
			// Pending
			status = Text.t(context, R.string.pending);
			holder.tvStatus.setTextColor(context.getResources().getColor(R.color.dark_gray));
			break;
		case -1:
			// Rejected
			status = Text.t(context, R.string.rejected);
			holder.tvStatus.setTextColor(Color.RED);
			break;
		case -2:
			// Cancelled
			status = Text.t(context, R.string.cancelled);
			holder.tvStatus.setTextColor(Color.RED);
			break;
		case 1:
			// Confirmed
			status = Text.t(context, R.string.confirmed);
			holder.tvStatus.setTextColor(Color.GREEN);
			break;
		}
		
		// isCancelled overrides the State result. For example, State 1 with isCancelled set shows
		// cancelled in red, not confirmed in green.
		if(booking.isCancelled) {
			status = Text.t(context, R.string.cancelled);
			holder.tvStatus.setTextColor(Color.RED);
		}
			
		holder.tvTitle.setText(booking.Restaurant);
		holder.tvDate.setText(DateFormat.getLongDateFormat(context).format(date));
		holder.tvTime.setText(booking.Time);
		holder.tvPlace.setText(booking.Vicinity);
		holder.tvGuest.setText(Text.t(context,
				R.string.guests) + " " + booking.Num_of_Guests + " ");
		holder.tvStatus.setText(status);
		
		// This runs after the status colour is chosen, so a past booking's status is repainted
		// whitesmoke whatever its state.
		boolean isOld = date.before(Calendar.getInstance().getTime());
		holder.tvTitle.setTextColor(context.getResources().getColor(
				isOld ? R.color.whitesmoke : R.color.dark_gray));
		holder.tvDate.setTextColor(context.getResources().getColor(
				isOld ? R.color.whitesmoke : R.color.dark_gray));
		holder.tvTime.setTextColor(context.getResources().getColor(
				isOld ? R.color.whitesmoke : R.color.dark_gray));
		holder.tvPlace.setTextColor(context.getResources().getColor(
				isOld ? R.color.whitesmoke : R.color.dark_gray));
		holder.tvGuest.setTextColor(context.getResources().getColor(
				isOld ? R.color.whitesmoke : R.color.dark_gray));
		if (isOld)
			holder.tvStatus.setTextColor(context.getResources().getColor(
					R.color.whitesmoke));

		return view;
	}
}
