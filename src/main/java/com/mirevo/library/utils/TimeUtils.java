/*
 * Formats dates as text.
 */
package com.mirevo.library.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

	/** Formats date with a SimpleDateFormat pattern, e.g. "yyyyMMddHHmmssSSS". */
	public static String dateToTimeStamp(Date date, String pattern) {
		// A new formatter is made per call, since SimpleDateFormat instances are not thread-safe
		// to share.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}
}
