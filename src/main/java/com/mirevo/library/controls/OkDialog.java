/*
 * A dark rounded notice whose text is a tick above the message. start shows it at once and stop
 * schedules its dismissal on the main thread.
 */
package com.mirevo.library.controls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

/** A short "done" notice: a tick and a message, closed by stop after a delay. */
public class OkDialog extends Dialog {
	private final TextView mMessage;
	/**
	 * Bound to the main looper, so stop may be called from any thread and the dismiss still runs
	 * on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public OkDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		float d = context.getResources().getDisplayMetrics().density;
		int pad = (int) (20 * d);
		mMessage = new TextView(context);
		mMessage.setGravity(Gravity.CENTER);
		mMessage.setTextColor(Color.WHITE);
		mMessage.setTextSize(16);
		mMessage.setPadding(pad, pad, pad, pad);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xCC000000);
		bg.setCornerRadius(8 * d);
		mMessage.setBackground(bg);
		setContentView(mMessage);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void start(String message) {
		// The newline puts the tick on its own line above the message.
		mMessage.setText("\u2714\n" + message);
		if (!isShowing()) {
			show();
		}
	}

	/** Closes the notice delayMs milliseconds from now. */
	public void stop(int delayMs) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Checks first because the dialog may already be closed when the delay ends; a
				// pending stop also closes a notice that was shown again before it fires.
				if (isShowing()) {
					dismiss();
				}
			}
		}, delayMs);
	}
}
