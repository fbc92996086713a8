package com.mirevo.wp.db;

import android.content.Context;

/** Contact invitations received in chat. */
public class InviteMessgeDao {
	private final Context mContext;

	public InviteMessgeDao(Context context) {
		mContext = context;
	}

	public void deleteallMessage() {
		ChatDBHelper.getInstance(mContext).getWritableDatabase().delete(ChatDBHelper.TABLE_INVITE, null, null);
	}
}
