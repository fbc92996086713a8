// Stand-in for the Easemob chat SDK (com.easemob): hears when the chat connection comes and goes.
package com.easemob;

public interface EMConnectionListener {
	void onConnected();

	/** code -1014: the account signed in on another device. */
	void onDisconnected(int code);
}
