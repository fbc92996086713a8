/*
 * Fetches my pending order counts by posting with the stored cookie, and hands back the server's
 * JSON reply unparsed, as text.
 */
package com.mirevo.wp.api;

import android.content.Context;

import com.mirevo.wp.model.PublicData;

/** Order calls. */
public class OrderAPI {
    /** My pending orders as JSON text {BuyCount, SellCount, AgentCount, ShipCount}. */
    public static String getPendingOrderCount(Context ctx) throws Exception {
        return HttpRequestHelper.post("shop/agent/order/GetPendingOrderCount", PublicData.getCookie(ctx))
                .toString();
    }
}
