package com.elderex.android;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class SignInActivity$SignInFragment$2 implements View.OnClickListener {
	private final EditText val$userText;
	private final EditText val$passwordText;
	private final TextView val$errorText;
	final SignInActivity.SignInFragment this$1;

	SignInActivity$SignInFragment$2(SignInActivity.SignInFragment this$1, EditText val$userText, EditText val$passwordText, TextView val$errorText) {
		this.this$1 = this$1;
		this.val$userText = val$userText;
		this.val$passwordText = val$passwordText;
		this.val$errorText = val$errorText;
	}

	public void onClick(View arg0) {
		String usrnme = this.val$userText.getText().toString();
		String pswrd = this.val$passwordText.getText().toString();

		((SignInActivity)this.this$1.getActivity()).tbuser.setText(usrnme);
		((SignInActivity)this.this$1.getActivity()).tbpasw.setText(pswrd);
		((SignInActivity)this.this$1.getActivity()).tbcpasw.setText("");

		((SignInActivity)this.this$1.getActivity()).tbError_reg.setVisibility(View.GONE);
		this.val$errorText.setVisibility(View.GONE);
		((SignInActivity)this.this$1.getActivity()).RegisterType = SignInActivity.SignInType.StandardID;

		this.this$1.setPasswordVisibility();
		System.out.println("TR 2");
		((SignInActivity)this.this$1.getActivity()).viewPager.setCurrentItem(2, true);
	}
}
