/*
 * Shows a shop's items in pages. loadNextPage is the single entry point: it starts LoadTask for
 * page mPage + 1 only when no load is in flight and more pages are expected. The scroll listener
 * calls it whenever the last row is on screen. onPostExecute records the page, decides mHasMore
 * from the page size, and appends to mItems and the adapter together, so a row position indexes
 * mItems.
 */
package com.mirevo.wp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mirevo.wp.api.ShopSetAPI;
import com.mirevo.wp.model.ShopItemListModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The items on sale in one user's shop ("Userid", titled "Username"), optionally of one shop
 * category (EXTRA_SHOP_CAT_ID); pages load as the list scrolls to its end.
 */
public class ShopItemsActivity extends BaseActivity2 {
	private static final int PAGE_SIZE = 20;

	private int mUserId;
	private int mShopCatId;
	/**
	 * The last page loaded successfully; 0 before any load, so the first request asks for page 1.
	 */
	private int mPage;
	/**
	 * Set in loadNextPage and cleared in onPostExecute, both on the UI thread, so repeated
	 * onScroll calls during a load start no second request.
	 */
	private boolean mLoading;
	/**
	 * Becomes false after a short page or any error, which stops paging for the rest of this
	 * screen.
	 */
	private boolean mHasMore = true;
	private final List<ShopItemListModel> mItems = new ArrayList<ShopItemListModel>();
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_items);
		setTitle(getIntent().getStringExtra("Username"));
		// The user id comes as a String extra; parseInt throws if it is missing or not numeric.
		mUserId = Integer.parseInt(getIntent().getStringExtra("Userid"));
		// -1 when no category was given; it is passed to the API as it is.
		mShopCatId = getIntent().getIntExtra("EXTRA_SHOP_CAT_ID", -1);

		ListView listView = (ListView) findViewById(R.id.lv_shop_items);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ShopItemsActivity.this, ItemDetailsActivity.class);
				intent.putExtra("EXTRA_ID", mItems.get(position).getID());
				startActivity(intent);
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// total > 0 keeps an empty list from triggering a load. For example, 20 rows with
				// first 12 and visible 8 gives 20 >= 20, so page 2 loads.
				if (total > 0 && first + visible >= total) {
					loadNextPage();
				}
			}
		});
		// Starts paging, since onScroll ignores an empty list.
		loadNextPage();
	}

	private void loadNextPage() {
		if (!mLoading && mHasMore) {
			mLoading = true;
			new LoadTask().execute(mPage + 1);
		}
	}

	private class LoadTask extends AsyncTask<Integer, Void, Object> {
		private int mPageIndex;

		@Override
		protected Object doInBackground(Integer... params) {
			// Keeps the page number so onPostExecute knows which page succeeded.
			mPageIndex = params[0];
			try {
				return ShopSetAPI.getShopItems(ShopItemsActivity.this, mUserId, mShopCatId,
						mPageIndex, PAGE_SIZE).getDatas();
			} catch (Exception ex) {
				return ex.getMessage() == null ? "操作异常" : ex.getMessage();
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			mLoading = false;
			if (result instanceof String) {
				mHasMore = false;
				ViewHub.showLongToast(ShopItemsActivity.this, (String) result);
				return;
			}
			List<ShopItemListModel> page = (List<ShopItemListModel>) result;
			// Advances only on success.
			mPage = mPageIndex;
			// A full page means there may be more: 20 items lead to another request, 7 stop
			// paging. When the total is an exact multiple of 20, one extra request returns an
			// empty page and stops paging.
			mHasMore = page.size() >= PAGE_SIZE;
			for (ShopItemListModel item : page) {
				// Items are added to mItems and to the adapter in the same order, which keeps the
				// click position valid.
				mItems.add(item);
				mAdapter.add(item.getIntroOrName() + "  ￥" + item.getPrice());
			}
		}
	}
}
