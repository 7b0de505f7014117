/*
 * Builds the restaurant-finder screen on top of the base fragment's search. The filter widgets
 * only write the inherited keyword, cuisine, price, time and closest fields, and the find button
 * then calls search. search and FindRestaurants are overridden to set and clear the searching flag
 * around the base work. Each change calls showState, which refreshes the adapter over the shared
 * topRestaurants list and shows the spinner, the list or an empty pane. The location comes from
 * SearchActivity through setLocation, or from the location client, which onStart connects so that
 * onConnected starts a search.
 */
package com.elderex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elderex.adapters.RestaurantAdapter;
import com.elderex.android.R;
import com.elderex.android.SearchActivity;
import com.elderex.library.Place;
import com.elderex.media.Text;
import com.elderex.tools.Generator;
import com.elderex.tools.Keyboard;
import com.elderex.tools.Nav;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Home tab 1: restaurants near the user or a chosen location, with keyword, cuisine, price,
 * opening time and sort filters.
 */
public class RestaurantFinderFragment extends BaseRestaurantFinderFragment {

	private ListView restaurantList;
	private RestaurantAdapter mAdapter;
	private EditText etKeyword;
	private TextView tvLocation;
	private Spinner spCuisine, spSortby, spOpeningTimes;
	private ImageView[] priceViews;
	/**
	 * Both are optional and set by the host; the scroll listener checks each for null before
	 * calling it.
	 */
	private View.OnClickListener scrollInTab, scrollOutTab;
	// True from the start until a search has answered
	private boolean searching = true;

	public RestaurantFinderFragment() {
	}

	public void setScrollInTab(View.OnClickListener listener) {
		scrollInTab = listener;
	}

