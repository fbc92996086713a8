/*
 * Sends user action events to Baidu's statistics service through static StatService calls, with an
 * optional label and duration.
 */
package com.mirevo.wp.common;

import android.content.Context;

import com.baidu.mobstat.StatService;

/** Counts user actions in the statistics service. */
public class BaiduStats {

    public static void log(Context ctx, String event) {
        // With no label given, the event name is also sent as its label.
        StatService.onEvent(ctx, event, event);
    }

    public static void log(Context ctx, String event, String label) {
        StatService.onEvent(ctx, event, label);
    }

    /** An action that took milliseconds. */
    public static void log(Context ctx, String event, String label, long milliseconds) {
        StatService.onEventDuration(ctx, event, label, milliseconds);
    }
}
