/*
 * Counts shares per item in a private preferences file, one int key per item id, for example item
 * 42 under share_42.
 */
package com.mirevo.wp.provider;

import android.content.Context;
import android.content.SharedPreferences;

/** Local facts about items: how often the user has shared each one. */
public class ItemInfoProvider {
	private static final String NAME = "item_info";
	private static final String SHARE_PREFIX = "share_";

	private static SharedPreferences sp(Context ctx) {
		return ctx.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/** As text, for setText. */
	public static String getShareCount(Context ctx, int itemId) {
		return String.valueOf(sp(ctx).getInt(SHARE_PREFIX + itemId, 0));
	}

	public static void increaseShareCount(Context ctx, int itemId) {
		SharedPreferences sp = sp(ctx);
		// A missing key starts from 0, so the first share stores 1; commit writes synchronously,
		// so the count is saved when this returns.
		sp.edit().putInt(SHARE_PREFIX + itemId, sp.getInt(SHARE_PREFIX + itemId, 0) + 1).commit();
	}
}
