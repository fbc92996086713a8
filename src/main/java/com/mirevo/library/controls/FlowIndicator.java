/*
 * Draws mMaxNum dots in a centred row, with the dot at mSelectedPos white and the others grey.
 * setMaxNum changes the size and re-measures; setSelectedPos only redraws.
 */
package com.mirevo.library.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A row of dots, one per page, with the selected page's dot highlighted. */
public class FlowIndicator extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private final float mSpace;
	private int mMaxNum;
	private int mSelectedPos;

	public FlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float d = context.getResources().getDisplayMetrics().density;
		// At density 2 the radius is 6 px and the gap 16 px.
		mRadius = 3 * d;
		mSpace = 8 * d;
	}

	public void setMaxNum(int num) {
		mMaxNum = num;
		// Keeps the selection inside the new count; setSelectedPos does no such check, and a
		// position out of range leaves every dot grey.
		if (mSelectedPos >= num) {
			mSelectedPos = 0;
		}
		requestLayout();
		invalidate();
	}

	public void setSelectedPos(int pos) {
		mSelectedPos = pos;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Three dots at density 2 take 3*12 + 2*16 = 68 px plus padding; zero dots give only the
		// padding.
		int w = (int) (mMaxNum * 2 * mRadius + Math.max(0, mMaxNum - 1) * mSpace) + getPaddingLeft() + getPaddingRight();
		int h = (int) (2 * mRadius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float total = mMaxNum * 2 * mRadius + Math.max(0, mMaxNum - 1) * mSpace;
		float x = (getWidth() - total) / 2 + mRadius;
		float y = getHeight() / 2f;
		for (int i = 0; i < mMaxNum; i++) {
			mPaint.setColor(i == mSelectedPos ? Color.WHITE : 0x80888888);
			canvas.drawCircle(x, y, mRadius, mPaint);
			x += 2 * mRadius + mSpace;
		}
	}
}
