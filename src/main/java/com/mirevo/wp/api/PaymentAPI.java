/*
 * Fetches my payment account by posting with the stored cookie, then maps the JSON reply into a
 * JPayUser with the shared Gson.
 */
package com.mirevo.wp.api;

import android.content.Context;

import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.model.json.JPayUser;

/** Payment account calls. */
public class PaymentAPI {
    /** My payment account: opened or not, balance, safe questions. */
    public static JPayUser getUserInfo(Context ctx) throws Exception {
        return HttpRequestHelper.GSON.fromJson(
                HttpRequestHelper.post("pay/getuserinfo", PublicData.getCookie(ctx)), JPayUser.class);
    }
}
