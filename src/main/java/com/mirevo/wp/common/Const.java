/*
 * Holds static values shared across the app: picture sizes changed at run time, the screen
 * requested at start with its parameters, and helpers that derive a shop logo address and a face
 * image width. The fields are plain statics, so a write is seen by all readers and nothing guards
 * concurrent writes.
 */
package com.mirevo.wp.common;

import android.content.Context;

import com.mirevo.library.helper.DisplayUtil;
import com.mirevo.wp.api.HttpRequestHelper;

import java.util.HashMap;
import java.util.Map;

/** App-wide constants and the few values set at run time. */
public class Const {
    /** Picture sizes picked by MainActivity from the network type (wifi, 3G, 2G). */
    public static int UPLOAD_ITEM_MAX_SIZE = 100;
    public static int DOWNLOAD_ITEM_SIZE = 18;

    /** Width in dp of a face image drawn inside text. */
    private static final int QQ_FACE_DP = 20;

    /** Which password a password screen changes. */
    public enum PasswordType {
        LOGIN
    }

    // The screen the app was asked to open on start ("usercard", ...) and its parameters.
    private static String sStartModel = "";
    /**
     * clearStartParam swaps in a new map rather than clearing this one, so a map a caller fetched
     * earlier keeps its old entries.
     */
    private static Map<String, String> sStartParam = new HashMap<String, String>();

    public static String getStartModel() {
        return sStartModel;
    }

    public static Map<String, String> getStartParam() {
        return sStartParam;
    }

    public static void clearStartParam() {
        sStartModel = "";
        sStartParam = new HashMap<String, String>();
    }

    /** The address of a user's shop logo. */
    public static String getShopLogo(int userId) {
        // User 42, for example, gives the base URL followed by "shop/logo/42".
        return HttpRequestHelper.getBaseUrl() + "shop/logo/" + userId;
    }

    /** Face images are drawn square, this many pixels wide. */
    public static int getQQFaceWidth(Context ctx) {
        // Converted from dp, so the width follows screen density: 20 dp is 40 pixels at density
        // 2.0.
        return DisplayUtil.dip2px(ctx, QQ_FACE_DP);
    }
}
