/*
 * Robolectric tests of Splash, the launcher screen: it shows the build number, a tap moves on to
 * Main, backing out before then leaves Main unopened, and with show_splash_screen off it finishes
 * and starts Main at once.
 */
package com.sellevo.packagetracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashShowsTheBuildAndATapGoesOnToMain() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals("Build: 2.4.5", ((TextView) splash.findViewById(R.id.splash_version)).getText().toString());
		long now = SystemClock.uptimeMillis();
		// A touch-down at (1, 1) acts as the tap. The start may come after the event returns, so
		// waitFor idles the main looper until one is recorded.
		splash.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Hosts.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leavingTheSplashDoesNotOpenMainLater() throws InterruptedException {
		ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		// After back and a full destroy, the test waits 5.5 s and expects no start to have been
		// recorded.
		Thread.sleep(5500);
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void withoutTheSplashScreenMainStartsStraightAway() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("show_splash_screen", false).commit();
		// With the setting committed off, create() alone is enough for Splash to finish and start
		// Main.
		Splash splash = Robolectric.buildActivity(Splash.class).create().get();
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
	}
}
