/*
 * Filters for listing one's own items; every field is public and defaults to 0 or false, except
 * the category.
 */
package com.mirevo.wp.model;

/** Filter parameters of list requests. */
public class Params {
	public static class GetMyItems {
		public int page;
		public int pageSize;
		/** -1: all categories. */
		public int shopCatId = -1;
		public boolean topDesc;
		public boolean createDateDesc;
		public boolean showShopInfo;
		public boolean isOnSale;
	}
}
