/*
 * Sends the address remark for the user off the main thread and stays silent on success; a failure
 * is toasted after a "备注地址保存失败：" prefix and passed to ApiHelper.checkResult.
 */
package com.mirevo.wp.task;

import android.content.Context;
import android.os.AsyncTask;

import com.mirevo.wp.ViewHub;
import com.mirevo.wp.api.ApiHelper;
import com.mirevo.wp.api.BuyOnlineAPI;

/** Saves the address the user keeps for a supplier's goods; tells only of a failure. */
public class BackupAddressTask extends AsyncTask<Void, Void, String> {
    private Context mContext;
    private int mUserId;
    private String mAddress;

    public BackupAddressTask(Context context, int userId, String address) {
        mContext = context;
        mUserId = userId;
        mAddress = address;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            BuyOnlineAPI.itemAddressRemark(mContext, mAddress, mUserId);
            return "OK";
        } catch (Exception ex) {
            ex.printStackTrace();
            // A null message is replaced, so onPostExecute never receives null and "OK" stays the
            // only success value.
            return ex.getMessage() == null ? "未知异常" : ex.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (!"OK".equals(result)) {
            ViewHub.showLongToast(mContext, "备注地址保存失败：" + result);
            ApiHelper.checkResult(result, mContext);
        }
    }
}
