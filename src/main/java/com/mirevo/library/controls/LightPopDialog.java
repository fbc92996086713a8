/*
 * Builds a confirm dialog in code: a white rounded column holding a title, a message and two
 * equal-width buttons, on a transparent window. Only the right button reaches the listener, always
 * after the dialog has closed; the left one just dismisses. Views carry ids from R.id, so callers
 * can find them with findViewById after construction.
 */
package com.mirevo.library.controls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirevo.library.R;

/**
 * A light confirm box: title, message, a left button that only closes it and a right button
 * that closes it and calls the listener with BUTTON_RIGHT. An empty left text hides the left
 * button.
 */
public class LightPopDialog extends Dialog {
	/**
	 * The only value ever passed to PopDialogListener.
	 */
	public static final int BUTTON_RIGHT = 1;

	public interface PopDialogListener {
		void onPopDialogButtonClick(int which);
	}

	public LightPopDialog(Context context, String title, String message, String leftText, String rightText,
			final PopDialogListener listener) {
		super(context);
		// Must come before setContentView, which the framework otherwise rejects.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		float d = context.getResources().getDisplayMetrics().density;
		int pad = (int) (16 * d);
		LinearLayout root = new LinearLayout(context);
		root.setId(R.id.contentView);
		root.setOrientation(LinearLayout.VERTICAL);
		// At density 2 this is 560 px, so a short message still gets a box of usable width.
		root.setMinimumWidth((int) (280 * d));
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setCornerRadius(8 * d);
		root.setBackground(bg);

		TextView tvTitle = new TextView(context);
		tvTitle.setId(R.id.tv_title);
		tvTitle.setText(title);
		tvTitle.setTextSize(18);
		tvTitle.setTextColor(Color.BLACK);
		tvTitle.setGravity(Gravity.CENTER);
		tvTitle.setPadding(pad, pad, pad, 0);
		// An empty or null title removes the row, so the message becomes the top line.
		tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		root.addView(tvTitle);

		TextView tvMessage = new TextView(context);
		tvMessage.setId(R.id.tv_message);
		tvMessage.setText(message);
		tvMessage.setTextColor(Color.DKGRAY);
		tvMessage.setGravity(Gravity.CENTER);
		tvMessage.setPadding(pad, pad, pad, pad);
		root.addView(tvMessage);

		LinearLayout bottom = new LinearLayout(context);
		bottom.setId(R.id.ll_bottom);
		Button left = new Button(context);
		left.setText(leftText);
		// With the left button gone, the right one is the only weighted child and takes the full
		// row.
		left.setVisibility(TextUtils.isEmpty(leftText) ? View.GONE : View.VISIBLE);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		Button right = new Button(context);
		right.setId(R.id.btn_ok);
		right.setText(rightText);
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// A null listener is allowed; the button then only closes the dialog.
				if (listener != null) {
					listener.onPopDialogButtonClick(BUTTON_RIGHT);
				}
			}
		});
		bottom.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		bottom.addView(right, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(bottom);
		setContentView(root);
		// Transparent window background, so only the rounded white shape shows.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
