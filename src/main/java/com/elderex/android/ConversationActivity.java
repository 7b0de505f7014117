/*
 * Chat screen for one opponent. It loads that opponent's stored chat into the static messages list
 * shown by the ListView, polls the server every 2 seconds for newer messages, and sends text or
 * sticker messages. onCreate reads the opponent from the Intent, marks the chat read and builds
 * the views. onResume rebuilds the adapter and starts the polling Timer, and onPause stops polling
 * by clearing active and cancelling refresher. Sent messages are added to the list first, then
 * posted with RestAPI, and stored in offline data from the callback.
 */
package com.elderex.android;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.elderex.adapters.ConversationAdapter;
import com.elderex.android.chat.utils.Constants;
import com.elderex.android.chat.utils.PublicMethods;
import com.elderex.fragments.StickersFragment;
import com.elderex.library.APIListener;
import com.elderex.library.Chat;
import com.elderex.library.Message;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceError;
import com.elderex.library.RestAPI;
import com.elderex.library.Sticker;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.media.Colorer;
import com.elderex.media.ImageLoader;
import com.elderex.media.SystemBarTintManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class ConversationActivity extends FragmentActivity {

	/**
	 * Set in onCreate and onStart and cleared in onStop, so it refers to this screen only while it
	 * is started.
	 */
	public static ConversationActivity instance;
	/**
	 * True from onResume to onPause; both the polling task and getMessages check it, so nothing is
	 * fetched while the screen is paused.
	 */
	public static boolean active = false;
	private ImageButton iv_send;
	/**
	 * After loadMessages finds or creates a chat, this is that Chat's own messages list object, so
	 * adding here also changes the stored chat.
	 */
	public static List<Message> messages = new ArrayList<Message>();
	private ListView lv_contacts;
	private ActionBar actionBar;
	private EditText et_message;
	private ImageView msg_iv_smile;
	private ViewPager gv_stickers;
	/**
	 * Static so code outside this activity can refresh the list; it is created in initViews and
	 * again in each onResume.
	 */
	public static ConversationAdapter conversationAdapter;
	public static Handler handler;
	/**
	 * Opponent picture shared across instances; loadMessages fills it only while it is null.
	 */
	public static Bitmap Image;

	private StickersAdapterNew stickersAdapterNew;

	public String name;
	public int id;
	public User opponent;
	public String fullname;
	public static final String picExtension = "[PIC]";

	/**
	 * Time in ms of the last change in et_message; getMessages waits until 2000 ms have passed
	 * since it. Starting at 0 lets the first poll fetch at once.
	 */
	private long lastInput;

	/**
	 * Routes SCROLLTOBOTTOM messages to startScrollToBottom on the thread that created this
	 * Handler.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SCROLLTOBOTTOM:
				startScrollToBottom();
				break;
			}
		}
	};

	/**
	 * Each schedule gets a new Timer because a cancelled java.util.Timer cannot schedule again;
	 * onPause cancels it and leaves none.
	 */
	private static Timer refresher;

	/**
	 * Marks all messages read in the first offline chat whose opponent username equals name. It
	 * saves offline data even when no chat matched.
	 */
	public void setMessagesToRead() {
		for (Chat c : UserData.getOfflineData().chats) {
			if (c.getOpponent().username.equals(this.name)) {
				System.out.println("CHAT " + this.name);
				c.readAll();
				break;
			}
		}

		UserData.getOfflineData().saveData();
	}

	public void onSaveInstanceState(Bundle bundle) {
		if (bundle != null) {

			bundle.putString("Profile_Data_Name", name);
			bundle.putString("Profile_Data_id", fullname);
			bundle.putString("Profile_Data_id", String.valueOf(id));

		}
	}

	/**
	 * Order matters here: fullname must be set before initActionBar uses it as the title, and
	 * loadMessages must fill messages before initViews hands that list to the adapter.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.lastInput = 0;

		refresher = new Timer();

		if (getIntent() != null) {
			// Load data from Intent
			this.name = getIntent().getStringExtra("name").toLowerCase();
			// loadMessages looks the chat up by name, so it can only run after name is set.
			loadMessages();

			if (getIntent().hasExtra("fullname")) {
				this.fullname = getIntent().getStringExtra("fullname");
			} else {
				this.fullname = getIntent().getStringExtra("name");
			}

			// id stays 0 when the extra is missing; it becomes the receiver of sent messages and
			// the chat asked for in Get_Messages. parseInt throws on a non-numeric string.
			if (getIntent().hasExtra("id"))
				this.id = Integer.parseInt(getIntent().getStringExtra("id"));

			// This one-shot task runs getMessages on the Timer's own thread, not the UI thread;
			// onResume later cancels this Timer and starts a repeating one.
			refresher.schedule(new TimerTask() {

				@Override
				public void run() {
					getMessages();
				}
			}, 0);
		} else if (savedInstanceState != null) { // Load data from Saved State
			this.name = savedInstanceState.getString("name").toLowerCase();
			loadMessages();

			if (savedInstanceState.containsKey("fullname"))
				this.fullname = savedInstanceState.getString("fullname");
			else
				this.fullname = savedInstanceState.getString("name");

			if (savedInstanceState.containsKey("id"))
				this.id = Integer.parseInt(savedInstanceState.getString("id"));

			refresher.schedule(new TimerTask() {

				@Override
				public void run() {
					getMessages();
				}
			}, 0);
		} else {
			// ERROR
			Toast.makeText(this, "Error opening chat window", Toast.LENGTH_LONG).show();
			// finish() does not end onCreate, so the steps below still run.
			finish();
		}

		setMessagesToRead();

		instance = this;
		// Created inside onCreate, so it is bound to the UI thread's looper.
		handler = new Handler();
		setContentView(R.layout.msg_screen);
		initActionBar();
		initViews();
		setUpListeners();
	}
	@Override
	public void onBackPressed() {
		Log.i("elderex", "ConvMessage onBack " + isTaskRoot());

		super.onBackPressed();
	}

	/**
	 * Reads the opponent's chat from offline data, creating one if absent, and points messages at
	 * its list, marking each loaded message read. Returns the chat, or null if creation also
	 * fails; messages is then a new empty list tied to no chat.
	 */
	public Chat loadMessages() {
		// Load chat messages
		Chat chat = UserData.getOfflineData().getChatForOpponent(this.name);
		
		if (Image == null) {
			// A picture already in Image is kept; the lookup uses the current value of id.
			Bitmap img = ImageLoader.LoadOtherUserImage(String.valueOf(this.id), this);
			if (img != null)
				Image = img;
		}
		
		if (chat != null) {
			messages = chat.messages;
			if (!messages.isEmpty()) {
				for (Message m : messages) {
					m.setRead(true);
				}
			}

		} else {
			chat = UserData.getOfflineData().addChatForOpponent(this.name);
			
			if(chat != null)
				messages = chat.messages;
			else {
				messages = new ArrayList<Message>();
			}
		}

		return chat;
	}

	/**
	 * The 2-second poll runs this on the UI thread. It fetches only while active and at least
	 * 2000 ms after the last keystroke: edit at 10000, tick at 11500 gives 1500, so it is skipped.
	 * Messages after getLastId() are merged into offline data, and the adapter is refreshed on the
	 * UI thread.
	 */
	public void getMessages() {
		if (active) {
			long current = System.currentTimeMillis();

			if (current - this.lastInput >= 2000) {
				Chat chat = loadMessages();

				if (chat != null) {
					System.out.println("CL " + chat.getLastId());
					System.out.println("CL " + chat.messages.size());
				}

				if (chat != null) {
					RestAPI api = new RestAPI();
					// Asks only for messages after the chat's last id. syncChats merges the
					// returned JSON array into offline data, and the adapter shows it after
					// notifyDataSetChanged.
					api.Get_Messages(User.self, String.valueOf(this.id), chat.getLastId(), new APIListener() {

						@Override
						public void APICallback(RResponse responce) {

							// A response with an error, or a body that is not a JSON array, leaves
							// the list as it was; a JSONException is only printed.
							if (responce.Error == ResponceError.NoError) {
								try {
									JSONArray array = new JSONArray(responce.Responce);

									if (array != null) {
										UserData.getOfflineData().syncChats(array);

										if (ConversationActivity.this != null)
											ConversationActivity.this.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													conversationAdapter.notifyDataSetChanged();
												}
											});
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		ConversationActivity.active = false;

		if (refresher != null) {
			refresher.cancel();
		}

		// onResume checks for null before cancelling, so the cancelled Timer is dropped here.
		refresher = null;
	}

	protected void onResume() {
		super.onResume();
		ConversationActivity.active = true;

		loadMessages();
		// Rebuilt because loadMessages may have given messages a different list than the one
		// initViews handed the earlier adapter.
		conversationAdapter = new ConversationAdapter(this, messages);
		lv_contacts = (ListView) findViewById(R.id.lv_contacts);
		lv_contacts.setAdapter(conversationAdapter);

		if (refresher != null)
			refresher.cancel();

		refresher = new Timer();
		// First tick at 0 ms, then every 2000 ms. The task only posts to the UI thread, so
		// getMessages runs there.
		refresher.schedule(new TimerTask() {

			@Override
			public void run() {
				// Only refresh if the window is active; the fetch runs on the UI thread, which also
				// adds sent messages to the list.
				if (ConversationActivity.active)
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							getMessages();
						}
					});
			}
		}, 0, 2000);
	}

	/**
	 * The msg.what code handled by myHandler.
	 */
	public static final int SCROLLTOBOTTOM = 0;

	private void initActionBar() {
		actionBar = getActionBar();
		actionBar.show();
		actionBar.setTitle(this.fullname);

		// Status bar tinting applies only on KitKat (API 19) and newer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager mTint = new SystemBarTintManager(this);
			// enable status bar tint
			mTint.setStatusBarTintEnabled(true);
			// set a custom tint color for status bar
			mTint.setStatusBarTintColor(getResources().getColor(R.color.neebbletheme_color));
		}

		getActionBar().setIcon(R.drawable.ic_squirrel_light);
		getActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.message_screen, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true and the rest go to the superclass; Up (home) acts like the
		// back button.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.clear_window:
				showClearDialog();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void initViews() {
		et_message = (EditText) findViewById(R.id.et_message);
		msg_iv_smile = (ImageView) findViewById(R.id.msg_iv_smile);
		lv_contacts = (ListView) findViewById(R.id.lv_contacts);
		gv_stickers = (ViewPager) findViewById(R.id.gv_stickers);
		iv_send = (ImageButton) findViewById(R.id.iv_send);
		// Tinted with the theme color; afterTextChanged later switches it between this color and
		// light gray.
		iv_send.setColorFilter(Colorer.c(this, R.color.neebbletheme_color), PorterDuff.Mode.SRC_ATOP);
		((ImageView) findViewById(R.id.fl_bg)).setColorFilter(Colorer.LightGreyFilter);

		// Must run before anything pages stickers, since it fills Constants.stickerObjects, which
		// StickersAdapterNew reads.
		initStickers();

		conversationAdapter = new ConversationAdapter(this, messages);

		lv_contacts.setAdapter(conversationAdapter);
	}

	/**
	 * Builds the 17 stickers and publishes them in Constants, with a map from each shortcut string
	 * to its drawable id. The shortcut is the text a sticker message carries as its image string.
	 * It then attaches the pager adapter.
	 */
	private void initStickers() {
		ArrayList<Sticker> stickerObjects = new ArrayList<Sticker>();
		HashMap<String, Integer> stickers = new HashMap<String, Integer>();

		stickerObjects.add(new Sticker(R.drawable.stk_neebbi_afraid, "[#&$]{Neebbi-afraid}[#&$]"));
		stickerObjects.add(new Sticker(R.drawable.stk_neebbi_angry, "[#&$]{Neebbi-angry}[#&$]"));
		stickerObjects.add(new Sticker(R.drawable.stk_neebbi_atealot, "[#&$]{Neebbi-atealot}[#&$]"));
		stickerObjects.add(new Sticker(R.drawable.stk_neebbi_dancing, "[#&$]{Neebbi-dancing}[#&$]"));
		stickerObjects.add(new Sticker(R.drawable.stk_neebbi_dontshare, "[#&$]{Neebbi-dontshare}[#&$]"));
		stickerObjects.add(new Sticker(R.drawable.stk_neebbi_dream, "[#&$]{Neebbi-dream}[#&$]"));
		stickerObjects.add(new Sticker(R.drawable.stk_neebbi_eatingroup, "[#&$]{Neebbi-eatingroup}[#&$]"));
		stickerObjects.add(new Sticker(R.drawable.stk_neebbi_girlfriend, "[#&$]{Neebbi-girlfriend}[#&$]"));
		stickerObjects.add(new Sticker(R.drawable.stk_neebbi_happy, "[#&$]{Neebbi-happy}[#&$]"));
		stickerObjects.add(new Sticker(R.drawable.stk_neebbi_hungry, "[#&$]{Neebbi-hungry}[#&$]"));
		stickerObjects.add(new Sticker(R.drawable.stk_neebbi_inlove, "[#&$]{Neebbi-inlove}[#&$]"));
		stickerObjects.add(new Sticker(R.drawable.stk_neebbi_koalamad, "[#&$]{Neebbi-koalamad}[#&$]"));
		stickerObjects.add(new Sticker(R.drawable.stk_neebbi_lazy, "[#&$]{Neebbi-lazy}[#&$]"));
		stickerObjects.add(new Sticker(R.drawable.stk_neebbi_out, "[#&$]{Neebbi-out}[#&$]"));
		stickerObjects.add(new Sticker(R.drawable.stk_neebbi_sharingarcon, "[#&$]{Neebbi-sharingarcon}[#&$]"));
		stickerObjects.add(new Sticker(R.drawable.stk_neebbi_sleep, "[#&$]{Neebbi-sleep}[#&$]"));
		stickerObjects.add(new Sticker(R.drawable.stk_neebbi_unhappy, "[#&$]{Neebbi-unhappy}[#&$]"));

		Constants.stickerObjects = stickerObjects;

		for (int i = 0; i < stickerObjects.size(); i++) {
			stickers.put(stickerObjects.get(i).getShortcut(), stickerObjects.get(i).getId());
		}

		Constants.stickers = stickers;
		stickersAdapterNew = new StickersAdapterNew(getSupportFragmentManager());
		gv_stickers.setAdapter(stickersAdapterNew);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onStart sets instance again, but handler stays null until a new onCreate.
		instance = null;
		handler = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The next chat's opener sets the picture again, or it loads for that chat's id.
		Image = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		instance = this;
		// conversationAdapter exists here because initViews runs in onCreate before onStart.
		conversationAdapter.notifyDataSetChanged();
	}

	/**
	 * Gives anonymous listeners this activity as a Context.
	 */
	private ConversationActivity getSelf() {
		return this;
	}

	private void setUpListeners() {
		et_message.setImeOptions(EditorInfo.IME_ACTION_NONE);
		et_message.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				boolean canSend = true;
				// Only space characters are stripped, so "   " disables sending while a tab or
				// newline still counts as text; sendMessage uses the same test.
				if (s == null || s.toString().replace(" ", "").isEmpty()) {
					canSend = false;
				}

				iv_send.setEnabled(canSend);
				iv_send.setColorFilter(Colorer.c(getSelf(), canSend ? R.color.neebbletheme_color : R.color.light_gray),
						PorterDuff.Mode.SRC_ATOP);
				// This also fires on the setText("") after each send, so the next poll waits 2000
				// ms after sending.
				lastInput = System.currentTimeMillis();
			}
		});

		iv_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		msg_iv_smile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (gv_stickers.getVisibility() == View.VISIBLE)
					gv_stickers.setVisibility(View.GONE);
				else
					gv_stickers.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * True when the last row is visible: with 10 rows, last visible position 9 equals 10 - 1.
	 * Before the list view is found it reports true.
	 */
	public boolean isScrolledToBottom() {
		if (lv_contacts != null)
			return lv_contacts.getLastVisiblePosition() == lv_contacts.getAdapter().getCount() - 1;
		else
			return true;
	}

	/**
	 * Callable from any thread; the scroll step is posted to the UI thread.
	 */
	public void scrollToBottom() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startScrollToBottom();
			}
		});
	}

	// Scrolling is currently not performed.
	private void startScrollToBottom() {
	}

	/**
	 * The local message gets id "0", the current user as sender and id as receiver. It is shown
	 * and saved before the server replies. The listener then adds it to offline data on every
	 * callback without looking at the response.
	 */
	private void sendMessage() {
		if (!et_message.getText().toString().replace(" ", "").isEmpty()) {
			final String message = et_message.getText().toString();

			final Message msg = new Message();

			msg.setId("0");
			msg.setSenderId(User.self.userid);
			msg.setReceiverId(String.valueOf(this.id));
			msg.setReceived(false);
			msg.setBody(message);
			msg.setRead(true);

			msg.setTime(PublicMethods.generateDateOnly());

			msg.setImageString("");
			msg.setIsImage(false);

			// When loadMessages found a chat, this list belongs to it, so the save in
			// setMessagesToRead includes this entry.
			messages.add(msg);
			conversationAdapter.notifyDataSetChanged();

			setMessagesToRead();

			if (isScrolledToBottom())
				scrollToBottom();

			et_message.setText("");

			RestAPI api = new RestAPI();

			api.Send_Message(User.self, msg, new APIListener() {

				@Override
				public void APICallback(RResponse responce) {

					UserData.getOfflineData().addNewMessage(msg);
				}
			});
		}

	}

	/**
	 * On confirm, clears the stored chat keyed by the id string, then the in-memory list and the
	 * view; cancel does nothing.
	 */
	public void showClearDialog() {
		new AlertDialog.Builder(this).setTitle("Clear Conversation Window")
				.setMessage("Are you sure you want to clear all messages from this conversation?")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserData.getOfflineData().clearChatForOpponent(String.valueOf(id));
						messages.clear();
						conversationAdapter.notifyDataSetChanged();
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * Same flow as sendMessage, but with an empty body and the sticker's shortcut as the image
	 * string; it also closes the sticker pager.
	 */
	public void sendImageMessage(Sticker stickerObject) {
		final Message msg = new Message();

		msg.setId("0");
		msg.setSenderId(User.self.userid);
		msg.setReceiverId(String.valueOf(this.id));
		msg.setReceived(false);
		msg.setBody("");
		msg.setRead(true);
		msg.setTime(PublicMethods.generateDateOnly());
		msg.setImageString(stickerObject.getShortcut());
		msg.setIsImage(true);

		messages.add(msg);
		conversationAdapter.notifyDataSetChanged();

		setMessagesToRead();

		if (isScrolledToBottom())
			scrollToBottom();

		et_message.setText("");

		RestAPI api = new RestAPI();

		api.Send_Message(User.self, msg, new APIListener() {

			@Override
			public void APICallback(RResponse responce) {

				UserData.getOfflineData().addNewMessage(msg);
			}
		});
		if (gv_stickers.getVisibility() == View.VISIBLE)
			gv_stickers.setVisibility(View.GONE);
	}

	/**
	 * Pages the sticker list with one StickersFragment per page, each given the full list and its
	 * page index.
	 */
	public class StickersAdapterNew extends FragmentStatePagerAdapter {

		public StickersAdapterNew(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			StickersFragment sf = new StickersFragment();
			sf.setStickers(Constants.stickerObjects, pos);
			return sf;
		}

		@Override
		public int getCount() {
			// Eight stickers per page plus one: 17 stickers give 17 / 8 + 1 = 3 pages.
			return ((Constants.stickerObjects.size() / 8) + 1);
		}

	}

}
