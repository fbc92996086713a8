// Stand-in for the Easemob chat SDK (com.easemob.chat): the chat server, kept in memory in this process:
// accounts, contacts and every user's conversations. Tests also use it to play another user.
package com.easemob.chat;

import android.content.Context;

import com.easemob.exceptions.EaseMobException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class EMChatServer {
	private static final Map<String, String> sPasswords = new HashMap<String, String>();
	private static final Map<String, String> sNicks = new HashMap<String, String>();
	private static final Map<String, Set<String>> sContacts = new HashMap<String, Set<String>>();
	private static final Map<String, Map<String, EMConversation>> sConversations = new HashMap<String, Map<String, EMConversation>>();

	/** A name already taken with the same password counts as created. */
	static synchronized void createAccount(String user, String pwd) throws EaseMobException {
		String old = sPasswords.get(user);
		if (old != null && !old.equals(pwd)) {
			throw new EaseMobException("user already exists: " + user);
		}
		sPasswords.put(user, pwd);
	}

	static synchronized boolean checkPassword(String user, String pwd) {
		return pwd != null && pwd.equals(sPasswords.get(user));
	}

	/** Also asked by the backend stand-in, as the app's server asks the chat service. */
	public static synchronized boolean hasAccount(String user) {
		return sPasswords.containsKey(user);
	}

	static synchronized void setNick(String user, String nick) {
		sNicks.put(user, nick);
	}

	static synchronized Set<String> contactsOf(String user) {
		Set<String> set = sContacts.get(user);
		if (set == null) {
			set = new LinkedHashSet<String>();
			sContacts.put(user, set);
		}
		return set;
	}

	/** owner's conversations, by the other user's name (the live map). */
	static synchronized Map<String, EMConversation> conversationsOf(String owner) {
		Map<String, EMConversation> map = sConversations.get(owner);
		if (map == null) {
			map = new LinkedHashMap<String, EMConversation>();
			sConversations.put(owner, map);
		}
		return map;
	}

	static synchronized EMConversation conversation(String owner, String other) {
		Map<String, EMConversation> map = conversationsOf(owner);
		EMConversation c = map.get(other);
		if (c == null) {
			c = new EMConversation(other);
			map.put(other, c);
		}
		return c;
	}

	/** Files a message with its sender (read) and its receiver (unread). */
	static synchronized void store(EMMessage message) {
		conversation(message.getFrom(), message.getTo()).addMessage(message, false);
		conversation(message.getTo(), message.getFrom()).addMessage(message, true);
	}

	/**
	 * For tests: user "from" sends text to the user signed in here; the message is stored and the
	 * client announces it (new-message broadcast and notification) on context.
	 */
	public static EMMessage receiveMessage(Context context, String from, String text) {
		EMChatManager client = EMChatManager.getInstance();
		EMMessage message = new EMMessage(from, client.requireUser(), text);
		store(message);
		client.onMessageReceived(context, message);
		return message;
	}

	/** For tests: the signed-in account signs in on another device, which drops this one (-1014). */
	public static void signInElsewhere() {
		EMChatManager.getInstance().disconnect(-1014);
	}
}
