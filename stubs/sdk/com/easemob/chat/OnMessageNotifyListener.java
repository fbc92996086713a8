// Stand-in for the Easemob chat SDK (com.easemob.chat): gives the text of a new-message notification.
package com.easemob.chat;

public interface OnMessageNotifyListener {
	String onNewMessageNotify(EMMessage message);
}
