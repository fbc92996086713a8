/*
 * Reads the group's news: one call asks whether anything is newer than the last id stored by
 * SpManager, the other fetches the full list mapped with Gson. Both post with the cookie from
 * PublicData.
 */
package com.mirevo.wp.api;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.model.NewsModel;
import com.mirevo.wp.model.PublicData;

import java.util.List;

/** News of the app's group (xiaozu 60087). */
public class XiaoZuAPI {
    /** Whether there is news newer than the last one shown. */
    public static Object getHasNews(Context ctx) throws Exception {
        // The comparison uses the id SpManager holds, so until that stored id changes the answer
        // is measured against the same old id; the boolean is boxed because the method returns
        // Object.
        return HttpRequestHelper.post("xiaozu/topic/hasnew/60087", PublicData.getCookie(ctx), "lastId",
                SpManager.getLastNewsIDs(ctx)).getAsBoolean();
    }

    /** All news, newest first. */
    public static List<NewsModel> getNewsList(Context ctx) throws Exception {
        return HttpRequestHelper.GSON.fromJson(
                HttpRequestHelper.post("xiaozu/topic/list/60087", PublicData.getCookie(ctx)),
                new TypeToken<List<NewsModel>>() {
                }.getType());
    }
}
