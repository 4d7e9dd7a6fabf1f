package com.sellevo.packagetracking2;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void splash() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals("Build: 2.4.5", ((TextView) splash.findViewById(R.id.splash_version)).getText().toString());
		Main main = Robolectric.buildActivity(Main.class).setup().get();
	}
}
