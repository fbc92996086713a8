/*
 * Read-only user identity, an id and a name; PublicData.mUserInfo holds the loaded one.
 */
package com.mirevo.wp.model;

import java.io.Serializable;

/** The logged-in user, or a user looked up by id. */
public class UserModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private int UserID;
	private String UserName;

	public int getUserID() { return UserID; }
	public String getUserName() { return UserName; }
}
