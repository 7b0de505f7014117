package com.elderex.android;

import android.widget.Toast;

import com.elderex.library.APIListener;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceError;
import com.elderex.media.Text;

class SignInActivity$SignInFragment$4$1$1 implements APIListener {
	final SignInActivity$SignInFragment$4$1 this$3;

	SignInActivity$SignInFragment$4$1$1(SignInActivity$SignInFragment$4$1 this$3) {
		this.this$3 = this$3;
	}

	public void APICallback(RResponse responce) {
		if (responce.Error == ResponceError.NoError) {
			Toast.makeText(this.this$3.this$2.this$1.getActivity(), Text.t(
					this.this$3.this$2.this$1.getActivity(), R.string.password_sent), 0).show();
		} else {
			Toast.makeText(this.this$3.this$2.this$1.getActivity(), Text.t(
					this.this$3.this$2.this$1.getActivity(), R.string.forgot_error), 0).show();
		}
	}
}
