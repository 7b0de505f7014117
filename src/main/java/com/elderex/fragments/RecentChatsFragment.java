/*
 * Shows the user's recent chats from the offline store in a list, and keeps it current by polling
 * the server every 3000 ms while the fragment is resumed. Each poll runs getChats, which hands the
 * returned JSON array to the offline store's syncChats and then, on the UI thread, tells the
 * adapter the data changed. The static refresher Timer and the static active flag carry the
 * polling state between onResume and onPause. updateView and refreshView redraw the list through a
 * Handler, and updateView also reports the unread total to notificationUpdateListener. The add
 * menu item opens SearchActivity for a user pick, and the result opens ConversationActivity.
 */
package com.elderex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elderex.adapters.RecentChatsAdapter;
import com.elderex.android.ConversationActivity;
import com.elderex.android.R;
import com.elderex.android.SearchActivity;
import com.elderex.library.APIListener;
import com.elderex.library.Chat;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceError;
import com.elderex.library.RestAPI;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.tools.AndroidMenu;
import com.elderex.tools.Generator;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class RecentChatsFragment extends HomeFragment {

	/**
	 * Request code passed to startActivityForResult when the add item opens SearchActivity.
	 */
	private static final int Search_Request = 154;
	private ListView lv_roster;
	public RecentChatsAdapter rosterAdapter;
	private View view;
	/**
	 * Static, so it is shared by every instance of this fragment; each pause or resume cancels
	 * whatever timer is currently held there.
	 */
	private static Timer refresher;
	private boolean onCreateCalled;
	/**
	 * Points at the fragment whose view was created most recently; it is set in onCreateView.
	 */
	public static RecentChatsFragment instance = null;
	/**
	 * True between onResume and onPause, and read by the polling task before each request.
	 */
	public static boolean active = false;

	private MenuItem addMenuItem;

	/**
	 * Runs on the Timer's thread; the response callback touches views only through runOnUiThread.
	 */
	public void getChats() {
		RestAPI api = new RestAPI();
		api.Get_Chats(User.self, new APIListener() {

			@Override
			public void APICallback(RResponse responce) {
				if (responce.Error == ResponceError.NoError) {
					JSONArray jsonChat = null;
					try {
						jsonChat = new JSONArray(responce.Responce);
						if (jsonChat != null) {

							// The offline store is synced before the redraw, so the adapter shows
							// the merged chats.
							UserData.getOfflineData().syncChats(jsonChat);

							// getActivity() is null once the fragment is detached, and a late
							// response then skips the UI update.
							if (RecentChatsFragment.this != null
									&& RecentChatsFragment.this.getActivity() != null) {
								RecentChatsFragment.this.getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (rosterAdapter != null) {
											rosterAdapter.notifyDataSetChanged();
										}

										Generator.setNoContent(view, lv_roster,
												R.drawable.ic_sharingarcon,
												R.string.no_conversations,
												R.string.click__and_start_messaging_others);
									}
								});
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		active = false;
		// Cancelling stops further polls. The new Timer has no task, and onResume cancels it
		// before scheduling again.
		if(refresher != null) {
			refresher.cancel();
		}

		refresher = new Timer();
	}
	
	@Override
	public void onResume() {			
		super.onResume();
		active = true;
		if(notificationUpdateListener != null) {
			notificationUpdateListener.UpdateNotification(getNewMessageCount(),getClass());
		}
		if(refresher != null) {
			refresher.cancel();
		}

		refresher = new Timer();
		refresher.schedule(new TimerTask() {
			@Override
			public void run() {		
				// A run that was already queued when onPause cleared the flag does nothing.
				if(active) {
					getChats();
				}
			}

		}, 0, 3000);
	}

	public void updateView(){
		myHandler.sendEmptyMessage(0);
	}

	public void refreshView(){
		myHandler.sendEmptyMessage(1);
	}

	/**
	 * Created with no Looper argument, so it is bound to the looper of the thread that builds the
	 * fragment; updateView and refreshView post messages to it rather than touching the views
	 * directly.
	 */
	Handler myHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			// What 0 comes from updateView and also pushes the recomputed unread total; every
			// other value, as sent by refreshView, only redraws.
			case 0: 				
				rosterAdapter.notifyDataSetChanged();
				lv_roster.invalidateViews();
				lv_roster.requestLayout();

				if(notificationUpdateListener != null) {

					notificationUpdateListener.UpdateNotification(getNewMessageCount(),getClass());
				}
				break;
			default:
				rosterAdapter.notifyDataSetChanged();
				lv_roster.invalidateViews();
				lv_roster.requestLayout();
				break;
			}

			Generator.setNoContent(view, lv_roster, R.drawable.ic_sharingarcon,
					R.string.no_conversations, R.string.click__and_start_messaging_others);

		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onStart checks this flag to skip setUpListeners right after view creation, because it
		// already ran here.
		onCreateCalled = true;
		root = view = inflater.inflate(R.layout.layout_listview, container, false);


		instance = this;
		setHasOptionsMenu(true);
		init(view);
		setUpListeners();
		return view;
	}

	/**
	 * Adds getUnreadCount over the offline chats and skips null entries, so unread counts 2, null,
	 * 3 give 5; if the store or its list is null the result is 0.
	 */
	private int getNewMessageCount() {
		int notif = 0;
		if(UserData.getOfflineData() != null && UserData.getOfflineData().chats != null) {
			for(Chat chat : UserData.getOfflineData().chats) {
				if(chat != null) {
					notif += chat.getUnreadCount();
				}
			}
		}
		else {
			return notif;
		}
		return notif;
	}

	@Override
	public void onStart() {
		super.onStart();
		if(!onCreateCalled) {
			setUpListeners();
		}
		else {
			onCreateCalled = false;
		}
		// Runs on every start, so each start builds a fresh adapter over the offline store's chats
		// list.
		init(view);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void init(View view) {

		lv_roster = (ListView) view.findViewById(R.id.lv_transfers);
		rosterAdapter = new RecentChatsAdapter(getActivity(), UserData.getOfflineData().chats);
		lv_roster.setAdapter(rosterAdapter);

		Generator.setNoContent(view, lv_roster, R.drawable.ic_sharingarcon,
				R.string.no_conversations, R.string.click__and_start_messaging_others);

		// Queues a message-0 refresh, which also updates the unread badge.
		updateView();

	}

	private void setUpListeners() {


	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		AndroidMenu.createAddIcon(getActivity(), menu, 3);
		// MENU_ADD must match the item id handled in onOptionsItemSelected.
		addMenuItem = menu.findItem(AndroidMenu.MENU_ADD);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Branches on resultCode and compares it with Search_Request; the name and id extras
		// default to empty strings when absent.
		switch(resultCode)
		{
		case Search_Request:
			Bundle extras = data.getExtras();
			String name = extras.getString(SearchActivity.KEY_SEARCHRESULT, "");
			String id = extras.getString(SearchActivity.KEY_SEARCHRESULT_EXT, "");
			Intent intent = new Intent(getActivity(), ConversationActivity.class);
			intent.putExtra("name", name);
			intent.putExtra("id", id);
			startActivity(intent);
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		
		// Opens SearchActivity in user-search mode; the choice comes back through
		// onActivityResult.
		case AndroidMenu.MENU_ADD: {
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			Bundle b = new Bundle();
			b.putInt(SearchActivity.KEY_SEARCHTYPE,SearchActivity.SEARCHTYPE_USER);
			intent.putExtras(b);
			startActivityForResult(intent, Search_Request);					
			break;
		}
		}

		// The superclass result is returned even when the add item was handled here.
		return super.onOptionsItemSelected(item);
	}

}
