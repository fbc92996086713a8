/*
 * Receives network broadcasts in two roles, choosing by the intent's action, and hands screens a
 * fresh online check instead of the system's data.
 */
package com.mirevo.wp.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mirevo.library.helper.FunctionHelper;

/**
 * Network changes. Registered for the system's CONNECTIVITY_ACTION it passes the change on as the
 * app's ACTION_NETWORK_CHANGED; registered for that action (MainActivity, MyItemsActivity) it tells
 * its listener whether the network is up.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
	public static final String ACTION_NETWORK_CHANGED = "com.mirevo.wp.actionNETWORK_CHANGED";

	public interface Listener {
		void onChange(boolean networkAvailable);
	}

	private Listener mListener;

	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The action alone picks the role, so a system broadcast only relays and never reaches the
		// listener directly.
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			// setPackage limits the relayed broadcast to this app, so other apps do not receive
			// it.
			context.sendBroadcast(new Intent(ACTION_NETWORK_CHANGED).setPackage(context.getPackageName()));
		} else if (mListener != null) {
			// The state is checked when the broadcast arrives, not read from the intent; with no
			// listener set the broadcast is ignored.
			mListener.onChange(FunctionHelper.CheckNetworkOnline(context));
		}
	}
}
