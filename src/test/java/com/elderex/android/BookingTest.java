/*
 * Covers booking a table, the bookings list and its context menu, the More-tab bookings badge, the
 * booking form's opening-hour checks and calling a waiter, all under Robolectric against Host's
 * backend. Results are checked on the server with get_bookings and cancel_waiter_call. setUp
 * clears offline data and signs in a fresh user, whose name and password the tests reuse for
 * direct backend calls. Bookings are mostly made through the app's RestAPI by book(), whose
 * callback is awaited; screens are then built, polled with Host.until and most are torn down
 * through their controllers. The waiter tests wait with afterAppRequests, which leaves the looper
 * clock still, because the waiter screen cancels a call on its own after a minute.
 */
package com.elderex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elderex.Host;
import com.elderex.fragments.RestaurantFragment;
import com.elderex.library.Booking;
import com.elderex.library.Place;
import com.elderex.library.RResponse;
import com.elderex.library.RestAPI;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.tools.Nav;

@RunWith(RobolectricTestRunner.class)
public class BookingTest {
	/**
	 * The signed-in user's name; setUp always gives this user the password secret99.
	 */
	private String name;

	@Before
	public void setUp() {
		Host.backend();
		// Cleared first, so stored data from an earlier test does not reach this test's screens.
		UserData.clearOfflineData(RuntimeEnvironment.getApplication());
		name = Host.name("bk");
		Host.signedIn(name, "secret99");
	}

	@Test
	public void booksATableFromTheRestaurantPage() {
		// openRestaurant returns only once the page's book button is shown and its options menu
		// exists.
		ItemPage page = openRestaurant("gp-soho-burger").get();
		page.findViewById(R.id.bt_book).performClick();
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(BookingFormActivity.class.getName(), next.getComponent().getClassName());
		BookingFormActivity form = Robolectric.buildActivity(BookingFormActivity.class, next).setup().get();
		assertEquals("Book - Soho Burger Yard", form.getActionBar().getTitle());

		Calendar day = Calendar.getInstance();
		// Two days ahead keeps the booking in the future.
		day.add(Calendar.DATE, 2);
		form.findViewById(R.id.tv_date).performClick();
		AlertDialog picker = latestDialog();
		// The date picker is found by type inside the dialog, and it takes the zero-based month
		// that Calendar gives.
		Host.find(picker.getWindow().getDecorView(), DatePicker.class).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		press(picker);
		// Slot 2 of 15-minute steps is minute 30, so 19 and 2 give 19:30.
		pickTime(form, 19, 2);
		assertEquals("19:30", text(form, R.id.tv_time));
		((Spinner) form.findViewById(R.id.sp_no_guest)).setSelection(3);
		((CheckBox) form.findViewById(R.id.rb_outdoor)).setChecked(true);
		((CheckBox) form.findViewById(R.id.rb_smoking)).setChecked(true);
		// Spinner position 3 comes out as 4 guests in the stored booking below, so the spinner's
		// values start at 1.
		form.findViewById(R.id.bt_submit).performClick();

		assertTrue(form.isFinishing());
		assertTrue(Host.until(() -> "Your booking was sent to the restaurant".equals(ShadowToast.getTextOfLatestToast()), 10));
		String held = Host.call("get_bookings", "username", name, "password", "secret99");
		// %tF writes the Calendar as yyyy-MM-dd, matching the stored visit_time; status P is shown
		// as Pending in the list, and smoking and outdoor are 1 because of the two checked boxes.
		assertTrue(held, held.contains(String.format("\"guests\":4,\"visit_time\":\"%tF 19:30:00\",\"status\":\"P\",\"smoking\":1,\"outdoor\":1", day)));

		ActivityController<BookingsActivity> c = Robolectric.buildActivity(BookingsActivity.class).setup();
		ListView list = (ListView) c.get().findViewById(R.id.lv_transfers);
		assertTrue(Host.until(() -> list.getCount() == 1, 10));
		// A row reads restaurant, address, long date, time, guests and status; "Guests 4 " keeps
		// its trailing space.
		assertEquals(Arrays.asList("Soho Burger Yard", "21 Old Compton Street, London W1D 5JJ",
				android.text.format.DateFormat.getLongDateFormat(form).format(day.getTime()), "19:30", "Guests 4 ", "Pending"), row(list, 0));
		c.pause().stop().destroy();
	}

