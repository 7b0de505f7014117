/*
 * Drives the home-screen crumb feed end to end under Robolectric. Users, follows, check-ins and
 * photos are set up through direct Host.call requests, then HomeActivity is built and its
 * PullToRefreshListView is inspected row by row. The tests cover ordering, pull-to-refresh, likes
 * and whether they last, the overflow menu, full-screen photos, and posting from the camera,
 * gallery or a bitmap. They also cover page loading on scroll, the time tags, and a like sent to
 * an endpoint that does not answer. Controllers listed in opened are torn down after each test,
 * and setUp clears offline user data first so state cannot leak between tests.
 */
package com.elderex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.elderex.Host;
import com.elderex.adapters.CrumbAdapter;
import com.elderex.android.HomeActivity;
import com.elderex.android.PicturePage;
import com.elderex.android.R;
import com.elderex.library.Crumb;
import com.elderex.library.Place;
import com.elderex.library.RestAPI;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.tools.AndroidMenu;
import com.elderex.tools.Nav;

import eu.erikw.PullToRefreshListView;

/** The crumb trail on the home screen: browsing, liking, the overflow menu, photos, and posting one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FeedTest {
	/**
	 * Every test user is registered with this password, and the helpers send it with each backend
	 * call.
	 */
	private static final String PW = "password1";
	/**
	 * Controllers still alive when a test ends. tearDown pauses, stops and destroys each one, and
	 * close() removes an entry before destroying it so it is not torn down twice.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		Host.backend();
		// Cached offline data from an earlier test would otherwise show up in this test's
		// activities.
		UserData.clearOfflineData(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : opened)
			c.pause().stop().destroy();
	}

	@Test
	public void feedShowsOwnAndFollowedCrumbsNewestFirstAndPullToRefreshAddsNewOnes() {
		String me = Host.name("fd"), friend = Host.name("fd"), stranger = Host.name("fd");
		User self = Host.signedIn(me, PW);
		String friendId = Host.register(friend, PW);
		// The stranger is never followed, so their check-in must stay out of the feed: the
		// friend's two crumbs plus my one make the expected count of 3.
		Host.register(stranger, PW);
		follow(me, friendId);
		checkIn(friend, "gp-nelson");
		checkIn(stranger, "gp-nelson");
		checkIn(me, "gp-covent-spice");
		photo(friend, "gp-strand-sushi", "Omakase");

		HomeActivity home = home();
		PullToRefreshListView list = feed(home);
		assertTrue(Host.until(() -> adapter(list).getCount() == 3, 10));
		// Newest first: the friend's photo was posted last, then my check-in, then the friend's
		// first check-in. Names are expected as the username followed by " Test".
		assertEquals(List.of(friend + " Test", me + " Test", friend + " Test"), names(list));
		List<String> top = Host.texts(row(list, 0));
		assertTrue(top.toString(), top.containsAll(List.of(friend + " Test", "taken at Strand Sushi", "150 Strand, London WC2R 1JA", "\"Omakase\"", "A few seconds ago")));
		assertTrue(Host.texts(row(list, 1)).containsAll(List.of("at Covent Spice", "8 King Street, London WC2E 8HN")));
		// the photo comes from the backend
		assertTrue(Host.until(() -> ((ImageView) row(list, 0).findViewById(R.id.ib_image)).getDrawable() != null, 10));

		// This check-in is made after the feed has loaded, so it shows only after the pull. It
		// goes on top and pushes my crumb from index 1 to index 2.
		checkIn(friend, "gp-soho-burger");
		pull(list);
		assertTrue(Host.until(() -> adapter(list).getCount() == 4, 10));
		assertTrue(Host.texts(row(list, 0)).contains("at Soho Burger Yard"));
		assertEquals(self.userid, adapter(list).getItem(2).UserId);
	}

	@Test
	public void likeAndUnlikeChangeTheCountAndHeartAndStayAfterReopening() {
		String me = Host.name("fd"), friend = Host.name("fd");
		User self = Host.signedIn(me, PW);
		follow(me, Host.register(friend, PW));
		checkIn(friend, "gp-nelson");

		// Kept as a controller so it can be closed and a fresh HomeActivity opened, proving the
		// like was stored and not just drawn.
		ActivityController<HomeActivity> first = open();
		PullToRefreshListView list = feed(first.get());
		assertTrue(Host.until(() -> adapter(list).getCount() == 1, 10));
		row(list, 0).findViewById(R.id.ib_elderex).performClick();
		assertTrue(Host.until(() -> count(row(list, 0)).equals("1"), 10));
		assertTrue(lit(row(list, 0)));
		// The backend's likes array for the first crumb of my feed must hold exactly my user id.
		assertEquals("[\"" + self.userid + "\"]", likes(me, 0));

		close(first);
		// The second HomeActivity loads the feed anew, so its count and heart reflect what the
		// backend kept.
		PullToRefreshListView again = feed(open().get());
		assertTrue(Host.until(() -> adapter(again).getCount() == 1, 10));
		assertEquals("1", count(row(again, 0)));
		assertTrue(lit(row(again, 0)));
		row(again, 0).findViewById(R.id.ib_elderex).performClick();
		// After unliking, the count text is empty rather than "0".
		assertTrue(Host.until(() -> count(row(again, 0)).isEmpty(), 10));
		assertFalse(lit(row(again, 0)));
		assertEquals("[]", likes(me, 0));
	}

	@Test
	public void overflowReportsRemovesOwnAndUnfollowsThePoster() {
		String me = Host.name("fd"), friend = Host.name("fd"), other = Host.name("fd");
		String myId = Host.signedIn(me, PW).userid, friendId = Host.register(friend, PW);
		follow(me, friendId);
		follow(me, Host.register(other, PW));
		checkIn(friend, "gp-nelson");
		checkIn(friend, "gp-covent-spice");
		checkIn(other, "gp-strand-sushi");
		checkIn(me, "gp-soho-burger");
		// Four crumbs: two from the friend, one from the other user and one of mine. Mine is the
		// newest, so it is row 0.
		PullToRefreshListView list = feed(home());
		assertTrue(Host.until(() -> adapter(list).getCount() == 4, 10));

		// my own crumb offers only removal
		PopupMenu menu = overflow(list, 0);
		assertEquals(1, menu.getMenu().size());
		assertEquals("Remove crumb", menu.getMenu().getItem(0).getTitle().toString());
		menu.getMenu().performIdentifierAction(menu.getMenu().getItem(0).getItemId(), 0);
		assertTrue(Host.until(() -> adapter(list).getCount() == 3, 10));
		// The backend feed also drops to three, so the removal is not only on screen.
		assertEquals(3, feedOf(me).length());

		// someone else's: report (after a warning) or unfollow
		menu = overflow(list, 0);
		assertEquals("Report crumb", menu.getMenu().getItem(0).getTitle().toString());
		assertEquals("Unfollow user", menu.getMenu().getItem(1).getTitle().toString());
		menu.getMenu().performIdentifierAction(menu.getMenu().getItem(0).getItemId(), 0);
		// Report first raises a warning dialog, and only its positive button sends the report and
		// drops the crumb.
		AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.until(() -> adapter(list).getCount() == 2, 10));
		assertEquals("Crumb reported", ShadowToast.getTextOfLatestToast());
		assertEquals(2, feedOf(me).length());

		// Row 0 is now the friend's newer check-in. Unfollowing removes both of the friend's
		// crumbs at once, taking the count from 2 to 0.
		menu = overflow(list, 0);
		menu.getMenu().performIdentifierAction(menu.getMenu().getItem(1).getItemId(), 0);
		assertTrue(Host.until(() -> adapter(list).getCount() == 0, 10));
		assertEquals(0, feedOf(me).length());
		// The circle returned for my id must no longer contain the friend's id.
		assertFalse(Host.call("get_circle", "user_id", myId).contains("\"id\":\"" + friendId + "\""));
	}

	@Test
	public void aPhotoOpensFullScreenToViewOnly() {
		String me = Host.name("fd"), friend = Host.name("fd");
		Host.signedIn(me, PW);
		follow(me, Host.register(friend, PW));
		photo(friend, "gp-strand-sushi", "Omakase");
		HomeActivity home = home();
		PullToRefreshListView list = feed(home);
		assertTrue(Host.until(() -> adapter(list).getCount() == 1, 10));
		ImageView picture = (ImageView) row(list, 0).findViewById(R.id.ib_image);
		assertTrue(Host.until(() -> picture.getDrawable() != null, 10));
		// Robolectric only records the started intent, so the test builds PicturePage from that
		// intent itself.
		picture.performClick();

		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(PicturePage.class.getName(), next.getComponent().getClassName());
		// The static imgUrl set for the full-screen page must ask for the large size.
		assertTrue(PicturePage.imgUrl.endsWith("&size=large"));
		ActivityController<PicturePage> c = Robolectric.buildActivity(PicturePage.class, next).setup();
		opened.add(c);
		View page = c.get().getWindow().getDecorView();
		assertNull(c.get().getActionBar());
		// In view-only mode the caption field and restaurant button are hidden and only the image
		// shows.
		assertEquals(View.GONE, page.findViewById(R.id.et_fullname).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.ImageButton1).getVisibility());
		ImageView full = (ImageView) page.findViewById(R.id.ib_image);
		assertEquals(View.VISIBLE, full.getVisibility());
		assertTrue(Host.until(() -> full.getDrawable() != null, 10));
	}

	@Test
	public void turningKeepsTheTypedCaption() throws Exception {
		Host.signedIn(Host.name("fd"), PW);
		takePhoto(open());
		@SuppressWarnings("unchecked")
		ActivityController<PicturePage> pc = (ActivityController<PicturePage>) opened.get(opened.size() - 1);
		((EditText) pc.get().findViewById(R.id.et_fullname)).setText("Lunch on the square");
		// recreate() runs the destroy-and-rebuild that a rotation causes, and the typed caption
		// must survive it.
		pc.recreate();
		assertEquals("Lunch on the square", ((EditText) pc.get().findViewById(R.id.et_fullname)).getText().toString());
	}

	@Test
	public void postingAPhotoFromTheCameraWithACaptionAndTheClosestRestaurant() throws Exception {
		String me = Host.name("fd");
		Host.signedIn(me, PW);
		// standing by Trattoria Nelson
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5079);
		here.setLongitude(-0.1279);
		// The last known GPS fix is set before HomeActivity is opened; the no-location test leaves
		// it unset.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		ActivityController<HomeActivity> c = open();
		PicturePage page = takePhoto(c);
		assertNotNull(((ImageView) page.findViewById(R.id.imageView1)).getDrawable());

		((EditText) page.findViewById(R.id.et_fullname)).setText("Lunch on the square");
		View restaurant = page.findViewById(R.id.ImageButton1);
		// The test treats an alpha of 1 as the restaurant button being ready to tap.
		assertTrue(Host.until(() -> restaurant.getAlpha() == 1f, 10));
		restaurant.performClick();
		AlertDialog closest = ShadowAlertDialog.getLatestAlertDialog();
		// The first entry offered, read as a Place, must be the restaurant nearest the fix set
		// above.
		assertEquals("Trattoria Nelson", ((Place) closest.getListView().getAdapter().getItem(0)).getName());
		shadowOf(closest).clickOnItem(0);
		int theme = page.getResources().getColor(R.color.neebbletheme_color);
		// A picked restaurant tints the button; this is checked against a filter built from the
		// theme colour with SRC_ATOP.
		assertEquals(new PorterDuffColorFilter(theme, PorterDuff.Mode.SRC_ATOP), ((ImageView) restaurant).getColorFilter());
		shadowOf(page).clickMenuItem(AndroidMenu.MENU_DONE);
		// Tapping MENU_DONE posts the photo, and the page finishing marks the post as done.
		assertTrue(Host.until(page::isFinishing, 10));

		// The backend feed's newest crumb must be this photo, with the picked restaurant's id and
		// the caption.
		JSONObject crumb = feedOf(me).getJSONObject(0);
		assertEquals("photo", crumb.getString("type"));
		assertEquals("gp-nelson", crumb.getString("google_id"));
		assertEquals("Lunch on the square", crumb.getString("caption"));
		// back on the feed: the new crumb with the picture the backend serves
		c.resume();
		PullToRefreshListView list = feed(c.get());
		assertTrue(Host.until(() -> adapter(list).getCount() == 1, 10));
		assertTrue(Host.texts(row(list, 0)).containsAll(List.of("taken at Trattoria Nelson", "\"Lunch on the square\"")));
		assertTrue(Host.until(() -> ((ImageView) row(list, 0).findViewById(R.id.ib_image)).getDrawable() != null, 10));
	}

	@Test
	public void withNoLocationThereIsNoRestaurantToTagAndThePhotoIsPostedWithout() throws Exception {
		String me = Host.name("fd");
		Host.signedIn(me, PW);
		ActivityController<HomeActivity> c = open();
		PicturePage page = takePhoto(c);
		View restaurant = page.findViewById(R.id.ImageButton1);
		assertTrue(Host.until(() -> restaurant.getAlpha() == 1f, 10));
		restaurant.performClick();
		// With no fix the tap only shows this toast, and no restaurant gets tagged.
		assertEquals("No restaurants nearby", ShadowToast.getTextOfLatestToast());
		((EditText) page.findViewById(R.id.et_fullname)).setText("Home cooking");
		shadowOf(page).clickMenuItem(AndroidMenu.MENU_DONE);
		assertTrue(Host.until(page::isFinishing, 10));

		c.resume();
		PullToRefreshListView list = feed(c.get());
		assertTrue(Host.until(() -> adapter(list).getCount() == 1, 10));
		assertTrue(Host.texts(row(list, 0)).contains("\"Home cooking\""));
		// With no restaurant tagged, the row's message view is gone, while the caption still
		// shows.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.crumb_message).getVisibility());
	}

	@Test
	public void aPictureFromTheGalleryGoesToTheCaptionScreenAndACancelledPickGoesNowhere() {
		Host.signedIn(Host.name("fd"), PW);
		HomeActivity home = home();
		// Source 1 is the gallery.
		chooseSource(home, 1);
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		assertEquals("image/jpeg", pick.intent.getType());
		shadowOf(home).clearNextStartedActivities();
		// A cancelled pick must start no activity at all.
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(home).getNextStartedActivity());

		chooseSource(home, 1);
		pick = shadowOf(home).getNextStartedActivityForResult();
		shadowOf(home).clearNextStartedActivities();
		Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A41");
		// An OK result carrying a document Uri must be forwarded to PicturePage as the IMAGEURL
		// extra.
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(PicturePage.class.getName(), next.getComponent().getClassName());
		assertEquals(picked.toString(), next.getStringExtra("IMAGEURL"));
		// The unreadable-picture test passes the same key and value when it opens PicturePage
		// directly.
		assertEquals(3, next.getIntExtra("4", 0));
	}

	@Test
	public void aPictureHandedOverAsABitmapIsPosted() throws Exception {
		String me = Host.name("fd");
		Host.signedIn(me, PW);
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		// Starts PicturePage from a plain Activity with a 64 by 48 bitmap instead of a Uri, and
		// the page is built from the intent that was recorded.
		Nav.LaunchImageInstance(from, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), false, false);
		ActivityController<PicturePage> c = Robolectric.buildActivity(PicturePage.class, shadowOf(from).getNextStartedActivity()).setup();
		opened.add(c);
		shadowOf(c.get()).clickMenuItem(AndroidMenu.MENU_DONE);
		assertTrue(Host.until(c.get()::isFinishing, 10));
		assertEquals("photo", feedOf(me).getJSONObject(0).getString("type"));
	}

	@Test
	public void aPictureThatCannotBeReadIsNotPostedAndLeavesNoUploadingDialog() {
		Host.signedIn(Host.name("fd"), PW);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PicturePage.class).putExtra("4", 3)
				.putExtra("IMAGEURL", Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg")).toString());
		ActivityController<PicturePage> c = Robolectric.buildActivity(PicturePage.class, i).setup();
		opened.add(c);
		shadowOf(c.get()).clickMenuItem(AndroidMenu.MENU_DONE);
		assertEquals("Unable to upload photo at this time", ShadowToast.getTextOfLatestToast());
		// A dialog must have been created, and after the failure it must no longer be showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp")
	public void scrollingToTheEndLoadsTheNextRowsWithoutGapsOrRepeats() {
		String me = Host.name("fd"), friend = Host.name("fd");
		Host.signedIn(me, PW);
		follow(me, Host.register(friend, PW));
		// 25 check-ins from the friend plus one of mine make 26 crumbs, and the first load shows
		// 10 of them.
		for (int i = 0; i < 25; i++)
			checkIn(friend, "gp-nelson");
		checkIn(me, "gp-soho-burger");
		PullToRefreshListView list = feed(home());
		assertTrue(Host.until(() -> adapter(list).getCount() == 10, 10));

		// removing a crumb, then more pages, with new crumbs posted in between
		PopupMenu menu = overflow(list, 0);
		// Row 0 is my own newest crumb, so item 0 is the removal. The list drops to 9 and the
		// backend to 25.
		menu.getMenu().performIdentifierAction(menu.getMenu().getItem(0).getItemId(), 0);
		assertTrue(Host.until(() -> adapter(list).getCount() == 9, 10));
		scrollToEnd(list, 19);
		// Two crumbs posted between pages put new items at the top of the backend feed while older
		// pages are still loading.
		checkIn(friend, "gp-covent-spice");
		checkIn(friend, "gp-covent-spice");
		scrollToEnd(list, 25);
		// The backend now holds 27 crumbs, newest first, and the two new ones are at indices 0 and
		// 1. The list's 25 crumbs must equal indices 2 to 26, with nothing skipped or repeated.
		assertEquals(ids(feedOf(me)).subList(2, 27), ids(list));
		// The pull gesture is sent with the list back at its top.
		list.setSelection(0);
		assertTrue(Host.until(() -> list.getFirstVisiblePosition() == 0, 5));
		pull(list);
		// The refresh adds the two new crumbs on top, so the list holds all 27 in backend order.
		assertTrue(Host.until(() -> adapter(list).getCount() == 27, 10));
		assertEquals(ids(feedOf(me)), ids(list));
	}

	@Test
	public void timeTagsCountTodayInSecondsMinutesAndHoursThenSayYesterdayThenGiveTheDate() throws Exception {
		// Saved so the JVM-wide default zone can be put back in finally.
		TimeZone zone = TimeZone.getDefault();
		// a zone where it is about noon now, so that what counts as today does not hang on the hour the test runs
		int hour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
		// An offset of 12 minus the UTC hour puts local time near noon; at 15:00 UTC, for example,
		// the zone is UTC-3 and it is 12:00 there. Then 5 hours ago is still today, 26 hours ago
		// falls on yesterday, and 4 days ago gets a date.
		TimeZone.setDefault(TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(12 - hour)));
		try {
			Host.signedIn(Host.name("fd"), PW);
			long now = System.currentTimeMillis(), min = 60 * 1000;
			// Ages of 20 s, 2 min, 25 min, 5 h, 26 h and 4 days, one for each expected tag.
			long[] ago = { 20 * 1000, 2 * min, 25 * min, 5 * 60 * min, 26 * 60 * min, 4 * 24 * 60 * min };
			List<Crumb> crumbs = new ArrayList<Crumb>();
			// Visit times are written in the default zone that was just set.
			SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (int i = 0; i < ago.length; i++)
				crumbs.add(Crumb.jsonToCrumb(new JSONObject().put("crumb_id", "" + i).put("id", "1").put("username", "u")
						.put("name", "Trattoria Nelson").put("address", "Strand").put("likes", new JSONArray())
						.put("visit_time", server.format(new Date(now - ago[i])))));
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			// The adapter is driven directly, without the backend, so only the time tag of each
			// row is under test.
			CrumbAdapter tags = new CrumbAdapter(activity, crumbs);
			List<String> shown = new ArrayList<String>();
			for (int i = 0; i < ago.length; i++)
				shown.add(((TextView) tags.getView(i, null, new ListView(activity)).findViewById(R.id.crumb_time_tag)).getText().toString());
			// Only the oldest crumb shows a full date, formatted in the long style of the default
			// locale.
			assertEquals(List.of("A few seconds ago", "A few minutes ago", "25 minutes ago", "5 hour(s) ago", "Yesterday",
					DateFormat.getDateInstance(DateFormat.LONG).format(new Date(now - ago[5]))), shown);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aLikeTheServerNeverGotShowsUntilTheFeedIsOpenedAgain() {
		String me = Host.name("fd"), friend = Host.name("fd");
		Host.signedIn(me, PW);
		follow(me, Host.register(friend, PW));
		checkIn(friend, "gp-nelson");
		ActivityController<HomeActivity> first = open();
		PullToRefreshListView list = feed(first.get());
		assertTrue(Host.until(() -> adapter(list).getCount() == 1, 10));

		// Local port 1 is used as an endpoint expected to answer nothing, so the like never
		// reaches the server.
		RestAPI.ENDPOINT = "http://127.0.0.1:1";
		try {
			row(list, 0).findViewById(R.id.ib_elderex).performClick();
			// the answer is not looked at: the tap shows as a like
			assertTrue(Host.until(() -> count(row(list, 0)).equals("1"), 10));
			assertTrue(lit(row(list, 0)));
		} finally {
			// Host.backend() runs in finally so that setting it back up does not hang on the
			// assertions above.
			Host.backend();
		}
		// The server recorded no like, so after reopening the count is empty and the heart is not
		// lit.
		assertEquals("[]", likes(me, 0));
		close(first);
		PullToRefreshListView again = feed(open().get());
		assertTrue(Host.until(() -> adapter(again).getCount() == 1, 10));
		assertEquals("", count(row(again, 0)));
		assertFalse(lit(row(again, 0)));
	}

	// ---------------------------------------------------------------- helpers

	private static void follow(String user, String id) {
		// Each setup call asserts a non-null reply, so a failed call stops the test right where it
		// happens.
		assertNotNull(Host.call("follow", "username", user, "password", PW, "user_id", id));
	}

	private static void checkIn(String user, String gid) {
		assertNotNull(Host.call("check_in", "username", user, "password", PW, "restaurant_google_id", gid));
	}

	private static void photo(String user, String gid, String caption) {
		// The picture is sent as Base64 text of a 64 by 48 PNG filled with one colour.
		assertNotNull(Host.call("add_picture", "username", user, "password", PW, "restaurant_id", gid, "caption", caption,
				"extension", "png", "picture", Base64.getEncoder().encodeToString(image(0x3366CC, "png"))));
	}

	private static byte[] image(int rgb, String format) {
		// Every pixel gets the same colour, so the image only needs to decode, not show anything.
		BufferedImage im = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				im.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(im, format, out);
		} catch (Exception e) {
			// IO failures are rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	private HomeActivity home() {
		return open().get();
	}

	private ActivityController<HomeActivity> open() {
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// feed starts loading here.
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		opened.add(c);
		return c;
	}

	private void close(ActivityController<?> c) {
		// Removed from opened first so tearDown does not destroy this controller a second time.
		opened.remove(c);
		c.pause().stop().destroy();
	}

	/** The feed as the backend holds it for the user. */
	private static JSONArray feedOf(String user) {
		try {
			// get_crumb returns the user's feed as a JSON array, newest first, which the id
			// comparisons rely on.
			return new JSONArray(Host.call("get_crumb", "username", user, "password", PW));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String likes(String user, int i) {
		try {
			return feedOf(user).getJSONObject(i).getJSONArray("likes").toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** More, Camera, the image-source dialog, and the given source (0 camera, 1 gallery). */
	private static void chooseSource(HomeActivity home, int source) {
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		// Grid cell 4 must read Camera; this guards the fixed position used for the click.
		assertEquals("Camera", ((TextView) grid.getChildAt(4).findViewById(R.id.text)).getText().toString());
		grid.performItemClick(grid.getChildAt(4), 4, grid.getItemIdAtPosition(4));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upload image", shadowOf(dialog).getTitle().toString());
		// The items in the "Upload image" dialog are clicked by index, as the comment above
		// describes.
		shadowOf(dialog).clickOnItem(source);
	}

	/** Takes a photo with the phone's camera app from the More tab and returns the caption screen it leads to. */
	private PicturePage takePhoto(ActivityController<HomeActivity> c) throws Exception {
		HomeActivity home = c.get();
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		// A camera activity is registered for ACTION_IMAGE_CAPTURE so that the capture intent
		// resolves to an activity.
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// The public pictures directory is created before the capture is started.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		chooseSource(home, 0);
		ShadowActivity.IntentForResult shot = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		shadowOf(home).clearNextStartedActivities();
		// the camera writes its photo where it was asked to
		Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test stands in for the camera app by writing a JPEG at the EXTRA_OUTPUT path before
		// returning RESULT_OK with no data.
		Files.write(new File(out.getPath()).toPath(), image(0xCC3333, "jpg"));
		// Paused as it would be while another app is in front; callers resume it when they need
		// the feed.
		c.pause();
		shadowOf(home).receiveResult(shot.intent, Activity.RESULT_OK, null);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(PicturePage.class.getName(), next.getComponent().getClassName());
		ActivityController<PicturePage> pc = Robolectric.buildActivity(PicturePage.class, next).setup();
		opened.add(pc);
		return pc.get();
	}

	/** Scrolls down a little at a time, as a finger would, until the feed holds the given number of crumbs. */
	private static void scrollToEnd(PullToRefreshListView list, int crumbs) {
		assertTrue(Host.until(() -> {
			// Scrolls 40 px only while the last row is off screen, then reports whether enough
			// crumbs have loaded. Host.until keeps calling this until that happens or the bound is
			// reached.
			if (list.getLastVisiblePosition() < list.getCount() - 1)
				list.scrollListBy(40);
			return adapter(list).getCount() >= crumbs;
		}, 20));
		// The count is checked exactly, so an extra page or a repeated one fails here.
		assertEquals(crumbs, adapter(list).getCount());
	}

	private static List<String> ids(PullToRefreshListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter(list).getCount(); i++)
			out.add(adapter(list).getItem(i).CrumbId);
		return out;
	}

	private static List<String> ids(JSONArray feed) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < feed.length(); i++)
			out.add(feed.optJSONObject(i).optString("crumb_id"));
		return out;
	}

	private static String count(View row) {
		return ((TextView) row.findViewById(R.id.tv_elderex_count)).getText().toString();
	}

	/** Whether the row's heart shows in the theme colour (liked) rather than grey. */
	private static boolean lit(View row) {
		int orange = RuntimeEnvironment.getApplication().getResources().getColor(R.color.orangetheme);
		// A liked heart carries an SRC_ATOP filter in orangetheme; any other filter, or no filter,
		// counts as not lit.
		return new PorterDuffColorFilter(orange, PorterDuff.Mode.SRC_ATOP).equals(((ImageView) row.findViewById(R.id.ib_elderex)).getColorFilter());
	}

	private static PopupMenu overflow(PullToRefreshListView list, int i) {
		row(list, i).findViewById(R.id.ib_overflow).performClick();
		// Tapping the overflow button opens a popup menu, and the shadow hands back the latest
		// one.
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private static PullToRefreshListView feed(Activity home) {
		return Host.find(home.getWindow().getDecorView(), PullToRefreshListView.class);
	}

	private static CrumbAdapter adapter(PullToRefreshListView list) {
		// The refresh header makes the list wrap its adapter in a HeaderViewListAdapter, so the
		// CrumbAdapter is unwrapped here.
		return (CrumbAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The authors of the crumbs in the feed, top to bottom. */
	private static List<String> names(PullToRefreshListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter(list).getCount(); i++)
			out.add(adapter(list).getItem(i).DisplayName);
		return out;
	}

	/** The row the list shows for crumb i (after the refresh header); it must be on screen. */
	private static View row(PullToRefreshListView list, int i) {
		// The child index is the crumb index plus the header count minus the first visible
		// position. With one header and the list at its top, crumb 0 is child 1.
		View v = list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		assertNotNull("row " + i + " is not on screen", v);
		return v;
	}

	/** Pulls the list down from the top and lets go, as a finger would. */
	private static void pull(PullToRefreshListView list) {
		// All events share one down time, and their event times grow with y.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 60, 0));
		// Starting from y 60, the move events go from 80 to 360 in 20 px steps, a 300 px drag in
		// all, and the release is at 360.
		for (int y = 80; y <= 360; y += 20)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 360, 0));
	}
}
