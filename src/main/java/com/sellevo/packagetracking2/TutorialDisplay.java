/*
 * Shows a three-page tutorial in a ViewFlipper, with image and text controls for next and back
 * that slide between pages while screen tracks the visible page from 1 to 3. Next on the last page
 * or back on the first closes the activity.
 */
package com.sellevo.packagetracking2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class TutorialDisplay extends Activity{
	private ImageButton nextButton;
	private TextView nextText;
	private ImageButton backButton;
	private TextView backText;
	private ViewFlipper flipper;
	/**
	 * One-based index of the visible page; the limit of 3 in the listeners must match the number
	 * of pages in the flipper.
	 */
	private int screen;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initComponent();
	}
	
	public void initComponent() {
		setContentView(R.layout.tutorial);
		
		screen = 1;
		
		// Text and image versions of each control share one listener, so tapping either one has
		// the same effect.
		nextText = (TextView)findViewById(R.id.tutorial_actionbar_next_text);
		nextText.setOnClickListener(nextKey);
		backText = (TextView)findViewById(R.id.tutorial_actionbar_back_text);
		backText.setOnClickListener(backKey);
		nextButton = (ImageButton)findViewById(R.id.tutorial_actionbar_next);
		nextButton.setOnClickListener(nextKey);
		backButton = (ImageButton)findViewById(R.id.tutorial_actionbar_back);
		backButton.setOnClickListener(backKey);
		flipper = (ViewFlipper) findViewById(R.id.tutorial_flipper);
	}
	
	private OnClickListener nextKey = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Animations are set before showNext so they apply to this flip.
			if (screen < 3) {
				screen++;
				flipper.setInAnimation(inFromRightAnimation());
				flipper.setOutAnimation(outToLeftAnimation());
				flipper.showNext();
			} else if (screen == 3) {
				terminate();
			}
		}
	};
	
	private OnClickListener backKey = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Going back from page 1 ends the tutorial instead of wrapping around the flipper.
			if (screen > 1) {
				screen--;
				flipper.setInAnimation(inFromLeftAnimation());
				flipper.setOutAnimation(outToRightAnimation());
				flipper.showPrevious();
			} else if (screen == 1) {
				terminate();
			}
		}
	};
	
	public void terminate() {
		this.finish();
	}
	
	/**
	 * The same 250 ms accelerating horizontal slides as the sync wizard, each moving by one parent
	 * width.
	 */
	private Animation inFromRightAnimation() {

	    Animation inFromRight = new TranslateAnimation(
	    Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
	    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	    );
	    inFromRight.setDuration(250);
	    inFromRight.setInterpolator(new AccelerateInterpolator());
	    return inFromRight;
	    }

	private Animation outToLeftAnimation() {
	    Animation outtoLeft = new TranslateAnimation(
	    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
	    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	    );
	    outtoLeft.setDuration(250);
	    outtoLeft.setInterpolator(new AccelerateInterpolator());
	    return outtoLeft;
	    }

	private Animation inFromLeftAnimation() {
	    Animation inFromLeft = new TranslateAnimation(
	    Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
	    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	    );
	    inFromLeft.setDuration(250);
	    inFromLeft.setInterpolator(new AccelerateInterpolator());
	    return inFromLeft;
	    }
	private Animation outToRightAnimation() {
	    Animation outtoRight = new TranslateAnimation(
	    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
	    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	    );
	    outtoRight.setDuration(250);
	    outtoRight.setInterpolator(new AccelerateInterpolator());
	    return outtoRight;
	    }
	
	
}
