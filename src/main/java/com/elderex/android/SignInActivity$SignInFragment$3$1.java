package com.elderex.android;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elderex.library.RestAPI;

class SignInActivity$SignInFragment$3$1 extends AsyncTask<Void, Void, Void> {
	private final View val$view;
	private final EditText val$userText;
	private final EditText val$passwordText;
	private final TextView val$errorText;
	ProgressDialog pd;
	final SignInActivity$SignInFragment$3 this$2;

	SignInActivity$SignInFragment$3$1(SignInActivity$SignInFragment$3 this$2, View val$view, EditText val$userText, EditText val$passwordText, TextView val$errorText) {
		this.this$2 = this$2;
		this.val$view = val$view;
		this.val$userText = val$userText;
		this.val$passwordText = val$passwordText;
		this.val$errorText = val$errorText;
	}

	protected void onPreExecute() {
		this.pd = new ProgressDialog(this.val$view.getContext());
		this.pd.setTitle("Processing...");
		this.pd.setMessage("Please wait.");
		this.pd.setCancelable(false);
		this.pd.setIndeterminate(true);
		this.pd.show();
	}

	protected Void doInBackground(Void[] params) {
		String usrnme = this.val$userText.getText().toString();
		String pswrd = this.val$passwordText.getText().toString();
		RestAPI caller = new RestAPI();
		caller.Login_User(this.this$2.this$1.getActivity().getBaseContext(), usrnme, pswrd, "",
		 SplashScreenActivity.deviceId, new SignInActivity$SignInFragment$3$1$1(this, pswrd, caller, this.val$errorText, this.val$view));
		 return null;
	}

	protected void onPostExecute(Void result) {
	}
}
