package com.elderex;

import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import com.elderex.backend.Backend;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceInter;
import com.elderex.library.User;
import com.elderex.library.RestAPI;
import com.elderex.library.RestaurantFinder;

/** Shared by the tests and the start: the replacement servers, and running the main looper as a phone would. */
public class Host {
	public static Backend backend;

	/** Starts the replacement backend once and points the app's settings at it. */
	public static Backend backend() {
		if (backend == null)
			backend = Backend.start();
		RestAPI.ENDPOINT = backend.url();
		RestaurantFinder.FINDER_ENDPOINT = backend.url();
		RestaurantFinder.PLACES_ENDPOINT = backend.url();
		return backend;
	}

	/** Calls the backend directly, as another phone would; returns the envelope's response, or null on code 1. */
	public static String call(String method, String... namesAndValues) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < namesAndValues.length; i += 2)
				body.append('&').append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8").replace("+", "%20"));
			HttpURLConnection c = (HttpURLConnection) new URL(backend().url() + "/" + method + ".php").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(body.toString().getBytes("UTF-8"));
			JSONObject envelope = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
			return envelope.getInt("code") == 1 ? null : envelope.getString("response");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A user name no earlier test has taken, starting with the prefix. */
	public static String name(String prefix) {
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	/** Registers a user on the backend (first name = username) and returns their id. */
	public static String register(String username, String password) {
		call("add_user", "username", username, "password", password, "first_name", username, "last_name", "Test");
		try {
			return new JSONObject(call("login", "username", username, "password", password)).getString("id");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Registers a user and makes them the signed-in user, as a finished sign-in leaves User.self. */
	public static User signedIn(String username, String password) {
		register(username, password);
		RResponse r = new RResponse();
		r.Responce = call("login", "username", username, "password", password);
		User.self = ResponceInter.RetrieveUser(r);
		User.self.password = password;
		return User.self;
	}

	/** The signed-in user's circle, loaded into OfflineData as the app loads it. */
	public static void circle() {
		RResponse r = new RResponse();
		r.Responce = call("get_circle", "user_id", User.self.userid);
		ResponceInter.RetrieveCircle(r, true);
	}

	/** Runs the main looper, in steps of fake and real time, until the condition holds; false on time-out. */
	public static boolean until(BooleanSupplier done, long seconds) {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean())
				return true;
			try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
		}
		return done.getAsBoolean();
	}

	/** The first view of the type at or under v, or null. */
	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	/** The texts of the text views under v that show on the screen, in layout order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getGlobalVisibleRect(new Rect()))
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** The texts of the shown text views under v, scrolled into sight or not (e.g. a pager's other page). */
	public static List<String> shown(View v) {
		List<String> out = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(shown(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** Clicks the first shown text view under v with the given text (a tab, a button); false if none. */
	public static boolean click(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return false;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (click(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/** Gives the phone an address book of these contacts (name, number, name, number, ...), as a phone's contacts provider does. */
	public static void contacts(String... namesAndNumbers) {
		AddressBook.entries = namesAndNumbers;
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
	}

	/** The contacts provider behind contacts(): contact i has id i + 1 and one number; no emails. */
	public static class AddressBook extends ContentProvider {
		static String[] entries = {};

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
				for (int i = 0; i < entries.length; i += 2)
					c.addRow(new Object[] { i / 2 + 1, entries[i], "1" });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { "data1" });
			if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
				c.addRow(new Object[] { entries[(Integer.parseInt(args[0]) - 1) * 2 + 1] });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
