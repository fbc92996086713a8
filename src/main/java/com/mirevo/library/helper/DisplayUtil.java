/*
 * Converts dp to pixels for a context by passing its resources to FunctionHelper.dip2px, which
 * rounds to nearest.
 */
package com.mirevo.library.helper;

import android.content.Context;

public class DisplayUtil {

	public static int dip2px(Context context, float dp) {
		return FunctionHelper.dip2px(context.getResources(), dp);
	}
}
