/*
 * Reads and writes named values in one private SharedPreferences file, "wp_settings", through the
 * helpers sp, getString, putString, putInt and putBoolean, each opened on the application context.
 * Every write is a commit, which finishes writing before it returns. Getters fall back to a
 * default rather than null: "" for strings, 0 for ints, true for the show-again flags and false
 * for the rest. clearUserInfo and clearShopInfo each remove one group of keys in a single commit;
 * the login account, the show-again flags and the open-YFT keys survive both.
 */
package com.mirevo.wp.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirevo.wp.model.ShopInfoModel;
import com.mirevo.wp.model.UserModel;

/** Values kept between runs: the login, the user and shop shown, and per-screen flags. */
public class SpManager {
    private static final String NAME = "wp_settings";

    private static final String LOGIN_ACCOUNT = "login_account";
    private static final String PWD = "pwd";
    private static final String COOKIE = "cookie";
    private static final String USER_ID = "user_id";
    private static final String USER_NAME = "user_name";
    private static final String SHOP_ID = "shop_id";
    private static final String SHOP_NAME = "shop_name";
    private static final String SHOP_LOGO = "shop_logo";
    // ShopLogoActivity's shop background and MyItemsActivity's banner are this one value.
    private static final String SHOP_BACKGROUND = "shop_background";
    private static final String SHARE_SHOP_TEXT = "share_shop_text";
    private static final String ALL_ITEM_COUNT = "all_item_count";
    private static final String ALL_VENDOR_COUNT = "all_vendor_count";
    private static final String ALL_AGENT_COUNT = "all_agent_count";
    private static final String FANS_NUM = "fans_num";
    private static final String AGENT_LAST_APPLY_TIME = "agent_last_apply_time";
    private static final String FANS_LAST_ADD_TIME = "fans_last_add_time";
    private static final String LAST_NEWS_ID = "last_news_id";
    private static final String SHOW_WHY_RECRUIT_AGENT = "show_why_recruit_agent";
    private static final String SHOW_PRE_SHARE_SHOP = "show_pre_share_shop";
    private static final String CONTACT_MSG_TIP = "contact_msg_tip";
    /**
     * Only a prefix: the stored key is this plus a user id, so each user has a flag of their own.
     */
    private static final String SHOW_OPEN_YFT = "show_open_yft_";
    private static final String JOIN_MICRO_SOURCES = "join_micro_sources";
    private static final String VISIBLE_RANGE_IDS = "upload_visible_range_ids";
    private static final String VISIBLE_RANGE_NAMES = "upload_visible_range_names";
    private static final String ITEM_SELECTED_STYLE = "item_selected_style";

    private static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * The "" default means callers test for empty, not null; a key never set and a key set to ""
     * read the same.
     */
    private static String getString(Context ctx, String key) {
        return sp(ctx).getString(key, "");
    }

    /**
     * commit blocks the calling thread until the value is written; every setter here goes through
     * it or through an inline commit.
     */
    private static void putString(Context ctx, String key, String value) {
        sp(ctx).edit().putString(key, value).commit();
    }

    private static void putInt(Context ctx, String key, int value) {
        sp(ctx).edit().putInt(key, value).commit();
    }

    private static void putBoolean(Context ctx, String key, boolean value) {
        sp(ctx).edit().putBoolean(key, value).commit();
    }

    // login
    public static String getLoginAccount(Context ctx) {
        return getString(ctx, LOGIN_ACCOUNT);
    }

    public static void setLoginAccount(Context ctx, String account) {
        putString(ctx, LOGIN_ACCOUNT, account);
    }

    /** Takes the password's hash, never the password. */
    public static void setpwd(Context ctx, String pwdHash) {
        putString(ctx, PWD, pwdHash);
    }

    public static String getCookie(Context ctx) {
        return getString(ctx, COOKIE);
    }

    public static void setCookie(Context ctx, String cookie) {
        // Removed by clearUserInfo along with the password hash.
        putString(ctx, COOKIE, cookie);
    }

    // user
    public static void setUserInfo(Context ctx, UserModel user) {
        // Both fields go in one edit and one commit, so they are stored together.
        sp(ctx).edit().putInt(USER_ID, user.getUserID())
                .putString(USER_NAME, user.getUserName()).commit();
    }

