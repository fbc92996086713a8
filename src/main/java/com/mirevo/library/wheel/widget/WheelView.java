package com.mirevo.library.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker showing the current item of a WheelViewAdapter in the middle with its
 * neighbours above and below. Dragging moves the current item one row per row height; a tap
 * reports the tapped item. Changes, taps and drags go to the registered listeners.
 */
public class WheelView extends LinearLayout {
	private static final int VISIBLE_ITEMS = 5;
	private WheelViewAdapter mAdapter;
	private int mCurrentItem;
	private float mLastY;
	private boolean mScrolling;
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<OnWheelClickedListener>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		mCurrentItem = 0;
		rebuild();
	}

	public WheelViewAdapter getViewAdapter() {
		return mAdapter;
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/** Moves to index (kept within the items) and tells the changing listeners. */
	public void setCurrentItem(int index) {
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return;
		}
		index = Math.max(0, Math.min(index, mAdapter.getItemsCount() - 1));
		if (index == mCurrentItem) {
			return;
		}
		int old = mCurrentItem;
		mCurrentItem = index;
		rebuild();
		for (OnWheelChangedListener l : mChangingListeners) {
			l.onChanged(this, old, index);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		mClickingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	private void rebuild() {
		removeAllViews();
		if (mAdapter == null) {
			return;
		}
		if (mCurrentItem >= mAdapter.getItemsCount()) {
			mCurrentItem = Math.max(0, mAdapter.getItemsCount() - 1);
		}
		for (int i = mCurrentItem - VISIBLE_ITEMS / 2; i <= mCurrentItem + VISIBLE_ITEMS / 2; i++) {
			View v = i >= 0 && i < mAdapter.getItemsCount() ? mAdapter.getItem(i, null, this)
					: mAdapter.getEmptyItem(null, this);
			if (v == null) {
				v = new View(getContext());
			}
			v.setAlpha(i == mCurrentItem ? 1f : 0.4f);
			addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mAdapter == null || getChildCount() == 0) {
			return super.onTouchEvent(ev);
		}
		float rowHeight = getHeight() / (float) getChildCount();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			int rows = rowHeight > 0 ? (int) ((ev.getY() - mLastY) / rowHeight) : 0;
			if (rows != 0) {
				if (!mScrolling) {
					mScrolling = true;
					for (OnWheelScrollListener l : mScrollingListeners) {
						l.onScrollingStarted(this);
					}
				}
				mLastY += rows * rowHeight;
				setCurrentItem(mCurrentItem - rows);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mScrolling) {
				mScrolling = false;
				for (OnWheelScrollListener l : mScrollingListeners) {
					l.onScrollingFinished(this);
				}
			} else if (ev.getActionMasked() == MotionEvent.ACTION_UP && rowHeight > 0) {
				int index = mCurrentItem - VISIBLE_ITEMS / 2 + (int) (ev.getY() / rowHeight);
				if (index >= 0 && index < mAdapter.getItemsCount()) {
					for (OnWheelClickedListener l : mClickingListeners) {
						l.onItemClicked(this, index);
					}
				}
			}
			break;
		}
		return true;
	}
}
