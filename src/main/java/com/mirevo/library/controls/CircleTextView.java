/*
 * A TextView drawn as a red oval with centred white single-line text, measured square so the oval
 * is a circle.
 */
package com.mirevo.library.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** A count badge: white text centred on a red circle. */
public class CircleTextView extends TextView {

	public CircleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		GradientDrawable bg = new GradientDrawable();
		bg.setShape(GradientDrawable.OVAL);
		bg.setColor(Color.RED);
		setBackground(bg);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setSingleLine();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// keep it round: the larger side for both
		int side = Math.max(getMeasuredWidth(), getMeasuredHeight());
		setMeasuredDimension(side, side);
	}
}
