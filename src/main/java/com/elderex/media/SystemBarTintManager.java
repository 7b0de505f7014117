/*
 * Colours the activity window's status bar, but only once tint is enabled; a colour given while
 * disabled is dropped, not kept.
 */
package com.elderex.media;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the activity's status bar.
 */
public class SystemBarTintManager {
	private Window window;
	private boolean enabled;

	public SystemBarTintManager(Activity activity) {
		window = activity.getWindow();
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setStatusBarTintColor(int color) {
		if (enabled) {
			// Without this flag the window does not paint the bar colour.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(color);
		}
	}
}
