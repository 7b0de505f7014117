package com.elderex.library;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

public class Phones {
	private static final String DEFAULT_COUNTRY = "GB";

	/**
	 * E.164 form of number, read in the SIM's (else the network's, else the default) country.
	 * A number that can't be parsed comes back as given.
	 */
	public static String getInternationalNumber(String number, Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = tm.getSimCountryIso();
		if (country == null || country.isEmpty()) country = tm.getNetworkCountryIso();
		if (country == null || country.isEmpty()) country = DEFAULT_COUNTRY;
		String international = PhoneNumberUtils.formatNumberToE164(number, country.toUpperCase());
		return international == null ? number : international;
	}
}