    public static int getUserId(Context ctx) {
        // 0 stands for no stored user, as after clearUserInfo.
        return sp(ctx).getInt(USER_ID, 0);
    }

    public static String getUserName(Context ctx) {
        return getString(ctx, USER_NAME);
    }

    /** Forgets the signed-in user: cookie, password hash and user fields. The account stays for the login form. */
    public static void clearUserInfo(Context ctx) {
        // Beyond the fields named above, the My Items counters, the two last-time values and the
        // last news id go too, so the next user starts from their defaults; shop keys stay until
        // clearShopInfo.
        sp(ctx).edit().remove(COOKIE).remove(PWD).remove(USER_ID).remove(USER_NAME)
                .remove(ALL_ITEM_COUNT).remove(ALL_VENDOR_COUNT).remove(ALL_AGENT_COUNT)
                .remove(FANS_NUM).remove(AGENT_LAST_APPLY_TIME).remove(FANS_LAST_ADD_TIME)
                .remove(LAST_NEWS_ID).commit();
    }

    // shop
    public static void setShopInfo(Context ctx, ShopInfoModel shop) {
        // getShopID is cast to int before storing, and getShopId returns it as an int, 0 when
        // nothing is stored.
        sp(ctx).edit().putInt(SHOP_ID, (int) shop.getShopID())
                .putString(SHOP_NAME, shop.getName())
                .putString(SHOP_LOGO, shop.getLogo()).commit();
    }

    /**
     * 0 when no shop is stored or after clearShopInfo.
     */
    public static int getShopId(Context ctx) {
        return sp(ctx).getInt(SHOP_ID, 0);
    }

    public static String getShopName(Context ctx) {
        return getString(ctx, SHOP_NAME);
    }

    public static String getShopLogo(Context ctx) {
        return getString(ctx, SHOP_LOGO);
    }

    public static void setShopLogo(Context ctx, String logo) {
        putString(ctx, SHOP_LOGO, logo);
    }

    public static String getShopBackground(Context ctx) {
        return getString(ctx, SHOP_BACKGROUND);
    }

    public static void setShopBackground(Context ctx, String background) {
        putString(ctx, SHOP_BACKGROUND, background);
    }

    /** The banner of My Items: the shop background. */
    public static String getShopBanner(Context ctx) {
        // Reads SHOP_BACKGROUND, so setShopBackground also changes the banner; there is no key of
        // its own.
        return getShopBackground(ctx);
    }

    public static void clearShopInfo(Context ctx) {
        // Removes the shop fields, the share text and the upload-screen settings together in one
        // commit.
        sp(ctx).edit().remove(SHOP_ID).remove(SHOP_NAME).remove(SHOP_LOGO)
                .remove(SHOP_BACKGROUND).remove(SHARE_SHOP_TEXT).remove(JOIN_MICRO_SOURCES)
                .remove(VISIBLE_RANGE_IDS).remove(VISIBLE_RANGE_NAMES)
                .remove(ITEM_SELECTED_STYLE).commit();
    }

    public static String getShareShopText(Context ctx) {
        return getString(ctx, SHARE_SHOP_TEXT);
    }

    public static void setShareShopText(Context ctx, String text) {
        putString(ctx, SHARE_SHOP_TEXT, text);
    }

    // counters shown in My Items' header
    public static int getAllitemcount(Context ctx) {
        // The counters default to 0 and are removed by clearUserInfo.
        return sp(ctx).getInt(ALL_ITEM_COUNT, 0);
    }

    public static void setAllitemcount(Context ctx, int n) {
        putInt(ctx, ALL_ITEM_COUNT, n);
    }

    public static int getAllvendorcount(Context ctx) {
        return sp(ctx).getInt(ALL_VENDOR_COUNT, 0);
    }

    public static void setAllvendorcount(Context ctx, int n) {
        putInt(ctx, ALL_VENDOR_COUNT, n);
    }

    public static int getAllagentcount(Context ctx) {
        return sp(ctx).getInt(ALL_AGENT_COUNT, 0);
    }

    public static void setAllagentcount(Context ctx, int n) {
        putInt(ctx, ALL_AGENT_COUNT, n);
    }

    public static int getFansNum(Context ctx) {
        return sp(ctx).getInt(FANS_NUM, 0);
    }

