/*
 * Drives the profile screen, an ItemPage opened with a user id, under Robolectric after
 * Host.backend() has run, and checks what it shows and which screens, dialogs or server calls its
 * taps lead to. Each test signs a user in through Host, seeds server state with Host.call, opens
 * the page with open, then clicks views and reads the dialogs, toasts and started intents that
 * Robolectric's shadows record. Server effects are checked by asking the server again through
 * Host.call rather than by reading the screen alone. Several tests open a fresh page after a
 * change, so the page is built from the new state instead of the one that was clicked.
 */
package com.elderex.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.elderex.Host;
import com.elderex.android.ConversationActivity;
import com.elderex.android.FridgeActivity;
import com.elderex.android.ItemPage;
import com.elderex.android.PeopleActivity;
import com.elderex.android.PicturePage;
import com.elderex.android.R;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.media.Blur;
import com.elderex.media.ImageLoader;
import com.elderex.tools.Nav;

import eu.janmuller.android.simplecropimage.CropImage;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * Runs before each test: Host.backend() first, then the offline data kept by UserData is
	 * wiped, so a cached circle or signed-in user from one test cannot decide another.
	 */
	@Before
	public void setUp() {
		Host.backend();
		UserData.clearOfflineData(RuntimeEnvironment.getApplication());
	}

	/** Leaves a crumb, so that a profile has one to show. */
	static void checkIn(String username) {
		// The crumb is always at gp-nelson, and the password must match the one every account here
		// is registered with; a profile opened afterwards is opened with open(id, 1), expecting
		// two children in its crumb trail.
		Host.call("check_in", "username", username, "password", "secret123", "restaurant_google_id", "gp-nelson");
	}

	/** Opens a profile as the feed and the people lists do, and waits for its counters and its crumbs (a row and a line each). */
	static ItemPage open(String userId, int crumbs) {
		// The intent carries a "4" extra holding 4 and the user id under Profile_Data_id;
		// userWhoDoesNotExist builds the same intent by hand for an unknown id.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ItemPage.class).putExtra("4", 4).putExtra("Profile_Data_id", userId);
		ItemPage page = Robolectric.buildActivity(ItemPage.class, i).setup().get();
		// Ready means the followers button has text and the crumb trail has exactly twice as many
		// children as crumbs, a row and a line each; with crumbs 0 the trail must also be empty.
		// The wait is asserted, so a page that never fills within the bound fails here.
		assertTrue(Host.until(() -> ((TextView) page.findViewById(R.id.bt_followers)).getText().length() > 0
				&& ((LinearLayout) page.findViewById(R.id.ll_crumbtrail)).getChildCount() == 2 * crumbs, 10));
		return page;
	}

	@Test
	public void viewAnotherProfile() {
		// Bob's id, returned by register, is what his profile is opened with, while his name and
		// password are what his own server calls need.
		User me = Host.signedIn(Host.name("anna"), "secret123");
		String bobName = Host.name("bob");
		String bob = Host.register(bobName, "secret123");
		checkIn(bobName);
		// Anna follows Bob but Bob does not follow back yet, which gives the one follower shown
		// below and makes the mutual-only actions refuse further down.
		Host.call("follow", "username", me.username, "password", "secret123", "user_id", bob);
		Host.call("add_restaurant_to_fridge", "username", bobName, "password", "secret123", "restaurant_google_id", "gp-nelson");

		ItemPage page = open(bob, 1);
		TextView fridge = (TextView) page.findViewById(R.id.tv_fridge_amount);
		// The fridge count is not part of open's wait, so it gets its own; one restaurant was put
		// in Bob's fridge above.
		assertTrue(Host.until(() -> fridge.getText().toString().equals("1"), 10));
		assertTrue(Host.texts(page.getWindow().getDecorView()).containsAll(Arrays.asList(
				"Follow", "1 Followers", "0 Following", "at Trattoria Nelson")));
		// No avatar on the server: the letter avatar, and the banner is that letter blurred
		Bitmap letter = BitmapFactory.decodeResource(page.getResources(), R.drawable.b);
		// sameAs compares pixel by pixel, so the banner must equal Blur.fastblur of the letter
		// bitmap with the argument 5 exactly, computed here the same way.
		Bitmap banner = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.image_header)).getDrawable()).getBitmap();
		assertTrue(banner.sameAs(Blur.fastblur(page, letter, 5)));

		page.findViewById(R.id.bt_followers).performClick();
		// getNextStartedActivity removes the intent it returns, so later checks see only
		// activities started after this one; the assertNull below depends on that.
		Intent people = shadowOf(page).getNextStartedActivity();
		assertEquals(PeopleActivity.class.getName(), people.getComponent().getClassName());
		assertEquals(bob, people.getStringExtra("Profile_Data_id"));
		assertTrue(people.hasExtra("PEOPLE_TAB_FOLLOWERS"));

		// Bob doesn't follow back: no fridge, no message
		page.findViewById(R.id.fl_fridge_content).performClick();
		// Each refused tap shows its own toast, read right after the click because only the latest
		// toast is kept for reading.
		assertEquals(page.getString(R.string.notmutualfridge), ShadowToast.getTextOfLatestToast());
		page.findViewById(R.id.siv_messages).performClick();
		assertEquals(page.getString(R.string.notmutualchat), ShadowToast.getTextOfLatestToast());
		// Neither refused tap may have started anything since the followers intent was taken.
		assertNull(shadowOf(page).getNextStartedActivity());

		// Once he does (and my circle is loaded, as my People page does), both open
		Host.call("follow", "username", bobName, "password", "secret123", "user_id", me.userid);
		// My People page is built for my own id and the wait holds until the cached followers
		// contain Bob, so the profile opened next sees him as following back.
		Robolectric.buildActivity(PeopleActivity.class, new Intent().putExtra("Profile_Data_id", me.userid)).setup();
		assertTrue(Host.until(() -> UserData.getOfflineData().followers.size() == 1, 10));
		// A new page is opened because the earlier one was built before Bob followed back.
		page = open(bob, 1);
		page.findViewById(R.id.fl_fridge_content).performClick();
		assertEquals(FridgeActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		page.findViewById(R.id.siv_messages).performClick();
		Intent chat = shadowOf(page).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
		// The chat is started with Bob's name under "name" and his id under "id".
		assertEquals(bobName, chat.getStringExtra("name"));
		assertEquals(bob, chat.getStringExtra("id"));
	}

	/** A photo file as a camera or gallery would leave it. */
	static void photo(File f, int color) throws Exception {
		// Parent folders are made first, since the camera's output path may point into a folder
		// that does not exist yet. The 400x300 bitmap is one flat colour saved as JPEG at quality
		// 90, so reads of it are compared with near rather than exactly.
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Runs the crop screen the profile started and hands its result back, as the system would. */
	static void crop(ItemPage page) {
		// The next started activity must be the crop screen; it is built from that same intent,
		// and its result is passed back with receiveResult under the original intent so the page
		// can match it to its request.
		Intent cropIntent = shadowOf(page).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), cropIntent.getComponent().getClassName());
		CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
		shadowOf(page).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	@Test
	public void changePictureAndBanner() throws Exception {
		User me = Host.signedIn(Host.name("cleo"), "secret123");
		ItemPage page = open(me.userid, 0);

		// Picture, from the gallery
		page.findViewById(R.id.civ_user).performClick();
		// On one's own profile the avatar menu's item 1 is Change picture, which opens a second
		// dialog titled change_picture; its item 1 is the gallery, as the ACTION_OPEN_DOCUMENT
		// intent below confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(page.getString(R.string.change_picture), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		File picked = new File(page.getCacheDir(), "picked.jpg");
		photo(picked, Color.RED);
		// The picked file sits in the app's cache directory and is returned as a file Uri in the
		// result data, as a document picker would.
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		crop(page);
		// the server holds it, and the app has handled the answer (it saves the picture then)
		assertTrue(Host.until(() -> Host.call("get_user", "user_id", me.userid).contains("\"image\"")
				&& ImageLoader.LoadUserImage(RuntimeEnvironment.getApplication()) != null, 10));

		// Banner, with the camera
		shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera());
		// ACTION_IMAGE_CAPTURE resolves only because camera() was registered for it just before,
		// and the public Pictures directory is made before the banner is tapped.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		page.findViewById(R.id.content_header).performClick();
		// On the header the second item is chosen, then the first item of the next dialog, which
		// the action check below shows to be the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent shoot = shadowOf(page).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
		// The page names the output file in EXTRA_OUTPUT; the blue photo is written at that path
		// as a camera app would, and the result comes back with no data intent, so the page can
		// only read the file it named.
		photo(new File(((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.BLUE);
		shadowOf(page).receiveResult(shoot, Activity.RESULT_OK, null);
		crop(page);
		assertTrue(Host.until(() -> Host.call("get_user", "user_id", me.userid).contains("\"banner\"")
				&& ImageLoader.LoadUserBanner(RuntimeEnvironment.getApplication()) != null, 10));

		// After a reload my profile shows them, and others get them from the server
		page = open(me.userid, 0);
		// The reloaded page is sampled at the centre of each view and compared with near, since
		// both pictures went through JPEG.
		assertTrue(near(pixel(page, R.id.civ_user), Color.RED));
		assertTrue(near(pixel(page, R.id.image_header), Color.BLUE));
		// Another signed-in user viewing the same profile must see the same red picture and blue
		// banner; these may come later than the page, hence the wait.
		Host.signedIn(Host.name("dora"), "secret123");
		ItemPage other = open(me.userid, 0);
		assertTrue(Host.until(() -> near(pixel(other, R.id.civ_user), Color.RED) && near(pixel(other, R.id.image_header), Color.BLUE), 10));
	}

	/** Picks the file from the gallery as my profile picture, and runs the crop screen. */
	static void pickPicture(ItemPage page, File picked) {
		// The two item-1 clicks are the avatar menu's Change picture and then the gallery, the
		// same path changePictureAndBanner checks step by step.
		page.findViewById(R.id.civ_user).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(page).getNextStartedActivity();
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		crop(page);
	}

	@Test
	public void aPictureIsCroppedSquare() throws Exception {
		User me = Host.signedIn(Host.name("ned"), "secret123");
		ItemPage page = open(me.userid, 0);
		// 400x300, with a red band down its left 30 pixels
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		// Blue fills the whole 400x300 bitmap and the left 30 columns are then painted red. A
		// square crop that drops the left edge loses the band; for example a centred 300x300
		// square starts at x 50, so the avatar's leftmost pixel at mid-height must be blue, not
		// red.
		b.eraseColor(Color.BLUE);
		for (int x = 0; x < 30; x++)
			for (int y = 0; y < 300; y++)
				b.setPixel(x, y, Color.RED);
		File picked = new File(page.getCacheDir(), "wide.png");
		// PNG at 100 keeps the band's edge exact, unlike the JPEG photos above.
		try (FileOutputStream out = new FileOutputStream(picked)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		pickPicture(page, picked);
		assertTrue(Host.until(() -> ImageLoader.LoadUserImage(RuntimeEnvironment.getApplication()) != null, 10));
		Bitmap avatar = ImageLoader.LoadUserImage(RuntimeEnvironment.getApplication());
		// The check reads the saved avatar from ImageLoader, after waiting for it to exist, rather
		// than any view.
		assertTrue(near(avatar.getPixel(0, avatar.getHeight() / 2), Color.BLUE));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPickedFileThatIsNoPictureChangesNothing() throws Exception {
		User me = Host.signedIn(Host.name("oda"), "secret123");
		ItemPage page = open(me.userid, 0);
		File picked = new File(page.getCacheDir(), "notes.jpg");
		// The file has a picture's name but its bytes are plain text, so it cannot be decoded as
		// an image.
		java.nio.file.Files.write(picked.toPath(), "not a picture".getBytes());
		pickPicture(page, picked);
		// The condition never holds, so this call only lets its bound pass, giving any upload time
		// to happen before the check that none did; its result is ignored.
		Host.until(() -> false, 1);
		// get_user's answer must have no image key, so nothing reached the server.
		assertFalse(Host.call("get_user", "user_id", me.userid).contains("\"image\""));
	}

	/** A camera app, as a phone has. */
	static ResolveInfo camera() {
		// Only the package name and activity name are set; everything else in the ResolveInfo
		// keeps its defaults.
		ResolveInfo r = new ResolveInfo();
		r.activityInfo = new ActivityInfo();
		r.activityInfo.packageName = "com.example.camera";
		r.activityInfo.name = "Camera";
		return r;
	}

	/** Colours equal but for JPEG's rounding. */
	static boolean near(int a, int b) {
		// Adds the absolute differences of red, green and blue, ignoring alpha, and accepts a sum
		// under 24; for example 0xFFFE0000 against pure red differs by 1 and passes, while a shift
		// of 8 in each of three channels sums to 24 and fails.
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 24;
	}

	/** The middle pixel of an image view's bitmap, opaque; 0 when it shows none. */
	static int pixel(Activity a, int id) {
		Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
		if (!(d instanceof BitmapDrawable))
			return 0;
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		// The pixel is sampled at half width and half height; ORing 0xFF000000 sets full alpha, so
		// only the colour is compared. The 0 for a view without a bitmap is black with no alpha
		// and fails near against red or blue.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) | 0xFF000000;
	}

	@Test
	public void setDiet() {
		User me = Host.signedIn(Host.name("eve"), "secret123");
		ItemPage page = open(me.userid, 0);
		// Items 0 and 2 are checked in the diet dialog, and the server's answer is polled until it
		// holds "diet":"VS".
		page.findViewById(R.id.bt_diet_preferences).performClick();
		AlertDialog diet = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(diet).clickOnItem(0); // vegetarian
		shadowOf(diet).clickOnItem(2); // seafood
		assertTrue(Host.until(() -> Host.call("get_user", "user_id", me.userid).contains("\"diet\":\"VS\""), 10));

		// Signed in afresh, the profile shows the diet the server kept
		Host.signedIn(me.username, "secret123");
		page = open(me.userid, 0);
		page.findViewById(R.id.bt_diet_preferences).performClick();
		// The looper is idled so the dialog's checked states are set before they are read; of the
		// five positions only 0 and 2 may be checked.
		shadowOf(Looper.getMainLooper()).idle();
		SparseBooleanArray checked = ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPositions();
		assertTrue(checked.get(0) && !checked.get(1) && checked.get(2) && !checked.get(3) && !checked.get(4));
	}

	@Test
	public void followAndUnfollowFromProfileAndCrumb() {
		User me = Host.signedIn(Host.name("fay"), "secret123");
		String gusName = Host.name("gus");
		String gus = Host.register(gusName, "secret123");
		checkIn(gusName);

		ItemPage page = open(gus, 1);
		Button follow = (Button) page.findViewById(R.id.bt_follow);
		// The button reads Following only after the follow goes through; the server's circle for
		// Gus must then contain my username in quotes.
		follow.performClick();
		assertTrue(Host.until(() -> follow.getText().toString().equals("Following"), 10));
		assertTrue(Host.call("get_circle", "user_id", gus).contains("\"" + me.username + "\""));
		// Fresh pages are opened for both profiles, so the follower and following counts are those
		// loaded anew rather than the clicked page's.
		assertTrue(Host.texts(open(gus, 1).getWindow().getDecorView()).contains("1 Followers"));
		assertTrue(Host.texts(open(me.userid, 0).getWindow().getDecorView()).contains("1 Following"));

		// Unfollow from the overflow menu of one of his crumbs on his profile
		page = open(gus, 1);
		// The overflow button on Gus's profile belongs to his single crumb; item id 2 of its popup
		// must be the unfollow entry, and its click listener is called through the shadow.
		page.findViewById(R.id.ib_overflow).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem unfollow = menu.getMenu().findItem(2);
		assertEquals(page.getString(R.string.unfollow_user), unfollow.getTitle());
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(unfollow);
		assertTrue(Host.until(() -> !Host.call("get_circle", "user_id", gus).contains("\"" + me.username + "\""), 10));
		assertTrue(Host.texts(open(gus, 1).getWindow().getDecorView()).contains("0 Followers"));
	}

	@Test
	public void reportUser() {
		Host.signedIn(Host.name("hal"), "secret123");
		String ivy = Host.register(Host.name("ivy"), "secret123");
		ItemPage page = open(ivy, 0);
		// The options item with id 137 leads to the report confirmation; clickMenuItem returns
		// true only if the page handled it, and it returns false on one's own profile, as
		// ownProfileAgainstAnothers checks.
		assertTrue(shadowOf(page).clickMenuItem(137));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(page.getString(R.string.are_you_sure_you_want_to_report_this_user), shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the looper idles the confirmation must be closed once its positive button is
		// pressed.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(confirm.isShowing());
	}

	/** The items of the dialog a tap on the avatar opens. */
	static List<String> avatarMenu(ItemPage page) {
		// Reads the avatar dialog's adapter items as strings, then dismisses the dialog so it does
		// not stay open under later ones.
		page.findViewById(R.id.civ_user).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			items.add(menu.getListView().getAdapter().getItem(i).toString());
		menu.dismiss();
		return items;
	}

	@Test
	public void ownProfileAgainstAnothers() {
		User me = Host.signedIn(Host.name("jo"), "secret123");
		String kit = Host.register(Host.name("kit"), "secret123");
		ItemPage mine = open(me.userid, 0), theirs = open(kit, 0);
		// On my own profile the follow button and pr_image are gone; on another's profile the
		// follow button shows.
		assertEquals(View.GONE, mine.findViewById(R.id.bt_follow).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.pr_image).getVisibility());
		assertEquals(View.VISIBLE, theirs.findViewById(R.id.bt_follow).getVisibility());
		assertEquals(Arrays.asList("View photo", "Change picture"), avatarMenu(mine));
		assertEquals(Arrays.asList("View photo"), avatarMenu(theirs));
		assertFalse(shadowOf(mine).clickMenuItem(137));
		// Only one's own diet can be changed
		mine.findViewById(R.id.bt_diet_preferences).performClick();
		// The diet list is enabled only on one's own profile, so for others the same dialog only
		// displays the diet.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().getListView().isEnabled());
		theirs.findViewById(R.id.bt_diet_preferences).performClick();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().getListView().isEnabled());
		// Viewing a photo opens it full screen
		theirs.findViewById(R.id.civ_user).performClick();
		// Item 0 of the avatar menu, View photo, starts PicturePage.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(PicturePage.class.getName(), shadowOf(theirs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ownProfileFromAnIdReadElsewhereCarriesMyData() {
		User me = Host.signedIn(Host.name("own"), "secret123");
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		// the same id as another string, as a crumb's user id is
		Nav.LaunchUserProfile(from, new String(me.userid));
		assertNotNull(shadowOf(from).getNextStartedActivity().getStringExtra(Nav.Data_Profile));
	}

	@Test
	public void userWhoDoesNotExist() {
		Host.signedIn(Host.name("lin"), "secret123");
		// The id 987654 belongs to no registered user here; the page must finish itself and toast
		// user_does_not_exist.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ItemPage.class).putExtra("4", 4).putExtra("Profile_Data_id", "987654");
		ItemPage page = Robolectric.buildActivity(ItemPage.class, i).setup().get();
		assertTrue(Host.until(page::isFinishing, 10));
		assertEquals(page.getString(R.string.user_does_not_exist), ShadowToast.getTextOfLatestToast());
	}
}
