package com.mirevo.wp.model;

/** A chat contact: IM user name (the user id as text) and the nick shown for it. */
public class ChatUserModel {
	private String Username;
	private String Nick;

	public String getUsername() { return Username; }
	public void setUsername(String username) { Username = username; }
	public String getNick() { return Nick; }
	public void setNick(String nick) { Nick = nick; }
}
