package com.elderex.android;

import android.view.View;

import com.elderex.library.APIListener;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceInter;
import com.elderex.library.User;
import com.elderex.media.DownloadImageAsync;

class SignInActivity$SignInFragment$3$1$1$1 implements APIListener {
	private final View val$view;
	final SignInActivity$SignInFragment$3$1$1 this$4;

	SignInActivity$SignInFragment$3$1$1$1(SignInActivity$SignInFragment$3$1$1 this$4, View val$view) {
		this.this$4 = this$4;
		this.val$view = val$view;
	}

	public void APICallback(RResponse responce) {
		String AvatarUrl = ResponceInter.RetrieveUserAvatar(responce);
		String BannerUrl = ResponceInter.RetrieveUserBanner(responce);
		User.self.urlBannerPic = BannerUrl;
		SignInActivity.bannerDownloaded = false;
		SignInActivity.avatarDownloaded = false;
		new DownloadImageAsync(new SignInActivity$SignInFragment$3$1$1$1$1(this, this.val$view))
				.execute(new String[] { BannerUrl });
		new DownloadImageAsync(new SignInActivity$SignInFragment$3$1$1$1$2(this, this.val$view))
				.execute(new String[] { AvatarUrl });
	}
}
