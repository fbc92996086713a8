/*
 * Maps the active network connection to one of three codes. Wi-Fi gives WIFI, any other connected
 * type gives MOBILE, and no active network info gives NOCONNECTION.
 */
package com.mirevo.service.autoupdate.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	public static final int NOCONNECTION = 0;
	public static final int WIFI = 1;

	public static final int MOBILE = 2;

	public static int getNetworkType(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null) {
			int nType = networkInfo.getType();
			if (nType == ConnectivityManager.TYPE_WIFI)
				return WIFI;
			else
				return MOBILE;
		}
		return NOCONNECTION;
	}
}
