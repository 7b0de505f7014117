package com.elderex.android;

import android.graphics.Bitmap;
import android.view.View;

import com.elderex.media.DownloadImageAsync;
import com.elderex.media.ImageLoader;

class SignInActivity$SignInFragment$3$1$1$1$1 implements DownloadImageAsync.OnImageDownloadedListener {
	private final View val$view;
	final SignInActivity$SignInFragment$3$1$1$1 this$5;

	SignInActivity$SignInFragment$3$1$1$1$1(SignInActivity$SignInFragment$3$1$1$1 this$5, View val$view) {
		this.this$5 = this$5;
		this.val$view = val$view;
	}

	public void OnImageDownloaded(Bitmap image) {
		if (image != null) {
			ImageLoader.SaveUserBanner(this.this$5.this$4.this$3.this$2.this$1.getActivity(), image);
		}
		SignInActivity.bannerDownloaded = true;
		if ((SignInActivity.bannerDownloaded) && (SignInActivity.avatarDownloaded)) {
			((SignInActivity)this.this$5.this$4.this$3.this$2.this$1.getActivity()).NavigateToHome();
			if (this.this$5.this$4.this$3.pd != null) {
				this.this$5.this$4.this$3.pd.dismiss();
				this.val$view.setEnabled(true);
			}
		}
	}
}
