/*
 * Carries an item's edits: the constructor fixes id, title and agent price, and callers fill the
 * rest through public fields that default to null, false or 0.
 */
package com.mirevo.wp.model;

import java.io.Serializable;

/** The editable part of an item in one's own shop. Prices are numeric text. */
public class UpdateItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public int itemId;
	public String title;
	public String agentPrice;
	public String retailPrice;
	public String supplyPrice;
	public String description;
	public String mGroupIds;
	public String mGroupNames;
	/** Attribute ids, "1" when the item is on sale. */
	public String attrIds;
	public String shopCatIds;
	public boolean isOnly4Agent;
	/** Null leaves the item's top mark as it is. */
	public Boolean isTop;
	public double addRate;
	/**
	 * Private with accessors; ShopItemListModel.toUpdateItem copies the raw intro here next to the
	 * description.
	 */
	private String intro;

	public UpdateItem(int itemId, String title, String agentPrice) {
		this.itemId = itemId;
		this.title = title;
		this.agentPrice = agentPrice;
	}

	public String getIntro() { return intro; }
	public void setIntro(String intro) { this.intro = intro; }
}
