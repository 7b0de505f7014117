package com.elderex.android;

import android.content.DialogInterface;
import android.widget.EditText;

import com.elderex.library.RestAPI;

class SignInActivity$SignInFragment$4$1 implements DialogInterface.OnClickListener {
	private final EditText val$input;
	final SignInActivity$SignInFragment$4 this$2;

	SignInActivity$SignInFragment$4$1(SignInActivity$SignInFragment$4 this$2, EditText val$input) {
		this.this$2 = this$2;
		this.val$input = val$input;
	}

	public void onClick(DialogInterface dialog, int which) {
		RestAPI caller = new RestAPI();
		caller.Forgot_Password(this.this$2.this$1.getActivity(), this.val$input.getText().toString(),
				new SignInActivity$SignInFragment$4$1$1(this));
	}
}
