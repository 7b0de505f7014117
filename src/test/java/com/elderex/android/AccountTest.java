/*
 * Drives the sign-in, registration, forgotten-password, Facebook sign-in and settings screens
 * under Robolectric against the backend that Host provides. It checks both what the screens show
 * and what the backend then holds, through Host.call. Each test builds its activities directly,
 * clicks their views and waits for background answers with Host.until, whose boolean result is
 * asserted. Static state, namely User.self and the facebook.* system properties, is reset around
 * each test by setUp and tearDown. savedSignIn recreates what a finished sign-in leaves on the
 * device, and assertSignedOut checks everything a sign-out must leave behind.
 */
package com.elderex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elderex.Host;
import com.elderex.fragments.MoreFragment;
import com.elderex.library.RestAPI;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.media.ImageLoader;
import com.elderex.tools.Contact;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		// Host.backend() is touched before each test, as Start does before it launches the app, so
		// the screens' requests have a backend to reach.
		Host.backend();
		// User.self is static and outlives any activity, so each test starts from an empty User
		// rather than from the account an earlier test signed in.
		User.self = new User();
	}

	@After
	public void tearDown() {
		// All four facebook.* properties that facebookSignInSendsTheProfileAndOpensHome sets are
		// in this list, so a later Facebook test never sees that profile.
		for (String k : new String[] { "id", "first_name", "last_name", "email", "gender", "birthday" })
			System.clearProperty("facebook." + k);
	}

	/**
	 * Throws ClassCastException if the view with that id is not an EditText.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Waits for the activity to start the next one and gives its class name. */
	private static String next(Activity a) {
		// peek leaves the intent in place while the condition is polled; get then takes it off the
		// shadow's queue, so a second call waits for a further start.
		assertTrue(Host.until(() -> shadowOf(a).peekNextStartedActivity() != null, 20));
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	private static SignInActivity signInPage(String user, String password) {
		// setup() takes the activity through create, start, resume and visible; the caller still
		// has to press the sign-in button.
		SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
		type(a, R.id.et_username, user);
		type(a, R.id.et_password, password);
		return a;
	}

	private static SharedPreferences saved(Activity a) {
		// The store that the sign-in keys USERNAME, PASSWORD, FBID, SIGNINUSING and USERUSER are
		// read from in these tests.
		return SignInActivity.Preferences.GetSettings(a);
	}

	/** A 1x1 PNG, as the app uploads pictures: base64. */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

	@Test
	public void signInByEmailSavesPicturesLoadsTheCircleAndOpensHome() {
		// Three fresh names: the account that signs in, one account that follows it and one
		// account it follows.
		String user = Host.name("ac"), fan = Host.name("ac"), idol = Host.name("ac");
		// The account is made with add_user and given an email, because the sign-in below types
		// the email address instead of the name.
		Host.call("add_user", "username", user, "password", "secret123", "email", user + "@example.com");
		Host.call("set_avatar", "username", user, "password", "secret123", "picture", PNG);
		Host.call("set_user_banner", "username", user, "password", "secret123", "picture", PNG);
		Host.register(fan, "secret123");
		// Host.register(user, ...) runs after add_user has made that account, and its result is
		// used as user_id; fan follows user, and user follows idol.
		Host.call("follow", "username", fan, "password", "secret123", "user_id", Host.register(user, "secret123"));
		Host.call("follow", "username", user, "password", "secret123", "user_id", Host.register(idol, "secret123"));
		SignInActivity a = signInPage(user + "@example.com", "secret123");
		a.findViewById(R.id.btn_signin).performClick();

		// next waits for the start, so by then the sign-in's background answer has been handled
		// and the checks below see its results.
		assertEquals(HomeActivity.class.getName(), next(a));
		assertTrue(a.isFinishing());
		assertEquals(user, User.self.username);
		assertEquals(user, saved(a).getString(SignInActivity.Preferences.USERNAME, ""));
		assertNotNull(ImageLoader.LoadUserImage(a));
		assertNotNull(ImageLoader.LoadUserBanner(a));
		// followers and following each hold the single account set up above, so index 0 is the
		// only entry.
		assertEquals(fan, UserData.getOfflineData().followers.get(0).username);
		assertEquals(idol, UserData.getOfflineData().following.get(0).username);
	}

	@Test
	public void wrongPasswordShowsTheErrorAndStays() {
		String user = Host.name("ac");
		Host.register(user, "secret123");
		// The password differs from the registered one in its last character, so the account
		// exists and only the password is wrong.
		SignInActivity a = signInPage(user, "secret124");
		View button = a.findViewById(R.id.btn_signin);
		button.performClick();

		TextView error = (TextView) a.findViewById(R.id.tv_error);
		// The test waits for both the visible error and the re-enabled button, so the checks below
		// run after the failed request has been handled.
		assertTrue(Host.until(() -> error.getVisibility() == View.VISIBLE && button.isEnabled(), 20));
		assertEquals("Incorrect username or password", error.getText().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
		// Nothing was saved: USERNAME still gives the empty default.
		assertEquals("", saved(a).getString(SignInActivity.Preferences.USERNAME, ""));
	}

	@Test
	public void aPageInPlaceOfTheServersAnswerShowsTheErrorAndStays() throws Exception {
		// e.g. a Wi-Fi sign-in page answering every address
		HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Port 0 above lets the system choose a free port, and this handler answers every path
		// with a 200 HTML page instead of the JSON the app expects.
		portal.createContext("/", ex -> {
			byte[] page = "<html>Sign in to the Wi-Fi</html>".getBytes("UTF-8");
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		portal.start();
		// RestAPI.ENDPOINT is static, so every request from the screen built next goes to the
		// portal.
		RestAPI.ENDPOINT = "http://127.0.0.1:" + portal.getAddress().getPort();
		SignInActivity a = signInPage(Host.name("ac"), "secret123");
		View button = a.findViewById(R.id.btn_signin);
		button.performClick();
		TextView error = (TextView) a.findViewById(R.id.tv_error);
		// stop(0) sits in finally so the portal is shut down even when the wait fails.
		try {
			assertTrue(Host.until(() -> error.getVisibility() == View.VISIBLE && button.isEnabled(), 20));
		} finally {
			portal.stop(0);
		}
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** Fills the register page as a new user would, valid throughout (the password is secret123). */
	private static void fill(SignInActivity a, String user) {
		// Every field is valid here, so that each case in
		// registerRefusesWrongDetailsATakenNameOrEmailAndDeclinedTerms can break exactly one field
		// by overwriting it.
		type(a, R.id.tb_username, user);
		type(a, R.id.tb_password, "secret123");
		type(a, R.id.tb_c_password, "secret123");
		type(a, R.id.tb_firstname, "Ada");
		type(a, R.id.tb_lastname, "Lovelace");
		type(a, R.id.tb_email, user + "@example.com");
		type(a, R.id.et_phone, "+44 7700 900123");
		// born is thirty years and sixty days before today, so the age is 30 whatever the date.
		// For example, if today were 15 March 2025 the birthday would fall in mid-January 1995,
		// age 30, as registerSendsTheDetailsAndSignsIn expects.
		Calendar born = Calendar.getInstance();
		born.add(Calendar.YEAR, -30);
		born.add(Calendar.DAY_OF_YEAR, -60);
		// The date is written day/month/year. The failing case 10/13/1990 relies on this order,
		// because 13 in the middle position is out of range as a month.
		type(a, R.id.tb_birthday, new SimpleDateFormat("dd/MM/yyyy").format(born.getTime()));
		type(a, R.id.tb_city, "London");
		type(a, R.id.tb_country, "United Kingdom");
		((RadioButton) a.findViewById(R.id.rb_female)).setChecked(true);
	}

	/** Presses the register button and answers the terms of service. */
	private static void register(SignInActivity a, int answer) {
		// When validation fails before the terms dialog opens, the latest alert may be missing or
		// an older, dismissed one, so only a dialog that is showing gets answered.
		a.findViewById(R.id.bt_register).performClick();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		if (terms != null && terms.isShowing())
			terms.getButton(answer).performClick();
	}

	@Test
	public void registerSendsTheDetailsAndSignsIn() {
		String user = Host.name("ac");
		SignInActivity a = signInPage(user, "secret123");
		// btn_register moves the pager to page 2, the register page, and carries the typed
		// username over into tbuser, as the next two checks show.
		a.findViewById(R.id.btn_register).performClick();
		assertEquals(2, a.viewPager.getCurrentItem());
		assertEquals(user, a.tbuser.getText().toString());
		fill(a, user);
		register(a, AlertDialog.BUTTON_POSITIVE);

		assertEquals(HomeActivity.class.getName(), next(a));
		assertEquals(user, User.self.username);
		assertNotNull(ImageLoader.LoadUserImage(a)); // the server's default avatar, for the feed and the profile
		// get_user gives the account as JSON text, and each field is matched as a literal
		// substring, so every check assumes no spaces around the colon.
		String account = Host.call("get_user", "user_id", User.self.userid);
		for (String field : new String[] { "\"first_name\":\"Ada\"", "\"last_name\":\"Lovelace\"", "\"email\":\"" + user + "@example.com\"",
				"\"phone\":\"+44 7700 900123\"", "\"city\":\"London\"", "\"country\":\"United Kingdom\"", "\"age\":\"30\"", "\"gender\":\"f\"" })
			assertTrue(account, account.contains(field));
	}

	@Test
	public void registerRefusesWrongDetailsATakenNameOrEmailAndDeclinedTerms() {
		String taken = Host.name("ac");
		Host.call("add_user", "username", taken, "password", "secret123", "email", taken + "@example.com");
		SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
		a.viewPager.setCurrentItem(2);
		// Each row is a field id, the value that breaks it and the expected error. The two "taken"
		// rows are refused only by the server, and the last row is fully valid with a fresh name,
		// so declining the terms is its only fault.
		Object[][] cases = { { R.id.tb_username, "short", "Username must be between 6 and 15 characters long" },
				{ R.id.tb_password, "seven77", "Password must be at least 8 characters" },
				{ R.id.tb_password, "has space1", "Password contains invalid characters" },
				{ R.id.tb_c_password, "secret124", "Passwords do not match" },
				{ R.id.tb_firstname, "", "Please enter your first name" },
				{ R.id.tb_email, "ada@", "Please enter a valid email" },
				{ R.id.tb_birthday, "10/13/1990", "Please enter a valid month of birth" },
				{ R.id.tb_username, taken, "This username is already taken" },
				{ R.id.tb_email, taken + "@example.com", "This email is already registered" },
				{ R.id.tb_username, Host.name("ac"), "You must accept the terms of service to register" } };
		for (Object[] c : cases) {
			// A fresh name and email on each pass make the form valid again before type overwrites
			// the one field under test; the taken-email row overwrites that email.
			fill(a, Host.name("ac"));
			type(a, (Integer) c[0], (String) c[1]);
			// c == cases[cases.length - 1] compares references, so only the last row answers the
			// terms with BUTTON_NEGATIVE.
			register(a, c == cases[cases.length - 1] ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
			// The wait also needs the register button enabled again, so the next case is not
			// pressed while this case's server check is still running.
			assertTrue((String) c[2], Host.until(() -> a.tbError_reg.getVisibility() == View.VISIBLE
					&& a.tbError_reg.getText().toString().equals(c[2]) && a.findViewById(R.id.bt_register).isEnabled(), 20));
			// Hiding the error means the next wait sees its own message appear, not this one still
			// showing.
			a.tbError_reg.setVisibility(View.GONE);
		}
		assertNull(shadowOf(a).getNextStartedActivity());
		// check_username gives a non-null answer for the declined name, as it does for the deleted
		// account in deleteAccountSignsOut, and the taken account still signs in with its
		// password.
		assertNotNull(Host.call("check_username", "username", (String) cases[cases.length - 1][1]));
		assertNotNull(Host.call("login", "username", taken, "password", "secret123"));
	}

	private static void forgot(SignInActivity a, String input) {
		// The dialog's text field is the view set on it, which is why the next line reaches it
		// through the shadow.
		a.findViewById(R.id.tv_forgot).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(input);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void forgotPasswordToastsSentOrError() {
		String user = Host.name("ac");
		Host.register(user, "secret123");
		SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
		// A registered name gives the success toast; the fresh, never-registered name after it
		// gives the error toast.
		forgot(a, user);
		assertTrue(Host.until(() -> "Password sent".equals(ShadowToast.getTextOfLatestToast()), 20));
		forgot(a, Host.name("ac"));
		assertTrue(Host.until(() -> "Could not send password".equals(ShadowToast.getTextOfLatestToast()), 20));
	}

	@Test
	public void facebookSignInSendsTheProfileAndOpensHome() {
		String email = Host.name("ac") + "@example.com";
		// The id is built from the email's hashCode, so it follows the fresh email; last_name and
		// birthday stay unset.
		System.setProperty("facebook.id", "fb" + email.hashCode());
		System.setProperty("facebook.first_name", "Ada");
		System.setProperty("facebook.email", email);
		System.setProperty("facebook.gender", "female");
		SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
		a.findViewById(R.id.btn_login_facebook).performClick();

		assertEquals(HomeActivity.class.getName(), next(a));
		assertEquals("Ada", User.self.firstname);
		// The email serves as the username, and the profile's "female" is stored as "f".
		assertEquals(email, User.self.username);
		assertEquals("f", User.self.gender);
		assertEquals(2, saved(a).getInt(SignInActivity.Preferences.SIGNINUSING, 0));
		// FBID holds the same id the profile carried.
		assertEquals("fb" + email.hashCode(), saved(a).getString(SignInActivity.Preferences.FBID, ""));
		String id = User.self.userid;
		String account = Host.call("get_user", "user_id", id);
		for (String field : new String[] { "\"username\":\"" + email + "\"", "\"first_name\":\"Ada\"", "\"email\":\"" + email + "\"" })
			assertTrue(account, account.contains(field));

		// the saved Facebook sign-in ("USERUSER") is used again at the next start
		User.self = new User();
		// The new activity starts with an emptied User.self, so the id and first name it ends up
		// with must come from the saved sign-in.
		SignInActivity again = Robolectric.buildActivity(SignInActivity.class).setup().get();
		assertEquals(HomeActivity.class.getName(), next(again));
		assertEquals(id, User.self.userid);
		assertEquals("Ada", User.self.firstname);
	}

	@Test
	public void savedSignInSignsInAgainAtTheNextStart() {
		String user = Host.name("ac");
		Host.register(user, "secret123");
		SignInActivity first = signInPage(user, "secret123");
		first.findViewById(R.id.btn_signin).performClick();
		assertEquals(HomeActivity.class.getName(), next(first));
		User.self = new User();

		// The second SignInActivity starts HomeActivity with nothing typed, from the saved name
		// and password alone.
		SignInActivity again = Robolectric.buildActivity(SignInActivity.class).setup().get();
		assertEquals(HomeActivity.class.getName(), next(again));
		assertEquals(user, User.self.username);
		assertEquals("secret123", User.self.password);
	}

	private static PreferencesActivity settings() {
		return Robolectric.buildActivity(PreferencesActivity.class).setup().get();
	}

	private static PreferenceFragment screen(PreferencesActivity a) {
		// PreferencesActivity shows its settings as a PreferenceFragment in android.R.id.content.
		return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Clicks the preference with the key in the settings list. */
	private static void clickPreference(PreferencesActivity a, String key) {
		// The Preference object itself is compared with each adapter item, because the list holds
		// preferences rather than keys; clicking that row runs the preference's own click, such as
		// opening its dialog.
		PreferenceFragment f = screen(a);
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (f.findPreference(key) == list.getAdapter().getItem(i))
				list.performItemClick(null, i, i);
		// idle runs what the click posted, so the dialog is up before answer looks for the latest
		// one.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Types into the latest dialog's text field (the preference's own, or a set view) and presses OK. */
	private static void answer(EditText field, String text) {
		// The first dialog of a preference keeps its own EditText, which the caller passes in; the
		// dialogs that follow are built around a set view, found through the shadow when field is
		// null.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		(field != null ? field : (EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void assertSignedOut(PreferencesActivity a) {
		assertTrue(a.isFinishing());
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(SignInActivity.class.getName(), i.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TASK must be set on the sign-in intent, so no earlier screen stays
		// below the sign-in page.
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		// The "-" default tells a blanked value from a missing key: PASSWORD and USERUSER must
		// exist and be "".
		assertEquals("", saved(a).getString(SignInActivity.Preferences.PASSWORD, "-"));
		assertEquals("", saved(a).getString("USERUSER", "-"));
		assertNull(ImageLoader.LoadUserImage(a));
		assertEquals("", User.self.username);
		// the next start stays on the sign-in page
		SignInActivity next = Robolectric.buildActivity(SignInActivity.class).setup().get();
		// The sign-in page is page 1 of the pager, and no activity starts from it.
		assertEquals(1, next.viewPager.getCurrentItem());
		assertNull(shadowOf(next).getNextStartedActivity());
	}

	/** As a finished sign-in leaves the device: the saved sign-in and the user's picture. */
	private static void savedSignIn(Activity a) {
		// commit writes the values at once, before the sign-out under test reads or clears them.
		saved(a).edit().putString("USERUSER", User.self.toJSONString()).putString(SignInActivity.Preferences.USERNAME, User.self.username)
				.putString(SignInActivity.Preferences.PASSWORD, User.self.password).commit();
		// A 4x4 bitmap gives LoadUserImage something to return, so the null check in
		// assertSignedOut shows that the sign-out removed it.
		ImageLoader.SaveUserImage(a, android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888), false);
	}

	@Test
	public void changePasswordSignsOut() {
		String user = Host.name("ac");
		Host.signedIn(user, "secret123");
		PreferencesActivity a = settings();
		savedSignIn(a);
		ChangePasswordPreference p = (ChangePasswordPreference) screen(a).findPreference("change_password");
		clickPreference(a, "change_password");
		// Three dialogs in turn: the current password goes into the preference's own field, then
		// the new password and its confirmation go into the set views of the next two dialogs.
		answer(p.getEditText(), "secret123");
		answer(null, "better456");
		answer(null, "better456");

		assertTrue(Host.until(() -> a.isFinishing(), 20));
		assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
		assertSignedOut(a);
		// After the change the old password fails and the new one signs in.
		assertNull(Host.call("login", "username", user, "password", "secret123"));
		assertNotNull(Host.call("login", "username", user, "password", "better456"));
	}

	@Test
	public void facebookSignInWithoutItsProfileStaysOnTheSignInPage() {
		// No facebook.* properties are set in this test, because tearDown clears them.
		SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
		a.findViewById(R.id.btn_login_facebook).performClick();
		// the session opens, then its profile request fails and brings no user
		for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++)
			shadowOf(android.os.Looper.getMainLooper()).runOneTask();
		// Closing the active session and clearing its token is what makes the pending profile
		// request fail; idle then runs the failure handling that dismisses the progress dialog.
		com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void deleteAccountSignsOut() {
		String user = Host.name("ac");
		Host.signedIn(user, "secret123");
		PreferencesActivity a = settings();
		savedSignIn(a);
		DeleteAccountEditTextPreference p = (DeleteAccountEditTextPreference) screen(a).findPreference("delete_account");
		clickPreference(a, "delete_account");
		answer(p.getEditText(), "secret123");

		assertTrue(Host.until(() -> a.isFinishing(), 20));
		assertEquals("Account deleted", ShadowToast.getTextOfLatestToast());
		assertSignedOut(a);
		assertNull(Host.call("login", "username", user, "password", "secret123"));
		// The name is free again: check_username answers non-null, while login fails.
		assertNotNull(Host.call("check_username", "username", user));
	}

	@Test
	public void facebookAccountDeletesWithoutAPassword() {
		String email = Host.name("ac") + "@example.com";
		// login_fb answers with the account id used below; User.self is filled by hand with the
		// id, name and token of a Facebook sign-in.
		String id = Host.call("login_fb", "fb_id", "fb" + email.hashCode(), "fb_token", "token-" + email);
		User.self.userid = id;
		User.self.username = email;
		User.self.fb_token = "token-" + email;
		PreferencesActivity a = settings();
		savedSignIn(a);
		PreferenceFragment f = screen(a);
		// A Facebook account's settings have no change_password preference.
		assertNull(f.findPreference("change_password"));
		clickPreference(a, "delete_account");
		// An empty password is enough for this account's deletion.
		answer(((DeleteAccountEditTextPreference) f.findPreference("delete_account")).getEditText(), "");

		assertTrue(Host.until(() -> a.isFinishing(), 20));
		assertSignedOut(a);
		assertNull(Host.call("get_user", "user_id", id));
	}

	@Test
	public void settingsRefuseAWrongOrIllegalPassword() {
		String user = Host.name("ac");
		Host.signedIn(user, "secret123");
		PreferencesActivity a = settings();
		PreferenceFragment f = screen(a);
		clickPreference(a, "delete_account");
		// A wrong current password stops at the first dialog with a toast.
		answer(((DeleteAccountEditTextPreference) f.findPreference("delete_account")).getEditText(), "secret124");
		assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());

		// The preference's EditText is fetched once and reused for every try.
		EditText current = ((ChangePasswordPreference) f.findPreference("change_password")).getEditText();
		clickPreference(a, "change_password");
		answer(current, "secret124");
		assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
		// Each row is a new password, its confirmation and the toast expected; each try starts
		// with the right current password.
		String[][] cases = { { "short77", "short77", "Password must be at least 8 characters" },
				{ "better456", "better457", "Passwords do not match" } };
		for (String[] c : cases) {
			clickPreference(a, "change_password");
			answer(current, "secret123");
			answer(null, c[0]);
			answer(null, c[1]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// No try succeeded, so the settings screen stays open and the original password still
		// signs in.
		assertFalse(a.isFinishing());
		assertNotNull(Host.call("login", "username", user, "password", "secret123"));
	}

	@Test
	public void recommendFriendsSwitchHidesThePeopleBadge() {
		Host.signedIn(Host.name("ac"), "secret123");
		List<Contact.SuggestedUser> users = new ArrayList<>();
		// SuggestedUser is an inner class, so it needs a Contact instance to be created.
		Contact.SuggestedUser s = new Contact().new SuggestedUser();
		s.userid = "999";
		s.isSuggested = Contact.SUGGESTED_NEW;
		users.add(s);
		// A single SUGGESTED_NEW user in the loaded list gives the People badge a count of 1.
		UserData.setLoadedUsers(users);
		assertEquals("1", peopleBadge());

		PreferencesActivity a = settings();
		clickPreference(a, "recommend_friends");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("recommend_friends", true));
		assertEquals("", peopleBadge());
		// The loaded and new users are held statically in UserData, so both are cleared to keep
		// this suggestion out of later tests.
		UserData.setLoadedUsers(null);
		UserData.setNewUsers(null);
	}

	/** The People badge of a new More tab, "" when hidden. */
	private static String peopleBadge() {
		// The badge is read from a new MoreFragment hosted in a plain FragmentActivity.
		ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentActivity host = c.get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MoreFragment()).commit();
		// executePendingTransactions runs the commit now, so the fragment's views exist before the
		// texts are read.
		host.getSupportFragmentManager().executePendingTransactions();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		List<String> texts = Host.texts(host.findViewById(R.id.gridview));
		String people = host.getString(R.string.people);
		int i = texts.indexOf(people);
		c.pause().stop().destroy(); // stops the tab's bookings polling
		// The badge is the text right after the People label, counted only if it is all digits.
		// For example [People, 1, Bookings] gives "1", while [People, Bookings] gives "". If
		// People is absent, indexOf gives -1 and the first text is tested.
		return i + 1 < texts.size() && texts.get(i + 1).matches("\\d+") ? texts.get(i + 1) : "";
	}
}
