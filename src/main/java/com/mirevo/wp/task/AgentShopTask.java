/*
 * Runs an agent request off the main thread inside a loading dialog. onPreExecute starts the
 * dialog with text(false), and doInBackground runs call() and reduces the outcome to "OK" or an
 * error message. onPostExecute stops the dialog; on success it toasts text(true) and notifies the
 * callback, otherwise it toasts the error and hands it to ApiHelper.checkResult. text and call are
 * package-private hooks, so a subclass can swap the wording and the request while keeping this
 * flow.
 */
package com.mirevo.wp.task;

import android.content.Context;
import android.os.AsyncTask;

import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.wp.ViewHub;
import com.mirevo.wp.api.AgentAPI;
import com.mirevo.wp.api.ApiHelper;

/**
 * Applies to become the agent of a supplier (applyStatus is the current status: 0 never applied,
 * 2 refused before) and tells the callback when the application is sent.
 */
public class AgentShopTask extends AsyncTask<Void, Void, String> {
    /**
     * Package-private so that a subclass's call() can reach the context and the user id.
     */
    final Context mContext;
    final int mUserId;
    private final int mApplyStatus;
    private final LoadingDialog mLoadingDialog;
    private Callback mCallback;

    public interface Callback {
        void onAgentFinished();
    }

    public AgentShopTask(Context context, int userId, int applyStatus) {
        mContext = context;
        mUserId = userId;
        mApplyStatus = applyStatus;
        mLoadingDialog = new LoadingDialog(context);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /** The text shown while the call runs (done false) or after it succeeded. */
    String text(boolean done) {
        // Only status 2 picks the re-applied wording; any other status, such as 0, gets the
        // first-application wording.
        return !done ? "申请代理中..." : mApplyStatus == 2 ? "已重新申请代理，请等待供货商审核" : "申请代理发送成功，请等待供货商审核";
    }

    void call() throws Exception {
        AgentAPI.applyAgent(mContext, mUserId, "");
    }

    @Override
    protected void onPreExecute() {
        mLoadingDialog.start(text(false));
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            call();
            return "OK";
        } catch (Exception ex) {
            ex.printStackTrace();
            // A null message is replaced, so the result is never null and a failure toast always
            // has text.
            return ex.getMessage() == null ? "未知异常" : ex.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        mLoadingDialog.stop();
        if ("OK".equals(result)) {
            ViewHub.showShortToast(mContext, text(true));
            if (mCallback != null) {
                mCallback.onAgentFinished();
            }
        } else {
            ViewHub.showLongToast(mContext, result);
            ApiHelper.checkResult(result, mContext);
        }
    }
}