	public void setScrollOutTab(View.OnClickListener listener) {
		scrollOutTab = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// root is the inherited field; showState returns early while it is null, so earlier calls
		// change only data.
		root = inflater.inflate(R.layout.frament_restaurantfinder, container, false);

		restaurantList = (ListView) root.findViewById(R.id.restaurantList);
		AdapterView.OnItemClickListener restaurantClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is taken as an index into topRestaurants, the same list given to
				// the adapter; the picture click reuses this handler.
				Place p = topRestaurants.get(position);
				Nav.LaunchRestaurantPage(getActivity(), p.GoogleId, p);
			}
		};
		mAdapter = new RestaurantAdapter(getActivity(), R.layout.item_restaurant, topRestaurants)
				.setPictureClickListener(restaurantClick);
		restaurantList.setAdapter(mAdapter);
		restaurantList.setOnItemClickListener(restaurantClick);
		restaurantList.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int lastFirst = 0;

			// Example: with lastFirst 0, a jump to row 3 scrolls the tabs in, a step from 0 to 1
			// does nothing because row 1 is not past the first rows, and then going from 3 to 2
			// scrolls them out.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// As on the crumb trail: moving down past the first rows scrolls the tabs in,
				// moving back up scrolls them out.
				if (firstVisibleItem > lastFirst && firstVisibleItem > 1) {
					if (scrollInTab != null)
						scrollInTab.onClick(view);
				} else if (firstVisibleItem < lastFirst) {
					if (scrollOutTab != null)
						scrollOutTab.onClick(view);
				}
				// This is updated on every call, even one that fires nothing, so each comparison
				// is against the previous callback's first row.
				lastFirst = firstVisibleItem;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		etKeyword = (EditText) root.findViewById(R.id.et_keyword);
		tvLocation = (TextView) root.findViewById(R.id.atv_location);
		tvLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// HomeActivity takes the result (request 6) and calls setLocation.
				getActivity().startActivityForResult(new Intent(getActivity(), SearchActivity.class), 6);
			}
		});

		spCuisine = (Spinner) root.findViewById(R.id.sp_cuisine);
		ArrayAdapter<CharSequence> cuisines = ArrayAdapter.createFromResource(getActivity(),
				R.array.cuisine_array, android.R.layout.simple_spinner_item);
		cuisines.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spCuisine.setAdapter(cuisines);

		spSortby = (Spinner) root.findViewById(R.id.sp_sortby);
		ArrayAdapter<CharSequence> sorts = ArrayAdapter.createFromResource(getActivity(),
				R.array.sortby_array, android.R.layout.simple_spinner_item);
		sorts.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSortby.setAdapter(sorts);

		spOpeningTimes = (Spinner) root.findViewById(R.id.sp_openingtimes);
		ArrayAdapter<String> times = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
				new String[] { Text.t(getActivity(), R.string.anytime), Text.t(getActivity(), R.string.open) });
		times.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spOpeningTimes.setAdapter(times);

		// Price levels 1-3; tapping the chosen one again clears it.
		priceViews = new ImageView[] { (ImageView) root.findViewById(R.id.iv_lowprice),
				(ImageView) root.findViewById(R.id.iv_mediumprice), (ImageView) root.findViewById(R.id.iv_highprice) };
		for (int i = 0; i < priceViews.length; i++) {
			// Views 0 to 2 map to "1", "2" and "3", the same strings that showPrice matches.
			final String level = String.valueOf(i + 1);
			priceViews[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Example: with price "2", tapping view 1 gives "" and tapping view 0 gives
					// "1"; at most one level is chosen.
					price = level.equals(price) ? "" : level;
					showPrice();
				}
			});
		}
		// Shows the price already held in the field, which outlives a rebuilt view.
		showPrice();

		root.findViewById(R.id.bt_find).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Keyboard.hideKeyboard(etKeyword);
				// The filters are read only on this click; changing a spinner alone does not
				// search.
				keyword = etKeyword.getText().toString().trim();
				// The first cuisine is "any"
				cuisine = spCuisine.getSelectedItemPosition() == 0 ? "" : spCuisine.getSelectedItem().toString();
				// "Open" sends the local time for the server to check against opening hours
				time = spOpeningTimes.getSelectedItemPosition() == 0 ? "" : new SimpleDateFormat("HH:mm").format(new Date());
				// Position 0 sorts nearest first in FindRestaurants; any other position keeps the
				// finder's order.
				closest = spSortby.getSelectedItemPosition() == 0;
				search();
			}
		});

		// Tapping the no-results or no-location pane reads the location again and searches.
		root.findViewById(android.R.id.empty).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disconnecting and then connecting makes the client report onConnected again,
				// which reads the last location and searches; onConnectionFailed searches as well.
				searching = true;
				showState();
				mLocationClient.disconnect();
				mLocationClient.connect();
			}
		});

		// Shows the spinner at first, since searching starts true.
		showState();
		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The base onStop disconnects, so each start reconnects and searches again.
		if (mLocationClient != null)
			mLocationClient.connect();
	}

	@Override
	public void setLocation(String result) {
		// The field is null when setLocation comes before onCreateView has run.
		if (tvLocation != null)
			tvLocation.setText(result);
		super.setLocation(result);
	}

	@Override
	protected void search() {
		// This must be set before the base search, which calls FindRestaurants at once when there
		// is no location; that call clears the flag, and the reverse order would leave the spinner
		// up.
		searching = true;
		showState();
		super.search();
	}

	@Override
	public void FindRestaurants(boolean closest) {
		// This runs after the base refills topRestaurants. If the fragment was detached when
		// results came, it is not called and searching stays true.
		super.FindRestaurants(closest);
		searching = false;
		showState();
	}

	private void showPrice() {
		for (int i = 0; i < priceViews.length; i++)
			priceViews[i].setAlpha(String.valueOf(i + 1).equals(price) ? 1f : 0.4f);
	}

	/**
	 * Shows the list, the finding spinner, or the no-results / no-location pane.
	 */
	private void showState() {
		// setLocation can start a search before the view exists; then only the data changes.
		if (root == null)
			return;
		// topRestaurants is changed in place, so the adapter is told each time.
		mAdapter.notifyDataSetChanged();
		Generator.setContentLoading(root, searching);
		// While searching, the empty pane is hidden; otherwise hasLocation picks which message
		// Generator shows, and both offer a retry tap.
		if (searching)
			root.findViewById(android.R.id.empty).setVisibility(View.GONE);
		else if (hasLocation())
			Generator.setNoContent(root, restaurantList, R.drawable.ic_unhappy_large,
					R.string.no_results_found, R.string.tap_to_retry);
		else
			Generator.setNoContent(root, restaurantList, R.drawable.ic_alerts_and_states_warning,
					R.string.unable_to_get_location, R.string.tap_to_retry);
	}
}
