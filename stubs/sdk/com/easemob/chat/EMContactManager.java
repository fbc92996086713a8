// Stand-in for the Easemob chat SDK (com.easemob.chat): the signed-in user's contacts; an invitation
// is accepted at once, so both users become contacts of each other.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

public class EMContactManager {
	private static final EMContactManager sInstance = new EMContactManager();

	public static EMContactManager getInstance() {
		return sInstance;
	}

	public void addContact(String userName, String reason) throws EaseMobException {
		String me = EMChatManager.getInstance().getCurrentUser();
		if (me == null) {
			throw new EaseMobException("not logged in");
		}
		synchronized (EMChatServer.class) {
			if (!EMChatServer.hasAccount(userName)) {
				throw new EaseMobException("user not found: " + userName);
			}
			EMChatServer.contactsOf(me).add(userName);
			EMChatServer.contactsOf(userName).add(me);
		}
	}
}
