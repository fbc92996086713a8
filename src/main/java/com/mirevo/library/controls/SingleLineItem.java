/*
 * A horizontal form row built in code from its XML attributes: a label that takes the spare width,
 * then an optional EditText and a trailing text. The EditText is visible only when
 * android:inputType is set. Callers reach it through getRightEt and set the other texts with the
 * setters.
 */
package com.mirevo.library.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirevo.library.R;

/**
 * One form row: a label on the left (android:text), then on the right an input box and a text.
 * The input box shows when the row sets android:inputType (its hint is android:hint).
 */
public class SingleLineItem extends LinearLayout {
	private final TextView mLeftText;
	private final EditText mRightEt;
	private final TextView mRightText;

	public SingleLineItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// 12 dp; at density 2 that is 24 px, giving 12 px vertical padding and a 96 px minimum
		// height.
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad / 2, pad, pad / 2);
		setMinimumHeight(pad * 4);
		TypedArray a = context.obtainStyledAttributes(attrs,
				new int[] { android.R.attr.text, android.R.attr.hint, android.R.attr.inputType });
		// getText and getInt index into the array passed above, so the order of the three
		// attributes fixes these indexes.
		CharSequence label = a.getText(0);
		CharSequence hint = a.getText(1);
		int inputType = a.getInt(2, InputType.TYPE_NULL);
		a.recycle();

		mLeftText = new TextView(context);
		mLeftText.setId(R.id.left_text);
		mLeftText.setTextColor(Color.BLACK);
		mLeftText.setText(label);
		// Zero width with weight 1 makes the label fill whatever the other two views leave, which
		// pushes them to the right edge.
		addView(mLeftText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		mRightEt = new EditText(context);
		mRightEt.setId(R.id.right_edittext);
		mRightEt.setSingleLine();
		mRightEt.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		mRightEt.setHint(hint);
		mRightEt.setMinWidth(pad * 6);
		if (inputType != InputType.TYPE_NULL) {
			mRightEt.setInputType(inputType);
		} else {
			// Without an inputType the box is GONE but still exists, so getRightEt never returns
			// null.
			mRightEt.setVisibility(View.GONE);
		}
		addView(mRightEt, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mRightText = new TextView(context);
		mRightText.setId(R.id.right_text);
		mRightText.setTextColor(Color.DKGRAY);
		addView(mRightText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public EditText getRightEt() {
		return mRightEt;
	}

	public void setLeftText(String text) {
		mLeftText.setText(text);
	}

	public void setRightText(CharSequence text) {
		mRightText.setText(text);
	}

	public CharSequence getRightText() {
		return mRightText.getText();
	}
}
