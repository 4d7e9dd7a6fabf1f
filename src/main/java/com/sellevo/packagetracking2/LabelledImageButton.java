package com.sellevo.packagetracking2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An action bar button whose image alone would not say what it does: it writes
 * its content description over the image.
 */
public class LabelledImageButton extends ImageButton
{
	private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LabelledImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		// The size is 9 scaled pixels. scaledDensity follows the user's font size setting as well
		// as the screen density.
		labelPaint.setTextSize(9 * getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The image is drawn first so that the label lies over it.
		super.onDraw(canvas);
		// ascent() is negative, so (height - ascent - descent) / 2 is the baseline that puts the
		// middle of the glyphs at the middle of the view.
		canvas.drawText(getContentDescription().toString(), getWidth() / 2f, (getHeight() - labelPaint.ascent() - labelPaint.descent()) / 2f, labelPaint);
	}
}
