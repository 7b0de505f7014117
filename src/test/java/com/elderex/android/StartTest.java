/*
 * Checks app start under Robolectric. The package's launch intent must name the splash screen,
 * which shows without an action bar. The splash screen must then finish with a device id set, and
 * it starts the sign-in screen next.
 */
package com.elderex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;

import com.elderex.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashHandsOverToSignIn() {
		Host.backend();
		Context ctx = RuntimeEnvironment.getApplication();
		// The launch intent comes from the package manager, so this fails if the launcher entry
		// stops pointing at the splash screen.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
		assertNull(splash.getActionBar()); // the splash art shows without an action bar
		// Both conditions must hold together: finishing alone is not enough unless deviceId has
		// become non-empty.
		assertTrue(Host.until(() -> splash.isFinishing() && SplashScreenActivity.deviceId.length() > 0, 20));
		assertEquals(SignInActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
