/*
 * Another user as loaded for the current user. The relation, meaning agent status and following,
 * has setters, so it can change in place after the user acts. The shop, notes, items and credits
 * are read-only nested data, and any of them or the items array may be null, since nothing in this
 * class creates them.
 */
package com.mirevo.wp.model;

/** Another user as their profile screen shows them, seen from the current user. */
public class UserInfo {
	private int UserID;
	private String UserName;
	/** 0 none, 1 applying to be their agent, 2 refused, 3 their agent. */
	private int ApplyStatuID;
	private boolean IsFollowing;
	private ShopInfo ShopInfo;
	private BackupInfo BackupInfo;
	private ShopItemListModel[] ShopItems;
	private Credit ShopCredit;
	private Credit BuyerCredit;

	public static class ShopInfo {
		private int ShopID;
		private String ShopName;
		private String Mobile;
		private String Signature;
		private String Address;

		public int getShopId() { return ShopID; }
		public String getShopName() { return ShopName; }
		public String getMobile() { return Mobile; }
		public String getSignature() { return Signature; }
		public String getAddress() { return Address; }
	}

	/** What the current user noted about this user. */
	public static class BackupInfo {
		private String Desc;
		private String Address;

		public String getDesc() { return Desc; }
		public String getAddress() { return Address; }
	}

	/**
	 * Same shape as ItemDetailShopInfo.Credit but a separate type, so the two cannot be used in
	 * place of each other.
	 */
	public static class Credit {
		private int ID;

		public int getId() { return ID; }
	}

	public int getUserId() { return UserID; }
	public String getUserName() { return UserName; }
	public int getApplyStatuId() { return ApplyStatuID; }
	/**
	 * Expects one of the codes 0 to 3 listed on the field.
	 */
	public void setApplyStatuId(int applyStatuId) { ApplyStatuID = applyStatuId; }
	public boolean isFollowing() { return IsFollowing; }
	public void setFollowing(boolean following) { IsFollowing = following; }
	public ShopInfo getShopInfo() { return ShopInfo; }
	public BackupInfo getBackupInfo() { return BackupInfo; }
	public ShopItemListModel[] getShopItems() { return ShopItems; }
	public Credit getShopCredit() { return ShopCredit; }
	public Credit getBuyerCredit() { return BuyerCredit; }
}
