package com.elderex.android.chat.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PublicMethods {
	/**
	 * Current local time as "yyyy-MM-dd HH:mm:ss", the form Message parses.
	 */
	public static String generateDateOnly() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
