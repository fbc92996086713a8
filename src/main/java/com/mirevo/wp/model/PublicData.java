/*
 * Static session state: the cookie is cached in memory and mirrored to SpManager, while the user,
 * shop and background are public statics that any class can set.
 */
package com.mirevo.wp.model;

import android.content.Context;

import com.mirevo.wp.common.SpManager;

/** Session data shared by the screens: the login cookie and the loaded user and shop. */
public class PublicData {
    private static String sCookie;
    public static UserModel mUserInfo;
    public static ShopInfoModel mShopInfo;
    public static String shop_bg;

    /** The cookie of this session, else the one kept from the last login. */
    public static String getCookie(Context ctx) {
        // An empty cookie in memory makes every call read storage again, until a non-empty one is
        // found.
        if ((sCookie == null || sCookie.length() == 0) && ctx != null) {
            sCookie = SpManager.getCookie(ctx);
        }
        // Never returns null; no cookie anywhere gives empty text.
        return sCookie == null ? "" : sCookie;
    }

    public static void setCookie(Context ctx, String cookie) {
        sCookie = cookie;
        // With a null context only the in-memory copy changes.
        if (ctx != null) {
            SpManager.setCookie(ctx, cookie);
        }
    }
}
