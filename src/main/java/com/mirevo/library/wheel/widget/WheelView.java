package com.mirevo.library.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The wheel picker the wheel listener interfaces report on; nothing in the app shows one. */
public class WheelView extends LinearLayout {

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
