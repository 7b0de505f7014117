package com.elderex.android;

import android.app.ProgressDialog;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.elderex.library.RestAPI;

class SignInActivity$SignInFragment$1$1 implements Request.GraphUserCallback {
	private final String val$fb_token;
	private final ProgressDialog val$pd;
	final SignInActivity$SignInFragment$1 this$2;

	SignInActivity$SignInFragment$1$1(SignInActivity$SignInFragment$1 this$2, String val$fb_token, ProgressDialog val$pd) {
		this.this$2 = this$2;
		this.val$fb_token = val$fb_token;
		this.val$pd = val$pd;
	}

	public void onCompleted(GraphUser fb_user, Response response) {
		if (fb_user == null) {
			this.val$pd.dismiss();
			return;
		}
		Log.i("sessionFbId", fb_user.getId());

		RestAPI caller = new RestAPI();
		caller.Login_FB(fb_user.getId(), this.val$fb_token, SplashScreenActivity.deviceId,
				new SignInActivity$SignInFragment$1$1$1(this, fb_user, this.val$fb_token, this.val$pd));
	}
}
