package com.elderex.android;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.elderex.media.Text;

class SignInActivity$SignInFragment$4 implements View.OnClickListener {
	final SignInActivity.SignInFragment this$1;

	SignInActivity$SignInFragment$4(SignInActivity.SignInFragment this$1) {
		this.this$1 = this$1;
	}

	public void onClick(View arg0) {
		EditText input = new EditText(this.this$1.getActivity());
		new AlertDialog.Builder(this.this$1.getActivity()).setMessage(Text.t(this.this$1.getActivity(), R.string.enter_email))
				.setView(input)
				.setPositiveButton(
						Text.t(this.this$1.getActivity(), R.string.send_password),
						new SignInActivity$SignInFragment$4$1(this,
								input))
								.setNegativeButton(Text.t(this.this$1.getActivity(), R.string.cancel), null).create().show();
	}
}
