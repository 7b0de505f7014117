package com.elderex.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elderex.library.RestaurantFinder;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.tools.AndroidMenu;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search screen with the search box in the action bar. Location mode (default) suggests places
 * through the Google Places autocomplete and returns the picked description; user mode
 * (KEY_SEARCHTYPE = SEARCHTYPE_USER) filters the friends list and returns the picked user.
 */
public class SearchActivity extends FragmentActivity {

	public static final String KEY_SEARCHRESULT = "SEARCHRESULT";
	public static final String KEY_SEARCHRESULT_EXT = "SEARCHRESULT_EXT";
	public static final String KEY_SEARCHTYPE = "SEARCHTYPE";
	public static final int SEARCHTYPE_LOCATION = 0;
	public static final int SEARCHTYPE_USER = 1;

	/**
	 * RecentChatsFragment reacts to this resultCode only.
	 */
	private static final int RESULT_USER = 154;

	/**
	 * Place description to Google place_id, read by RestaurantFinder to locate the search.
	 */
	public static Map<String, String> recentIds = new HashMap<String, String>();

	private static final String PLACES_PATH = "/maps/api/place/autocomplete/json?key=YOUR_GOOGLE_API_KEY&input=";

	private int searchType;
	private ArrayAdapter<String> adapter;
	private List<String> rows = new ArrayList<String>();
	private List<User> shownUsers = new ArrayList<User>();
	private PlacesTask placesTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		searchType = getIntent().getIntExtra(KEY_SEARCHTYPE, SEARCHTYPE_LOCATION);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onRowPicked(position);
			}
		});
		setContentView(list);

		showResults("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int hint = searchType == SEARCHTYPE_USER ? R.string.search_for_users : R.string.search_for_location;
		AndroidMenu.setupSearchActionView(this, menu, hint, new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				showResults(s.toString().trim());
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * User mode: friends whose username or a word of the name starts with the text. Location mode:
	 * "Current location" first, then the place suggestions once they arrive.
	 */
	private void showResults(String text) {
		rows.clear();
		if (searchType == SEARCHTYPE_USER) {
			shownUsers.clear();
			String t = text.toLowerCase(Locale.US);
			for (User u : UserData.getFriendList()) {
				boolean match = u.username.toLowerCase(Locale.US).startsWith(t);
				for (String word : u.getFullname().toLowerCase(Locale.US).split(" "))
					match = match || word.startsWith(t);
				if (match) {
					shownUsers.add(u);
					rows.add(u.getProfileName() + " (" + u.username + ")");
				}
			}
		} else {
			rows.add(getString(R.string.current_location));
			if (placesTask != null)
				placesTask.cancel(true);
			placesTask = null;
			if (text.length() > 1) {
				placesTask = new PlacesTask();
				placesTask.execute(text);
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void onRowPicked(int position) {
		Intent data = new Intent();
		if (searchType == SEARCHTYPE_USER) {
			User u = shownUsers.get(position);
			// The chat is keyed by username, so that is the name ConversationActivity needs.
			data.putExtra(KEY_SEARCHRESULT, u.username);
			data.putExtra(KEY_SEARCHRESULT_EXT, u.userid);
			setResult(RESULT_USER, data);
		} else {
			// "" means no location: the finder searches around the device.
			data.putExtra(KEY_SEARCHRESULT, position == 0 ? "" : rows.get(position));
			setResult(RESULT_OK, data);
		}
		finish();
	}

	/**
	 * Fetches the autocomplete predictions (description to place_id) for one text.
	 */
	private class PlacesTask extends AsyncTask<String, Void, Map<String, String>> {

		@Override
		protected Map<String, String> doInBackground(String... text) {
			Map<String, String> found = new LinkedHashMap<String, String>();
			try {
				URL url = new URL(RestaurantFinder.PLACES_ENDPOINT + PLACES_PATH + URLEncoder.encode(text[0], "UTF-8"));
				BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
				StringBuilder body = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null)
					body.append(line);
				reader.close();

				JSONArray predictions = new JSONObject(body.toString()).getJSONArray("predictions");
				for (int i = 0; i < predictions.length(); i++) {
					JSONObject p = predictions.getJSONObject(i);
					found.put(p.getString("description"), p.getString("place_id"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return found;
		}

		@Override
		protected void onPostExecute(Map<String, String> found) {
			recentIds.putAll(found);
			rows.addAll(found.keySet());
			adapter.notifyDataSetChanged();
		}
	}
}
