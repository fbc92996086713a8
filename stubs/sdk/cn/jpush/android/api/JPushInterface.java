// Stand-in for the JPush push SDK (cn.jpush.android.api): keeps the push state (started, stopped, alias, tags) in memory.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
	private static final String TAG = "JPush";
	private static boolean sInited;
	private static boolean sStopped = true;
	private static String sAlias = "";
	private static Set<String> sTags = Collections.emptySet();

	public static synchronized void init(Context context) {
		sInited = true;
		sStopped = false;
	}

	public static synchronized void resumePush(Context context) {
		sStopped = !sInited;
	}

	public static synchronized void stopPush(Context context) {
		sStopped = true;
	}

	public static synchronized boolean isPushStopped(Context context) {
		return sStopped;
	}

	public static synchronized void onResume(Context context) {
		Log.d(TAG, "resume " + context.getClass().getSimpleName() + (sStopped ? " (stopped)" : ""));
	}

	public static synchronized void setAliasAndTags(Context context, String alias, Set<String> tags) {
		sAlias = alias == null ? "" : alias;
		sTags = tags == null ? Collections.<String>emptySet() : new HashSet<String>(tags);
	}

	/**
	 * Reports success at once on the caller's thread with code 0 and the stored tags, whereas
	 * JPush answers later from its server.
	 */
	public static synchronized void setAlias(Context context, String alias, TagAliasCallback callback) {
		sAlias = alias == null ? "" : alias;
		if (callback != null) {
			callback.gotResult(0, sAlias, sTags);
		}
	}

	/** The alias last set: the user id the push server addresses this device by. */
	public static synchronized String getAlias() {
		return sAlias;
	}
}
