package com.elderex.android;

import android.app.ProgressDialog;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;

class SignInActivity$SignInFragment$1 implements Session.StatusCallback {
	final SignInActivity.SignInFragment this$1;

	SignInActivity$SignInFragment$1(SignInActivity.SignInFragment signInFragment) {
		this.this$1 = signInFragment;
	}

	public void call(Session session, SessionState state, Exception exception) {
		if ((session != null) && (session.getState().isOpened())) {
			String fb_token = session.getAccessToken();
			ProgressDialog pd = new ProgressDialog(this.this$1.getActivity());
			pd.setTitle("Processing...");
			pd.setMessage("Please wait.");
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();
			Request request = Request.newMeRequest(session, new SignInActivity$SignInFragment$1$1(this, fb_token, pd));
			request.executeAsync();
		}
		else ((SignInActivity)this.this$1.getActivity()).CheckSignIn(SignInActivity.SignInType.Facebook);
	}
}
