// Stand-in for the Facebook SDK 3 Session: a sign-in service that can't be had here. A session
// opens for a stand-in Facebook user, named by the system properties facebook.id, facebook.first_name,
// facebook.last_name, facebook.email, facebook.gender and facebook.birthday (MM/dd/yyyy), with plain
// defaults for those not given; its token is "token-" and the id.
package com.facebook;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static final String[][] DEFAULTS = { { "id", "100000001" }, { "first_name", "Sam" }, { "last_name", "Sample" },
			{ "email", "sam.sample@example.com" }, { "gender", "male" }, { "birthday", "01/15/1990" } };

	private static Session activeSession;

	GraphUser user;
	private String accessToken;
	private SessionState state = SessionState.CLOSED;

	public static Session getActiveSession() {
		return activeSession;
	}

	/** Opens the active session for the stand-in user; calls back on the main thread.
	 *  allowLoginUI is ignored, there is no login UI. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		final Session session = new Session();
		Map<String, Object> fields = new HashMap<String, Object>();
		for (String[] d : DEFAULTS)
			fields.put(d[0], System.getProperty("facebook." + d[0], d[1]));
		session.user = new GraphUser(fields);
		session.accessToken = "token-" + fields.get("id");
		session.state = SessionState.OPENED;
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
