package com.elderex.android;

import android.app.IntentService;
import android.content.Intent;

import com.elderex.fragments.RecentChatsFragment;

/**
 * Handles one push from GCMReceiver: a push means new messages, so the open chat screens fetch
 * them now instead of at their next poll.
 */
public class GCMHandler extends IntentService {

	public GCMHandler() {
		super("GCMHandler");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (RecentChatsFragment.instance != null) {
			RecentChatsFragment.instance.getChats();
			RecentChatsFragment.instance.refreshView();
		}
		if (ConversationActivity.instance != null && ConversationActivity.active) {
			ConversationActivity.instance.getMessages();
		}
		// Releases the wake lock GCMReceiver took.
		GCMReceiver.completeWakefulIntent(intent);
	}
}
