/*
 * Adds a non-selectable footer row to the pull-to-refresh list. The row holds at most one thing:
 * the empty view, the error view, or nothing. A DataSetObserver on the current adapter re-checks
 * the row on every data change: it clears the row when items exist, and shows the empty view when
 * none exist and no refresh is running. startRefresh clears the row before the refresh begins.
 * onRefreshComplete puts the empty view up for an empty list unless the error view is already
 * showing.
 */
package com.mirevo.library.controls.pulltorefresh;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mirevo.library.R;
import com.mirevo.library.controls.pulltorefresh.internal.EmptyViewMethodAccessor;

/**
 * PullToRefreshListView that shows, in a row below the items, an empty view when the adapter has
 * no items (after loading) and an error view on request; tapping the error view refreshes.
 * The empty view is a text (setEmptyViewText) unless setEmptyView gives another view.
 */
public class PullToRefreshListViewEx extends PullToRefreshListView implements EmptyViewMethodAccessor {
	/**
	 * Footer container for the current state view; only showStateView changes its children.
	 */
	private FrameLayout mStateBox;
	private TextView mEmptyText;
	private View mEmptyView;
	private TextView mErrorView;
	private ListAdapter mAdapter;
	/**
	 * Registered only on mAdapter, and setAdapter moves it, so a replaced adapter no longer drives
	 * the row.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			updateStateView();
		}

		@Override
		public void onInvalidated() {
			updateStateView();
		}
	};

	public PullToRefreshListViewEx(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 40dp in pixels, e.g. 120 px at density 3.0, used as top and bottom padding for both
		// built-in views.
		int pad = (int) (40 * context.getResources().getDisplayMetrics().density);
		mEmptyText = new TextView(context);
		mEmptyText.setId(R.id.tv_empty_text);
		mEmptyText.setGravity(Gravity.CENTER);
		mEmptyText.setTextColor(Color.GRAY);
		mEmptyText.setPadding(0, pad, 0, pad);
		mEmptyText.setText("暂无数据");
		// Starts as the built-in text, so setEmptyViewText changes what shows until setEmptyView
		// supplies another view.
		mEmptyView = mEmptyText;
		mErrorView = new TextView(context);
		mErrorView.setGravity(Gravity.CENTER);
		mErrorView.setTextColor(Color.GRAY);
		mErrorView.setPadding(0, pad, 0, pad);
		mErrorView.setText("加载失败，点击重试");
		mErrorView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pull2RefreshManually();
			}
		});
		mStateBox = new FrameLayout(context);
		// isSelectable false keeps the row from acting as a clickable list item, so only the error
		// view's own listener reacts to taps.
		addFooterView(mStateBox, null, false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The previous adapter is unregistered first so its later changes stop updating this
		// list's row.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		super.setAdapter(adapter);
	}

	@Override
	public void setEmptyView(View emptyView) {
		// Whether the old view is on screen is read before replacing it; only then is the new one
		// swapped in, so a hidden empty view stays hidden. Passing null returns to the built-in
		// text.
		boolean shown = mEmptyView.getParent() == mStateBox;
		mEmptyView = emptyView != null ? emptyView : mEmptyText;
		if (shown) {
			showEmptyView();
		}
	}

	/**
	 * Reaches the base list's own empty-view handling, which setEmptyView here no longer forwards
	 * to.
	 */
	@Override
	public void setEmptyViewInternal(View emptyView) {
		super.setEmptyView(emptyView);
	}

	public void setEmptyViewText(String text) {
		mEmptyText.setText(text);
	}

	public void showEmptyView() {
		showStateView(mEmptyView);
	}

	public void showErrorView() {
		showStateView(mErrorView);
	}

	/** Ends the refresh; with no items the empty view shows, unless the error view is up. */
	@Override
	public void onRefreshComplete() {
		super.onRefreshComplete();
		// The error-view check keeps a failed load's retry prompt from being replaced by the empty
		// text.
		if ((mAdapter == null || mAdapter.isEmpty()) && mErrorView.getParent() != mStateBox) {
			showEmptyView();
		}
	}

	@Override
	protected void startRefresh() {
		// Clears the row so neither the empty nor the error text shows while refreshing.
		showStateView(null);
		super.startRefresh();
	}

	/**
	 * Items present hides the row; no items shows the empty view, except mid-refresh, where
	 * onRefreshComplete decides once loading ends.
	 */
	private void updateStateView() {
		if (mAdapter != null && !mAdapter.isEmpty()) {
			showStateView(null);
		} else if (!isRefreshing()) {
			showEmptyView();
		}
	}

	private void showStateView(View view) {
		// Already showing this view means nothing to do, avoiding a remove and re-add; a null view
		// just clears the row.
		if (view != null && view.getParent() == mStateBox) {
			return;
		}
		mStateBox.removeAllViews();
		if (view != null) {
			// A view can have only one parent, so a custom empty view still inside another layout
			// is detached first.
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			view.setVisibility(View.VISIBLE);
			mStateBox.addView(view);
		}
	}
}
