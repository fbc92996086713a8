/*
 * Withdraws an application or ends an agency through AgentShopTask's dialog, toast and callback
 * flow, with the Step choosing both the wording and the request.
 */
package com.mirevo.wp.task;

import android.content.Context;

import com.mirevo.wp.api.AgentAPI;

/** Withdraws an application to a supplier, or stops being its agent, then tells the callback. */
public class UnAgentShopTask extends AgentShopTask {
    public enum Step {
        CANCEL_APPLY, UNAGENT
    }

    private final Step mStep;

    public UnAgentShopTask(Context context, Step step, int userId) {
        // Status 0 is passed because text() is overridden and the status is never read here.
        super(context, userId, 0);
        mStep = step;
    }

    @Override
    String text(boolean done) {
        boolean cancel = mStep == Step.CANCEL_APPLY;
        // For example, CANCEL_APPLY shows "取消申请中..." while running and "已取消代理申请" when done.
        return done ? (cancel ? "已取消代理申请" : "已取消代理") : cancel ? "取消申请中..." : "取消代理中...";
    }

    @Override
    void call() throws Exception {
        if (mStep == Step.CANCEL_APPLY) {
            AgentAPI.cancelApply(mContext, mUserId);
        } else {
            AgentAPI.unAgent(mContext, mUserId);
        }
    }
}
