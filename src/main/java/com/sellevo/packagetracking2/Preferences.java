package com.sellevo.packagetracking2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen, opened from Main's settings button.
 */
public class Preferences extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
