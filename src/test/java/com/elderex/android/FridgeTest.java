/*
 * Drives the fridge screen in Robolectric against a backend that setUp resets, with two fresh
 * users per test and fridge contents put in through the same signed-in calls the phone makes.
 * Tests open FridgeActivity with the name and id extras. They find each tab's fragment by the
 * pager's tag and wait until its progress view is gone. They then check the rows against what the
 * server returns. Removal goes through a long press and the one-item menu it raises, and one test
 * points RestAPI at an address with no listener to check what each fridge shows offline.
 */
package com.elderex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import com.elderex.Host;
import com.elderex.fragments.MoreFragment;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceInter;
import com.elderex.library.RestAPI;
import com.elderex.library.User;
import com.elderex.library.UserData;

@RunWith(RobolectricTestRunner.class)
public class FridgeTest {
	/**
	 * Both users share this password, so as() can sign either of them in with it.
	 */
	private static final String PW = "secret99";
	/**
	 * Static, so it keeps growing across every test of the run and keeps names apart even when the
	 * nanosecond part repeats.
	 */
	private static int count;
	private String me, friend, friendId;
	private User self;

	@Before
	public void setUp() {
		// Host.backend() comes before anything else and again in tearDown; the offline store is
		// cleared so cached fridge lists and commonalities from an earlier test cannot show.
		Host.backend();
		UserData.clearOfflineData(RuntimeEnvironment.getApplication());
		// Example: a nanoTime ending in 4567890123 gives 890123, so the first test gets base
		// "Fr890123x1", with me "Fr890123x1m" and friend "Fr890123x1f".
		String base = "Fr" + System.nanoTime() % 1000000 + "x" + (++count);
		me = base + "m";
		friend = base + "f";
		// The friend is only registered; me is the one signed in, and self keeps that user's id
		// for the extras and the server checks.
		friendId = Host.register(friend, PW);
		self = Host.signedIn(me, PW);
	}

	@After
	public void tearDown() {
		Host.backend();
	}

	/** A call made with a user's sign-in, as their phone makes it. */
	private static String as(String user, String method, String... more) {
		// The four sign-in slots come first, then the caller's pairs; as(me, "follow", "user_id",
		// friendId) sends username, me, password, PW, user_id, friendId, six values in all.
		String[] a = new String[4 + more.length];
		a[0] = "username"; a[1] = user; a[2] = "password"; a[3] = PW;
		System.arraycopy(more, 0, a, 4, more.length);
		return Host.call(method, a);
	}

