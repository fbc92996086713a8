package com.mirevo.wp.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** A new chat message arrived: the unread counts are shown again. */
public class MyNewMessageBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.sendBroadcast(new Intent(ChatMainActivity.UNSET));
	}
}
