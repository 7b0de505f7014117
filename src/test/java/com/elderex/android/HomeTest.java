/*
 * Exercises HomeActivity's four-tab pager, its tab badges and the More tab's grid in Robolectric,
 * each test signing in a new user after setUp prepares the backend and clears the offline store.
 * Activities are opened through open(Intent), which records each controller so tearDown can pause,
 * stop and destroy them in turn. Tests tap tabs and grid cells, then read titles, badge views and
 * the intents the shadow activity captured. Follows, messages and a booking are made through Host
 * calls and RestAPI before or while home shows, and checks on them wait through Host.until.
 */
package com.elderex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.TextView;

import com.elderex.Host;
import com.elderex.adapters.HomePageAdapter;
import com.elderex.controls.PagerSlidingTabStrip;
import com.elderex.library.Chat;
import com.elderex.library.Place;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceError;
import com.elderex.library.ResponceInter;
import com.elderex.library.RestAPI;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.media.ImageLoader;

import eu.erikw.PullToRefreshListView;

/** The home screen: its four tabs and pages, the badges on them, and the More tab's grid. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Shared by every user here, for signing in and for calls made as the friend.
	 */
	private static final String PW = "password1";
	/**
	 * Each HomeActivity a test opens, kept so tearDown can take each through pause, stop and
	 * destroy.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		Host.backend();
		UserData.clearOfflineData(RuntimeEnvironment.getApplication());
		// the animation clock never goes back: read outside a frame, it drops the later time an earlier test left on this thread
		AnimationUtils.currentAnimationTimeMillis();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : opened)
			c.pause().stop().destroy();
	}

	@Test
	public void homeShowsFourTabsWithTheirPagesTitlesAndBadges() throws Exception {
		String me = Host.name("hm"), friend = Host.name("hm");
		User self = Host.signedIn(me, PW);
		String friendId = Host.register(friend, PW);
		Host.call("follow", "username", friend, "password", PW, "user_id", self.userid);
		// my followers, as my profile last fetched them
		RResponse r = new RResponse();
		r.Responce = Host.call("get_user", "user_id", friendId);
		// Put in the offline followers list directly, since this test opens no profile screen that
		// would fill it.
		UserData.getOfflineData().followers.add(ResponceInter.RetrieveUser(r));
		// A booking to come must exist before home opens, for the More tab's "!" badge.
		book();
		ActivityController<HomeActivity> c = open(new Intent());
		HomeActivity home = c.get();
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) home.findViewById(R.id.tabs);
		assertEquals(0, pager.getCurrentItem());
		// Page 0 starts empty for a new user, so "No results" showing means its first load is
		// done.
		assertTrue(Host.until(() -> Host.texts(home.getWindow().getDecorView()).contains("No results"), 10));

		// one page and one tab each, titled from home_tabs
		HomePageAdapter pages = (HomePageAdapter) pager.getAdapter();
		// The strip's first child holds one view per tab, four here.
		assertEquals(4, ((ViewGroup) tabs.getChildAt(0)).getChildCount());
		assertTrue(Host.find(pages.getRegisteredFragment(0).getView(), PullToRefreshListView.class) != null);
		assertEquals("Find", text(pages.getRegisteredFragment(1).getView().findViewById(R.id.bt_find)));
		assertEquals("No conversations", text(pages.getRegisteredFragment(2).getView().findViewById(R.id.tv_no_content_header)));
		// The More page's grid has six entries, matched by name in the grid test below.
		assertEquals(6, ((GridView) pages.getRegisteredFragment(3).getView().findViewById(R.id.gridview)).getCount());
		String[] titles = home.getResources().getStringArray(R.array.home_tabs);
		// Going from 3 down to 0 makes each click a real change of page, ending back on the start
		// page.
		for (int i = 3; i >= 0; i--) {
			tab(tabs, i).performClick();
			assertEquals(i, pager.getCurrentItem());
			assertEquals(titles[i], home.getActionBar().getTitle().toString());
		}

		// More: "!" once a booking to come is known
		assertTrue(Host.until(() -> "!".equals(badge(tabs, 3)), 15));
		// chats: a message from a follower, polled while on home, is counted when home shows again
		assertTrue(Host.until(() -> PreferenceManager.getDefaultSharedPreferences(home).getBoolean("CHATS_", false), 10));
		// Sent as the friend once CHATS_ is set, so home's polling can pick the message up.
		Host.call("send_message", "username", friend, "password", PW, "receiver_id", self.userid, "body", "Hello");
		// unread() sums unread counts over all offline chats; exactly one is expected, this
		// message.
		assertTrue(Host.until(() -> unread() == 1, 10));
		// Pausing and resuming makes home show again, which is when the count is expected on the
		// chats tab.
		c.pause().resume();
		assertEquals("1", badge(tabs, 2));
	}

	@Test
	public void aRecreatedHomeReachesItsRestoredPages() {
		Host.signedIn(Host.name("hm"), PW);
		ActivityController<HomeActivity> c = open(new Intent());
		// recreate() rebuilds the activity from saved state; the adapter must still hand out page
		// 1's fragment with its view made.
		c.recreate();
		HomePageAdapter pages = (HomePageAdapter) ((ViewPager) c.get().findViewById(R.id.pager)).getAdapter();
		assertNotNull(pages.getRegisteredFragment(1));
		assertEquals("Find", text(pages.getRegisteredFragment(1).getView().findViewById(R.id.bt_find)));
	}

	@Test
	public void theHomeTabExtraPicksTheStartPage() {
		Host.signedIn(Host.name("hm"), PW);
		// Home_Tab 2 opens on the messages page, and the action bar title must follow.
		HomeActivity home = open(new Intent().putExtra("Home_Tab", 2)).get();
		assertEquals(2, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("Messages", home.getActionBar().getTitle().toString());
		// The pager moves there with a smooth scroll, so it is let settle before the page's text
		// is read.
		settle(home);
		List<String> seen = Host.texts(home.getWindow().getDecorView());
		assertTrue(seen.toString(), seen.contains("No conversations"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theMoreTabDrawsTheSavedAvatarInNativeGraphics() {
		Host.signedIn(Host.name("hm"), PW);
		// the My profile tile decodes the saved file: the build opens java.io to the test's module for that
		ImageLoader.SaveUserImage(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), false);
		View root = open(new Intent().putExtra("Home_Tab", 3)).get().getWindow().getDecorView();
		// Draws the whole decor view into a bitmap of its size; the test passes when drawing with
		// the saved 8 by 8 avatar throws nothing.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void theMoreGridLeadsToEachEntrysScreenAndCountsBookingsToCome() throws Exception {
		String me = Host.name("hm");
		User self = Host.signedIn(me, PW);
		book();
		HomeActivity home = open(new Intent().putExtra("Home_Tab", 3)).get();
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++)
			names.add(text(grid.getChildAt(i).findViewById(R.id.text)));
		// Grid order is fixed: positions 0 to 5 are read here and tapped by index below.
		assertEquals(List.of("My profile", "People", "Bookings", "Fridge", "Camera", "Settings"), names);
		assertEquals(0, ((GridView) home.findViewById(R.id.gridview_coming_soon)).getCount());
		// Cell 2's badge counts bookings to come; the one book() made must show "1".
		assertTrue(Host.until(() -> "1".equals(shownText(grid.getChildAt(2).findViewById(R.id.tv_notify))), 15));
		// The fridge cell has nothing to count for a new user, so its badge is hidden but keeps
		// its space.
		assertEquals(View.INVISIBLE, grid.getChildAt(3).findViewById(R.id.tv_notify).getVisibility());
		for (int i = 1; i < 3; i++) // People's badge and the others'
			assertEquals(Gravity.CENTER, ((TextView) grid.getChildAt(i).findViewById(R.id.tv_notify)).getGravity());

		Intent profile = open(home, grid, 0);
		assertEquals(ItemPage.class.getName(), profile.getComponent().getClassName());
		// The profile entry opens ItemPage with 4 under key "4" and my own id.
		assertEquals(4, profile.getIntExtra("4", 0));
		assertEquals(self.userid, profile.getStringExtra("Profile_Data_id"));
		Intent people = open(home, grid, 1);
		assertEquals(PeopleActivity.class.getName(), people.getComponent().getClassName());
		assertEquals(self.userid, people.getStringExtra("Profile_Data_id"));
		// PEOPLE_TAB_FOLLOWERS is read as the string "true", not a boolean extra.
		assertEquals("true", people.getStringExtra("PEOPLE_TAB_FOLLOWERS"));
		assertEquals(BookingsActivity.class.getName(), open(home, grid, 2).getComponent().getClassName());
		Intent fridge = open(home, grid, 3);
		assertEquals(FridgeActivity.class.getName(), fridge.getComponent().getClassName());
		// Expects the username with its first letter turned to H and " Test" appended, so the
		// generated name must start with a lowercase h.
		assertEquals("H" + me.substring(1) + " Test", fridge.getStringExtra("Profile_Data_Name"));
		assertEquals(self.userid, fridge.getStringExtra("Profile_Data_id"));
		// The camera cell starts no screen but raises the "Upload image" dialog, so it is clicked
		// directly instead of through open().
		grid.performItemClick(grid.getChildAt(4), 4, grid.getItemIdAtPosition(4));
		assertEquals("Upload image", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(PreferencesActivity.class.getName(), open(home, grid, 5).getComponent().getClassName());
	}

	// ---------------------------------------------------------------- helpers

	/** A table for two tomorrow evening at Trattoria Nelson, booked as the app books it. */
	private static void book() throws Exception {
		// The restaurant comes back as a one-element JSON array and is parsed with the app's own
		// Place parser.
		Place nelson = Place.jsonToPlace(new JSONArray(Host.call("get_restaurant", "restaurant_id", "gp-nelson")).getJSONObject(0));
		// 24 * 3600 * 1000L is 86,400,000 ms, one day ahead; the pattern leaves month and day
		// unpadded, and " 19:30" is added below.
		String tomorrow = new SimpleDateFormat("yyyy-M-d").format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
		// A one-slot array lets the callback lambda store its answer, which the test then polls
		// for.
		RResponse[] answer = new RResponse[1];
		new RestAPI(RuntimeEnvironment.getApplication()).Add_Booking(User.self, nelson, tomorrow + " 19:30", 2, 0, 0, r -> answer[0] = r);
		assertTrue(Host.until(() -> answer[0] != null, 10));
		// Any server error fails here instead of later at the badge.
		assertEquals(ResponceError.NoError, answer[0].Error);
	}

	private ActivityController<HomeActivity> open(Intent intent) {
		// setup() runs create, start and resume and the first layout, so the views exist when this
		// returns.
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, intent).setup();
		opened.add(c);
		return c;
	}

	/** Taps a grid entry and gives the screen it starts. */
	private static Intent open(HomeActivity home, GridView grid, int i) {
		grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
		// The shadow hands out started intents in order; null means the tap started nothing, which
		// fails here.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	private static View tab(PagerSlidingTabStrip tabs, int i) {
		// The strip's first child is the row of tab views, indexed by page position.
		return ((ViewGroup) tabs.getChildAt(0)).getChildAt(i);
	}

	/** The badge a tab shows, or null when it shows none. */
	private static String badge(PagerSlidingTabStrip tabs, int i) {
		return shownText(tab(tabs, i).findViewById(R.id.tv_notify));
	}

	private static String shownText(View v) {
		// INVISIBLE and GONE both count as no badge and give null.
		return v.getVisibility() == View.VISIBLE ? text(v) : null;
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static int unread() {
		// Summed over every offline chat, so no chats gives 0.
		int n = 0;
		for (Chat chat : UserData.getOfflineData().chats)
			n += chat.getUnreadCount();
		return n;
	}

	/** Lets the pager's smooth scroll run its course, as the frames drawn meanwhile would. */
	private static void settle(HomeActivity home) {
		// A condition that never holds makes Host.until use its whole one-second limit.
		Host.until(() -> false, 1);
		((ViewPager) home.findViewById(R.id.pager)).computeScroll();
	}

}