	private FridgeActivity fridge(String user, String id) {
		// The extras the More tab and the profile page put in
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FridgeActivity.class);
		// The name is the username plus " Test", the full name the empty-fridge messages are
		// expected to use for a friend.
		i.putExtra("Profile_Data_Name", user + " Test");
		i.putExtra("Profile_Data_id", id);
		return Robolectric.buildActivity(FridgeActivity.class, i).setup().get();
	}

	/** The fridge tab at the given position: 0 dishes, 1 restaurants. */
	private static View page(FridgeActivity a, int position) {
		// FragmentPagerAdapter tags each page fragment "android:switcher:" + pager id + ":" +
		// position, so this finds the page without the adapter; a page never made gives a null
		// fragment and a NullPointerException here.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
	}

	private static ListView list(FridgeActivity a, int position) {
		return (ListView) page(a, position).findViewById(R.id.lv_transfers);
	}

	private static boolean loaded(FridgeActivity a, int position) {
		// A page counts as loaded once its progress view is GONE; tests poll this through
		// Host.until because the lists fill only after a server answer.
		return page(a, position).findViewById(R.id.rl_progress).getVisibility() == View.GONE;
	}

	private static void removeFromFridge(ListView list) {
		// Only the first row is pressed, so callers rely on the item they mean being first in its
		// list.
		list.getChildAt(0).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The menu must hold exactly that one entry before item 0 is clicked, so a changed or
		// longer menu fails here instead of removing something else.
		assertTrue(Host.until(() -> Host.texts(menu.getWindow().getDecorView()).equals(Arrays.asList("Remove from fridge")), 5));
		shadowOf(menu).clickOnItem(0);
	}

	@Test
	public void turningKeepsTheOpenTab() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FridgeActivity.class);
		i.putExtra("Profile_Data_Name", me + " Test");
		i.putExtra("Profile_Data_id", self.userid);
		// The controller is kept so recreate() can rebuild the activity from saved state, as a
		// rotation does.
		ActivityController<FridgeActivity> c = Robolectric.buildActivity(FridgeActivity.class, i).setup();
		((android.support.v4.view.ViewPager) c.get().findViewById(R.id.pager)).setCurrentItem(1);
		c.recreate();
		// The pager must come back on the restaurants tab, and that page must still finish loading
		// after recreation.
		assertEquals(1, ((android.support.v4.view.ViewPager) c.get().findViewById(R.id.pager)).getCurrentItem());
		assertTrue(Host.until(() -> loaded(c.get(), 1), 10));
	}

	@Test
	public void ownFridgeFromMoreTab() {
		as(me, "follow", "user_id", friendId);
		as(friend, "add_restaurant_to_fridge", "restaurant_google_id", "gp-nelson");
		as(me, "add_restaurant_to_fridge", "restaurant_google_id", "gp-nelson");
		as(me, "add_dish_to_fridge", "dish_id", "1012");
		as(me, "add_dish_to_fridge", "dish_id", "1001");
		// My circle, as the People page leaves it offline
		Host.circle();

		// More tab: the fridge cell counts what people I follow also keep in their fridge
		ActivityController<FragmentActivity> home = Robolectric.buildActivity(FragmentActivity.class).setup();
		home.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MoreFragment()).commit();
		Host.until(() -> home.get().findViewById(R.id.gridview) != null, 5);
		GridView grid = (GridView) home.get().findViewById(R.id.gridview);
		// Cell 3 is the fridge entry; its count must read "1", the single restaurant both users
		// keep.
		assertTrue(Host.until(() -> Host.texts(grid.getChildAt(3)).equals(Arrays.asList("Fridge", "1")), 10));
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		// Home is paused and stopped as it is when the started screen takes over, then the
		// captured intent is replayed into a new FridgeActivity.
		home.pause().stop();
		Intent open = shadowOf(home.get()).getNextStartedActivity();
		FridgeActivity a = Robolectric.buildActivity(FridgeActivity.class, open).setup().get();
		assertTrue(Host.until(() -> loaded(a, 0), 10));
		assertTrue(Host.shown(page(a, 0)).containsAll(Arrays.asList("Chicken Tikka Masala", "Bruschetta")));

		// The commonalities, on one's own fridge only
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// Item 523 must be titled "Clear fridge"; it is clicked at the end, after the other
		// checks.
		assertEquals("Clear fridge", menu.findItem(523).getTitle().toString());
		// Clicking item 132 is expected to raise a dialog naming the friend and the shared
		// restaurant; closing it must leave no new commonalities offline.
		shadowOf(a).clickMenuItem(132);
		assertTrue(Host.until(() -> Host.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
				.containsAll(Arrays.asList(friend + " Test", "Trattoria Nelson")), 5));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals(0, UserData.getOfflineData().newCommonalities.size());

		// A dish opens on its page, which can take it out of the fridge
		list(a, 0).performItemClick(list(a, 0).getChildAt(0), 0, 0);
		Intent dishPage = shadowOf(a).getNextStartedActivity();
		// The dish page gets 2 under key "4", and the first row is expected to be dish 1012.
		assertEquals(2, dishPage.getIntExtra("4", 0));
		assertEquals(1012, dishPage.getIntExtra("Dish_Data_id", 0));
		ItemPage dish = Robolectric.buildActivity(ItemPage.class, dishPage).setup().get();
		// The dish page's fridge button must flip its label and remove 1012 on the server, leaving
		// 1001 for the clear-fridge step.
		assertTrue(Host.click(dish.getWindow().getDecorView(), "In your fridge"));
		assertTrue(Host.until(() -> Host.texts(dish.getWindow().getDecorView()).contains("Add to fridge"), 10));
		assertFalse(Host.call("get_fridge_dishes", "user_id", self.userid).contains("1012"));

		// Restaurants tab: open one, then take it out with a long press
		assertTrue(Host.click(a.getWindow().getDecorView(), "Restaurants"));
		assertTrue(Host.until(() -> Host.shown(page(a, 1)).contains("Trattoria Nelson"), 10));
		list(a, 1).performItemClick(list(a, 1).getChildAt(0), 0, 0);
		Intent restaurantPage = shadowOf(a).getNextStartedActivity();
		// A restaurant page gets 1 under "4" and the whole place as a PLACE_OBJ string that
		// carries its google id.
		assertEquals(1, restaurantPage.getIntExtra("4", 0));
		assertTrue(restaurantPage.getStringExtra("PLACE_OBJ").contains("gp-nelson"));
		removeFromFridge(list(a, 1));
		assertTrue(Host.until(() -> Host.shown(page(a, 1)).contains("No restaurants in your fridge"), 10));
		// The server must agree: an empty JSON array for my restaurants.
		assertEquals("[]", Host.call("get_fridge_restaurants", "user_id", self.userid));

		// Clear fridge, after confirming
		shadowOf(a).clickMenuItem(523);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(Host.until(() -> Host.texts(confirm.getWindow().getDecorView()).contains("This will delete all items in your fridge"), 5));
		// Only the positive button clears; the dish page then shows its empty message and the
		// server holds no dishes.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.until(() -> Host.shown(page(a, 0)).contains("No dishes in your fridge"), 10));
		assertEquals("[]", Host.call("get_fridge_dishes", "user_id", self.userid));
	}

	@Test
	public void friendsFridgeShowsTheirsNeverMine() {
		as(me, "add_restaurant_to_fridge", "restaurant_google_id", "gp-nelson");
		as(me, "add_dish_to_fridge", "dish_id", "1012");
		as(friend, "add_dish_to_fridge", "dish_id", "1001");
		// My fridge, opened once, is kept offline
		FridgeActivity mine = fridge(me, self.userid);
		assertTrue(Host.until(() -> loaded(mine, 0) && loaded(mine, 1), 10));
		// Seeds my offline dish cache from the server's own answer, parsed as the app parses it;
		// the restaurant cache is expected to be filled by opening my fridge, as checked below.
		UserData.getOfflineData().dishesInFridge = ResponceInter.RetrieveDishesFromFridge(responce(Host.call("get_fridge_dishes", "user_id", self.userid)));

		FridgeActivity theirs = fridge(friend, friendId);
		assertTrue(Host.until(() -> loaded(theirs, 0) && loaded(theirs, 1), 10));
		assertTrue(Host.shown(page(theirs, 0)).contains("Bruschetta"));
		assertFalse(Host.shown(page(theirs, 0)).contains("Chicken Tikka Masala"));
		// A friend's empty page uses their full name in the third person, unlike the "No
		// restaurants in your fridge" text of one's own.
		assertTrue(Host.shown(page(theirs, 1)).contains(friend + " Test has no restaurants in their fridge"));
		// Opening the friend's fridge must leave my one cached restaurant in place.
		assertEquals("My restaurants stay offline", 1, UserData.getOfflineData().restaurantsInFridge.size());

		// Without a connection: my fridge falls back to its offline copy, a friend's shows none of it
		RestAPI.ENDPOINT = "http://127.0.0.1:9"; // nothing listens there
		FridgeActivity mineOffline = fridge(me, self.userid);
		assertTrue(Host.until(() -> loaded(mineOffline, 0) && loaded(mineOffline, 1), 10));
		// With the endpoint unreachable, my pages must show the cached dish and restaurant.
		assertTrue(Host.shown(page(mineOffline, 0)).contains("Chicken Tikka Masala"));
		assertTrue(Host.shown(page(mineOffline, 1)).contains("Trattoria Nelson"));
		FridgeActivity theirsOffline = fridge(friend, friendId);
		assertTrue(Host.until(() -> loaded(theirsOffline, 0) && loaded(theirsOffline, 1), 10));
		// The friend's pages fall to their empty messages and must never show my cached items.
		assertTrue(Host.shown(page(theirsOffline, 0)).contains(friend + " Test has no dishes in their fridge"));
		assertTrue(Host.shown(page(theirsOffline, 1)).contains(friend + " Test has no restaurants in their fridge"));
		assertFalse(Host.shown(page(theirsOffline, 1)).contains("Trattoria Nelson"));
	}

	@Test
	public void removingADishLeavesTheRestaurantsAlone() {
		as(me, "add_restaurant_to_fridge", "restaurant_google_id", "gp-nelson");
		as(me, "add_dish_to_fridge", "dish_id", "1012");
		FridgeActivity a = fridge(me, self.userid);
		assertTrue(Host.until(() -> loaded(a, 0) && loaded(a, 1), 10));
		removeFromFridge(list(a, 0));
		// Calls run one after another, so a fridge opened now sees anything the removal sent
		FridgeActivity again = fridge(me, self.userid);
		assertTrue(Host.until(() -> loaded(again, 1), 10));
		// The dish removal must leave the restaurant both on a newly opened screen and on the
		// server.
		assertTrue(Host.shown(page(again, 1)).contains("Trattoria Nelson"));
		assertTrue(Host.call("get_fridge_restaurants", "user_id", self.userid).contains("gp-nelson"));
	}

	@Test
	public void removingADishTakesItOutOfTheFridge() {
		as(me, "add_dish_to_fridge", "dish_id", "1012");
		FridgeActivity a = fridge(me, self.userid);
		assertTrue(Host.until(() -> loaded(a, 0), 10));
		removeFromFridge(list(a, 0));
		// The open page updates without being reopened, and the server holds an empty list.
		assertTrue(Host.until(() -> Host.shown(page(a, 0)).contains("No dishes in your fridge"), 10));
		assertEquals("[]", Host.call("get_fridge_dishes", "user_id", self.userid));
	}

	private static RResponse responce(String body) {
		// Wraps a raw server body the way the parsers take it, so offline data can be built from a
		// direct backend call.
		RResponse r = new RResponse();
		r.Responce = body;
		return r;
	}
}
