/*
 * Builds the Preferences screen from its XML. It checks that the screen defines each key the app
 * reads, that alert_times stores exactly delivered, location and all, and that every
 * alert_intervals value is a whole number.
 */
package com.sellevo.packagetracking2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	@Test
	@SuppressWarnings("deprecation")
	public void theSettingsScreenHoldsEverySettingTheAppReads() {
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		for (String key : new String[] {"enable_package_alerts", "alert_intervals", "alert_times", "notification_ringtone",
				"delete_delivered_items", "autosave_track_numbers", "save_invalid_numbers", "show_splash_screen"})
			assertNotNull(key, screen.findPreference(key));
		assertArrayEquals(new CharSequence[] {"delivered", "location", "all"},
				((ListPreference) screen.findPreference("alert_times")).getEntryValues());
		for (CharSequence interval : ((ListPreference) screen.findPreference("alert_intervals")).getEntryValues())
			Long.parseLong(interval.toString());
	}
}
