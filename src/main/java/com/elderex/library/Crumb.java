/*
 * Builds crumbs, a user's check-in or photo at a restaurant, from server JSON and renders their
 * time as relative text. jsonToCrumb fills the fields, prefixes image paths with RestAPI.ENDPOINT
 * and returns null when a required key is missing or visit_time does not parse. getTimeStamp reads
 * TimeStamp, which setTimeStamp can also fill from a US medium date string.
 */
package com.elderex.library;

import android.content.Context;
import android.graphics.Bitmap;

import com.elderex.android.R;
import com.elderex.media.Text;
import com.elderex.tools.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a crumb on the server. All crumbs have an associated user so no user information is
 * required here.
 */
public class Crumb {

	public static final String EMPTY = "~EMPTYCRUMB~";

	public static enum CrumbType {
		Picture,
		CheckIn
	}

	public String RestaurantID, RestaurantName, RestaurantVicinity, Message, DisplayName;

	public String Username;

	public String ImageUrl;

	public boolean Hidden = false;

	public boolean More = false;

	public String UserId;

	public String CrumbId;

	public Date TimeStamp;

	public int NoOfNeebbles;

	public String UserImageUrl;

	public Bitmap UserImage;

	public CrumbType Type = CrumbType.CheckIn;

	public boolean HasUserNeebbled;

	/**
	 * The keys name, address, id, crumb_id, username, visit_time and likes are required: getString
	 * or getJSONArray throws on a missing key, and the method logs it and returns null. The keys
	 * google_id, caption, displayname, image, type and photo are optional.
	 */
	public static Crumb jsonToCrumb(JSONObject json) {
		try {
			Crumb crumb = new Crumb();
			if (json.has("google_id")) {
				crumb.RestaurantID = json.getString("google_id");
			}
			crumb.RestaurantName = json.getString("name");
			crumb.RestaurantVicinity = json.getString("address");
			crumb.Message = json.optString("caption");
			crumb.UserId = json.getString("id");
			crumb.CrumbId = json.getString("crumb_id");
			crumb.Username = json.getString("username");
			crumb.DisplayName = json.optString("displayname");

			// Parsed in the device's default time zone, since no zone is set on the format.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			crumb.TimeStamp = format.parse(json.getString("visit_time"));
			if (!"".equals(json.optString("image", ""))) {
				crumb.UserImageUrl = RestAPI.ENDPOINT + json.getString("image");
			}
			// Each entry counts as one elderex. The current user's id in the list sets
			// HasUserNeebbled.
			JSONArray likes = json.getJSONArray("likes");
			crumb.NoOfNeebbles = likes.length();
			for (int i = 0; i < likes.length(); i++) {
				if (likes.getString(i).equals(User.self.userid)) {
					crumb.HasUserNeebbled = true;
				}
			}
			// Any type other than exactly "photo", including a missing one, yields CheckIn.
			crumb.Type = json.optString("type").equals("photo") ? CrumbType.Picture : CrumbType.CheckIn;
			if (json.has("photo")) {
				crumb.ImageUrl = RestAPI.ENDPOINT + json.optString("photo");
			}
			return crumb;
		} catch (JSONException ex) {
			Logger.getLogger(Place.class.getName()).log(Level.SEVERE, null, ex);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns false and leaves TimeStamp unchanged when the text does not match the US medium date
	 * style.
	 */
	public boolean setTimeStamp(String usTimestamp) {
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
		TimeZone tz = TimeZone.getDefault();
		df.setTimeZone(tz);

		try {
			TimeStamp = df.parse(usTimestamp);
			return true;
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
	}

	public String getTimeStamp(Context context) {
		TimeZone tz = TimeZone.getDefault();
		if (DateUtils.isToday(TimeStamp)) {
			// DST savings are subtracted from the current time before the age is measured.
			long current = System.currentTimeMillis() - tz.getDSTSavings();
			long secs = (current - TimeStamp.getTime()) / 1000;
			long mins;
			long hours;

			// For crumbs from today: 30 s gives a few seconds ago, 150 s is 2 minutes and gives a
			// few minutes ago, and 400 s gives 6 minutes ago. 90 minutes gives 1 hour ago and 150
			// minutes gives 2 with the hour_ago text.
			if (secs < 60) {
				return Text.t(context, R.string.a_few_seconds_ago);
			} else {
				mins = secs / 60;
			}
			if (mins < 3) {
				return Text.t(context, R.string.a_few_minutes_ago);
			} else if (mins < 60) {
				return String.valueOf((int) mins) + " " + Text.t(context, R.string.minutes_ago);
			} else {
				hours = mins / 60;
			}
			if (hours < 2) {
				return "1" + " " + Text.t(context, R.string.hour_ago);
			} else {
				return String.valueOf((int) hours) + " " + Text.t(context, R.string.hour_ago);
			}

		} else {
			// Older crumbs show yesterday when within one day back, otherwise a long date in the
			// default locale.
			if (DateUtils.isWithinDaysPast(TimeStamp, 1)) {
				return Text.t(context, R.string.yesterday);
			} else {
				DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
				return df.format(TimeStamp);
			}
		}
	}
}
