/*
 * Read-only pay account; UserInfoProvider caches it as Gson JSON keyed by these field names, so
 * renaming a field drops that value from older caches.
 */
package com.mirevo.wp.model.json;

/** The user's pay account: whether it is opened, its balance and its safety questions. */
public class JPayUser {
	private int UserID;
	private boolean IsOpened;
	private double Balance;
	private String[] SafeQuestions;

	public int getUserID() { return UserID; }
	public boolean isOpened() { return IsOpened; }
	public double getBalance() { return Balance; }
	public String[] getSafeQuestions() { return SafeQuestions; }
}
