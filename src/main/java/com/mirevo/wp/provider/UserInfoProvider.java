/*
 * Caches the pay account as Gson JSON in a private preferences file, one entry per user id, and
 * answers the open, balance and safety question queries from that cache. Only getSafeQuestions
 * goes to the network, through PaymentAPI, and it stores what it gets. clearAllUserInfo resets the
 * session across PublicData, SpManager, the item list database, this cache and the chat client.
 */
package com.mirevo.wp.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.easemob.chat.EMChatManager;
import com.mirevo.wp.api.HttpRequestHelper;
import com.mirevo.wp.api.PaymentAPI;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.db.ChatDBHelper;
import com.mirevo.wp.db.ItemListsDBHelper;
import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.model.json.JPayUser;

/** What is kept about the logged-in user beyond the login: the pay account, per user id. */
public class UserInfoProvider {
	private static final String NAME = "pay_user";
	private static final String KEY_PREFIX = "user_";

	private static SharedPreferences sp(Context ctx) {
		return ctx.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static void cachePayUserInfo(Context ctx, JPayUser user) {
		// Replaces any earlier entry for the same user; a null user throws NullPointerException at
		// getUserID.
		sp(ctx).edit().putString(KEY_PREFIX + user.getUserID(), HttpRequestHelper.GSON.toJson(user)).commit();
	}

	/** The cached pay account of the user, null if none is cached. */
	private static JPayUser getPayUser(Context ctx, int userId) {
		String json = sp(ctx).getString(KEY_PREFIX + userId, null);
		return json == null ? null : HttpRequestHelper.GSON.fromJson(json, JPayUser.class);
	}

	public static boolean hasOpenedYFT(Context ctx, int userId) {
		JPayUser user = getPayUser(ctx, userId);
		// A missing entry counts as not opened, so this stays false until the account has been
		// cached.
		return user != null && user.isOpened();
	}

	/** The cached balance, 0 before the pay account was loaded. */
	public static double getUserBalance(Context ctx, int userId) {
		JPayUser user = getPayUser(ctx, userId);
		return user == null ? 0 : user.getBalance();
	}

	/** The pay account's safety questions; loads and caches the account when none is cached. */
	public static String[] getSafeQuestions(Context ctx, int userId) throws Exception {
		JPayUser user = getPayUser(ctx, userId);
		if (user == null) {
			// A failing request propagates as the declared Exception, and nothing is cached then.
			user = PaymentAPI.getUserInfo(ctx);
			cachePayUserInfo(ctx, user);
		}
		return user.getSafeQuestions();
	}

	/**
	 * Logout: forgets the session, the user, the shop, the cached lists and the pay accounts, and
	 * signs out of chat.
	 */
	public static void clearAllUserInfo(Context ctx) {
		// Clearing through setCookie empties both the memory copy and storage, so getCookie then
		// returns empty text.
		PublicData.setCookie(ctx, "");
		PublicData.mUserInfo = null;
		PublicData.mShopInfo = null;
		SpManager.clearUserInfo(ctx);
		SpManager.clearShopInfo(ctx);
		ItemListsDBHelper db = ItemListsDBHelper.getInstance(ctx);
		db.DeleteAllItem();
		db.DeleteMyItem();
		// Removes the cached pay account of every user in this file, not only the current one.
		sp(ctx).edit().clear().commit();
		EMChatManager.getInstance().logout();
		ChatDBHelper.getInstance(ctx).closeDB();
	}
}
