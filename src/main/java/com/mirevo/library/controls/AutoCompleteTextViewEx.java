/*
 * A single-line AutoCompleteTextView whose threshold of 1 makes it offer its adapter's suggestions
 * as soon as one character is typed.
 */
package com.mirevo.library.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/** Search box: an AutoCompleteTextView that suggests from its adapter after the first character. */
public class AutoCompleteTextViewEx extends AutoCompleteTextView {

	public AutoCompleteTextViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		setThreshold(1);
		setSingleLine();
	}
}
