package com.mirevo.wp.model;

import java.io.Serializable;

/** A follower of the shop. Two fans are equal when they are the same user. */
public class Fan implements Serializable {
	private static final long serialVersionUID = 1L;
	private int UserID;
	private User User;
	private Shop Shop;
	private boolean IsMyAgent;
	private String FollowDate;

	public static class User implements Serializable {
		private static final long serialVersionUID = 1L;
		public String userName;
	}

	public static class Shop implements Serializable {
		private static final long serialVersionUID = 1L;
		public String shopName;
	}

	public int getUserId() { return UserID; }
	public User getUser() { return User; }
	public Shop getShop() { return Shop; }
	public boolean hasShop() { return Shop != null; }
	public boolean isMyAgent() { return IsMyAgent; }
	public String getFollowDate() { return FollowDate; }

	@Override
	public boolean equals(Object o) {
		return o instanceof Fan && ((Fan) o).UserID == UserID;
	}

	@Override
	public int hashCode() {
		return UserID;
	}
}
