/*
 * A title bar laid out in code: the title centred, the "more" button at the right edge with the
 * search button to its left, and a hidden loading icon at the left. Both buttons report to this
 * class's onClick, which passes the clicked view and a copy of the latest touch-up to the
 * listener. dispatchTouchEvent keeps that copy.
 */
package com.mirevo.library.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirevo.library.R;
import com.mirevo.library.event.OnTitleBarClickListener;

/**
 * Title bar: the title (android:text), a loading icon (hidden) that callers place, and on the
 * right a search button and a "more" button. Taps go to the OnTitleBarClickListener together
 * with the touch that ended them.
 */
public class TitleBar extends RelativeLayout implements View.OnClickListener {
	private final Button mBtnRight, mBtnRightMore;
	private OnTitleBarClickListener mListener;
	/**
	 * Copy of the last ACTION_UP anywhere in the bar, in the bar's coordinates; null until the
	 * first one.
	 */
	private MotionEvent mLastUp;

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 48 dp, which is 96 px at density 2.
		int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
		setMinimumHeight(h);
		android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
		CharSequence title = a.getText(0);
		a.recycle();

		mBtnRightMore = addButton(R.id.titlebar_imgBtnRightmore, "更多", ALIGN_PARENT_RIGHT);
		mBtnRight = addButton(R.id.titlebar_btnRigth, "搜索", LEFT_OF);

		TextView tvTitle = new TextView(context);
		tvTitle.setId(R.id.titlebar_tvTitle);
		tvTitle.setText(title);
		tvTitle.setTextSize(18);
		tvTitle.setTextColor(Color.BLACK);
		tvTitle.setSingleLine();
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_IN_PARENT);
		addView(tvTitle, lp);

		ImageView loading = new ImageView(context);
		loading.setId(R.id.titlebar_icon_left_loading);
		loading.setImageResource(android.R.drawable.ic_popup_sync);
		loading.setVisibility(View.GONE);
		LayoutParams llp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.addRule(CENTER_VERTICAL);
		addView(loading, llp);
	}

	private Button addButton(int id, String text, int rule) {
		Button b = new Button(getContext());
		b.setId(id);
		b.setText(text);
		b.setGravity(Gravity.CENTER);
		b.setOnClickListener(this);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_VERTICAL);
		// LEFT_OF needs an anchor id, so it is tied to the "more" button here; the other rules
		// take no anchor.
		if (rule == LEFT_OF) {
			lp.addRule(LEFT_OF, R.id.titlebar_imgBtnRightmore);
		} else {
			lp.addRule(rule);
		}
		addView(b, lp);
		return b;
	}

	public void setOnTitleBarClickListener(OnTitleBarClickListener listener) {
		mListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			if (mLastUp != null) {
				// A copy from obtain must be recycled by its holder, so the previous one is
				// released before it is replaced.
				mLastUp.recycle();
			}
			// Copied before super dispatches, so the click this UP triggers already finds it; the
			// original event is not kept because the framework may reuse it.
			mLastUp = MotionEvent.obtain(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View v) {
		if (mListener == null) {
			return;
		}
		// mLastUp can be null when a click comes without a touch, such as from a key press.
		if (v == mBtnRight) {
			mListener.OnRightButtonClick(v, mLastUp);
		} else if (v == mBtnRightMore) {
			mListener.OnRithtButtonMoreClick(v, mLastUp);
		}
	}
}
