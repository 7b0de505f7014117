package com.elderex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.elderex.library.APIListener;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceInter;
import com.elderex.library.RestAPI;
import com.elderex.library.User;

class SignInActivity$SignInFragment$3$1$1 implements APIListener {
	private final String val$password;
	private final RestAPI val$caller;
	private final TextView val$errorText;
	private final View val$view;
	final SignInActivity$SignInFragment$3$1 this$3;

	SignInActivity$SignInFragment$3$1$1(SignInActivity$SignInFragment$3$1 this$3, String val$password, RestAPI val$caller, TextView val$errorText, View val$view) {
		this.this$3 = this$3;
		this.val$password = val$password;
		this.val$caller = val$caller;
		this.val$errorText = val$errorText;
		this.val$view = val$view;
	}

	public void APICallback(RResponse responce) {
		((SignInActivity)this.this$3.this$2.this$1.getActivity()).RegisterType = SignInActivity.SignInType.StandardID;
		if (ResponceInter.IsLoginSuccessful(responce)) {
			User.self = ResponceInter.RetrieveUser(responce);

			User.self.password = this.val$password;
			SharedPreferences.Editor editor = ((SignInActivity)this.this$3.this$2.this$1.getActivity()).getSharedPreferences( SignInActivity.Preferences.SIGNIN_PREFERENCES, 
						Context.MODE_PRIVATE ).edit();
			editor.putString("USERUSER", User.self.toJSONString());
			editor.putString(SignInActivity.Preferences.USERNAME, User.self.username);
			editor.putString(SignInActivity.Preferences.PASSWORD, User.self.password);
			editor.commit();

			System.out.println("XMPP login");
		   	  
			this.val$caller.Get_User_Pictures(User.self.userid, new SignInActivity$SignInFragment$3$1$1$1(this, this.val$view));
			
		} else {
			
			this.val$errorText.setVisibility(View.VISIBLE);
			if (this.this$3.pd != null) {
				this.this$3.pd.dismiss();
				this.val$view.setEnabled(true);
			}
		}
	}
}
