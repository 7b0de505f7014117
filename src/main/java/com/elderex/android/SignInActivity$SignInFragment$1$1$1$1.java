package com.elderex.android;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.facebook.model.GraphUser;
import com.elderex.library.APIListener;
import com.elderex.library.RResponse;
import com.elderex.library.RestAPI;
import com.elderex.library.User;

/**
 * Last step of the Facebook sign-in: saves it (User.self as the standard sign-in saves it, plus
 * the Facebook id and token for the next start), sends the Facebook profile to the server with
 * Update_User, then goes home.
 */
class SignInActivity$SignInFragment$1$1$1$1 extends AsyncTask<Void, Void, Void> {
	private final GraphUser val$fb_user;
	private final String val$fb_token;
	private final ProgressDialog val$pd;
	final SignInActivity$SignInFragment$1$1$1 this$4;
	private final SignInActivity activity;

	SignInActivity$SignInFragment$1$1$1$1(SignInActivity$SignInFragment$1$1$1 this$4, GraphUser val$fb_user, String val$fb_token, ProgressDialog val$pd) {
		this.this$4 = this$4;
		this.val$fb_user = val$fb_user;
		this.val$fb_token = val$fb_token;
		this.val$pd = val$pd;
		this.activity = (SignInActivity) this$4.this$3.this$2.this$1.getActivity();
	}

	protected Void doInBackground(Void... params) {
		SharedPreferences.Editor editor = SignInActivity.Preferences.GetSettings(this.activity).edit();
		editor.putString("USERUSER", User.self.toJSONString());
		editor.putString(SignInActivity.Preferences.FBID, this.val$fb_user.getId());
		editor.putString(SignInActivity.Preferences.FBTOKEN, this.val$fb_token);
		editor.putInt(SignInActivity.Preferences.SIGNINUSING, SignInActivity.SignInType.Facebook.index());
		editor.commit();
		return null;
	}

	protected void onPostExecute(Void result) {
		new RestAPI().Update_User(User.self, new APIListener() {
			@Override
			public void APICallback(RResponse responce) {
				val$pd.dismiss();
				activity.NavigateToHome();
			}
		});
	}
}
