/*
 * Reports the outcome of a ShareSDK share with a short toast for success, error or cancel; success
 * also prints the result map, and error prints the stack trace.
 */
package com.mirevo.wp;

import android.content.Context;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class OneKeyShareCallback implements PlatformActionListener {
	/**
	 * Context used only to show the toasts.
	 */
	private Context mContext;

	public OneKeyShareCallback(Context context) {
		mContext = context;
	}

	@Override
	public void onComplete(Platform plat, int action,
			HashMap<String, Object> res) {
		System.out.println(res.toString());
		Toast.makeText(mContext, "分享成功", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		t.printStackTrace();
		Toast.makeText(mContext, "分享失败", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCancel(Platform plat, int action) {
		Toast.makeText(mContext, "取消分享", Toast.LENGTH_SHORT).show();
	}
}
