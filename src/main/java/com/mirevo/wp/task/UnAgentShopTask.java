package com.mirevo.wp.task;

import android.content.Context;
import android.os.AsyncTask;

import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.wp.ViewHub;
import com.mirevo.wp.api.AgentAPI;
import com.mirevo.wp.api.ApiHelper;

/** Withdraws an application to a supplier, or stops being its agent, then tells the callback. */
public class UnAgentShopTask extends AsyncTask<Void, Void, String> {
    public enum Step {
        CANCEL_APPLY, UNAGENT
    }

    public interface Callback {
        void onAgentFinished();
    }

    private Context mContext;
    private Step mStep;
    private int mUserId;
    private LoadingDialog mLoadingDialog;
    private Callback mCallback;

    public UnAgentShopTask(Context context, Step step, int userId) {
        mContext = context;
        mStep = step;
        mUserId = userId;
        mLoadingDialog = new LoadingDialog(context);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        mLoadingDialog.start(mStep == Step.CANCEL_APPLY ? "取消申请中..." : "取消代理中...");
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            if (mStep == Step.CANCEL_APPLY) {
                AgentAPI.cancelApply(mContext, mUserId);
            } else {
                AgentAPI.unAgent(mContext, mUserId);
            }
            return "OK";
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.getMessage() == null ? "未知异常" : ex.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        mLoadingDialog.stop();
        if ("OK".equals(result)) {
            ViewHub.showShortToast(mContext, mStep == Step.CANCEL_APPLY ? "已取消代理申请" : "已取消代理");
            if (mCallback != null) {
                mCallback.onAgentFinished();
            }
        } else {
            ViewHub.showLongToast(mContext, result);
            ApiHelper.checkResult(result, mContext);
        }
    }
}
