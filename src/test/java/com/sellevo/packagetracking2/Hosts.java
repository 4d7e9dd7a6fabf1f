package com.sellevo.packagetracking2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sellevo.packagetracking2.interfaces.NumbersInterface;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the tests share: the host's part (letting AsyncTasks and the main looper run), taps, and the saved packages. */
final class Hosts {
	private Hosts() {
	}

	/** Runs the main looper until done holds, while the AsyncTasks work in the background. */
	static void waitFor(BooleanSupplier done) {
		// This is one twenty-second limit for the whole wait, not a limit for each pass.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling runs what background work has posted to the main thread, such as
			// onPostExecute. Without this, done may never become true.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			try {
				// A short sleep gives the background threads time to work without spinning the
				// loop.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Saves a package on the device as the app does. */
	static void save(String company, String number, String name, String status, String time, String place) {
		// Each call opens and closes its own NumbersInterface.
		NumbersInterface numbers = new NumbersInterface(RuntimeEnvironment.getApplication());
		numbers.addPackage(company, number, name, status, time, place);
		numbers.close();
	}

	/** The saved row: _id, company, number, name, hasFailed, failCount, lastStatus, lastStatusDate, lastStatusLocation; null when none. */
	static String[] saved(String company, String number) {
		NumbersInterface numbers = new NumbersInterface(RuntimeEnvironment.getApplication());
		try {
			return numbers.getPackage(company, number);
		} finally {
			// The interface is closed even when the lookup throws.
			numbers.close();
		}
	}
}
