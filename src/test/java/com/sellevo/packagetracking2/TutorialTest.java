/*
 * Walks the three-page flipper of TutorialDisplay: Next, Back and their text labels each move one
 * page, Back on the first page finishes the activity, and Next on the last page finishes it too.
 */
package com.sellevo.packagetracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
	@Test
	public void nextWalksTheThreePagesAndLeavesAfterTheLast() {
		TutorialDisplay tutorial = Robolectric.buildActivity(TutorialDisplay.class).setup().get();
		ViewFlipper pages = tutorial.findViewById(R.id.tutorial_flipper);
		assertEquals(3, pages.getChildCount());
		// The button and its text label both advance, so these two clicks reach child 2, the last
		// page.
		tutorial.findViewById(R.id.tutorial_actionbar_next).performClick();
		tutorial.findViewById(R.id.tutorial_actionbar_next_text).performClick();
		assertEquals(2, pages.getDisplayedChild());
		tutorial.findViewById(R.id.tutorial_actionbar_back).performClick();
		assertEquals(1, pages.getDisplayedChild());
		tutorial.findViewById(R.id.tutorial_actionbar_next).performClick();
		assertFalse(tutorial.isFinishing());
		// Next on the last page finishes the activity instead of wrapping around.
		tutorial.findViewById(R.id.tutorial_actionbar_next).performClick();
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void backOnTheFirstPageLeaves() {
		TutorialDisplay tutorial = Robolectric.buildActivity(TutorialDisplay.class).setup().get();
		// The Back label on the first page finishes at once, just as the Back button would.
		tutorial.findViewById(R.id.tutorial_actionbar_back_text).performClick();
		assertTrue(tutorial.isFinishing());
	}
}
