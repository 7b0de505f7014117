/*
 * Robolectric tests of the chat features, run against the backend reached through Host: the recent
 * chats list and its unread badges, a conversation's text, sticker and clear actions, starting a
 * chat from the user search, push handling in the background, the mutual-follow rule, message time
 * display, request encoding and unread counting. Each test registers a fresh pair of accounts in
 * setUp and makes them follow each other where needed. The friend's side is played through direct
 * Host.call requests. Screens are opened through open so that tearDown closes them, and checks
 * that depend on syncing wait with Host.until.
 */
package com.elderex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elderex.Host;
import com.elderex.fragments.RecentChatsFragment;
import com.elderex.library.Arg;
import com.elderex.library.Chat;
import com.elderex.library.Message;
import com.elderex.library.RestAPI;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.tools.Nav;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * The image string the server is expected to hold after the first sticker on the first sticker
	 * page is tapped.
	 */
	private static final String AFRAID = "[#&$]{Neebbi-afraid}[#&$]";
	/**
	 * Controllers of every activity built through open, closed in tearDown so each test's
	 * activities end with it.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	private User me;
	private String friend, friendId;

	@Before
	public void setUp() {
		Host.backend();
		UserData.clearOfflineData(RuntimeEnvironment.getApplication());
		// Six characters of a random UUID give both accounts fresh names, so follows and messages
		// left on the server by other tests do not show up; for example, tag ab12cd gives meab12cd
		// and frab12cd.
		String tag = UUID.randomUUID().toString().substring(0, 6);
		me = Host.signedIn("me" + tag, "pw");
		friend = "fr" + tag;
		friendId = Host.register(friend, "pw");
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : opened)
			c.close();
	}

	private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		opened.add(c);
		return c;
	}

	private static void follow(String who, String whomId) {
		Host.call("follow", "username", who, "password", "pw", "user_id", whomId);
	}

	/**
	 * Makes the two accounts follow each other, which a chat needs (chatNeedsAFollowBack shows a
	 * one-way follow holds messages back); Host.circle runs after both follows.
	 */
	private void friends() {
		follow(me.username, friendId);
		follow(friend, me.userid);
		Host.circle();
	}

	/** The other phone sends a message. */
	private static void say(String from, String toId, String body) {
		Host.call("send_message", "username", from, "password", "pw", "receiver_id", toId, "body", body);
	}

	private static View chatsTab(HomeActivity home) {
		// The chats tab is the third child of the first child of the tab strip; its texts are its
		// unread badge, so an empty list means no badge.
		return ((ViewGroup) ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(2);
	}

	/** Taps the chats tab and returns its list once the pager has scrolled there. */
	private static ListView showChats(HomeActivity home) {
		chatsTab(home).performClick();
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		// The pager scrolls a step per drawn frame; no frames are drawn here, so take the steps.
		assertTrue(Host.until(() -> {
			pager.computeScroll();
			// The chats page is index 2, so the pager is there once it has scrolled two page
			// widths plus two margins; for example, 960 for 480-pixel pages with no margin.
			return pager.getScrollX() == 2 * (pager.getWidth() + pager.getPageMargin());
		}, 5));
		// RecentChatsFragment.instance is a static field, and the list is read from that
		// fragment's view.
		return (ListView) RecentChatsFragment.instance.getView().findViewById(R.id.lv_transfers);
	}

	/**
	 * The extras a conversation is opened with: the friend's login name, full name and user id.
	 */
	private Intent conversationWithFriend() {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class);
		in.putExtra("name", friend);
		in.putExtra("fullname", friend + " Test");
		in.putExtra("id", friendId);
		return in;
	}

	/**
	 * The friend's view of the conversation as the raw JSON the server returns; tests search it
	 * for the body or sticker string they sent.
	 */
	private String friendSees() {
		return Host.call("get_messages", "username", friend, "password", "pw", "receiver_id", me.userid);
	}

	@Test
	public void recentChatsListLastMessageAndUnreadCount() {
		friends();
		say(friend, me.userid, "Hello");
		ActivityController<HomeActivity> hc = open(HomeActivity.class, null);
		ListView list = showChats(hc.get());
		// The first sync ever takes what is there as read.
		assertTrue(Host.until(() -> Host.texts(list).size() == 3, 10));
		// A row shows three texts: the friend's full name, the last message, and that message's
		// time as HH:mm.
		assertEquals(friend + " Test", Host.texts(list).get(0));
		assertEquals("Hello", Host.texts(list).get(1));
		assertTrue(Host.texts(list).get(2).matches("\\d\\d:\\d\\d"));

		say(friend, me.userid, "Anyone?");
		// Only the new message counts as unread, so the row badge reads 1.
		assertTrue(Host.until(() -> Host.texts(list).contains("Anyone?") && Host.texts(list).contains("1"), 10));
		// After a stop and restart, the chats tab shows the same badge of 1.
		hc.pause().stop().restart().start().resume();
		assertTrue(Host.until(() -> Host.texts(chatsTab(hc.get())).equals(List.of("1")), 5));
		// the counts sit in the middle of their circles
		assertEquals(Gravity.CENTER, ((TextView) list.getChildAt(0).findViewById(R.id.tv_notify)).getGravity());
		assertEquals(Gravity.CENTER, ((TextView) chatsTab(hc.get()).findViewById(R.id.tv_notify)).getGravity());

		// Tapping the row opens the conversation for that friend; coming back to the home screen
		// clears both the tab badge and the row's count.
		list.getChildAt(0).performClick();
		Intent next = shadowOf(hc.get()).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(friend, next.getStringExtra("name"));
		assertEquals(friendId, next.getStringExtra("id"));
		hc.pause().stop().restart().start().resume();
		assertTrue(Host.until(() -> Host.texts(chatsTab(hc.get())).isEmpty() && !Host.texts(list).contains("1"), 5));
	}

	@Test
	public void clearedChatRowTakesANewMessage() throws Exception {
		friends();
		say(friend, me.userid, "Hi");
		// Loads the friend's Hi into the offline store before clearing it, so the home screen
		// starts with a chat whose messages are gone.
		UserData.getOfflineData().syncChats(new JSONArray(Host.call("get_chats", "username", me.username, "password", "pw")));
		UserData.getOfflineData().clearChatForOpponent(friendId);
		ListView list = showChats(open(HomeActivity.class, null).get());
		// The emptied chat has an empty row; a later message reuses that row.
		say(friend, me.userid, "Back");
		assertTrue(Host.until(() -> Host.texts(list).contains("Back"), 10));
		assertFalse(Host.texts(list).contains("Hi"));
	}

	@Test
	public void conversationTextStickerAndClear() {
		friends();
		say(friend, me.userid, "Hi");
		ConversationActivity conv = open(ConversationActivity.class, conversationWithFriend()).get();
		ListView list = (ListView) conv.findViewById(R.id.lv_contacts);
		assertTrue(Host.until(() -> Host.texts(list).contains("Hi"), 10));

		((EditText) conv.findViewById(R.id.et_message)).setText("How are you?");
		// Sending posts the typed text; the friend's get_messages reply must then hold it as a
		// body.
		conv.findViewById(R.id.iv_send).performClick();
		assertTrue(Host.until(() -> friendSees().contains("\"body\":\"How are you?\""), 10));
		// The next poll brings the server's copy, which replaces the local one.
		Chat chat = UserData.getOfflineData().getChatForOpponent(friend);
		// A sent message first stands in the chat with id 0. The wait ends when the second message
		// carries the server's id, and the list must then show that text once, not both the local
		// and server copies.
		assertTrue(Host.until(() -> chat.messages.size() == 2 && !chat.messages.get(1).getId().equals("0"), 10));
		assertEquals(1, Collections.frequency(Host.texts(list), "How are you?"));

		say(friend, me.userid, "Fine");
		assertTrue(Host.until(() -> Host.texts(list).contains("Fine"), 10));

		// The smile button opens the sticker pager; the first page's grid holds 8 stickers, and
		// tapping one sends it as an image message and hides the pager.
		conv.findViewById(R.id.msg_iv_smile).performClick();
		ViewPager stickers = (ViewPager) conv.findViewById(R.id.gv_stickers);
		assertEquals(View.VISIBLE, stickers.getVisibility());
		assertTrue(Host.until(() -> stickers.getChildCount() > 0, 5));
		GridView page = (GridView) stickers.getChildAt(0).findViewById(R.id.gv_stickers);
		assertEquals(8, page.getChildCount());
		page.getChildAt(0).performClick();
		assertEquals(View.GONE, stickers.getVisibility());
		assertTrue(Host.until(() -> friendSees().contains("\"is_image\":\"Y\",\"image_string\":\"" + AFRAID + "\""), 10));
		// Four messages by now: Hi, How are you?, Fine and the sticker, each with a server id; the
		// fourth row shows the sticker's drawable.
		assertTrue(Host.until(() -> chat.messages.size() == 4 && !chat.messages.get(3).getId().equals("0") && list.getChildCount() == 4, 10));
		ImageView sticker = (ImageView) list.getChildAt(3).findViewById(R.id.msg_tvmessage);
		assertEquals(R.drawable.stk_neebbi_afraid, shadowOf(sticker.getDrawable()).getCreatedFromResId());

		// Clear window asks for confirmation, and the positive button empties the conversation.
		shadowOf(conv).clickMenuItem(R.id.clear_window);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Cleared here only: the server keeps them, and later polls skip them.
		say(friend, me.userid, "Again");
		assertTrue(Host.until(() -> Host.texts(list).contains("Again"), 10));
		// Only the message that came after the clear is listed; the texts go into the failure
		// message to show what else was there.
		assertEquals(Host.texts(list).toString(), 1, list.getChildCount());
	}

	@Test
	public void newChatWithASearchedFriend() {
		friends();
		HomeActivity home = open(HomeActivity.class, null).get();
		showChats(home);
		// The menu item with id 133 starts the search for a result, set to search users.
		shadowOf(home).clickMenuItem(133);
		IntentForResult search = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(SearchActivity.SEARCHTYPE_USER, search.intent.getIntExtra(SearchActivity.KEY_SEARCHTYPE, -1));

		SearchActivity screen = open(SearchActivity.class, search.intent).get();
		ListView found = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// The search screen's list is the first child of its content view and should find exactly
		// the friend.
		assertTrue(Host.until(() -> found.getChildCount() == 1, 5));
		// The row shows the full name with its first letter upper-cased and the login name in
		// brackets; for example, Frab12cd Test (frab12cd) for friend frab12cd.
		assertEquals("Fr" + friend.substring(2) + " Test (" + friend + ")", Host.texts(found).get(0));
		shadowOf(found).performItemClick(0);
		assertTrue(screen.isFinishing());
		// Picking the row finishes the search screen with result code 154, which the home screen
		// is then handed together with the result intent.
		assertEquals(154, shadowOf(screen).getResultCode());

		shadowOf(home).receiveResult(search.intent, 154, shadowOf(screen).getResultIntent());
		Intent next = shadowOf(home).getNextStartedActivity();
		ConversationActivity conv = open(ConversationActivity.class, next).get();
		((EditText) conv.findViewById(R.id.et_message)).setText("Lunch?");
		conv.findViewById(R.id.iv_send).performClick();
		assertTrue(Host.until(() -> friendSees().contains("\"body\":\"Lunch?\""), 10));
	}

	@Test
	public void pushRefreshesChatsAndNotifiesWhenInBackground() {
		// Activities other test classes left open count as gone.
		ElderexApplication.LifecycleHandler h = new ElderexApplication.LifecycleHandler();
		// Calls pause, then stop, with no activity until the lifecycle handler reports the app
		// neither in the foreground nor visible, so the test starts from a backgrounded app.
		while (ElderexApplication.LifecycleHandler.isApplicationInForeground())
			h.onActivityPaused(null);
		while (ElderexApplication.LifecycleHandler.isApplicationVisible())
			h.onActivityStopped(null);
		friends();
		ActivityController<HomeActivity> hc = open(HomeActivity.class, null);
		ListView list = showChats(hc.get());
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// While the home screen is in front, a push refreshes the list and badge and posts no
		// notification.
		say(friend, me.userid, "Ping");
		push(app, "Ping");
		assertTrue(Host.until(() -> Host.texts(list).contains("Ping"), 5));
		assertTrue(Host.until(() -> Host.texts(chatsTab(hc.get())).equals(List.of("1")), 5));
		assertEquals(0, shadowOf(nm).size());

		// With the screen stopped, the push handler posts one notification titled Elderex,
		// carrying the message text and opening the home screen; the badge then counts both unread
		// messages.
		hc.pause().stop();
		say(friend, me.userid, "Pong");
		push(app, "Pong");
		// Nothing polls in the background: the push handler fetches the chats.
		assertTrue(Host.until(() -> UserData.getOfflineData().getChatForOpponent(friend).getLastMessage().equals("Pong"), 5));
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("Elderex", shadowOf(n).getContentTitle());
		assertEquals("Pong", shadowOf(n).getContentText());
		assertEquals(HomeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(Host.until(() -> Host.texts(chatsTab(hc.get())).equals(List.of("2")), 5));
	}

	/** Delivers a push as the push service would, then runs the service the receiver started. */
	private static void push(Context app, String text) {
		// The receiver gets the GCM receive action with the text in the message extra and is
		// expected to start GCMHandler, which is then built and run on that intent in this thread.
		new GCMReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", text));
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GCMHandler.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(GCMHandler.class, service).create().handleIntent();
	}

	@Test
	public void chatNeedsAFollowBack() throws Exception {
		follow(me.username, friendId);
		Host.circle();
		say(friend, me.userid, "Psst");
		UserData.getOfflineData().syncChats(new JSONArray(Host.call("get_chats", "username", me.username, "password", "pw")));
		// With only me following the friend, syncing keeps no chat, so the message stays held
		// back.
		assertTrue(UserData.getOfflineData().chats.isEmpty());

		Intent profile = new Intent(RuntimeEnvironment.getApplication(), ItemPage.class);
		profile.putExtra(Nav.Data_ITEMTYPE, Nav.ITEMPAGETYPE_PROFILE);
		profile.putExtra(Nav.Data_Profile_USERID, friendId);
		// The friend's profile page; its messages button gets a click listener once the profile
		// has loaded.
		ItemPage page = open(ItemPage.class, profile).get();
		assertTrue(Host.until(() -> page.findViewById(R.id.siv_messages).hasOnClickListeners(), 5));
		page.findViewById(R.id.siv_messages).performClick();
		// Without a follow back, tapping the button shows the not-mutual toast and opens nothing.
		assertEquals(page.getString(R.string.notmutualchat), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(page).getNextStartedActivity());

		// Once they follow back, the held-back message comes in and the chat opens.
		follow(friend, me.userid);
		Host.circle();
		UserData.getOfflineData().syncChats(new JSONArray(Host.call("get_chats", "username", me.username, "password", "pw")));
		assertEquals("Psst", UserData.getOfflineData().getChatForOpponent(friend).getLastMessage());
		page.findViewById(R.id.siv_messages).performClick();
		assertEquals(ConversationActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Builds a message the way one arrives from the server: the body is m followed by the id, and
	 * the time is a UTC string.
	 */
	private static Message message(String id, String from, String to, String utc) throws Exception {
		JSONObject o = new JSONObject().put("id", id).put("sender_id", from).put("receiver_id", to)
				.put("body", "m" + id).put("message_time", utc);
		return Message.parseMessageObject(o);
	}

	@Test
	public void messageTimesAreUtcShownInLocalTime() throws Exception {
		TimeZone saved = TimeZone.getDefault();
		// The default zone is set for this test and restored in finally, so later tests keep their
		// own.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			// Summer time there, whatever the time of year now.
			Message summer = message("5", "2", "1", "2024-07-01 22:30:00");
			// Berlin is two hours ahead of UTC in July, so 22:30 UTC on 1 July becomes 00:30 on 2
			// July; a message from another day shows its date as day and month.
			assertEquals("00:30", summer.getTime());
			assertEquals("2024-07-02", summer.getDate());
			assertEquals("02 Jul", summer.getHistoricalTime());

			// Sent at 00:30 today, local time (still yesterday in UTC): today's messages show the time.
			Calendar c = Calendar.getInstance();
			// Depending on the season, 00:30 local today is 22:30 or 23:30 UTC on the day before;
			// converted back it falls on today, so the time is shown rather than a date.
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 30);
			c.set(Calendar.SECOND, 0);
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			assertEquals("00:30", message("6", "2", "1", utc.format(c.getTime())).getHistoricalTime());

			// A local copy not yet on the server keeps its local time text.
			Message local = message("0", "1", "2", "2024-07-01 22:30:00");
			// Id 0 marks a copy not yet on the server; its time is taken as given, not moved by
			// the two hours applied above.
			assertEquals("22:30", local.getTime());
			assertEquals("2024-07-01", local.getDate());
			assertEquals("22:30", local.getHistoricalTime());
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void ampersandAndPlusStayInTheirField() throws Exception {
		// the request body as a standard form reader splits and decodes it
		String[] fields = new RestAPI().GenerateArgs(new Arg("body", "Fish & chips + peas"), new Arg("is_image", "N")).split("&");
		assertEquals(2, fields.length);
		assertEquals("body=Fish & chips + peas", java.net.URLDecoder.decode(fields[0], "UTF-8"));
	}

	@Test
	public void aNewChatDoesNotShowTheLastOpponentsPicture() {
		// A picture is left in the static Image field, then a conversation with the friend is
		// opened and closed.
		ConversationActivity.Image = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
		Robolectric.buildActivity(ConversationActivity.class, conversationWithFriend()).setup().close();
		// a chat opened from the user search hands over no picture, and this user has none saved
		String other = Host.name("ot");
		open(ConversationActivity.class, new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
				.putExtra("name", other).putExtra("id", Host.register(other, "pw")));
		// Opening a chat with no picture must leave the field null rather than reuse the old
		// picture.
		assertNull(ConversationActivity.Image);
	}

	@Test
	public void unreadCountsOnlyNewMessagesToMe() throws Exception {
		friends();
		String t = "2024-07-01 10:00:00";
		JSONArray batch = new JSONArray()
				.put(new JSONObject().put("id", "1").put("sender_id", friendId).put("receiver_id", me.userid).put("message_time", t));
		UserData.getOfflineData().syncChats(batch);
		Chat chat = UserData.getOfflineData().getChatForOpponent(friend);
		assertEquals(0, chat.getUnreadCount());

		batch.put(new JSONObject().put("id", "2").put("sender_id", me.userid).put("receiver_id", friendId).put("message_time", t))
				.put(new JSONObject().put("id", "3").put("sender_id", friendId).put("receiver_id", me.userid).put("message_time", t))
				.put(new JSONObject().put("id", "4").put("sender_id", friendId).put("receiver_id", me.userid).put("message_time", t));
		// Of ids 2 to 4, only 3 and 4 come from the friend to me, giving 2; id 2 is my own.
		UserData.getOfflineData().syncChats(batch);
		assertEquals(2, chat.getUnreadCount());
		// Syncing the same four messages again adds nothing, so messages already held are not
		// counted twice.
		UserData.getOfflineData().syncChats(batch);
		assertEquals(2, chat.getUnreadCount());

		chat.readAll();
		assertEquals(0, chat.getUnreadCount());
	}
}