    public static void setFansNum(Context ctx, int n) {
        putInt(ctx, FANS_NUM, n);
    }

    public static String getAgentLastApplyTime(Context ctx) {
        // The times are kept as strings exactly as given, "" when none is stored.
        return getString(ctx, AGENT_LAST_APPLY_TIME);
    }

    public static void setAgentLastApplyTime(Context ctx, String time) {
        putString(ctx, AGENT_LAST_APPLY_TIME, time);
    }

    public static String getFansLastAddTime(Context ctx) {
        return getString(ctx, FANS_LAST_ADD_TIME);
    }

    public static void setFansLastAddTime(Context ctx, String time) {
        putString(ctx, FANS_LAST_ADD_TIME, time);
    }

    /** The id of the newest news item the user has opened, 0 if none. */
    public static int getLastNewsIDs(Context ctx) {
        return sp(ctx).getInt(LAST_NEWS_ID, 0);
    }

    public static void setLastNewsIDs(Context ctx, int id) {
        putInt(ctx, LAST_NEWS_ID, id);
    }

    // "show again" flags of intro screens and tips; all shown until turned off
    public static boolean getShowWhyRecruitAgent(Context ctx) {
        // Defaults to true: the intro shows until setShowWhyRecruitAgent(false) is stored.
        return sp(ctx).getBoolean(SHOW_WHY_RECRUIT_AGENT, true);
    }

    public static void setShowWhyRecruitAgent(Context ctx, boolean show) {
        putBoolean(ctx, SHOW_WHY_RECRUIT_AGENT, show);
    }

    public static boolean getShowPreShareShop(Context ctx) {
        return sp(ctx).getBoolean(SHOW_PRE_SHARE_SHOP, true);
    }

    public static void setShowPreShareShop(Context ctx, boolean show) {
        putBoolean(ctx, SHOW_PRE_SHARE_SHOP, show);
    }

    public static boolean hasContactMsgTip(Context ctx) {
        // Same default of true as the show-again flags, so the tip appears until
        // setContactMsgTip(false).
        return sp(ctx).getBoolean(CONTACT_MSG_TIP, true);
    }

    public static void setContactMsgTip(Context ctx, boolean tip) {
        putBoolean(ctx, CONTACT_MSG_TIP, tip);
    }

    /** Whether the open-YFT prompt was already shown to this user. */
    public static boolean getShowOpenYFT(Context ctx, int userId) {
        // The key is the prefix plus the id, for instance user 42 reads "show_open_yft_42"; false
        // when that key was never written.
        return sp(ctx).getBoolean(SHOW_OPEN_YFT + userId, false);
    }

    // shop settings used by the upload screen
    public static boolean isJoinMicroSources(Context ctx) {
        // false until set, and removed again by clearShopInfo.
        return sp(ctx).getBoolean(JOIN_MICRO_SOURCES, false);
    }

    public static void setJoinMicroSources(Context ctx, boolean join) {
        putBoolean(ctx, JOIN_MICRO_SOURCES, join);
    }

    /** Comma-separated group ids of the last visible range chosen for a new item, "" if none. */
    public static String getUploadNewItemVisibleRanageIds(Context ctx) {
        // The ids come back as one string; splitting on commas is left to callers.
        return getString(ctx, VISIBLE_RANGE_IDS);
    }

    public static String getUploadNewItemVisibleRangeNames(Context ctx) {
        return getString(ctx, VISIBLE_RANGE_NAMES);
    }

    public static void setUploadNewItemVisibleRange(Context ctx, String ids, String names) {
        // Ids and names are written in one commit so the two lists are stored as a pair, though
        // they are read back by separate getters.
        sp(ctx).edit().putString(VISIBLE_RANGE_IDS, ids)
                .putString(VISIBLE_RANGE_NAMES, names).commit();
    }

    /** The last system style chosen for an item, as JSON, "" if none. */
    public static String getItemSelectedStyle(Context ctx) {
        return getString(ctx, ITEM_SELECTED_STYLE);
    }

    public static void setItemSelectedStyle(Context ctx, String json) {
        // Stored as given; the JSON is not checked or parsed here.
        putString(ctx, ITEM_SELECTED_STYLE, json);
    }
}
