package com.mirevo.wp.im;

import android.content.Context;

import com.easemob.chat.EMMessage;
import com.easemob.chat.OnMessageNotifyListener;
import com.mirevo.wp.R;

/** The text of a new-message notification: who sent it, by the nick the app knows. */
public class MyMessageNotifyListener implements OnMessageNotifyListener {
	private final Context mContext;

	public MyMessageNotifyListener(Context context) {
		mContext = context;
	}

	@Override
	public String onNewMessageNotify(EMMessage message) {
		return mContext.getString(R.string.chat_notify_text, ChatMainActivity.nickOf(message.getFrom()));
	}
}
