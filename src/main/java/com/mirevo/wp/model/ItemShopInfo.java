/*
 * Describes an item's supplier; the two-argument constructor fills only id and name, as
 * ShopItemListModel.fromUploadItem uses it, and leaves mobile and addresses null.
 */
package com.mirevo.wp.model;

import java.io.Serializable;

/** The supplier of an item in a list: who it is and how to reach and ship from it. */
public class ItemShopInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int UserID;
	private String UserName;
	private String Mobile;
	private String Address;
	private String BackupAddress;

	public ItemShopInfo() {
	}

	public ItemShopInfo(int userId, String userName) {
		UserID = userId;
		UserName = userName;
	}

	public int getUserId() { return UserID; }
	public String getUserName() { return UserName; }
	public String getMobile() { return Mobile; }
	public String getAddress() { return Address; }
	public String getBackupAddress() { return BackupAddress; }
	/**
	 * The backup address is the only field that can change after construction.
	 */
	public void setBackupAddress(String backupAddress) { BackupAddress = backupAddress; }
}
