// Stand-in for the Easemob chat SDK (com.easemob.chat): the messages one user exchanged with another.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
	private final String mUserName;
	private final List<EMMessage> mMessages = new ArrayList<EMMessage>();
	private int mUnread;

	EMConversation(String userName) {
		mUserName = userName;
	}

	/** The other user of this conversation. */
	public String getUserName() {
		return mUserName;
	}

	synchronized void addMessage(EMMessage message, boolean unread) {
		mMessages.add(message);
		if (unread) {
			mUnread++;
		}
	}

	public synchronized List<EMMessage> getAllMessages() {
		return new ArrayList<EMMessage>(mMessages);
	}

	public synchronized EMMessage getLastMessage() {
		return mMessages.isEmpty() ? null : mMessages.get(mMessages.size() - 1);
	}

	public synchronized int getUnreadMsgCount() {
		return mUnread;
	}

	public synchronized void resetUnreadMsgCount() {
		mUnread = 0;
	}
}
