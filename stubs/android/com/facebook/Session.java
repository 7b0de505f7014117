// Stand-in for the Facebook SDK 3 Session: a sign-in service that can't be had here. A session
// opens only for a stand-in user set with setStandInUser (by tests or at start); otherwise the
// callback gets a CLOSED session.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private static GraphUser standInUser;
	private static String standInToken;

	GraphUser user;
	private String accessToken;
	private SessionState state = SessionState.CLOSED;

	/** Sets the user (and token) the next openActiveSession signs in; null for none. */
	public static void setStandInUser(GraphUser user, String token) {
		standInUser = user;
		standInToken = token;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/** Opens the active session for the stand-in user, if any; calls back on the main thread.
	 *  allowLoginUI is ignored, there is no login UI. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		final Session session = new Session();
		if (standInUser != null) {
			session.user = standInUser;
			session.accessToken = standInToken;
			session.state = SessionState.OPENED;
		}
		activeSession = session;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.call(session, session.state, null);
			}
		});
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		accessToken = null;
		user = null;
	}
}
