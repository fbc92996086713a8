/*
 * A dialog that shows a spinner beside a message on a dark rounded box. start and stop can be
 * called repeatedly, since each acts only when the dialog is not already in the wanted state.
 */
package com.mirevo.library.controls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirevo.library.R;

/** A small modal box with a spinner and a message. */
public class LoadingDialog extends Dialog {
	private final TextView mMessage;

	public LoadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		float d = context.getResources().getDisplayMetrics().density;
		int pad = (int) (16 * d);
		LinearLayout box = new LinearLayout(context);
		box.setGravity(Gravity.CENTER_VERTICAL);
		box.setPadding(pad, pad, pad, pad);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xCC000000);
		bg.setCornerRadius(8 * d);
		box.setBackground(bg);
		ProgressBar bar = new ProgressBar(context);
		bar.setId(R.id.loadingdialog_loadingicon);
		// The spinner is fixed at 32 dp square, which is 64 px at density 2.
		box.addView(bar, new LinearLayout.LayoutParams((int) (32 * d), (int) (32 * d)));
		mMessage = new TextView(context);
		mMessage.setId(R.id.loadingdialog_message);
		mMessage.setTextColor(Color.WHITE);
		mMessage.setPadding(pad / 2, 0, 0, 0);
		// Default message, kept until setMessage or start(String) replaces it; start() reuses
		// whatever was set last.
		mMessage.setText("加载中...");
		box.addView(mMessage);
		setContentView(box);
		getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
		// Taps outside do not close it; stop, the back key or a direct dismiss do.
		setCanceledOnTouchOutside(false);
	}

	public void setMessage(String message) {
		mMessage.setText(message);
	}

	/** Shows the dialog with the message it has. */
	public void start() {
		if (!isShowing()) {
			show();
		}
	}

	public void start(String message) {
		setMessage(message);
		start();
	}

	public void stop() {
		if (isShowing()) {
			dismiss();
		}
	}
}
