package com.mirevo.wp.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.mirevo.wp.eventbus.BusEvent;

import de.greenrobot.event.EventBus;

/**
 * Shows the unread chat message count ("99+" above 99, hidden at 0) on the badge it was given;
 * without one (the tabs not built yet) it posts the text as BusEvent 6 for the tab host.
 */
public class MyUnsetMsgCountBroadcastReceiver extends BroadcastReceiver {
	private final TextView mTvCount;

	public MyUnsetMsgCountBroadcastReceiver(TextView tvCount) {
		mTvCount = tvCount;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int count = EMChatManager.getInstance().getUnreadMsgsCount();
		String text = count == 0 ? "" : count > 99 ? "99+" : String.valueOf(count);
		if (mTvCount == null) {
			EventBus.getDefault().post(BusEvent.getEvent(6, text));
			return;
		}
		mTvCount.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
		mTvCount.setText(text);
	}
}
