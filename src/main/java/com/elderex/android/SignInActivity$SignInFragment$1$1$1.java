package com.elderex.android;

import android.app.ProgressDialog;
import android.util.Log;

import com.facebook.model.GraphUser;
import com.elderex.library.APIListener;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceInter;
import com.elderex.library.User;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class SignInActivity$SignInFragment$1$1$1 implements APIListener {
	private final GraphUser val$fb_user;
	private final String val$fb_token;
	private final ProgressDialog val$pd;
	final SignInActivity$SignInFragment$1$1 this$3;

	SignInActivity$SignInFragment$1$1$1(SignInActivity$SignInFragment$1$1 this$3, GraphUser val$fb_user, String val$fb_token, ProgressDialog val$pd) {
		this.this$3 = this$3;
		this.val$fb_user = val$fb_user;
		this.val$fb_token = val$fb_token;
		this.val$pd = val$pd;
	}

	public void APICallback(RResponse responce) {
		Log.i("FacebookLogin Success", String.valueOf(ResponceInter.IsLoginSuccessful(responce)));
		if (ResponceInter.IsLoginSuccessful(responce))
			Log.i("Facebook USER", "Funny Business");
		else
			Log.i("Facebook USER", "making request");

		if (this.val$fb_user != null) {
			User.self.userid = responce.Responce;
			User.self.fb_id = this.val$fb_user.getId();
			User.self.fb_token = this.val$fb_token;
			((SignInActivity)this.this$3.this$2.this$1.getActivity()).RegisterType = SignInActivity.SignInType.Facebook;

			User.self.firstname = this.val$fb_user.getFirstName();
			User.self.lastname = this.val$fb_user.getLastName();
			try {
				User.self.email = this.val$fb_user.asMap().get("email").toString();
				User.self.username = User.self.email;
			} catch (Exception e) {
				Log.e("Can't get email", String.valueOf(e.getMessage()));
			}
			try {
				User.self.gender = (this.val$fb_user.getProperty("gender").toString().equals("male")) ? "m" : "f";
			} catch (Exception e) {
			}

			try {
				if ((this.val$fb_user.getBirthday() != null) && (this.val$fb_user.getBirthday().length() == 10)) {
					DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
					Date db = df.parse(this.val$fb_user.getBirthday());
					long tb = db.getTime();
					long tn = new Date().getTime();
					// milliseconds in a 365-day year
					long yrs = (tn - tb) / 31536000000L;
					User.self.age =(String.valueOf(yrs));
					
				} else {
					User.self.age = "0";
				}
			} catch (Exception e) {
			}

			new SignInActivity$SignInFragment$1$1$1$1(this, this.val$fb_user, this.val$fb_token, this.val$pd).execute();
		}
	}
}
