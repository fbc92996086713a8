// Stand-in for the Baidu Mobile Statistics SDK (com.baidu.mobstat): page visits are only logged.
package com.baidu.mobstat;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

public class StatService {
	private static final String TAG = "StatService";

	public static void onResume(Context context) {
		Log.d(TAG, "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "pause " + context.getClass().getSimpleName());
	}

	/**
	 * Only logged here; Baidu's StatService records the event and uploads it.
	 */
	public static void onEvent(Context context, String eventId, String label) {
		Log.d(TAG, "event " + eventId + " " + label);
	}

	public static void onEventDuration(Context context, String eventId, String label, long milliseconds) {
		Log.d(TAG, "event " + eventId + " " + label + " " + milliseconds + "ms");
	}

	public static void onResume(Fragment fragment) {
		Log.d(TAG, "resume " + fragment.getClass().getSimpleName());
	}

	public static void onPause(Fragment fragment) {
		Log.d(TAG, "pause " + fragment.getClass().getSimpleName());
	}
}
