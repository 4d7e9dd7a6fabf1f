package com.sellevo.packagetracking2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellevo.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as the host does it and no more: starts the launcher activity Splash
 * with the stand-ins of stubs/ up, taps it, starts the activity that it asks for and prints
 * the screen's visible texts. Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() {
		StubServer.start();
		// setup() takes Splash through create, start, resume and visible, as the host does.
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		print(splash);
		long now = SystemClock.uptimeMillis();
		// A single down event at (1, 1) is the tap. StartTest shows that this is enough for Splash
		// to go on.
		splash.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The next activity only appears after the main looper has run. peek leaves it in place
		// for getNextStartedActivity below.
		Hosts.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The intent is passed on so that the started activity receives the extras Splash set.
		print(Robolectric.buildActivity(classOf(next), next).setup().get());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			// The intent's component holds only a class name, so the class is loaded by that name.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Views that are GONE or INVISIBLE are skipped along with all their children, so only what
		// is on screen gets printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are skipped to keep the output readable.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
