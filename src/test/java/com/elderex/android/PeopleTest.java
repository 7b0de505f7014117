/*
 * Tests the people screens in Robolectric: a user's followers and following tabs, the search page
 * behind the "+" menu item, friend suggestions found from the phone's contacts, and inviting
 * contacts by text message. Each test resets the backend and offline store in setUp, makes fresh
 * users through Host with the password "secret123", and opens screens as the app does, through
 * PeopleActivity.Launch or a started SplashScreenActivity and HomeActivity. The list helpers
 * measure and lay out a ListView before reading it, so rows and their buttons can be matched as
 * text in order. Clicks and server calls are checked by polling with Host.until, because the lists
 * fill after server answers.
 */
package com.elderex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.elderex.Host;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.tools.Contact;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
	/**
	 * Counter for phone(); static so numbers differ across every test of a run.
	 */
	static int n;

	@Before
	public void setUp() {
		// The backend is prepared and the offline store cleared before each test, so follows and
		// contacts from earlier tests cannot show.
		Host.backend();
		UserData.clearOfflineData(RuntimeEnvironment.getApplication());
	}

	static void follow(String who, String whom) {
		// The first argument is a username that signs in with the shared password, the second the
		// id of the user followed.
		Host.call("follow", "username", who, "password", "secret123", "user_id", whom);
	}

	static String full(String username) {
		// e.g. "kim7" becomes "Kim7 Test", the display name the lists are expected to show.
		return username.substring(0, 1).toUpperCase() + username.substring(1) + " Test";
	}

	/** Opens a user's people screen as the More tab and the profile counters do. */
	static PeopleActivity people(String name, String userId, String tab) {
		// A bare Activity is set up only to call Launch from; its shadow captures the intent,
		// which then builds the PeopleActivity.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		PeopleActivity.Launch(from, name, userId, tab);
		return Robolectric.buildActivity(PeopleActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/** The list on a tab (0 followers, 1 following). */
	static ListView list(PeopleActivity people, int tab) {
		// Goes through the page adapter's fragment for the tab, so that tab's view must already
		// exist.
		return (ListView) people.getmPageAdapter().getFragment(tab).getView().findViewById(R.id.lv_transfers);
	}

	/** What the list's rows show. */
	static List<String> rows(ListView list) {
		// A fixed 320 by 2000 measure and layout makes the ListView create its rows; a list that
		// was never laid out has no children to read.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 2000);
		// Texts come in row order with names and button labels interleaved, e.g. name, "Follow",
		// name, "Following".
		return Host.shown(list);
	}

	static boolean shows(ListView list, String... texts) {
		// The exact sequence is required, so extra or missing rows fail as well as wrong labels.
		return rows(list).equals(Arrays.asList(texts));
	}

	/** Clicks the row that shows the text. */
	static void clickRow(ListView list, String text) {
		// Only rows laid out as children are searched, and the first match is clicked.
		for (int i = 0; i < list.getChildCount(); i++)
			if (Host.shown(list.getChildAt(i)).contains(text)) {
				list.performItemClick(list.getChildAt(i), i, 0);
				return;
			}
		// Reached only when no child shows the text.
		fail("no row " + text);
	}

	/** Clicks the Follow/Following button on the row that shows the text. */
	static void clickFollow(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (Host.shown(list.getChildAt(i)).contains(text)) {
				// The row's followersButton toggles between Follow and Following.
				list.getChildAt(i).findViewById(R.id.followersButton).performClick();
				return;
			}
		fail("no row " + text);
	}

	@Test
	public void browseAndFilter() {
		User me = Host.signedIn(Host.name("ann"), "secret123");
		String jack = Host.name("jack"), jill = Host.name("jill");
		String jackId = Host.register(jack, "secret123");
		String jillId = Host.register(jill, "secret123");
		follow(jack, me.userid);
		follow(jill, me.userid);
		follow(me.username, jillId);

		PeopleActivity people = people(me.getFullname(), me.userid, "PEOPLE_TAB_FOLLOWERS");
		ListView followers = list(people, 0), following = list(people, 1);
		assertTrue(Host.until(() -> shows(followers, full(jack), "Follow", full(jill), "Following"), 10));
		assertTrue(Host.until(() -> shows(following, full(jill), "Following"), 10));

		SearchView search = (SearchView) people.findViewById(R.id.search);
		// The first two letters, upper-cased, test a case-insensitive prefix; one query filters
		// both tabs.
		search.setQuery(jill.substring(0, 2).toUpperCase(), false);
		assertTrue(Host.until(() -> shows(followers, full(jill), "Following") && shows(following, full(jill), "Following"), 10));
		search.setQuery("", false);
		// Clearing the query brings both followers back, four rows with their buttons.
		assertTrue(Host.until(() -> rows(followers).size() == 4, 10));

		clickRow(followers, full(jack));
		Intent profile = shadowOf(people).getNextStartedActivity();
		assertEquals(ItemPage.class.getName(), profile.getComponent().getClassName());
		// Tapping a person opens ItemPage with 4 under key "4" and that person's id.
		assertEquals(4, profile.getIntExtra("4", 0));
		assertEquals(jackId, profile.getStringExtra("Profile_Data_id"));
	}

	@Test
	public void filterRules() {
		User me = Host.signedIn(Host.name("bea"), "secret123");
		String max = Host.name("max");
		// Added with an explicit first and last name, so filtering works on "Mary Jones" and not
		// on the username.
		Host.call("add_user", "username", max, "password", "secret123", "first_name", "Mary", "last_name", "Jones");
		follow(max, me.userid);
		PeopleActivity people = people(me.getFullname(), me.userid, "PEOPLE_TAB_FOLLOWERS");
		ListView followers = list(people, 0);
		assertTrue(Host.until(() -> shows(followers, "Mary Jones", "Follow"), 10));
		SearchView search = (SearchView) people.findViewById(R.id.search);

		// A prefix of any word of the full name, in any case; not the middle of a word. Each
		// filter starts from the whole list.
		search.setQuery("ones", false);
		assertTrue(Host.until(() -> shows(followers, people.getString(R.string.no_results)), 10));
		search.setQuery("jo", false);
		assertTrue(Host.until(() -> shows(followers, "Mary Jones", "Follow"), 10));
	}

	@Test
	public void followAndUnfollowFromTheLists() {
		User me = Host.signedIn(Host.name("cal"), "secret123");
		String kay = Host.name("kay"), lee = Host.name("lee");
		String kayId = Host.register(kay, "secret123");
		String leeId = Host.register(lee, "secret123");
		follow(kay, me.userid);
		follow(me.username, leeId);
		PeopleActivity people = people(me.getFullname(), me.userid, "PEOPLE_TAB_FOLLOWERS");
		ListView followers = list(people, 0), following = list(people, 1);
		assertTrue(Host.until(() -> shows(followers, full(kay), "Follow") && shows(following, full(lee), "Following"), 10));

		// Following back a follower must add them to the following tab too, giving four rows: kay
		// and lee with their buttons.
		clickFollow(followers, full(kay));
		assertTrue(Host.until(() -> rows(following).size() == 4 && rows(following).containsAll(Arrays.asList(full(kay), full(lee))), 10));
		assertTrue(shows(followers, full(kay), "Following"));
		// The username is matched inside quotes so a longer name containing it cannot match by
		// accident.
		assertTrue(Host.call("get_circle", "user_id", kayId).contains("\"" + me.username + "\""));

		// Tapping Following on lee unfollows: lee leaves my following tab and the server circle.
		clickFollow(following, full(lee));
		assertTrue(Host.until(() -> shows(following, full(kay), "Following"), 10));
		assertFalse(Host.call("get_circle", "user_id", leeId).contains("\"" + me.username + "\""));
	}

	/** Taps the "+" of one's own people screen, which opens the search page. */
	static ListView searchPage(PeopleActivity people) {
		// Menu item 133's action view is the "+"; idling the main looper runs the fragment change
		// so the search page sits in main_content before its list is read.
		shadowOf(people).getOptionsMenu().findItem(133).getActionView().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) people.getSupportFragmentManager().findFragmentById(R.id.main_content).getView().findViewById(R.id.lv_transfers);
	}

	@Test
	public void searchAndFollow() {
		User me = Host.signedIn(Host.name("dan"), "secret123");
		String kim = Host.name("kim");
		String kimId = Host.register(kim, "secret123");
		PeopleActivity people = people(me.getFullname(), me.userid, "PEOPLE_TAB_FOLLOWERS");
		ListView results = searchPage(people);
		// search() passes true, so the query is submitted and not just typed.
		search(results, kim);
		assertTrue(Host.until(() -> rows(results).contains(full(kim)), 10));
		// The result comes first, then the More, Invite others and Import contacts rows.
		assertEquals(Arrays.asList(full(kim), "Follow", people.getString(R.string.more), people.getString(R.string.invite_others),
				people.getString(R.string.import_contacts_from_phone)), rows(results));
		clickFollow(results, full(kim));
		assertTrue(Host.until(() -> Host.call("get_circle", "user_id", kimId).contains("\"" + me.username + "\""), 10));
		// A follow made from search must also show on my following tab.
		assertTrue(Host.until(() -> shows(list(people, 1), full(kim), "Following"), 10));
	}

	/** A phone number no other test uses. */
	static String phone() {
		// With n at 3 this gives "07123 000003", which the invitations expect as "+447123000003".
		return String.format("07123 %06d", ++n);
	}

	/** Starts the app with these contacts in the phone, as the launcher does, until it has read them and found their users. */
	static void startWithContacts(int users, String... namesAndNumbers) {
		// These name and number pairs are put in the phone's contacts before the splash screen
		// reads them.
		Host.contacts(namesAndNumbers);
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Waits up to 20 seconds for the splash to finish, every pair to be loaded as a contact
		// and the given number of them to be matched to users.
		assertTrue(Host.until(() -> splash.isFinishing() && UserData.getLoadedContacts().size() == namesAndNumbers.length / 2
				&& UserData.getLoadedUsers().size() == users, 20));
	}

	/** Home on its More tab. */
	static HomeActivity home() {
		// Home_Tab 3 opens on the More tab, where suggestions are found, so tests open it before
		// the search page.
		return Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("Home_Tab", 3)).setup().get();
	}

	/** The number on the People item of the More tab, or "" when none shows. */
	static String peopleBadge(HomeActivity home) {
		// Grid position 1 is People.
		View item = ((GridView) home.findViewById(R.id.gridview)).getChildAt(1);
		TextView badge = (TextView) item.findViewById(R.id.tv_notify);
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	@Test
	public void friendSuggestions() {
		String kim = Host.name("kim"), lou = Host.name("lou"), kimPhone = phone(), louPhone = phone();
		Host.register(kim, "secret123");
		String louId = Host.register(lou, "secret123");
		Host.call("update_user", "username", kim, "password", "secret123", "phone", kimPhone);
		// lou's number is on the server in +44 form while the phone keeps the 0 form, so matching
		// must take them as one number; Nan's number belongs to no user, giving 3 contacts but 2
		// users.
		Host.call("update_user", "username", lou, "password", "secret123", "phone", "+44" + louPhone.substring(1));
		startWithContacts(2, "Kim", kimPhone, "Lou", louPhone, "Nan", phone());
		User me = Host.signedIn(Host.name("eli"), "secret123");

		// Turned off in the settings, they show nowhere
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit() writes at once, so the screens opened next read the setting.
		settings.edit().putBoolean("recommend_friends", false).commit();
		assertEquals("", peopleBadge(home()));
		String invite = RuntimeEnvironment.getApplication().getString(R.string.invite_others);
		String contacts = RuntimeEnvironment.getApplication().getString(R.string.import_contacts_from_phone);
		// With suggestions off, the search page shows only the two invite rows.
		assertTrue(shows(searchPage(people(me.getFullname(), me.userid, "PEOPLE_TAB_FOLLOWERS")), invite, contacts));
		settings.edit().putBoolean("recommend_friends", true).commit();

		HomeActivity home = home();
		// The badge counts the two suggested users.
		assertEquals("2", peopleBadge(home));
		PeopleActivity people = people(me.getFullname(), me.userid, "PEOPLE_TAB_FOLLOWERS");
		ListView page = searchPage(people);
		assertTrue(shows(page, invite, contacts, people.getString(R.string.suggestions), full(kim), "Follow", full(lou), "Follow"));

		// Following one takes it off the suggestions and the badge
		clickFollow(page, full(kim));
		assertTrue(Host.until(() -> !rows(page).contains(full(kim)), 10));
		// The badge drops to 1 for the one suggestion left.
		assertEquals("1", peopleBadge(home));

		// Swiping one away removes it too
		swipe(page, full(lou));
		assertTrue(Host.until(() -> !rows(page).contains(full(lou)), 10));
		// Swiping dismisses without following: lou's circle on the server must not hold my
		// username.
		assertFalse(Host.call("get_circle", "user_id", louId).contains("\"" + me.username + "\""));
	}

	/** Drags the last row that shows the text to the right, across most of its width. */
	static void swipe(ListView list, String text) {
		// Searches from the bottom, so when a name shows twice, as search result and suggestion,
		// the lower row is swiped.
		for (int i = list.getChildCount() - 1; i >= 0; i--)
			if (Host.shown(list.getChildAt(i)).contains(text)) {
				View row = list.getChildAt(i);
				// Touches at the row's vertical middle.
				float y = row.getTop() + row.getHeight() / 2f;
				long t = SystemClock.uptimeMillis();
				list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
				// Moves at x = 40, 80 up to 280, each 40 ms apart on the event clock, then lifts
				// at 300, 400 ms after the down: 290 of 320 pixels from x = 10.
				for (int x = 40; x <= 300; x += 40)
					list.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
				list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 300, y, 0));
				return;
			}
		fail("no row " + text);
	}

	@Test
	public void inviteOthers() {
		String nan = phone(), ola = phone();
		// Three contacts, none of them users, so nothing is suggested.
		startWithContacts(0, "Kit", phone(), "Nan", nan, "Ola", ola);
		User me = Host.signedIn(Host.name("fin"), "secret123");
		PeopleActivity people = people(me.getFullname(), me.userid, "PEOPLE_TAB_FOLLOWERS");

		// Share the invitation through an app of one's choice
		ListView page = searchPage(people);
		clickRow(page, people.getString(R.string.invite_others));
		Intent chooser = shadowOf(people).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a plain send intent carrying the invitation text.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(people.getString(R.string.invite_to_elderex), send.getStringExtra(Intent.EXTRA_TEXT));

		// Or by text message to contacts picked from the phone's
		clickRow(page, people.getString(R.string.import_contacts_from_phone));
		Intent next = shadowOf(people).getNextStartedActivity();
		assertEquals(ImportUsersActivity.class.getName(), next.getComponent().getClassName());
		ImportUsersActivity contacts = Robolectric.buildActivity(ImportUsersActivity.class, next).setup().get();
		ListView list = (ListView) contacts.findViewById(R.id.lv_transfers);
		assertTrue(shows(list, "Kit", "Nan", "Ola"));
		clickRow(list, "Nan");
		clickRow(list, "Ola");
		// Nan and Ola are picked and Kit is left out, so the message goes to those two.
		Intent sms = invite(contacts);
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// to each one's number as the app reads it, in international form
		assertEquals("sms:+44" + nan.substring(1).replace(" ", "") + ",+44" + ola.substring(1).replace(" ", ""), sms.getDataString());
		assertEquals(people.getString(R.string.invite_to_elderex), sms.getStringExtra("sms_body"));
		// Contacts already invited are disabled; Kit at position 0 was not picked and stays
		// enabled.
		assertTrue(list.getAdapter().isEnabled(0) && !list.getAdapter().isEnabled(1) && !list.getAdapter().isEnabled(2));
	}

	@Test
	public void contactsAlreadySavedAreNotAddedAgain() {
		Host.contacts("Kit", phone(), "Nan", phone());
		// The first call saves the two contacts; the second, with the same phone book, must still
		// give two.
		Contact.checkForNewContacts(RuntimeEnvironment.getApplication());
		assertEquals(2, Contact.checkForNewContacts(RuntimeEnvironment.getApplication()).size());
	}

	@Test
	public void anotherUsersPeople() {
		Host.signedIn(Host.name("gil"), "secret123");
		String pat = Host.name("pat"), quin = Host.name("quin"), ray = Host.name("ray");
		String patId = Host.register(pat, "secret123");
		String quinId = Host.register(quin, "secret123");
		Host.register(ray, "secret123");
		// pat follows quin and ray follows pat; none of these follows involves me.
		follow(pat, quinId);
		follow(ray, patId);
		PeopleActivity people = people(full(pat), patId, "PEOPLE_TAB_FOLLOWING");
		ListView followers = list(people, 0), following = list(people, 1);
		assertTrue(Host.until(() -> shows(followers, full(ray), "Follow") && shows(following, full(quin), "Follow"), 10));
		// The "+" item 133 is absent on another user's screen.
		assertNull(shadowOf(people).getOptionsMenu().findItem(133));

		// Following someone there leaves that user's lists theirs
		clickFollow(followers, full(ray));
		// My own offline following list gets ray.
		assertTrue(Host.until(() -> UserData.getOfflineData().following.size() == 1, 10));
		assertTrue(shows(followers, full(ray), "Following"));
		// pat's lists keep showing pat's people; my follow only changes ray's button.
		assertTrue(shows(following, full(quin), "Follow"));
	}

	@Test
	public void suggestionAlreadyFollowed() {
		User me = Host.signedIn(Host.name("mo"), "secret123");
		// Sixteen slots for eight users: name at 2i, phone at 2i + 1.
		String[] book = new String[16];
		for (int i = 0; i < 8; i++) {
			book[2 * i] = Host.name("sug");
			book[2 * i + 1] = phone();
			String id = Host.register(book[2 * i], "secret123");
			Host.call("update_user", "username", book[2 * i], "password", "secret123", "phone", book[2 * i + 1]);
			if (i == 2 || i == 5)
				follow(me.username, id);
		}
		// My circle is known (as from an earlier start) when the contacts are looked up
		people(me.getFullname(), me.userid, "PEOPLE_TAB_FOLLOWERS");
		// Waiting here makes my two follows known before the contacts are read.
		assertTrue(Host.until(() -> UserData.getOfflineData().following.size() == 2, 10));
		startWithContacts(8, book);
		home();

		// The ones I follow already are left out, the others all show
		ListView page = searchPage(people(me.getFullname(), me.userid, "PEOPLE_TAB_FOLLOWERS"));
		String[] shown = { "Invite others", "Import contacts from phone", "Suggestions", full(book[0]), "Follow", full(book[2]), "Follow",
				full(book[6]), "Follow", full(book[8]), "Follow", full(book[12]), "Follow", full(book[14]), "Follow" };
		assertTrue(shows(page, shown));
		// Scrolled up and down while the keyboard shows
		ViewGroup.LayoutParams size = page.getLayoutParams();
		// Shrinking the list to 150 pixels, as when the keyboard covers it, makes rows scroll off
		// and get rebuilt.
		size.height = 150;
		page.setLayoutParams(size);
		// Eight scrolls up by 70 and then eight down by 70, idling after each; the rows must come
		// back exactly as before, with no suggestion doubled or lost.
		for (int i = -8; i < 8; i++) {
			page.scrollListBy(i < 0 ? -70 : 70);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(shows(page, shown));
	}

	static void search(ListView page, String text) {
		((SearchView) ((Activity) page.getContext()).findViewById(R.id.search)).setQuery(text, true);
	}

	@Test
	public void leavingTheSearchPageWhileItSearches() {
		User me = Host.signedIn(Host.name("hal"), "secret123");
		PeopleActivity people = people(me.getFullname(), me.userid, "PEOPLE_TAB_FOLLOWERS");
		// The query is the id register returns; what matters here is that its answer is still
		// pending.
		search(searchPage(people), Host.register(Host.name("kim"), "secret123"));
		// Back leaves the search page while the search is in flight.
		people.onBackPressed();
		Host.until(() -> false, 2); // its answer comes meanwhile
		// The late answer must not close the activity: back removed only the search page.
		assertFalse(people.isFinishing());
	}

	@Test
	public void onlyTheLastSearchShows() {
		User me = Host.signedIn(Host.name("ida"), "secret123");
		String kim = Host.name("kim"), lou = Host.name("lou");
		Host.register(kim, "secret123");
		Host.register(lou, "secret123");
		PeopleActivity people = people(me.getFullname(), me.userid, "PEOPLE_TAB_FOLLOWERS");
		ListView page = searchPage(people);
		search(page, kim);
		// The second query is sent before the first one answers.
		search(page, lou);
		assertTrue(Host.until(() -> rows(page).contains(full(lou)), 10));
		// One more second lets any answer for kim arrive; the rows must still show lou's result
		// alone.
		Host.until(() -> false, 1);
		assertEquals(Arrays.asList(full(lou), "Follow", people.getString(R.string.more), people.getString(R.string.invite_others),
				people.getString(R.string.import_contacts_from_phone)), rows(page));
	}

	/** The search page of a new user whose phone holds the user kim, suggested as the More tab finds her. */
	static ListView suggesting(String kim) {
		// kim gets a phone number that the new user's contacts also hold, so she becomes the
		// single suggestion.
		String kimPhone = phone();
		Host.register(kim, "secret123");
		Host.call("update_user", "username", kim, "password", "secret123", "phone", kimPhone);
		startWithContacts(1, "Kim", kimPhone);
		User me = Host.signedIn(Host.name("ivo"), "secret123");
		// Opening home on the More tab lets the suggestion be found before the search page opens.
		home();
		return searchPage(people(me.getFullname(), me.userid, "PEOPLE_TAB_FOLLOWERS"));
	}

	@Test
	public void swipingAwayASuggestionTheSearchFoundToo() {
		String kim = Host.name("kim");
		ListView page = suggesting(kim);
		search(page, kim);
		// kim shows twice, once as search result and once as suggestion.
		assertTrue(Host.until(() -> rows(page).indexOf(full(kim)) != rows(page).lastIndexOf(full(kim)), 10));
		// swipe takes the lower row, the suggestion.
		swipe(page, full(kim));
		Context c = page.getContext();
		// Only the search result and the rows after it remain; the suggestions are gone.
		assertTrue(Host.until(() -> shows(page, full(kim), "Follow", c.getString(R.string.more), c.getString(R.string.invite_others),
				c.getString(R.string.import_contacts_from_phone)), 10));
	}

	@Test
	public void followingASuggestionKeepsTheSearchResults() {
		String kim = Host.name("kim"), pat = Host.name("pat");
		Host.register(pat, "secret123");
		ListView page = suggesting(kim);
		search(page, pat);
		assertTrue(Host.until(() -> rows(page).contains(full(pat)), 10));
		// The suggested kim is followed while pat's results show.
		clickFollow(page, full(kim));
		assertTrue(Host.until(() -> UserData.getOfflineData().following.size() == 1, 10));
		// One more second for any list refresh the follow might cause.
		Host.until(() -> false, 1);
		Context c = page.getContext();
		// pat's results stay, and kim, now followed, is no longer suggested.
		assertTrue(shows(page, full(pat), "Follow", c.getString(R.string.more), c.getString(R.string.invite_others),
				c.getString(R.string.import_contacts_from_phone)));
	}

	/** Taps Invite on the contacts screen and confirms; the text message it starts. */
	static Intent invite(ImportUsersActivity contacts) {
		// The invite starts from tv_deselect_all; the confirming dialog's positive button sends
		// it, and idling lets the SMS intent start.
		contacts.findViewById(R.id.tv_deselect_all).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(contacts).getNextStartedActivity();
	}

	@Test
	public void cancellingTheInviteInvitesNobody() {
		startWithContacts(0, "Nan", phone());
		Host.signedIn(Host.name("kai"), "secret123");
		int[] invited = { 0 };
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		// The callback counts the invitations sent.
		ImportUsersActivity.Launch(from, () -> invited[0]++);
		ImportUsersActivity contacts = Robolectric.buildActivity(ImportUsersActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
		ListView list = (ListView) contacts.findViewById(R.id.lv_transfers);
		assertTrue(shows(list, "Nan"));
		clickRow(list, "Nan");
		contacts.findViewById(R.id.tv_deselect_all).performClick();
		// The negative button cancels, so the counter stays at 0.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, invited[0]);
		// A confirmed invite with Nan still picked then calls back once.
		invite(contacts);
		assertEquals(1, invited[0]);
	}

	@Test
	public void invitingAgainTextsOnlyTheNewlyPicked() {
		String ola = phone();
		startWithContacts(0, "Nan", phone(), "Ola", ola);
		Host.signedIn(Host.name("lia"), "secret123");
		// Built with no intent rather than through Launch, so no callback is given.
		ImportUsersActivity contacts = Robolectric.buildActivity(ImportUsersActivity.class).setup().get();
		ListView list = (ListView) contacts.findViewById(R.id.lv_transfers);
		assertTrue(shows(list, "Nan", "Ola"));
		clickRow(list, "Nan");
		invite(contacts);
		clickRow(list, "Ola");
		// Nan was texted already, so the second invite goes to Ola alone.
		assertEquals("sms:+44" + ola.substring(1).replace(" ", ""), invite(contacts).getDataString());
	}
}
