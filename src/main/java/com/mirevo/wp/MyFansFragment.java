/*
 * Shows a paged list of Fan records loaded with ShopSetAPI.getFansList, with pull-to-refresh and
 * load-more on one list view. Each list gesture calls loadData, which sets the page index and
 * starts one background Task. The Task's onPostExecute merges the page into the adapter, at the
 * head on refresh or the tail on load-more. mIsLoadingFans, mIsRefresh and mPageIndex are shared
 * by the gestures and the task, so only one load runs at a time. A button opens one of two share
 * screens.
 */
package com.mirevo.wp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListView;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListViewEx;
import com.mirevo.wp.adapter.FansListAdapter;
import com.mirevo.wp.api.ShopSetAPI;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.model.Fan;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class MyFansFragment extends BaseFragment implements
		PullToRefreshListView.OnRefreshListener,
		PullToRefreshListView.OnLoadMoreListener, View.OnClickListener
{
	private PullToRefreshListViewEx mListView;
	private FansListAdapter mAdapter;

	/**
	 * The 1-based page to request next; loadData sets it before the task starts, and onPostExecute
	 * resets it from the rows held.
	 */
	private int mPageIndex = 1;

	private final int PAGE_SIZE = 20;

	/**
	 * Records which kind of load the running task serves; onPostExecute reads it to choose head or
	 * tail merging.
	 */
	private boolean mIsRefresh = true;
	/**
	 * Set in onPreExecute and cleared in both result branches; while it is true, a load-more
	 * request is dropped.
	 */
	private boolean mIsLoadingFans;
	private LoadingDialog mLoadingDialog;

	private Context mContext;
	private View mRootView;

	public MyFansFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		mContext = getActivity();
		mRootView = inflater.inflate(R.layout.activity_fans_list, container,
				false);
		initView();
		return mRootView;
	}

	private void initView()
	{
		initListView();
		mListView.setAdapter(mAdapter);
		mLoadingDialog = new LoadingDialog(mContext);
	}

	private void initListView()
	{
		findViewById(R.id.btn_share_shop).setOnClickListener(this);
		mListView = (PullToRefreshListViewEx) findViewById(R.id.lv_fans_list);
		mAdapter = new FansListAdapter(mContext);
		mListView.setCanLoadMore(true);
		mListView.setCanRefresh(true);
		mListView.setMoveToFirstItemAfterRefresh(false);
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);
		mListView.pull2RefreshManually();
	}

	@Override
	public void onRefresh()
	{
		loadData(true);
	}

	@Override
	public void onLoadMore()
	{
		loadData(false);
	}

	private void loadData(boolean isRefresh)
	{
		if (!mIsLoadingFans)
		{
			mIsRefresh = isRefresh;
			if (isRefresh)
			{
				mPageIndex = 1;
				// Set before execute because doInBackground reads mPageIndex off the main thread.
				new Task(Step.LOAD_FANS).execute();
			} else
			{
				mPageIndex++;
				new Task(Step.LOAD_FANS).execute();
			}
		} else if (isRefresh)
		{
			// A pull while a page loads starts nothing: its header closes again.
			mListView.onRefreshComplete();
		}
	}

	private View findViewById(int resId)
	{
		return mRootView.findViewById(resId);
	}

	/**
	 * Runs one Step's network call in the background. A failure comes back as a String starting
	 * with "error:" instead of an exception, and onPostExecute checks for that before casting the
	 * result to a list.
	 */
	private class Task extends AsyncTask<Object, Void, Object>
	{
		private Step mStep;

		public Task(Step step)
		{
			mStep = step;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			switch (mStep)
			{
				case LOAD_FANS:
					mIsLoadingFans = true;
					break;
			}
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			Object result = null;
			try
			{
				switch (mStep)
				{
					case LOAD_FANS:
						result = ShopSetAPI.getFansList(mContext, mPageIndex,
								PAGE_SIZE);
						break;

					default:
						break;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				// For example, an exception with message "timeout" returns "error:timeout", and
				// the toast shows "timeout".
				result = "error:" + e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);

			if(mLoadingDialog.isShowing())
				mLoadingDialog.stop();
			if (result instanceof String
					&& ((String) result).startsWith("error:"))
			{
				// For example, a failed load-more of page 3 puts the index back to 2, and a failed
				// refresh with 45 rows listed sets it to 45 / 20 = 2.
				mIsLoadingFans = false;
				// The failed page is not listed: the page index goes back to the pages listed.
				mPageIndex = mIsRefresh ? mAdapter.getCount() / PAGE_SIZE : mPageIndex - 1;
				mListView.onRefreshComplete();
				mListView.onLoadMoreComplete();
				ViewHub.showLongToast(mContext,
						((String) result).replace("error:", ""));
				return;
			}
			switch (mStep)
			{
				case LOAD_FANS:
					mIsLoadingFans = false;
					@SuppressWarnings("unchecked")
					List<Fan> data = (List<Fan>) result;
					int dataSize = data.size();
					// A short page means the end was reached, for example 12 rows against a
					// PAGE_SIZE of 20, so load-more is switched off.
					if (dataSize < PAGE_SIZE)
					{
						mListView.setCanLoadMore(false);
					} else
					{
						// A full page: there may be more (a refresh after the end was reached too).
						mListView.setCanLoadMore(true);
						// Load-more: same last fan as already shown: no new page, stop here
						Fan newLastFan = data.get(dataSize - 1);
						Fan oldLastFan = mAdapter.getLastFan();
						// If a load-more page ends with the same userId as the last row shown, the
						// server has returned pages already listed, so nothing is added.
						if (!mIsRefresh && oldLastFan != null
								&& newLastFan.getUserId() == oldLastFan
										.getUserId())
						{
							mListView.setCanLoadMore(false);
							mListView.onLoadMoreComplete();
							break;
						}
					}
					if (mIsRefresh)
					{
						mListView.onRefreshComplete();
						// Page 1 goes ahead of the rows already held, and LinkedHashSet keeps the
						// first copy, so fresh rows displace their older duplicates further down;
						// duplicates are judged by Fan's equals.
						mAdapter.addDataToHead(data);
						List<Fan> newData = new ArrayList<Fan>(
								new LinkedHashSet<Fan>(mAdapter.getData()));
						mAdapter.setData(newData);
						// The rows kept go on past page 1: load-more goes on after the full pages listed.
						mPageIndex = newData.size() / PAGE_SIZE;

						// The list is empty only if the refresh returned no rows and none were
						// held before.
						if (mAdapter.getCount() == 0)
							ViewHub.setEmptyView(mContext, mListView, "没有粉丝");
					} else
					{
						mListView.onLoadMoreComplete();
						mAdapter.addDataToTail(data);
						// A page can repeat fans already listed (new fans move the pages on): each
						// is kept once, the first copy.
						mAdapter.setData(new ArrayList<Fan>(new LinkedHashSet<Fan>(mAdapter.getData())));
					}
					// Both merge paths replace the adapter's data, so the view is redrawn once
					// here.
					mAdapter.notifyDataSetChanged();
					break;
			}
		}
	}

	private enum Step
	{
		LOAD_FANS;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_share_shop:
				// The saved preference chooses which share activity opens.
				boolean showPre = SpManager
						.getShowPreShareShop(mContext);
				Intent intent = null;
				if (showPre)
					intent = new Intent(mContext, PreShareShopActivity.class);
				else
					intent = new Intent(mContext, ShareActivity.class);
				startActivity(intent);
				break;
		
		}
	}
}
