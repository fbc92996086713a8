/*
 * Adds a pull-down header and a load-more footer to a ListView and drives them through the state
 * in mState. onTouchEvent follows a drag that starts with the list at its top. It slides the
 * header in by changing its top padding and moves from DONE to PULL_TO_REFRESH, then
 * RELEASE_TO_REFRESH. Lifting the finger in that last state calls the refresh listener. The list
 * also listens to its own scrolling to track the first row and to load more on the footer. Each
 * load stays running until the owner calls onRefreshComplete or onLoadMoreComplete.
 */
package com.mirevo.library.controls.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView with a hidden header row that is pulled down to refresh and a footer row that loads
 * the next page (tapped, or when a scroll stops with the footer in view). The owner reports
 * the end of each load with onRefreshComplete / onLoadMoreComplete.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	/**
	 * DONE hides the header, the two pull states follow the finger, and REFRESHING holds the
	 * header fully open.
	 */
	private static final int DONE = 0, PULL_TO_REFRESH = 1, RELEASE_TO_REFRESH = 2, REFRESHING = 3;
	/** finger travel per pixel the header opens */
	private static final float RATIO = 2f;

	/** position of the first visible row (the header is 0), kept up to date while scrolling */
	public int mFirstItemIndex;

	private LinearLayout mHeadView;
	private TextView mHeadText;
	private ProgressBar mHeadProgress;
	private int mHeadHeight;
	private View mFootContent;
	private TextView mFootText;
	private ProgressBar mFootProgress;

	private int mState = DONE;
	/**
	 * True from the first event seen with the list at its top until the finger lifts; mStartY is
	 * the Y where it began.
	 */
	private boolean mRecording;
	private float mStartY;
	private boolean mLoadingMore;
	private boolean mCanRefresh;
	private boolean mCanLoadMore;
	private boolean mMoveToFirstItemAfterRefresh;
	private OnRefreshListener mRefreshListener;
	private OnLoadMoreListener mLoadMoreListener;
	private OnScrollListener mOuterScrollListener;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		float d = context.getResources().getDisplayMetrics().density;
		mHeadHeight = (int) (50 * d);
		mHeadView = new LinearLayout(context);
		mHeadView.setGravity(Gravity.CENTER);
		mHeadProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeadText = new TextView(context);
		mHeadText.setPadding((int) (8 * d), 0, 0, 0);
		mHeadView.addView(mHeadProgress);
		// The text is mHeadHeight tall, which sets the header's height, so a top padding of
		// -mHeadHeight in setState hides it exactly.
		mHeadView.addView(mHeadText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mHeadHeight));
		addHeaderView(mHeadView, null, false);

		LinearLayout foot = new LinearLayout(context);
		LinearLayout footContent = new LinearLayout(context);
		footContent.setGravity(Gravity.CENTER);
		mFootProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mFootText = new TextView(context);
		mFootText.setPadding((int) (8 * d), 0, 0, 0);
		footContent.addView(mFootProgress);
		footContent.addView(mFootText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mHeadHeight));
		footContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		foot.addView(footContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mFootContent = footContent;
		// The outer wrapper stays in the list as the footer, so setCanLoadMore can hide the
		// content with GONE while the footer count stays the same.
		addFooterView(foot, null, false);

		setState(DONE);
		setLoadingMore(false);
		setCanLoadMore(false);
		// The list is its own scroll listener; an outside listener goes through
		// setOnScrollListenter, since replacing this one would stop the index tracking and
		// load-on-scroll.
		super.setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void setOnLoadListener(OnLoadMoreListener listener) {
		mLoadMoreListener = listener;
	}

	/** A scroll listener that is told of every scroll as well. */
	public void setOnScrollListenter(OnScrollListener listener) {
		mOuterScrollListener = listener;
	}

	public void setCanRefresh(boolean canRefresh) {
		mCanRefresh = canRefresh;
	}

	public void setCanLoadMore(boolean canLoadMore) {
		mCanLoadMore = canLoadMore;
		mFootContent.setVisibility(canLoadMore ? View.VISIBLE : View.GONE);
	}

	public void setMoveToFirstItemAfterRefresh(boolean move) {
		mMoveToFirstItemAfterRefresh = move;
	}

	public boolean isRefreshing() {
		return mState == REFRESHING;
	}

	/** Opens the header and refreshes, as if the user had pulled (works with pulling off too). */
	public void pull2RefreshManually() {
		// Skips the mCanRefresh and in-progress checks, so it calls the listener again even while
		// a refresh is running.
		startRefresh();
	}

	public void onRefreshComplete() {
		setState(DONE);
		if (mMoveToFirstItemAfterRefresh) {
			// Position 0 is the header, now hidden again, so this shows the top of the list.
			setSelection(0);
		}
	}

	public void onLoadMoreComplete() {
		setLoadingMore(false);
	}

	protected void startRefresh() {
		setState(REFRESHING);
		if (mRefreshListener != null) {
			mRefreshListener.onRefresh();
		}
	}

	private void loadMore() {
		// Only the adapter's rows count: with 10 data rows, 1 header and 1 footer, getCount is 12
		// and items is 10.
		int items = getCount() - getHeaderViewsCount() - getFooterViewsCount();
		// Nothing starts while loading is off, a load or refresh is running, the list is empty or
		// no listener is set.
		if (!mCanLoadMore || mLoadingMore || mState == REFRESHING || items <= 0 || mLoadMoreListener == null) {
			return;
		}
		setLoadingMore(true);
		mLoadMoreListener.onLoadMore();
	}

	private void setLoadingMore(boolean loading) {
		mLoadingMore = loading;
		mFootProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		mFootText.setText(loading ? "正在加载..." : "点击加载更多");
	}

	private void setState(int state) {
		mState = state;
		mHeadProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		mHeadText.setText(state == RELEASE_TO_REFRESH ? "松开刷新" : state == REFRESHING ? "正在刷新..." : "下拉刷新");
		if (state == DONE) {
			mHeadView.setPadding(0, -mHeadHeight, 0, 0);
		} else if (state == REFRESHING) {
			mHeadView.setPadding(0, 0, 0, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mCanRefresh && mState != REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Checked on MOVE too, so a drag that scrolls the list up to its top starts
				// pulling from that point.
				if (!mRecording && mFirstItemIndex == 0) {
					mRecording = true;
					mStartY = ev.getY();
				}
				if (mRecording && ev.getAction() == MotionEvent.ACTION_MOVE) {
					// At density 2 the header is 100 px. 150 px of travel gives 75, so padding is
					// -25 and the state is PULL_TO_REFRESH; 240 px gives 120, padding 20 and
					// RELEASE_TO_REFRESH.
					int pulled = (int) ((ev.getY() - mStartY) / RATIO);
					if (pulled > 0) {
						mHeadView.setPadding(0, pulled - mHeadHeight, 0, 0);
						setState(pulled >= mHeadHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					} else if (mState != DONE) {
						setState(DONE);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mRecording = false;
				// Only a release past the full header height refreshes; a shorter pull snaps back.
				if (mState == RELEASE_TO_REFRESH) {
					startRefresh();
				} else if (mState == PULL_TO_REFRESH) {
					setState(DONE);
				}
				break;
			}
		}
		// Every event still reaches the ListView, so it scrolls as usual during a pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer is the last position: with getCount 12 and one footer, a last visible
		// position of 11 means it is in view.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() >= getCount() - getFooterViewsCount()) {
			loadMore();
		}
		if (mOuterScrollListener != null) {
			mOuterScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// onTouchEvent starts a pull only while this is 0.
		mFirstItemIndex = firstVisibleItem;
		if (mOuterScrollListener != null) {
			mOuterScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
