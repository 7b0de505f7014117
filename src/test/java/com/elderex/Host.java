package com.elderex;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderex.backend.Backend;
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
}
