/*
 * Wraps one page of rows; getDatas returns the held list itself, or null.
 */
package com.mirevo.wp.model;

import java.util.List;

/** One page of an item list. */
public class ShopItemListResultModel {
	private List<ShopItemListModel> Datas;

	public List<ShopItemListModel> getDatas() { return Datas; }
}