	@Test
	public void managesBookingsFromTheMoreTab() {
		// a is three days ahead and b five; a third booking lies two days in the past.
		String a = book(3, "20:00"), b = book(5, "12:15");
		book(-2, "19:00");
		ActivityController<HomeActivity> hc = Robolectric.buildActivity(HomeActivity.class).setup();
		GridView grid = (GridView) hc.get().findViewById(R.id.gridview);
		// The badge shows 2, so the past booking is not counted.
		assertTrue(Host.until(() -> "2".equals(badge(grid, "Bookings")), 15));
		grid.performItemClick(null, 2, 0);
		Intent next = shadowOf(hc.get()).getNextStartedActivity();
		// Home is paused and stopped while the bookings screen is in front, and destroyed at the
		// end of the test.
		hc.pause().stop();

		ActivityController<BookingsActivity> c = Robolectric.buildActivity(BookingsActivity.class, next).setup();
		BookingsActivity bookings = c.get();
		ListView list = (ListView) bookings.findViewById(R.id.lv_transfers);
		// the screen's own answer (sorted, titled with the count), not the stored list it shows first
		assertTrue(Host.until(() -> bookings.getActionBar().getTitle().toString().startsWith("Bookings ") && list.getCount() == 3, 10));
		// The list runs latest first, so row 0 is b, five days ahead at 12:15.
		assertEquals("12:15", row(list, 0).get(3));

		// cancel the later one
		chooseFromContextMenu(list, 0, "Cancel booking");
		assertTrue(Host.until(() -> row(list, 0).contains("Cancelled"), 10));
		// b is now C on the server.
		assertEquals("C", status(b));
		// hide the past one
		chooseFromContextMenu(list, 2, "Remove booking from history");
		// Removing from history takes the past row off the list.
		assertEquals(2, list.getCount());
		// clearing the history drops the cancelled one and keeps the current one
		shadowOf(bookings).clickMenuItem(523);
		press(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, list.getCount());
		assertEquals("20:00", row(list, 0).get(3));
		// change the current one: it is cancelled and the form opens for its restaurant
		chooseFromContextMenu(list, 0, "Change booking");
		// Change asks for confirmation first; accepting it cancels a on the server and starts the
		// form with the booking's restaurant in the static BookingFormActivity.restaurant.
		press(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(Host.until(() -> shadowOf(bookings).peekNextStartedActivity() != null, 10));
		assertEquals(BookingFormActivity.class.getName(), shadowOf(bookings).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Trattoria Nelson", BookingFormActivity.restaurant.getName());
		assertEquals("C", status(a));
		c.pause().stop().destroy();
		// hc was already paused and stopped above, so only destroy remains.
		hc.destroy();
	}

	@Test
	public void callsTheWaiterFromTheRestaurantPage() {
		// A first page of the restaurant that stays in the background; it is resumed later to see
		// the call from another page.
		ActivityController<ItemPage> other = openRestaurant("gp-nelson");
		ItemPage page = openRestaurant("gp-nelson").get();
		// Before any call, options item 135 is titled Call waiter.
		assertEquals("Call waiter", shadowOf(page).getOptionsMenu().findItem(135).getTitle().toString());
		shadowOf(page).clickMenuItem(135);
		AlertDialog picker = latestDialog();
		assertEquals("Enter table number", shadowOf(picker).getTitle().toString());
		// The table dialog's NumberPicker is found by type and set to table 7.
		Host.find(picker.getWindow().getDecorView(), NumberPicker.class).setValue(7);
		press(picker);
		Intent next = shadowOf(page).getNextStartedActivity();

		// opening the screen calls the waiter
		CallWaiterActivity waiter = Robolectric.buildActivity(CallWaiterActivity.class, next).setup().get();
		// Building the screen started the call, so it shows table 7 as calling and the button
		// offers Cancel.
		assertEquals(Arrays.asList("Table 7", "Calling waiter", "Cancel"), Arrays.asList(text(waiter, R.id.tv_TableNumber),
				text(waiter, R.id.tv_CallWaiter), text(waiter, R.id.bt_Call_Waiter)));
		// The call must reach the server before it is checked there directly.
		afterAppRequests();
		// "Waiter call cancelled" shows that the screen's call for table 7 reached the server.
		assertEquals("Waiter call cancelled", Host.call("cancel_waiter_call", "username", name, "password", "secret99",
				"restaurant_id", "gp-nelson", "table_id", "7"));

		// another page of the same restaurant tells of the call and reopens it without asking the table
		other.pause().resume();
		// Once resumed, the first page's menu item reads Calling waiter.
		assertEquals("Calling waiter", shadowOf(other.get()).getOptionsMenu().findItem(135).getTitle().toString());
		shadowOf(other.get()).clickMenuItem(135);
		// assertSame shows that no new table dialog opened; the latest is still the first picker.
		assertSame(picker, latestDialog());
		// not made visible: drawing it while the first screen animates runs the test clock on to the auto-cancel
		CallWaiterActivity reopened = Robolectric.buildActivity(CallWaiterActivity.class, shadowOf(other.get()).getNextStartedActivity()).create().start().resume().get();
		assertEquals("Table 7", text(reopened, R.id.tv_TableNumber));

		// the button cancels; a new call is cancelled by the screen itself after a minute
		waiter.findViewById(R.id.bt_Call_Waiter).performClick();
		// The first press cancels the running call, so the button reads Call; the second press
		// starts a new call.
		assertEquals("Call", text(waiter, R.id.bt_Call_Waiter));
		waiter.findViewById(R.id.bt_Call_Waiter).performClick();
		assertEquals("Calling waiter", text(waiter, R.id.tv_CallWaiter));
		// Two 30-second steps of the looper clock: the screen is still calling after 30 seconds
		// and back to Call waiter after 60.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
		assertEquals("Calling waiter", text(waiter, R.id.tv_CallWaiter));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
		assertEquals("Call waiter", text(waiter, R.id.tv_CallWaiter));
		assertFalse(CallWaiterActivity.CheckCheckCallingWaiter);
		afterAppRequests();
		// null means no call is left to cancel, so the automatic cancel reached the server too.
		assertNull(Host.call("cancel_waiter_call", "username", name, "password", "secret99", "restaurant_id", "gp-nelson"));
	}

	@Test
	public void refusesTimesOutsideTheOpeningHours() throws Exception {
		// Covent Spice opens 12:00 to 22:30
		BookingFormActivity.restaurant = Place.jsonToPlace(new JSONArray(Host.call("get_restaurant", "restaurant_id", "gp-covent-spice")).getJSONObject(0));
		// The form is built without an intent and uses the static restaurant set just above.
		BookingFormActivity form = Robolectric.buildActivity(BookingFormActivity.class).setup().get();
		View submit = form.findViewById(R.id.bt_submit);
		String closed = "The restaurant is not open at the requested time";
		// no time picked yet
		submit.performClick();
		// With no time picked, submitting gives the closed toast.
		assertEquals(closed, ShadowToast.getTextOfLatestToast());
		// the closing minute is outside
		pickTime(form, 22, 2);
		assertEquals(0xFFD32F2F, ((TextView) form.findViewById(R.id.tv_time)).getCurrentTextColor());
		// ShadowToast.reset clears the earlier toast, so the next check can only pass on a new
		// one.
		ShadowToast.reset();
		submit.performClick();
		assertEquals(closed, ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		// Slot 1 gives 22:15, inside the opening hours.
		pickTime(form, 22, 1);
		assertEquals("22:15", text(form, R.id.tv_time));
		// reopening the picker starts at the picked time, so Set keeps it
		form.findViewById(R.id.tv_time).performClick();
		press(latestDialog());
		assertEquals("22:15", text(form, R.id.tv_time));
		submit.performClick();
		assertTrue(form.isFinishing());
		// The booking reaches the server at 22:15.
		assertTrue(Host.until(() -> Host.call("get_bookings", "username", name, "password", "secret99").contains(" 22:15:00"), 10));
		// its answer comes in here, not in the next test
		assertTrue(Host.until(() -> "Your booking was sent to the restaurant".equals(ShadowToast.getTextOfLatestToast()), 10));
	}

	@Test
	public void timePickerOffersTheHoursOfADay() throws Exception {
		BookingFormActivity.restaurant = Place.jsonToPlace(new JSONArray(Host.call("get_restaurant", "restaurant_id", "gp-nelson")).getJSONObject(0));
		BookingFormActivity form = Robolectric.buildActivity(BookingFormActivity.class).setup().get();
		form.findViewById(R.id.tv_time).performClick();
		// Host.find gives a NumberPicker from the time dialog; its 1 to 12 range shows it is the
		// hour spinner in 12-hour mode.
		NumberPicker hours = Host.find(latestDialog().getWindow().getDecorView(), NumberPicker.class);
		assertEquals(Arrays.asList(1, 12), Arrays.asList(hours.getMinValue(), hours.getMaxValue()));
		// After the 24-hour setting, a newly opened picker offers hours 0 to 23.
		ShadowSettings.set24HourTimeFormat(true);
		form.findViewById(R.id.tv_time).performClick();
		hours = Host.find(latestDialog().getWindow().getDecorView(), NumberPicker.class);
		assertEquals(Arrays.asList(0, 23), Arrays.asList(hours.getMinValue(), hours.getMaxValue()));
	}

	@Test
	public void pastBookingCanOnlyBeHiddenAndStaysHidden() {
		book(-2, "19:00");
		book(3, "20:00");
		ActivityController<BookingsActivity> c = Robolectric.buildActivity(BookingsActivity.class).setup();
		ListView list = (ListView) c.get().findViewById(R.id.lv_transfers);
		assertTrue(Host.until(() -> list.getCount() == 2, 10));
		// newest first; the past one is greyed out and not counted in the title
		assertEquals("19:00", row(list, 1).get(3));
		// The past row's title is drawn in 0xFFABABAB and a current row's in 0xFF333333; the title
		// counts only the current booking, with a trailing space.
		assertEquals(0xFFABABAB, ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_restaurant_title)).getCurrentTextColor());
		assertEquals(0xFF333333, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_restaurant_title)).getCurrentTextColor());
		assertEquals("Bookings 1 ", c.get().getActionBar().getTitle().toString());
		// A current booking offers cancel and change, while a past one offers only removal from
		// history; each menu dialog is dismissed before the next one opens.
		assertEquals(Arrays.asList("Cancel booking", "Change booking"), contextMenu(list, 0));
		latestDialog().dismiss();
		assertEquals(Arrays.asList("Remove booking from history"), contextMenu(list, 1));
		latestDialog().dismiss();
		chooseFromContextMenu(list, 1, "Remove booking from history");
		c.pause().stop().destroy();

