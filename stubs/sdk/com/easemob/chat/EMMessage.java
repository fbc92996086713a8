// Stand-in for the Easemob chat SDK (com.easemob.chat): one text message between two users.
package com.easemob.chat;

import java.util.concurrent.atomic.AtomicLong;

public class EMMessage {
	public enum ChatType {
		Chat
	}

	private static final AtomicLong sNextId = new AtomicLong(1);

	private final String mMsgId = String.valueOf(sNextId.getAndIncrement());
	String from;
	private final String mTo;
	private final String mText;
	private final long mMsgTime = System.currentTimeMillis();

	EMMessage(String from, String to, String text) {
		this.from = from;
		mTo = to;
		mText = text;
	}

	/** A message to send to the user "to"; sendMessage fills in the sender. */
	public static EMMessage createTxtSendMessage(String text, String to) {
		return new EMMessage(null, to, text);
	}

	public String getMsgId() {
		return mMsgId;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return mTo;
	}

	public String getText() {
		return mText;
	}

	public long getMsgTime() {
		return mMsgTime;
	}

	/**
	 * Always Chat here; Easemob's EMMessage returns the type the message was created with, such as
	 * GroupChat.
	 */
	public ChatType getChatType() {
		return ChatType.Chat;
	}
}
