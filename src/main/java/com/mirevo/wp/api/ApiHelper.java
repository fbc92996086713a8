/*
 * Sends the user back to the login screen when a server message says the session is over, after
 * clearing the stored cookie.
 */
package com.mirevo.wp.api;

import android.content.Context;
import android.content.Intent;

import com.mirevo.wp.LoginActivity;
import com.mirevo.wp.model.PublicData;

public class ApiHelper {
    /**
     * Called with a server message that starts with "401" (the session has expired) or
     * "not_registered": the session is dropped and the user logs in again.
     */
    public static void checkResult(String result, Context context) {
        // A null message or any other text leaves everything as it is.
        if (result == null || !(result.startsWith("401") || result.startsWith("not_registered"))) {
            return;
        }
        PublicData.setCookie(context, "");
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-Activity context start the activity, and CLEAR_TASK removes the
        // screens behind it so Back cannot return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
