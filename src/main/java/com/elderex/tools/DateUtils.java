package com.elderex.tools;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	public static boolean isToday(Date date) {
		return !date.before(startOfDay(0)) && date.before(startOfDay(-1));
	}

	/**
	 * True when date falls between the start of the day the given number of days ago and now.
	 */
	public static boolean isWithinDaysPast(Date date, int days) {
		return !date.before(startOfDay(days)) && !date.after(new Date());
	}

	// Local midnight that starts the day daysAgo days before today.
	private static Date startOfDay(int daysAgo) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return c.getTime();
	}
}
