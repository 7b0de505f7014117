package com.elderex.fragments;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.elderex.library.Place;
import com.elderex.library.RestaurantFinder;
import com.elderex.library.UserData;
import com.elderex.tools.MathOps;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Finds restaurants around the user's last known location, or around a chosen location. The
 * search runs in the background; FindRestaurants then fills topRestaurants on the UI thread.
 * Subclasses connect mLocationClient in onStart; a connection starts a search.
 */
public abstract class BaseRestaurantFinderFragment extends HomeFragment implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	private static final String API_KEY = "YOUR_GOOGLE_API_KEY";

	protected LocationClient mLocationClient;
	protected ArrayList<Place> topRestaurants = new ArrayList<Place>();
	// The last search result; null when the search failed or there was no location
	private ArrayList<Place> lastResult;

	// Search parameters, as RestaurantFinder.findPlaces takes them ("" = any)
	protected String location = "";
	protected String keyword = "";
	protected String cuisine = "";
	protected String price = "";
	protected String time = "";
	protected boolean closest = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLocationClient = new LocationClient(getActivity(), this, this);
	}

	@Override
	public void onStop() {
		if (mLocationClient != null)
			mLocationClient.disconnect();
		super.onStop();
	}

	/**
	 * Fills topRestaurants from the last search result, nearest first when closest is set.
	 */
	public void FindRestaurants(boolean closest) {
		topRestaurants.clear();
		if (lastResult != null)
			topRestaurants.addAll(lastResult);
		if (closest) {
			Collections.sort(topRestaurants, new Comparator<Place>() {
				@Override
				public int compare(Place a, Place b) {
					return a.getDistance().compareTo(b.getDistance());
				}
			});
		}
	}

	/**
	 * Searches around a location picked in SearchActivity; "" goes back to the user's own.
	 */
	public void setLocation(String result) {
		location = result;
		search();
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		Location last = mLocationClient.getLastLocation();
		if (last != null) {
			UserData.setLatitude(last.getLatitude());
			UserData.setLongitude(last.getLongitude());
		}
		search();
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// The stored location, if any, is still used.
		search();
	}

	/**
	 * True when there is somewhere to search: a chosen location or a stored position.
	 */
	protected boolean hasLocation() {
		return !"".equals(location) || UserData.getLatitude() != 0
				|| UserData.getLongitude() != 0;
	}

	protected void search() {
		if (!hasLocation()) {
			lastResult = null;
			FindRestaurants(closest);
			return;
		}
		final double lat = UserData.getLatitude();
		final double lng = UserData.getLongitude();
		final String fKeyword = keyword, fCuisine = cuisine, fPrice = price, fTime = time, fLocation = location;
		new AsyncTask<Void, Void, ArrayList<Place>>() {
			@Override
			protected ArrayList<Place> doInBackground(Void... params) {
				ArrayList<Place> found = new RestaurantFinder(API_KEY).findPlaces(lat, lng,
						fKeyword, fCuisine, fPrice, fTime, fLocation);
				if (found == null)
					return null;
				// Entries that failed to parse are null. Distances are from the user, in miles,
				// and only when the user's position is known.
				boolean located = lat != 0 || lng != 0;
				ArrayList<Place> places = new ArrayList<Place>();
				DecimalFormat df = new DecimalFormat("0.0");
				for (Place p : found) {
					if (p == null)
						continue;
					if (located) {
						double d = MathOps.distFrom(lat, lng, p.getLatitude(), p.getLongitude(),
								MathOps.eUnits.miles);
						p.setDistance(d);
						p.setStringDistance(df.format(d) + " miles");
					}
					places.add(p);
				}
				return places;
			}

			@Override
			protected void onPostExecute(ArrayList<Place> places) {
				lastResult = places;
				// The fragment may have left its activity meanwhile.
				if (isAdded())
					FindRestaurants(closest);
			}
		}.execute();
	}
}
