/*
 * Exercises the restaurant finder tab, the restaurant and dish pages, the menu with its "My list",
 * and a few parsing and adapter rules, under Robolectric against the servers Host sets up. setUp
 * signs in a fresh user, grants location permissions and resets static fields in
 * RestaurantFragment and SearchActivity, because statics live on between tests in one process and
 * would carry a place or a recent search across. Helpers open screens the way the app does, by
 * taking the intent one activity started and building the next activity from it, then wait with
 * Host.until until the page has filled. Server effects are read back through Host.call as JSON.
 */
package com.elderex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elderex.Host;
import com.elderex.android.HomeActivity;
import com.elderex.android.ItemPage;
import com.elderex.android.MenuActivity;
import com.elderex.android.R;
import com.elderex.android.SearchActivity;
import com.elderex.library.Place;
import com.elderex.library.RestaurantFinder;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.tools.Nav;

/** The restaurant finder, the restaurant page, the menu and the dish page against the replacement servers. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantTest {
	/**
	 * Set fresh in setUp; the location manager, the package manager and installApp all act on this
	 * application.
	 */
	private Application app;
	/**
	 * The user signed in for each test; its id, username and password go into server calls, and
	 * one test swaps the password to make a call fail.
	 */
	private User me;

	@Before
	public void setUp() {
		Host.backend();
		app = RuntimeEnvironment.getApplication();
		UserData.clearOfflineData(app);
		// The password is "pw", which every Host.call made as me below repeats.
		me = Host.signedIn(Host.name("r"), "pw");
		// Both location permissions are granted up front; whether a location is known is decided
		// separately by locate.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The last place, its id and the recent search ids are static, so they are reset before
		// each test.
		RestaurantFragment.place = null;
		RestaurantFragment.placeId = null;
		SearchActivity.recentIds.clear();
	}

	/** Puts the device at lat/lng, as its last known location. */
	private void locate(double lat, double lng) {
		// Only the last known GPS fix is set, stamped with the current time; at 51.5074, -0.1278
		// the finder shows Trattoria Nelson at 0.0 miles.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	private HomeActivity finderTab() {
		// The activity is fully set up first, then the pager is moved to item 1, the finder tab.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
		return home;
	}

	/** The finder tab's own view (the other tabs have views with the same ids). */
	private static View finder(HomeActivity home) {
		// Returns null when no RestaurantFinderFragment is attached, so a caller gets a
		// NullPointerException on its first lookup.
		for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments())
			if (f instanceof RestaurantFinderFragment)
				return f.getView();
		return null;
	}

	/** The rows of a list as the user sees them: each row's texts. */
	private static List<List<String>> rows(ListView list) {
		// Each row view is made anew with a null convertView, so rows that are not on screen are
		// read too; Host.shown gives that row's texts in order, the name first.
		List<List<String>> out = new ArrayList<List<String>>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(Host.shown(list.getAdapter().getView(i, null, list)));
		}
		return out;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Looks the id up from the decor view, so it finds views anywhere in the window.
	 */
	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	// ------------------------------------------------------------------ J25: near me

	@Test
	@SuppressWarnings("unchecked")
	public void findsRestaurantsNearMeWithFiltersAndOpensOne() {
		// Six restaurants come back near central London with no filters; the first two rows are
		// Trattoria Nelson at 0.0 miles and Covent Spice at 0.3.
		locate(51.5074, -0.1278);
		HomeActivity home = finderTab();
		ListView list = (ListView) home.findViewById(R.id.restaurantList);
		assertTrue(Host.until(() -> list.getCount() == 6, 10));
		List<List<String>> rows = rows(list);
		assertEquals("Trattoria Nelson", rows.get(0).get(0));
		assertTrue(rows.get(0).toString(), rows.get(0).contains("0.0 miles"));
		assertEquals("Covent Spice", rows.get(1).get(0));
		assertTrue(rows.get(1).contains("0.3 miles"));

		// keyword: a dish name finds its restaurant
		((EditText) home.findViewById(R.id.et_keyword)).setText("noodles");
		// Each Find click searches with whatever filters are set then, so the keyword is cleared
		// before the price search and the cuisine narrows that price search.
		home.findViewById(R.id.bt_find).performClick();
		assertTrue(Host.until(() -> list.getCount() == 1, 10));
		assertEquals("Southbank Noodle Bar", rows(list).get(0).get(0));

		// price: the high price level
		((EditText) home.findViewById(R.id.et_keyword)).setText("");
		// The high price level alone gives two restaurants, Strand Sushi and Westminster Bistro.
		home.findViewById(R.id.iv_highprice).performClick();
		home.findViewById(R.id.bt_find).performClick();
		assertTrue(Host.until(() -> list.getCount() == 2, 10));
		assertEquals("Strand Sushi", rows(list).get(0).get(0));
		assertEquals("Westminster Bistro", rows(list).get(1).get(0));
		// and a cuisine
		Spinner cuisine = (Spinner) home.findViewById(R.id.sp_cuisine);
		// The spinner's position is looked up by its "French" entry rather than a fixed index.
		cuisine.setSelection(((ArrayAdapter<CharSequence>) cuisine.getAdapter()).getPosition("French"));
		home.findViewById(R.id.bt_find).performClick();
		assertTrue(Host.until(() -> list.getCount() == 1, 10));

		// a row opens the restaurant page
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The single remaining row opens ItemPage as a restaurant page with gp-westminster-bistro
		// as its id, so Westminster Bistro is the French match at the high price.
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(ItemPage.class.getName(), page.getComponent().getClassName());
		assertEquals(Nav.ITEMPAGETYPE_RESTAURANT, page.getIntExtra(Nav.Data_ITEMTYPE, -1));
		assertEquals("gp-westminster-bistro", page.getStringExtra(Nav.Data_RESTAURANTID));
	}

	@Test
	public void finderShowsNoLocationThenFindingThenNoResults() {
		// No locate call here, so the finder starts with no known location and shows the empty
		// pane.
		View tab = finder(finderTab());
		ListView list = (ListView) tab.findViewById(R.id.restaurantList);
		View empty = tab.findViewById(android.R.id.empty);
		// no location known: the pane says so
		assertTrue(Host.until(() -> empty.getVisibility() == View.VISIBLE, 10));
		assertEquals("Unable to get your location", text(tab, R.id.tv_no_content_header));
		assertEquals("Tap to retry", text(tab, R.id.tv_no_content_footer));

		// a location comes; tapping the pane finds again
		locate(51.5074, -0.1278);
		// Tapping the empty pane searches again: at once the progress shows and the pane hides,
		// checked before any wait, then both are gone once six results fill the list.
		empty.performClick();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.rl_progress).getVisibility());
		assertEquals(View.GONE, empty.getVisibility());
		assertTrue(Host.until(() -> list.getCount() == 6, 10));
		assertEquals(View.GONE, tab.findViewById(R.id.rl_progress).getVisibility());
		assertEquals(View.GONE, empty.getVisibility());

		// nothing matches: no results, tap to retry
		((EditText) tab.findViewById(R.id.et_keyword)).setText("zzzz");
		// A keyword nothing matches leaves the list empty with the pane showing again, now with
		// the no-results header.
		tab.findViewById(R.id.bt_find).performClick();
		assertTrue(Host.until(() -> list.getCount() == 0 && empty.getVisibility() == View.VISIBLE, 10));
		assertEquals("No results found", text(tab, R.id.tv_no_content_header));
		assertEquals("Tap to retry", text(tab, R.id.tv_no_content_footer));
	}

	// ------------------------------------------------------------------ J25: near another place

	@Test
	public void findsRestaurantsNearAnotherPlace() {
		locate(51.5074, -0.1278);
		HomeActivity home = finderTab();
		ListView list = (ListView) home.findViewById(R.id.restaurantList);
		assertTrue(Host.until(() -> list.getCount() == 6, 10));

		// Tapping the location field starts SearchActivity for a result, with request code 6.
		home.findViewById(R.id.atv_location).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(6, pick.requestCode);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, pick.intent).setup().get();
		// The search box may not exist right after setup, so it is waited on before use.
		assertTrue(Host.until(() -> search.getWindow().getDecorView().findViewById(R.id.txt_search) != null, 5));
		EditText box = (EditText) search.getWindow().getDecorView().findViewById(R.id.txt_search);
		box.setText("camden");
		// The suggestions list is the first child of the content view; typing "camden" gives two
		// entries, Current location first and the match second.
		ListView places = (ListView) ((android.view.ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(Host.until(() -> places.getCount() == 2, 10));
		assertEquals("Current location", places.getItemAtPosition(0));
		assertEquals("Camden Town, London, UK", places.getItemAtPosition(1));
		places.performItemClick(places.getAdapter().getView(1, null, places), 1, 1);
		// Choosing the match finishes the search screen and records its id, loc-camden, under its
		// description in the static recentIds map.
		assertTrue(search.isFinishing());
		assertEquals("loc-camden", SearchActivity.recentIds.get("Camden Town, London, UK"));

		// The search screen's result intent is handed to the finder under the intent that started
		// it, as the system would deliver it.
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		assertEquals("Camden Town, London, UK", text(finder(home), R.id.atv_location));
		// Only Camden Lock Tacos is found near Camden, once the finder's location field shows the
		// chosen place.
		assertTrue(Host.until(() -> list.getCount() == 1, 10));
		// distances stay from the device
		assertEquals(java.util.Arrays.asList("Camden Lock Tacos", "2.5 miles"), rows(list).get(0).subList(0, 2));
	}

	// ------------------------------------------------------------------ J26, J27, J31: the restaurant page

	/** Opens the restaurant page as the app's navigation does, and waits for it to fill. */
	private ItemPage restaurantPage(String googleId) {
		// A plain Activity serves as the caller so Nav.LaunchRestaurantPage builds the intent as
		// the app does; the page counts as filled once tv_name has text.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		Nav.LaunchRestaurantPage(from, googleId, null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		ItemPage page = Robolectric.buildActivity(ItemPage.class, intent).setup().get();
		assertTrue(Host.until(() -> ((TextView) page.findViewById(R.id.tv_name)).getText().length() > 0, 10));
		return page;
	}

	private static JSONObject restaurant(String googleId) throws Exception {
		// get_restaurant answers with a JSON array and only its first element is used, so an id
		// with no record throws from getJSONObject(0).
		return new JSONArray(Host.call("get_restaurant", "restaurant_id", googleId)).getJSONObject(0);
	}

	@Test
	public void restaurantPageShowsTheRestaurantAndItsActionsReachTheServer() throws Exception {
		// where the finder last located the device
		UserData.setLatitude(51.5074);
		UserData.setLongitude(-0.1278);
		ItemPage page = restaurantPage("gp-nelson");
		View v = page.findViewById(R.id.content_frame);
		assertEquals("Trattoria Nelson", text(v, R.id.tv_name));
		assertEquals("12 Duncannon Street", text(v, R.id.tv_username));
		assertEquals("Italian", text(v, R.id.tv_location));
		assertEquals("0 +44 20 7946 0101", text(v, R.id.tv_dish_tags));
		assertEquals("0 11:00 - 23:00", text(v, R.id.tv_opening_times));
		assertEquals("0.0 miles", text(v, R.id.tv_distance));
		assertEquals("Fresh pasta and wood-fired pizza a step from Trafalgar Square.", text(v, R.id.tv_description));
		assertEquals("Pizza and a drink for 10", text(v, R.id.tv_promotions));

		// the map: its marker, and a tap opens the place in a maps app
		installApp("maps", filter(Intent.ACTION_VIEW, "geo"));
		installApp("dialer", filter(Intent.ACTION_DIAL, "tel"));
		View map = v.findViewById(R.id.location_map);
		assertEquals(View.VISIBLE, map.getVisibility());
		map.performClick();
		Intent geo = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		// The geo query holds the restaurant's own coordinates, 51.508 and -0.1281, with six
		// decimals, then the name with spaces as plus signs; these differ from the device location
		// set above.
		assertEquals("geo:0,0?q=51.508000,-0.128100(Trattoria+Nelson)", geo.getDataString());
		// the phone number dials
		v.findViewById(R.id.tv_dish_tags).performClick();
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+44 20 7946 0101", dial.getDataString());

		// like, then unlike
		int before = restaurant("gp-nelson").getJSONArray("likes").length();
		// The like count is read before liking so the test holds whatever likes the record already
		// has; one like adds exactly one.
		v.findViewById(R.id.iv_elderex).performClick();
		assertTrue(Host.until(() -> text(v, R.id.tv_neebbles).equals(String.valueOf(before + 1)), 10));
		assertTrue(likes("gp-nelson").contains("\"" + me.userid + "\""));
		v.findViewById(R.id.iv_elderex).performClick();
		// After unliking, the counter shows an empty string when no likes remain, not "0", hence
		// the two expected values.
		assertTrue(Host.until(() -> text(v, R.id.tv_neebbles).equals(before == 0 ? "" : String.valueOf(before)), 10));
		assertFalse(likes("gp-nelson").contains("\"" + me.userid + "\""));

		// into the fridge, and out again
		TextView fridge = (TextView) v.findViewById(R.id.bt_follow);
		// On the restaurant page the fridge toggle is the view with id bt_follow, and its text
		// reflects the server's state after each round trip.
		assertEquals("Add to fridge", fridge.getText().toString());
		fridge.performClick();
		assertTrue(Host.until(() -> fridge.getText().toString().equals("In your fridge"), 10));
		assertTrue(Host.call("get_fridge_restaurants", "user_id", me.userid).contains("gp-nelson"));
		fridge.performClick();
		assertTrue(Host.until(() -> fridge.getText().toString().equals("Add to fridge"), 10));
		assertFalse(Host.call("get_fridge_restaurants", "user_id", me.userid).contains("gp-nelson"));

		// check in: a crumb in the feed
		v.findViewById(R.id.bt_check_in).performClick();
		// The Checked in toast marks the end of the check-in; get_crumb then returns my crumbs,
		// and the first must be a checkin at gp-nelson.
		assertTrue(Host.until(() -> "Checked in".equals(ShadowToast.getTextOfLatestToast()), 10));
		JSONObject crumb = new JSONArray(Host.call("get_crumb", "username", me.username, "password", "pw")).getJSONObject(0);
		assertEquals("checkin", crumb.getString("type"));
		assertEquals("gp-nelson", crumb.getString("google_id"));
	}

	/** Puts an app on the device that takes intents through the filter. */
	private void installApp(String name, IntentFilter filter) {
		// Registers an activity named name.Main and gives it the filter, so an implicit intent
		// that matches resolves to it.
		ComponentName c = new ComponentName(name, name + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
	}

	private static IntentFilter filter(String action, String scheme) {
		// CATEGORY_DEFAULT is added because startActivity puts that category on implicit intents,
		// and a filter without it does not match them.
		IntentFilter f = new IntentFilter(action);
		f.addDataScheme(scheme);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		return f;
	}

	/**
	 * Rethrows restaurant()'s checked exception unchecked, so the call fits inside assertions and
	 * lambdas.
	 */
	private static String likes(String googleId) {
		try {
			return restaurant(googleId).getJSONArray("likes").toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// ------------------------------------------------------------------ J28: reviews

	/** Writes a review in the page's review dialog: stars, headline, text, submit. */
	private static void review(View page, int stars, String headline, String body) {
		// The positive button must be disabled when the dialog opens; stars from 1 to 5 select one
		// of the five star views, for example 4 taps ids[3], and a value outside that range throws
		// ArrayIndexOutOfBoundsException.
		page.findViewById(R.id.bt_review).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		int[] ids = { R.id.SquareImageView001, R.id.SquareImageView002, R.id.SquareImageView003, R.id.SquareImageView004, R.id.squareImageView005 };
		d.findViewById(ids[stars - 1]).performClick();
		((EditText) d.findViewById(R.id.et_title)).setText(headline);
		((EditText) d.findViewById(R.id.et_comment)).setText(body);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void reviewsOfARestaurantAndADishShowAfterAReload() throws Exception {
		ItemPage page = restaurantPage("gp-camden-tacos");
		review(page.findViewById(R.id.content_frame), 4, "Tacos & salsa: 10/10", "Ask for extra salsa + lime.");
		// The shown review is headline and body joined by a newline; the &, :, / and + characters
		// check that text passes to the server and back unchanged.
		String shownReview = "Tacos & salsa: 10/10\nAsk for extra salsa + lime.";
		// on the page at once
		assertTrue(Host.until(() -> Host.shown(page.findViewById(R.id.ll_review)).contains(shownReview), 5));
		// The page shows the review before the server is known to have it, so the server is polled
		// on its own; a JSON failure counts as not yet.
		assertTrue(Host.until(() -> {
			try {
				return restaurant("gp-camden-tacos").getJSONArray("reviews").toString().contains("Ask for extra salsa + lime.");
			} catch (Exception e) {
				return false;
			}
		}, 10));
		// A second page opened afterwards must show the review loaded from the server, with the
		// reviewer's first and last name.
		ItemPage again = restaurantPage("gp-camden-tacos");
		List<String> shown = Host.shown(again.findViewById(R.id.ll_review));
		assertTrue(shown.toString(), shown.contains(shownReview));
		assertTrue(shown.contains(me.firstname + " " + me.lastname));

		// a dish (opened from the restaurant's promotions)
		ItemPage dish = promotedDish("gp-covent-spice");
		review(dish.findViewById(R.id.content_frame), 5, "Best curry", "Rich & smoky.");
		// Dish 1012 is the one promotedDish opens for Covent Spice, as the promotions test checks
		// through its intent extra.
		assertTrue(Host.until(() -> Host.call("get_dish", "id", "1012").contains("Rich & smoky."), 10));
		assertTrue(Host.shown(promotedDish("gp-covent-spice").findViewById(R.id.ll_review)).contains("Best curry\nRich & smoky."));
	}

	/** Opens the restaurant page, its promotions, and the first promoted dish (get_dish). */
	private ItemPage promotedDish(String googleId) {
		// The dish page starts only after a fetch, so the next started activity is peeked until it
		// appears, peeking leaving it queued, and only then taken.
		ItemPage page = restaurantPage(googleId);
		page.findViewById(R.id.iv_promotions).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(Host.until(() -> shadowOf(page).peekNextStartedActivity() != null, 10));
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(Nav.ITEMPAGETYPE_DISH, intent.getIntExtra(Nav.Data_ITEMTYPE, -1));
		return Robolectric.buildActivity(ItemPage.class, intent).setup().get();
	}

	// ------------------------------------------------------------------ J29, J30: promotions and commonalities

	@Test
	public void promotionsOpenTheDishAndCommonalitiesShowWhomIFollow() throws Exception {
		UserData.setLatitude(51.5074);
		UserData.setLongitude(-0.1278);
		// a user I follow liked, reviewed and keeps Camden Lock Tacos
		String friend = Host.name("f");
		String friendId = Host.register(friend, "pw");
		Host.call("like", "username", friend, "password", "pw", "restaurant_id", "gp-camden-tacos");
		Host.call("add_restaurant_to_fridge", "username", friend, "password", "pw", "restaurant_google_id", "gp-camden-tacos");
		Host.call("add_review", "username", friend, "password", "pw", "restaurant_google_id", "gp-camden-tacos", "rating", "4", "headline", "Good", "body", "Nice");
		Host.call("follow", "username", me.username, "password", "pw", "user_id", friendId);
		Host.circle();

		ItemPage tacos = restaurantPage("gp-camden-tacos");
		// One followed user in common gives 1; the dialog's first row begins with the friend's
		// name plus " Test", compared ignoring case, and names each of the three actions.
		assertEquals("1", text(tacos.findViewById(R.id.content_frame), R.id.tv_message_common));
		tacos.findViewById(R.id.siv_messages).performClick();
		AlertDialog commons = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		List<String> row = Host.shown(commons.getListView().getAdapter().getView(0, null, commons.getListView()));
		assertTrue(row.toString(), row.get(0).equalsIgnoreCase(friend + " Test"));
		assertTrue(row.toString(), row.containsAll(java.util.Arrays.asList("rated this restaurant", "has this in their fridge", "neebbled this restaurant")));

		// the promotions: the promoted dish opens with get_dish
		ItemPage page = restaurantPage("gp-covent-spice");
		page.findViewById(R.id.iv_promotions).performClick();
		AlertDialog promos = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Covent Spice has exactly one promotion; choosing it starts the dish page with
		// Data_Dish_ID 1012.
		assertEquals(1, promos.getListView().getAdapter().getCount());
		List<String> promo = Host.shown(promos.getListView().getAdapter().getView(0, null, promos.getListView()));
		assertTrue(promo.toString(), promo.contains("Free naan with any curry"));
		shadowOf(promos).clickOnItem(0);
		assertTrue(Host.until(() -> shadowOf(page).peekNextStartedActivity() != null, 10));
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(1012, intent.getIntExtra(Nav.Data_Dish_ID, 0));
		ItemPage dish = Robolectric.buildActivity(ItemPage.class, intent).setup().get();
		View d = dish.findViewById(R.id.content_frame);
		assertEquals("Chicken Tikka Masala", text(d, R.id.tv_dish_title));
		assertEquals("Chargrilled chicken in a creamy tomato sauce.", text(d, R.id.tv_description));

		// the dish page's own promotions fetch the restaurant for the distance
		d.findViewById(R.id.bt_go_to_promotions).performClick();
		// (a progress dialog shows meanwhile)
		assertTrue(Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != promos && ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView() != null, 10));
		// The wait skips the progress dialog by requiring a dialog other than promos that has a
		// list view; the dish's promotion row then holds ".3 miles", the 0.3 miles from the saved
		// location to Covent Spice.
		AlertDialog dishPromos = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		List<String> dishPromo = Host.shown(dishPromos.getListView().getAdapter().getView(0, null, dishPromos.getListView()));
		assertTrue(dishPromo.toString(), dishPromo.contains(".3 miles"));
	}

	@Test
	public void dishCommonalitiesSpeakOfTheDish() {
		// a user I follow liked the promoted Chicken Tikka Masala
		String friend = Host.name("f");
		String friendId = Host.register(friend, "pw");
		// The friend's like is on dish 1012, so the commonality row on the dish page has to speak
		// of the dish rather than the restaurant.
		Host.call("like", "username", friend, "password", "pw", "dish_id", "1012");
		Host.call("follow", "username", me.username, "password", "pw", "user_id", friendId);
		Host.circle();

		ItemPage page = restaurantPage("gp-covent-spice");
		page.findViewById(R.id.iv_promotions).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(Host.until(() -> shadowOf(page).peekNextStartedActivity() != null, 10));
		ItemPage dish = Robolectric.buildActivity(ItemPage.class, shadowOf(page).getNextStartedActivity()).setup().get();
		dish.findViewById(R.id.siv_messages).performClick();
		AlertDialog commons = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		List<String> row = Host.shown(commons.getListView().getAdapter().getView(0, null, commons.getListView()));
		assertTrue(row.toString(), row.contains("neebbled this dish"));
	}

	// ------------------------------------------------------------------ J35: the menu and "My list"

	private MenuActivity menu(String googleId) {
		// bt_view_view on the restaurant page starts MenuActivity; the menu counts as ready once
		// its pager has an adapter.
		ItemPage page = restaurantPage(googleId);
		page.findViewById(R.id.bt_view_view).performClick();
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), intent.getComponent().getClassName());
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
		assertTrue(Host.until(() -> ((ViewPager) menu.findViewById(R.id.pager)).getAdapter() != null, 10));
		return menu;
	}

	/** Goes to a page of the menu and gives its view. */
	private static View menuPage(MenuActivity menu, int position) {
		// The page is switched to without smooth scrolling, time is let pass for its fragment to
		// be made, and the view is taken from the fragment the adapter registered for that
		// position.
		ViewPager pager = (ViewPager) menu.findViewById(R.id.pager);
		pager.setCurrentItem(position, false);
		Host.until(() -> false, 1);
		return ((com.elderex.adapters.MenuPageAdapter) pager.getAdapter()).getRegisteredFragment(position).getView();
	}

	/** Long-presses a row of the page's list and picks the context menu item. */
	private static void contextPick(View page, int row, String item) {
		// getChildAt counts only rows laid out on screen, so row indexes visible children, not
		// adapter positions. Context menu entries are matched by text, and a missing entry fails
		// with an AssertionError naming it.
		ListView list = (ListView) page.findViewById(R.id.lv_transfers);
		assertTrue(list.getChildAt(row).performLongClick());
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView items = d.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (item.equals(items.getAdapter().getItem(i).toString())) {
				shadowOf(d).clickOnItem(i);
				Host.until(() -> false, 1);
				return;
			}
		throw new AssertionError("no " + item + " in the context menu");
	}

	/** Picks a number in the number picker that is showing, and OK. */
	private static void pickNumber(MenuActivity menu, int number) {
		// The picker lives in a DialogFragment tagged number_dialog; its NumberPicker is found
		// among the dialog's views, set directly, and confirmed with the positive button, then
		// time is let pass for the change to apply.
		Host.until(() -> menu.getSupportFragmentManager().findFragmentByTag("number_dialog") != null, 5);
		AlertDialog d = (AlertDialog) ((android.support.v4.app.DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("number_dialog")).getDialog();
		android.widget.NumberPicker picker = Host.find(d.getWindow().getDecorView(), android.widget.NumberPicker.class);
		picker.setValue(number);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.until(() -> false, 1);
	}

	@Test
	public void menuBuildsMyListWithQuantitiesAndTotalKeptPerRestaurant() {
		MenuActivity menu = menu("gp-nelson");
		ViewPager pager = (ViewPager) menu.findViewById(R.id.pager);
		List<String> tabs = new ArrayList<String>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			tabs.add(pager.getAdapter().getPageTitle(i).toString());
		// My list is the first tab and the courses follow, as page titles in this order.
		assertEquals(java.util.Arrays.asList("My list", "STARTER", "MAIN", "SIDE", "DESSERT", "DRINK"), tabs);

		// starters: add the bruschetta, then make it three
		View starters = menuPage(menu, 1);
		// A row shows the dish name, then its price; Bruschetta is £5.50.
		assertEquals(java.util.Arrays.asList("Bruschetta", "£5.50"), rows((ListView) starters.findViewById(R.id.lv_transfers)).get(0).subList(0, 2));
		contextPick(starters, 0, "Add to my list");
		// The page view is taken again after the pick before its row's amount is read.
		starters = menuPage(menu, 1);
		TextView amount = (TextView) ((ListView) starters.findViewById(R.id.lv_transfers)).getChildAt(0).findViewById(R.id.tv_add);
		assertEquals("1", amount.getText().toString());
		// Tapping the amount opens the number picker; choosing 3 makes three bruschetta.
		amount.performClick();
		pickNumber(menu, 3);
		// mains: one pizza
		View mains = menuPage(menu, 2);
		contextPick(mains, 0, "Add to my list");

		View myList = menuPage(menu, 0);
		List<List<String>> mine = rows((ListView) myList.findViewById(R.id.lv_transfers));
		assertEquals(2, mine.size());
		assertEquals("Bruschetta", mine.get(0).get(0));
		assertEquals("Pizza Margherita", mine.get(1).get(0));
		// Three bruschetta and one pizza are 4 items; at £5.50 the bruschetta come to £16.50, so
		// the £25.50 total puts the pizza at £9.00.
		assertEquals("4 items", text(myList, R.id.tv_items));
		assertEquals("£25.50", text(myList, R.id.tv_total_price));
		// only the page on screen took the picks
		assertNull(ShadowToast.getLatestToast());

		// another restaurant has its own list; this one's is kept
		View other = menuPage(menu("gp-covent-spice"), 0);
		// Covent Spice's list is empty while reopening Nelson's menu still shows its two rows and
		// the same total, so each restaurant keeps its own list across activities.
		assertEquals(0, ((ListView) other.findViewById(R.id.lv_transfers)).getCount());
		View again = menuPage(menu("gp-nelson"), 0);
		assertEquals(2, ((ListView) again.findViewById(R.id.lv_transfers)).getCount());
		assertEquals("£25.50", text(again, R.id.tv_total_price));
	}

	// ------------------------------------------------------------------ J36: the dish page

	@Test
	public void dishPageLikesKeepsInTheFridgeAndLeadsToTheRestaurantFromTheFridge() throws Exception {
		// a dish from the menu
		View mains = menuPage(menu("gp-covent-spice"), 2);
		// Row 1 of Covent Spice's mains is Chana Masala; opened from the menu, the dish page hides
		// its view-restaurant button.
		ListView list = (ListView) mains.findViewById(R.id.lv_transfers);
		assertEquals("Chana Masala", rows(list).get(1).get(0));
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent intent = shadowOf((Activity) mains.getContext()).getNextStartedActivity();
		assertEquals(Nav.ITEMPAGETYPE_DISH, intent.getIntExtra(Nav.Data_ITEMTYPE, -1));
		ItemPage page = Robolectric.buildActivity(ItemPage.class, intent).setup().get();
		View d = page.findViewById(R.id.content_frame);
		assertEquals("Chana Masala", text(d, R.id.tv_dish_title));
		assertEquals("Vegan", text(d, R.id.tv_dish_tags));
		assertEquals(View.GONE, d.findViewById(R.id.bt_view_restaurant).getVisibility());

		// like
		d.findViewById(R.id.iv_elderex).performClick();
		assertTrue(Host.until(() -> text(d, R.id.tv_neebbles).equals("1"), 10));
		// Dish 1013 is Chana Masala's record, and its likes must contain my id in quotes.
		assertTrue(new JSONArray(Host.call("get_dish", "id", "1013")).getJSONObject(0).getJSONArray("likes").toString().contains("\"" + me.userid + "\""));

		// into the fridge
		TextView fridge = (TextView) d.findViewById(R.id.bt_add_to_fridge);
		fridge.performClick();
		assertTrue(Host.until(() -> fridge.getText().toString().equals("In your fridge"), 10));
		assertTrue(Host.call("get_fridge_dishes", "user_id", me.userid).contains("Chana Masala"));
		// a refused removal shows the server's message and keeps the dish
		me.password = "wrong";
		fridge.performClick();
		assertTrue(Host.until(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()), 10));
		assertEquals("In your fridge", fridge.getText().toString());
		me.password = "pw";

		// from the fridge, the dish page leads to its restaurant
		Intent fridgeIntent = new Intent(app, com.elderex.android.FridgeActivity.class);
		fridgeIntent.putExtra(Nav.Data_Profile_USERID, me.userid);
		fridgeIntent.putExtra(Nav.Data_Profile_Name, me.username);
		Activity fridgePage = Robolectric.buildActivity(com.elderex.android.FridgeActivity.class, fridgeIntent).setup().get();
		// The fridge list may not exist until its content loads, so the wait looks for the view
		// before counting; its single dish is Chana Masala.
		assertTrue(Host.until(() -> fridgePage.findViewById(R.id.lv_transfers) != null && ((ListView) fridgePage.findViewById(R.id.lv_transfers)).getCount() == 1, 10));
		ListView dishes = (ListView) fridgePage.findViewById(R.id.lv_transfers);
		dishes.performItemClick(dishes.getAdapter().getView(0, null, dishes), 0, 0);
		ItemPage fromFridge = Robolectric.buildActivity(ItemPage.class, shadowOf(fridgePage).getNextStartedActivity()).setup().get();
		View restaurantButton = fromFridge.findViewById(R.id.bt_view_restaurant);
		// Opened from the fridge, the dish page shows the view-restaurant button, and it starts
		// the restaurant page for gp-covent-spice.
		assertEquals(View.VISIBLE, restaurantButton.getVisibility());
		restaurantButton.performClick();
		Intent restaurantIntent = shadowOf(fromFridge).getNextStartedActivity();
		assertEquals("gp-covent-spice", restaurantIntent.getStringExtra(Nav.Data_RESTAURANTID));
		ItemPage restaurant = Robolectric.buildActivity(ItemPage.class, restaurantIntent).setup().get();
		assertTrue(Host.until(() -> text(restaurant, R.id.tv_name).equals("Covent Spice"), 10));

		// and out of the fridge
		TextView again = (TextView) fromFridge.findViewById(R.id.bt_add_to_fridge);
		// Removing the dish from the page opened from the fridge leaves the server's fridge as an
		// empty JSON array.
		again.performClick();
		assertTrue(Host.until(() -> again.getText().toString().equals("Add to fridge"), 10));
		assertEquals("[]", Host.call("get_fridge_dishes", "user_id", me.userid));
	}

	@Test
	public void aDishPageReturnedToActsOnItsOwnDish() {
		View mains = menuPage(menu("gp-covent-spice"), 2);
		ListView list = (ListView) mains.findViewById(R.id.lv_transfers);
		Activity menu = (Activity) mains.getContext();
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The first dish page is paused and stopped but kept, a second dish page is run and
		// destroyed, then the first is restarted and resumed; its fridge button must add Chana
		// Masala and nothing with Chicken in its name.
		ActivityController<ItemPage> first = Robolectric.buildActivity(ItemPage.class, shadowOf(menu).getNextStartedActivity()).setup();
		first.pause().stop();
		// another dish opened from the menu, and closed again
		list.performItemClick(list.getChildAt(0), 0, 0);
		Robolectric.buildActivity(ItemPage.class, shadowOf(menu).getNextStartedActivity()).setup().pause().stop().destroy();
		first.restart().resume();
		first.get().findViewById(R.id.bt_add_to_fridge).performClick();
		assertTrue(Host.until(() -> Host.call("get_fridge_dishes", "user_id", me.userid).contains("Chana Masala"), 10));
		assertFalse(Host.call("get_fridge_dishes", "user_id", me.userid).contains("Chicken"));
	}

	@Test
	public void settingTheQuantityOfARowFurtherDownMyList() {
		MenuActivity menu = menu("gp-nelson");
		// Pages 1 to 5 each get their first row added and page 2 its first two as well, six dishes
		// in all, each at quantity one.
		for (int page = 1; page <= 5; page++)
			for (int row = 0; row < (page == 2 ? 2 : 1); row++)
				contextPick(menuPage(menu, page), row, "Add to my list");
		View myList = menuPage(menu, 0);
		ListView list = (ListView) myList.findViewById(R.id.lv_transfers);
		// The list is shrunk to 150 pixels so its six rows cannot all fit, then scrolled by 100
		// ten times with the looper idled each time, so the last laid-out child is a row further
		// down.
		list.getLayoutParams().height = 150;
		list.requestLayout();
		Host.until(() -> false, 1);
		for (int i = 0; i < 10; i++) {
			list.scrollListBy(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The last visible child is picked after scrolling; setting it to 3 turns six single items
		// into 8.
		contextPick(myList, list.getChildCount() - 1, "Set quantity");
		pickNumber(menu, 3);
		assertEquals("8 items", text(menuPage(menu, 0), R.id.tv_items));
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void theMapOpensAtTheRestaurantWhateverTheLanguage() {
		// Under the de-DE qualifiers the geo query must be the very string expected in the default
		// locale, with dots as decimal separators.
		installApp("maps", filter(Intent.ACTION_VIEW, "geo"));
		ItemPage page = restaurantPage("gp-nelson");
		page.findViewById(R.id.location_map).performClick();
		assertEquals("geo:0,0?q=51.508000,-0.128100(Trattoria+Nelson)", shadowOf(page).getNextStartedActivity().getDataString());
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void noDistanceFromAPlaceToItself() {
		// Identical points must give exactly 0.0, the assertion allowing a delta of 0.0.
		assertEquals(0.0, com.elderex.tools.MathOps.distFrom(51.5139, -0.1365, 51.5139, -0.1365, com.elderex.tools.MathOps.eUnits.miles), 0.0);
	}

	/** A finder whose search answers with the given body. */
	private static RestaurantFinder answering(final String body) {
		// Overriding getJSON makes findPlaces parse the given body without any network request.
		return new RestaurantFinder("key") {
			@Override
			protected String getJSON(String url) {
				return body;
			}
		};
	}

	@Test
	public void placesAndDishesThatFailToParseComeBackAsNull() throws Exception {
		JSONObject good = restaurant("gp-nelson");
		JSONObject noCoordinates = restaurant("gp-covent-spice");
		// Without lat, Covent Spice's record fails to parse; findPlaces keeps its slot as null, so
		// the list stays two long in the body's order.
		noCoordinates.remove("lat");
		List<Place> places = answering(new JSONArray().put(noCoordinates).put(good).toString()).findPlaces(51.5, -0.1, "", "", "", "", "");
		assertEquals(2, places.size());
		assertNull(places.get(0));
		assertEquals("Trattoria Nelson", places.get(1).getName());
		// a body that is not a list: no search result at all
		assertNull(answering("<html>busy</html>").findPlaces(51.5, -0.1, "", "", "", "", ""));

		// Dish 1001 is Bruschetta; without its fridges key jsonToDish returns null rather than
		// throwing.
		JSONObject dish = new JSONArray(Host.call("get_dish", "id", "1001")).getJSONObject(0);
		assertEquals("Bruschetta", com.elderex.library.Dish.jsonToDish(dish).Name);
		dish.remove("fridges");
		assertNull(com.elderex.library.Dish.jsonToDish(dish));
	}

	@Test
	public void aRowReusedForAPlaceWithoutACuisineShowsNone() throws Exception {
		JSONObject plain = restaurant("gp-covent-spice");
		plain.remove("cuisine");
		List<Place> places = java.util.Arrays.asList(Place.jsonToPlace(restaurant("gp-nelson")), Place.jsonToPlace(plain));
		// The row built for Nelson is passed as the convertView for the second place, so its
		// cuisine text must be cleared for a place with none rather than keep Nelson's.
		com.elderex.adapters.RestaurantAdapter rows = new com.elderex.adapters.RestaurantAdapter(app, R.layout.item_restaurant, places);
		ListView list = new ListView(app);
		assertEquals("", text(rows.getView(1, rows.getView(0, null, list), list), R.id.tv_cuisine));
	}

	@Test
	public void myListQuantityZeroTakesTheDishOut() {
		// The first starter at Southbank Noodle costs £5.00; one of it reads "1 item", in the
		// singular.
		MenuActivity menu = menu("gp-southbank-noodle");
		contextPick(menuPage(menu, 1), 0, "Add to my list");
		View myList = menuPage(menu, 0);
		assertEquals("1 item", text(myList, R.id.tv_items));
		assertEquals("£5.00", text(myList, R.id.tv_total_price));
		contextPick(myList, 0, "Set quantity");
		// Quantity 0 takes the row out entirely, and the total falls to £0.00.
		pickNumber(menu, 0);
		myList = menuPage(menu, 0);
		assertEquals(0, ((ListView) myList.findViewById(R.id.lv_transfers)).getCount());
		assertEquals("£0.00", text(myList, R.id.tv_total_price));
	}
}
