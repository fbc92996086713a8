/*
 * Carries one supplier item through sharing into one's own shop, with its prices kept as text
 * rather than numbers. The constructor fills only id, name and the supply and retail prices, so
 * agent price, groups, rates and flags stay null, 0 or false until they are set. After the share,
 * myItemId holds the new item's id.
 */
package com.mirevo.wp.model;

import java.io.Serializable;

/** A supplier item being shared into one's own shop, and the result of that share. */
public class Share2WPItem implements Serializable {
	private static final long serialVersionUID = 1L;
	/** The supplier item's id, as numeric text. */
	public String id;
	public String name;
	public String agentPrice;
	public String supplyPrice;
	public String retailPrice;
	public String mGroupIds;
	public String mGroupNames;
	/** The id of the new item in one's own shop. */
	public int myItemId;
	public boolean isOnly4Agent;
	public double retailAddRate;
	private String intro;
	private boolean cloneable;

	public Share2WPItem() {
	}

	public Share2WPItem(String id, String userId, String name, String supplyPrice, String retailPrice) {
		this.id = id;
		this.name = name;
		this.supplyPrice = supplyPrice;
		this.retailPrice = retailPrice;
	}

	public String getIntro() { return intro; }
	public void setIntro(String intro) { this.intro = intro; }
	public boolean isCloneable() { return cloneable; }
	public void setCloneable(boolean cloneable) { this.cloneable = cloneable; }
}
