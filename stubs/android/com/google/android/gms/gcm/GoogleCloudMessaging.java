// Stand-in for Google Play services' GoogleCloudMessaging: a push service that can't be had here.
// register() hands back a made-up registration id built from the sender ids and the package.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		return "standin-" + context.getPackageName() + "-" + TextUtils.join("-", senderIds);
	}
}
