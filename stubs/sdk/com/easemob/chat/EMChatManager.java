// Stand-in for the Easemob chat SDK (com.easemob.chat): the chat client of this device, talking to the
// in-memory EMChatServer: sign-in, contacts, conversations, sending, and announcing new messages.
package com.easemob.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {
	private static final EMChatManager sInstance = new EMChatManager();
	private static final String NEW_MESSAGE_ACTION = "com.easemob.chat.NEW_MESSAGE";

	private final EMChatOptions mOptions = new EMChatOptions();
	private final List<EMConnectionListener> mListeners = new ArrayList<EMConnectionListener>();
	private final Map<String, EMConversation> mConversations = new LinkedHashMap<String, EMConversation>();
	private String mUser;

	public static EMChatManager getInstance() {
		return sInstance;
	}

	/** Action of the ordered broadcast sent for each incoming message; extras "msgid" and "from". */
	public String getNewMessageBroadcastAction() {
		return NEW_MESSAGE_ACTION;
	}

	public EMChatOptions getChatOptions() {
		return mOptions;
	}

	public synchronized void addConnectionListener(EMConnectionListener listener) {
		mListeners.add(listener);
	}

	public synchronized void removeConnectionListener(EMConnectionListener listener) {
		mListeners.remove(listener);
	}

	public void createAccountOnServer(String user, String pwd) throws EaseMobException {
		EMChatServer.createAccount(user, pwd);
	}

	/** Runs on the caller's thread; the callback hears the outcome before this returns. */
	public void login(String user, String pwd, EMCallBack callback) {
		if (!EMChatServer.checkPassword(user, pwd)) {
			callback.onError(EMChatServer.hasAccount(user) ? -1005 : -1006, "invalid user or password");
			return;
		}
		List<EMConnectionListener> listeners;
		synchronized (this) {
			mUser = user;
			mConversations.clear();
			listeners = new ArrayList<EMConnectionListener>(mListeners);
		}
		for (EMConnectionListener l : listeners) {
			l.onConnected();
		}
		callback.onSuccess();
	}

	public synchronized void logout() {
		mUser = null;
		mConversations.clear();
	}

	public synchronized boolean isConnected() {
		return mUser != null;
	}

	public synchronized String getCurrentUser() {
		return mUser;
	}

	public void updateCurrentUserNick(String nick) {
		EMChatServer.setNick(requireUser(), nick);
	}

	public List<String> getContactUserNames() throws EaseMobException {
		String user = getCurrentUser();
		if (user == null) {
			throw new EaseMobException("not logged in");
		}
		synchronized (EMChatServer.class) {
			return new ArrayList<String>(EMChatServer.contactsOf(user));
		}
	}

	/** Loads the signed-in user's conversations kept on the server. */
	public synchronized void loadAllConversations() {
		synchronized (EMChatServer.class) {
			mConversations.putAll(EMChatServer.conversationsOf(requireUser()));
		}
	}

	/** The loaded conversations, by the other user's name. */
	public synchronized Map<String, EMConversation> getAllConversations() {
		return new LinkedHashMap<String, EMConversation>(mConversations);
	}

	public synchronized EMConversation getConversation(String userName) {
		EMConversation c = mConversations.get(userName);
		if (c == null) {
			c = EMChatServer.conversation(requireUser(), userName);
			mConversations.put(userName, c);
		}
		return c;
	}

	public synchronized int getUnreadMsgsCount() {
		int count = 0;
		for (EMConversation c : mConversations.values()) {
			count += c.getUnreadMsgCount();
		}
		return count;
	}

	public void sendMessage(EMMessage message) throws EaseMobException {
		String user = getCurrentUser();
		if (user == null) {
			throw new EaseMobException("not logged in");
		}
		message.from = user;
		EMChatServer.store(message);
		getConversation(message.getTo());
	}

	synchronized String requireUser() {
		if (mUser == null) {
			throw new IllegalStateException("not logged in");
		}
		return mUser;
	}

	void onMessageReceived(Context context, EMMessage message) {
		getConversation(message.getFrom());
		Intent intent = new Intent(NEW_MESSAGE_ACTION);
		intent.putExtra("msgid", message.getMsgId());
		intent.putExtra("from", message.getFrom());
		context.sendOrderedBroadcast(intent, null);
		notify(context, message);
	}

	private void notify(Context context, EMMessage message) {
		String text = mOptions.notifyListener == null ? message.getText()
				: mOptions.notifyListener.onNewMessageNotify(message);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder b;
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel("chat", "chat", NotificationManager.IMPORTANCE_DEFAULT));
			b = new Notification.Builder(context, "chat");
		} else {
			b = new Notification.Builder(context);
		}
		b.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(message.getFrom())
				.setContentText(text).setAutoCancel(true);
		Intent open = mOptions.clickListener == null ? null : mOptions.clickListener.onNotificationClick(message);
		if (open != null) {
			b.setContentIntent(PendingIntent.getActivity(context, message.getFrom().hashCode(), open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		nm.notify(message.getFrom().hashCode(), b.build());
	}

	void disconnect(int code) {
		List<EMConnectionListener> listeners;
		synchronized (this) {
			if (mUser == null) {
				return;
			}
			logout();
			listeners = new ArrayList<EMConnectionListener>(mListeners);
		}
		for (EMConnectionListener l : listeners) {
			l.onDisconnected(code);
		}
	}
}
