/*
 * Passes every broadcast it receives to one registered listener so that component can finish its
 * activity. The intent's contents are ignored, and nothing happens until a listener is set.
 */
package com.mirevo.wp.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * App结束Activity的广播
 */
public class FinishActivityReceiver extends BroadcastReceiver {

	private OnFinishActivityListener onFinishActivityListener;

	/**
	 * 结束Activity监听
	 */
	public interface OnFinishActivityListener {
		void onFinish();
	}

	public void setOnFinishActivityListener(OnFinishActivityListener listener) {
		onFinishActivityListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// With no listener registered, the broadcast is dropped without any effect.
		if (onFinishActivityListener != null) {
			onFinishActivityListener.onFinish();
		}
	}
}
