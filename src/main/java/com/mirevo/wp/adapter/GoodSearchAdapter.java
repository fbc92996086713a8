/*
 * Reuses ShopCategoryDetailAdapter's rows, switching mSelectable off right after construction.
 */
package com.mirevo.wp.adapter;

import android.content.Context;

/** Search results among the user's own items: the category rows without the selection mark. */
public class GoodSearchAdapter extends ShopCategoryDetailAdapter {

	public GoodSearchAdapter(Context context) {
		super(context);
		mSelectable = false;
	}
}
