package com.elderex.library;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Each booking has its own booking id. This ID is only unique within the
 * restaurant when viewed.
 */
public class Booking implements Serializable {
	public Booking() {
	}

	/**
	 * Reads the part of Time after the first colon, so "09:30" gives 30; with no colon it gives 0.
	 */
	@SuppressWarnings("deprecation")
	public int getMinute() {
		if (Time.split(":").length > 1) {
			return Integer.parseInt(Time.split(":")[1]);
		}
		return 0;
	}

	/**
	 * Reads the part of Time before the first colon, so "09:30" gives 9. That part must be digits
	 * or parseInt throws.
	 */
	@SuppressWarnings("deprecation")
	public int getHour() {
		if (Time.split(":").length > 0) {
			return Integer.parseInt(Time.split(":")[0]);
		}
		return 0;
	}

	public static Booking create(String Restaurantid, int BookingID, String RestaurantName,
	                             String RestaurantVicinity, int Num_of_Guests, int Day, int Month,
	                             int Year, String Time, int State) {
		Booking b = new Booking();

		b.BookingID = BookingID;
		b.RestaurantID = Restaurantid;
		b.Restaurant = RestaurantName;
		b.Vicinity = RestaurantVicinity;
		b.Num_of_Guests = Num_of_Guests;
		b.Day = Day;
		b.Month = Month;
		b.Year = Year;
		b.Time = Time;
		b.State = State;

		return b;
	}

	/**
	 * Any failure, including an unparseable booking_time, is logged and gives null. A missing "id"
	 * becomes -1. Month comes from Calendar and is zero-based, so January is 0.
	 */
	public static Booking jsonToBooking(JSONObject json) {
		try {
			Booking result = new Booking();
			result.BookingID = Integer.parseInt(json.optString("id", "-1"));
			result.Restaurant = json.optString("restaurant_name");
			result.Vicinity = json.optString("address");
			result.RestaurantID = json.optString("restaurant_id");
			result.Num_of_Guests = json.optInt("guests");
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			Date date = format.parse(json.optString("booking_time"));
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			result.Day = cal.get(Calendar.DAY_OF_MONTH);
			result.Month = cal.get(Calendar.MONTH);
			result.Year = cal.get(Calendar.YEAR);
			// Zero-padded 24-hour time, e.g. 9:05 becomes "09:05", matching what getHour and
			// getMinute split.
			result.Time = new DecimalFormat("00").format(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
					new DecimalFormat("00").format(cal.get(Calendar.MINUTE));
			String status = json.optString("status");

			// Status "A" maps to 1 and "P" to 0; any other value, including a missing one, gives
			// -1.
			if (status.equals("A")) {
				result.State = 1;
			} else if (status.equals("P")) {
				result.State = 0;
			} else {
				result.State = -1;
			}

			return result;
		} catch (Exception ex) {
			Logger.getLogger(Place.class.getName()).log(Level.SEVERE, null, ex);
		}

		return null;
	}

	@Override
	public boolean equals(Object o) {
		boolean same = false;
		if (o instanceof Booking) {
			// Two bookings match on BookingID plus RestaurantID; this booking's RestaurantID must
			// not be null.
			same = BookingID == ((Booking) o).BookingID && RestaurantID.equals(((Booking) o).RestaurantID) ? true : false;
		}
		return same;
	}

	/**
	 * Digits are joined without separators and Day appears twice. For example, BookingID 12, Day
	 * 3, RestaurantID "R", Month 4 and Year 99 give "123R3499".
	 */
	public String getUniqueBookingID() {
		return String.valueOf(BookingID) + String.valueOf(Day) + String.valueOf(RestaurantID) + String.valueOf(
				Day) + String.valueOf(Month) + String.valueOf(Year);
	}

	/**
	 * This is the restaurant ID associated with this booking.
	 */
	public String RestaurantID = "";
	/**
	 * This is the Restaurant name, used for display purposes.
	 */
	public String Restaurant = "";

	/**
	 * This is the restaurant vicinity, used for display purposes.
	 */
	public String Vicinity = "";

	/**
	 * This is the number of guests invited to this booking
	 */
	public int Num_of_Guests = 0;

	/**
	 * Booking start date
	 */
	public int Day = 0;
	/**
	 * Booking start month
	 */
	public int Month = 0;
	/**
	 * Booking start year
	 */
	public int Year = 0;


	/**
	 * Booking start time represented as string
	 */
	public String Time = "";

	/**
	 * BookingID associated with the restaurant.
	 */
	public int BookingID;

	/**
	 * This specifies the state of the booking
	 */
	public int State = 0;

	public boolean ignore = false;

	public boolean isCancelled = false;

	public boolean smoking = false;

	public boolean outdoor = false;
}
