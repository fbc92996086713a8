/*
 * Holds the shop data behind an item detail screen, with credit data and the shop's own categories
 * as nested static classes. The current user's agent status is the only value with a setter, so it
 * alone can change in place while everything else keeps its first values.
 */
package com.mirevo.wp.model;

import java.util.List;

/** The shop behind an item, as the item detail screen shows it. */
public class ItemDetailShopInfo {
	private int UserID;
	private String UserName;
	private int ShopID;
	private String ShopName;
	private String Signature;
	private int CurrentUserApplyStatuID;
	private int CartItemCount;
	private CreditItem ShopCreditItem;
	private Credit ShopCredit;
	private List<ItemShopCategory> ShopCats;

	/**
	 * Keeps only the shop's seven-day delivery membership flag.
	 */
	public static class CreditItem {
		private boolean IsJoinSevenDaysDelivery;

		public boolean isJoinSevenDaysDelivery() { return IsJoinSevenDaysDelivery; }
	}

	/**
	 * Wraps only the credit record's id.
	 */
	public static class Credit {
		private int ID;

		public int getId() { return ID; }
	}

	public int getUserId() { return UserID; }
	public String getUserName() { return UserName; }
	public int getShopId() { return ShopID; }
	public String getShopName() { return ShopName; }
	public String getSignature() { return Signature; }
	/** 0 not an agent, 1 applying, 3 agent of this shop. */
	public int getCurrentUserApplyStatuID() { return CurrentUserApplyStatuID; }
	/**
	 * Expects one of the status codes listed on the getter.
	 */
	public void setCurrentUserApplyStatuID(int id) { CurrentUserApplyStatuID = id; }
	public int getCartItemCount() { return CartItemCount; }
	public CreditItem getShopCreditItem() { return ShopCreditItem; }
	public Credit getShopCredit() { return ShopCredit; }
	public List<ItemShopCategory> getShopCats() { return ShopCats; }
}
