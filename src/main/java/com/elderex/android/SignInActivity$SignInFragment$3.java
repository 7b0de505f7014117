package com.elderex.android;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class SignInActivity$SignInFragment$3 implements View.OnClickListener {
	private final EditText val$userText;
	private final EditText val$passwordText;
	private final TextView val$errorText;
	final SignInActivity.SignInFragment this$1;

	SignInActivity$SignInFragment$3(SignInActivity.SignInFragment this$1, EditText val$userText, EditText val$passwordText, TextView val$errorText) {
		this.this$1 = this$1;
		this.val$userText = val$userText;
		this.val$passwordText = val$passwordText;
		this.val$errorText = val$errorText;
	}

	public void onClick(View v) {
		v.setEnabled(false);

		new SignInActivity$SignInFragment$3$1(this, v, this.val$userText, this.val$passwordText, this.val$errorText)
				.execute(new Void[] { null });
	}
}