		// a new screen merges the server's list with the stored one: the hidden booking stays hidden
		ActivityController<BookingsActivity> c2 = Robolectric.buildActivity(BookingsActivity.class).setup();
		// This screen starts again from the stored list, so the earlier removal must have been
		// stored.
		BookingsActivity second = c2.get();
		ListView list2 = (ListView) second.findViewById(R.id.lv_transfers);
		assertTrue(Host.until(() -> second.getActionBar().getTitle().toString().startsWith("Bookings "), 10));
		// Only the current booking is listed.
		assertEquals(1, list2.getCount());
		assertEquals("20:00", row(list2, 0).get(3));
		c2.pause().stop().destroy();
	}

	@Test
	public void moreTabBadgeCountsCurrentBookings() {
		String current = book(3, "20:00");
		String cancelled = book(4, "20:00");
		book(-2, "19:00");
		// The booking four days ahead is cancelled on the server before Home opens, so the badge
		// counts only the current one.
		Host.call("cancel_booking", "username", name, "password", "secret99", "booking_id", cancelled);
		ActivityController<HomeActivity> hc = Robolectric.buildActivity(HomeActivity.class).setup();
		GridView grid = (GridView) hc.get().findViewById(R.id.gridview);
		assertTrue(Host.until(() -> "1".equals(badge(grid, "Bookings")), 15));
		// cancelled elsewhere: the next poll takes the badge away
		Host.call("cancel_booking", "username", name, "password", "secret99", "booking_id", current);
		// badge gives null once the tile's badge is hidden.
		assertTrue(Host.until(() -> badge(grid, "Bookings") == null, 15));
		hc.pause().stop().destroy();
	}

	@Test
	public void storedBookingWithATildeSurvivesARefresh() {
		book(3, "20:00");
		Calendar d = Calendar.getInstance();
		d.add(Calendar.DATE, 5);
		// RecentBooks is loaded, given a booking as Gson JSON, then saved, so the stored list
		// holds an entry the server never saw, with a tilde in its name.
		BookingsActivity.RecentBooks books = new BookingsActivity.RecentBooks();
		books.load(RuntimeEnvironment.getApplication());
		books.addToList(new com.google.gson.Gson().toJson(Booking.create("gp-pier", 900, "Fish ~ Chips", "1 Pier Road", 2,
				d.get(Calendar.DATE), d.get(Calendar.MONTH), d.get(Calendar.YEAR), "12:00", 0)));
		books.save(RuntimeEnvironment.getApplication());
		ActivityController<BookingsActivity> c = Robolectric.buildActivity(BookingsActivity.class).setup();
		ListView list = (ListView) c.get().findViewById(R.id.lv_transfers);
		assertTrue(Host.until(() -> c.get().getActionBar().getTitle().toString().startsWith("Bookings "), 10));
		// After the refresh, both the server's booking and the stored one are listed; the stored
		// one, five days ahead, is row 0 as the latest.
		assertEquals(2, list.getCount());
		assertEquals("Fish ~ Chips", row(list, 0).get(0));
		c.pause().stop().destroy();
	}

	@Test
	public void sortsBookingsThatShareATime() {
		// 32 bookings at 20:00 on days 1 to 4 ahead, with many sharing both date and time, in
		// mixed order; the test passes once the screen lists all 32.
		for (int days : new int[] { 2, 2, 2, 0, 1, 1, 3, 2, 2, 2, 1, 3, 0, 1, 3, 2, 0, 2, 3, 0, 2, 0, 3, 2, 2, 2, 1, 2, 1, 2, 1, 2 })
			book(days + 1, "20:00");
		ActivityController<BookingsActivity> c = Robolectric.buildActivity(BookingsActivity.class).setup();
		ListView list = (ListView) c.get().findViewById(R.id.lv_transfers);
		assertTrue(Host.until(() -> list.getCount() == 32, 10));
		c.pause().stop().destroy();
	}

	@Test
	public void formKeepsItsChoicesWhenTurned() throws Exception {
		BookingFormActivity.restaurant = Place.jsonToPlace(new JSONArray(Host.call("get_restaurant", "restaurant_id", "gp-soho-burger")).getJSONObject(0));
		ActivityController<BookingFormActivity> c = Robolectric.buildActivity(BookingFormActivity.class).setup();
		((CheckBox) c.get().findViewById(R.id.rb_outdoor)).setChecked(true);
		// recreate destroys the activity and builds a new one, as a rotation does; the outdoor box
		// must stay checked.
		c.recreate();
		assertTrue(((CheckBox) c.get().findViewById(R.id.rb_outdoor)).isChecked());
	}

	@Test
	public void waiterPrefKeepsTheStoredCall() {
		// launch stores the table and restaurant, which a new WaiterPref then reads back.
		CallWaiterActivity.launch(Robolectric.buildActivity(Activity.class).setup().get(), "Trattoria Nelson", "gp-nelson", "", 7);
		CallWaiterActivity.WaiterPref pref = new CallWaiterActivity.WaiterPref(RuntimeEnvironment.getApplication());
		assertEquals(7, pref.getTableNumber());
		assertEquals("gp-nelson", pref.getRestaurantID());
	}

	@Test
	public void checkingTheCallDoesNotCallTheWaiter() throws Exception {
		RestaurantFragment.place = Place.jsonToPlace(new JSONArray(Host.call("get_restaurant", "restaurant_id", "gp-nelson")).getJSONObject(0));
		// With CHECKKEY true, the screen finishes at once and makes no call, so the server
		// afterwards has no call to cancel.
		Intent check = new Intent(RuntimeEnvironment.getApplication(), CallWaiterActivity.class)
				.putExtra("CHECKKEY", true).putExtra("RESTURANTIDKEY", "gp-nelson").putExtra("TABLEKEY", 7);
		assertTrue(Robolectric.buildActivity(CallWaiterActivity.class, check).setup().get().isFinishing());
		afterAppRequests();
		assertNull(Host.call("cancel_waiter_call", "username", name, "password", "secret99", "restaurant_id", "gp-nelson"));
	}

	@Test
	public void cancellingTheCallCancelsItsOwnTable() throws Exception {
		CallWaiterActivity waiter = waiter(7).get();
		// A second call, for table 3, is made directly on the server. After the screen's own
		// cancel for table 7, the table 3 call is still there to be cancelled.
		Host.call("call_waiter", "username", name, "password", "secret99", "restaurant_id", "gp-nelson", "table_id", "3");
		waiter.findViewById(R.id.bt_Call_Waiter).performClick();
		afterAppRequests();
		assertEquals("Waiter call cancelled", Host.call("cancel_waiter_call", "username", name, "password", "secret99",
				"restaurant_id", "gp-nelson", "table_id", "3"));
	}

	@Test
	public void closedWaiterScreenStopsAnimating() throws Exception {
		ActivityController<CallWaiterActivity> c = waiter(7);
		View wave = c.get().findViewById(R.id.iv_CallWaiter_sub1);
		c.pause().stop().destroy();
		// The alpha is read after destroy, and 100 ms of looper time later it must be unchanged.
		float alpha = wave.getAlpha();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		assertEquals(alpha, wave.getAlpha(), 0f);
	}

	// ---------------------------------------------------------------- helpers

	/** Opens the waiter screen for a table at Trattoria Nelson, as its page does; the screen calls the waiter. */
	private static ActivityController<CallWaiterActivity> waiter(int table) throws Exception {
		// RestaurantFragment.place is set from the backend's record before the screen is launched
		// from a plain activity; setup on the captured intent makes the screen call.
		RestaurantFragment.place = Place.jsonToPlace(new JSONArray(Host.call("get_restaurant", "restaurant_id", "gp-nelson")).getJSONObject(0));
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		CallWaiterActivity.launch(from, "Trattoria Nelson", "gp-nelson", "", table);
		return Robolectric.buildActivity(CallWaiterActivity.class, shadowOf(from).getNextStartedActivity()).setup();
	}

	/** Books Trattoria Nelson (elderex id 101) for 2 through the app's RestAPI, days ahead of today at HH:mm; returns the id. */
	private String book(int daysAhead, String time) {
		// Only the elderex id, 101, is set on the Place.
		Place nelson = new Place();
		nelson.setElderexId(101);
		Calendar d = Calendar.getInstance();
		d.add(Calendar.DATE, daysAhead);
		// The callback writes into a one-slot array, because a lambda can only assign through an
		// effectively final holder.
		RResponse[] got = new RResponse[1];
		new RestAPI(RuntimeEnvironment.getApplication()).Add_Booking(User.self, nelson,
				d.get(Calendar.YEAR) + "-" + (d.get(Calendar.MONTH) + 1) + "-" + d.get(Calendar.DATE) + " " + time, 2, 0, 0, r -> got[0] = r);
		assertTrue(Host.until(() -> got[0] != null, 10));
		// Responce carries the new booking's id.
		return got[0].Responce;
	}

	/** The backend's status letter for one of this user's bookings. */
	private String status(String id) {
		// The user's bookings are searched one by one for the id; a missing id gives null, and
		// JSON errors are rethrown unchecked.
		try {
			JSONArray a = new JSONArray(Host.call("get_bookings", "username", name, "password", "secret99"));
			for (int i = 0; i < a.length(); i++)
				if (a.getJSONObject(i).getString("id").equals(id))
					return a.getJSONObject(i).getString("status");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return null;
	}

	/**
	 * Waits until the app's earlier requests are done (its AsyncTasks run one after another), running
	 * the main looper without moving its clock, so the waiter screen's auto-cancel doesn't fire.
	 */
	private static void afterAppRequests() {
		boolean[] done = new boolean[1];
		// Polls for up to 10 seconds of wall time, and idle runs only the tasks already due in
		// each round, so the callback can run while the clock stands still.
		new RestAPI(RuntimeEnvironment.getApplication()).Get_Bookings(User.self, r -> done[0] = true);
		for (long end = System.currentTimeMillis() + 10000; !done[0] && System.currentTimeMillis() < end; ) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		assertTrue(done[0]);
	}

	private static ActivityController<ItemPage> openRestaurant(String googleId) {
		// The page is started through Nav.LaunchRestaurantPage from a plain activity, and ItemPage
		// is built from the captured intent.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		Nav.LaunchRestaurantPage(from, googleId, null);
		ActivityController<ItemPage> c = Robolectric.buildActivity(ItemPage.class, shadowOf(from).getNextStartedActivity()).setup();
		View book = c.get().findViewById(R.id.bt_book);
		assertTrue(Host.until(() -> book.isShown() && shadowOf(c.get()).getOptionsMenu() != null, 10));
		return c;
	}

	/** Opens the time picker, sets the hour and the 15-minute slot, and presses Set. */
	private static void pickTime(BookingFormActivity form, int hour, int slot) {
		form.findViewById(R.id.tv_time).performClick();
		AlertDialog d = latestDialog();
		TimePicker tp = Host.find(d.getWindow().getDecorView(), TimePicker.class);
		tp.setHour(hour);
		// setMinute takes the slot number, not minutes: 1 shows :15 and 2 shows :30.
		tp.setMinute(slot);
		press(d);
	}

	private static void press(AlertDialog d) {
		// idle after the click runs what the button posted.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static AlertDialog latestDialog() {
		// idle first, so a dialog posted by the last click already exists.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Long-presses a row and returns the titles of the context menu it opens. */
	private static List<String> contextMenu(ListView list, int position) {
		// Waits until the row has a view; getChildAt counts only visible children, hence the minus
		// getFirstVisiblePosition.
		assertTrue(Host.until(() -> list.getChildCount() > position, 5));
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		// The context menu shows as an alert dialog whose list holds the MenuItems.
		ListView items = latestDialog().getListView();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			out.add(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
		return out;
	}

	private static void chooseFromContextMenu(ListView list, int position, String title) {
		// The menu is opened afresh, the title's index is looked up and that item is clicked; if
		// the title is absent, the assert names it.
		int i = contextMenu(list, position).indexOf(title);
		assertTrue(title, i >= 0);
		latestDialog().getListView().performItemClick(null, i, i);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The texts a booking row shows. */
	private static List<String> row(ListView list, int position) {
		// A new row view is built from the adapter instead of the one on screen, and Host.shown
		// reads its texts.
		return Host.shown(list.getAdapter().getView(position, null, list));
	}

	/** The badge on a More-tab tile, or null while it is hidden. */
	private static String badge(GridView grid, String tile) {
		// Only the grid's child views are searched, so a tile that has not been laid out also
		// counts as hidden.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View v = grid.getChildAt(i);
			TextView notify = (TextView) v.findViewById(R.id.tv_notify);
			if (((TextView) v.findViewById(R.id.text)).getText().toString().equals(tile))
				return notify.getVisibility() == View.VISIBLE ? notify.getText().toString() : null;
		}
		return null;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

}
