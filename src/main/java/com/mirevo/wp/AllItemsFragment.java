/*
 * Shows the user's shop items as a paged pull-to-refresh list, and lets them add an item to the
 * cart. Rows cached in a local database appear first. The server's pages then arrive through
 * `loadData`, and `onRequestSuccess`, `onRequestFail` and `onRequestExp` route each reply by its
 * method string. A buy click first fetches the item's base info, which is kept per item ID. It
 * then opens a size/colour menu, and the chosen values go to the add-to-cart request, whose
 * success offers a link to the cart page. Sticky bus events with ids 1 to 3 force a fresh first
 * page, and a background task may show a contact tip.
 */
package com.mirevo.wp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.mirevo.library.controls.LightPopDialog;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListView;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListViewEx;
import com.mirevo.wp.adapter.AllItemAdapter;
import com.mirevo.wp.api.HttpRequestHelper;
import com.mirevo.wp.api.ShopSetAPI;
import com.mirevo.wp.common.ListUtils;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.controls.SelectSizeColorMenu;
import com.mirevo.wp.db.ItemListsDBHelper;
import com.mirevo.wp.eventbus.BusEvent;
import com.mirevo.wp.model.ContactModel;
import com.mirevo.wp.model.GoodBaseInfo;
import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.model.ShopItemListModel;
import com.mirevo.wp.model.ShopItemListResultModel;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllItemsFragment extends BaseFragment implements PullToRefreshListView.OnRefreshListener,
		PullToRefreshListView.OnLoadMoreListener, View.OnClickListener {

	private static final String TAG = AllItemsFragment.class.getSimpleName();
	/**
	 * Static, so it is shared by every instance of this fragment. A refresh resets it to 1 and a
	 * load-more raises it before the request, for example from 1 to 2. A failed load-more lowers
	 * it back to 1, so the next load-more asks for page 2 again.
	 */
	private static int PAGE_INDEX = 0;
	private static final int PAGE_SIZE = 20;
	private Context mContext;
	private View mRootView;
	private PullToRefreshListViewEx mListView;
	private HttpRequestHelper mRequestHelper = new HttpRequestHelper();
	private AllItemAdapter mAdapter;
	/**
	 * Blocks a second list request while one is in flight. `loadData` sets it and only
	 * `loadFinished` clears it. Item-info and cart requests do not use it.
	 */
	private boolean isTasking = false;
	public static final int REQUEST_ITEM_DETAILS = 1;
	public static final int REQUEST_SHARE_TO_WP = 4334;
	private ItemListsDBHelper dbHelper;
	@SuppressLint("UseSparseArrays")
	private Map<Integer, GoodBaseInfo> mGoodBaseInfos = new HashMap<Integer, GoodBaseInfo>();
	private LoadingDialog mLoadingDialog;
	/**
	 * Shop of the last add-to-cart request, read when the cart URL is built after success.
	 */
	private int mShopID;
	private EventBus mEventBus;
	private View mEmptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		mEventBus = EventBus.getDefault();
		mRootView = inflater.inflate(R.layout.frgm_all_items, container, false);
		initView();
		// Sticky registration delivers a BusEvent posted before this view existed. onDestroyView
		// unregisters it.
		mEventBus.registerSticky(this);
		initData();
		return mRootView;
	}

	public void onEventMainThread(BusEvent busEvent) {
		Log.d(TAG, "onEventMainThread:" + busEvent);
		// item agent / favourite / apply status changed
		switch (busEvent.id) {
		case 1:
		case 2:
		case 3:
			mListView.setSelection(0);
			mListView.pull2RefreshManually();
			break;
		default:
			break;
		}
		return;
	}

	/**
	 * Tells the next list reply whether to replace the rows or append to them. It starts true, so
	 * the first load replaces the cached rows.
	 */
	private boolean mIsRefresh = true;

	private void initData() {
		dbHelper = ItemListsDBHelper.getInstance(mContext);
		// Items cached with type 1 are shown at once, before any network reply.
		List<ShopItemListModel> list = dbHelper.GetAllItems(1);
		if (!ListUtils.isEmpty(list)) {
			mAdapter.setData(list);
			mAdapter.notifyDataSetChanged();
		}

		// Runs after the cache is applied, so cached rows stay visible while the list view's
		// refresh runs.
		mListView.pull2RefreshManually();

		// 检查是否有联系商家信息
		if (SpManager.hasContactMsgTip(mContext)) {
			GetContactGroupTask getContactGroupTask = new GetContactGroupTask();
			getContactGroupTask.execute((Void) null);
		}
	}

	private void initView() {
		mEmptyView = LayoutInflater.from(mContext).inflate(
				R.layout.layout_empty_all_items, null);
		mEmptyView.findViewById(R.id.allitem_gotoShopSearch)
				.setOnClickListener(this);

		// The private `findViewById` searches `mRootView`, so `initView` must run after the layout
		// is inflated in `onCreateView`.
		mListView = (PullToRefreshListViewEx) findViewById(R.id.lv_all_items);
		mListView.setCanLoadMore(true);
		mListView.setCanRefresh(true);
		mListView.setMoveToFirstItemAfterRefresh(true);
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);
		mListView.setEmptyView(mEmptyView);

		mAdapter = new AllItemAdapter(getActivity());
		mAdapter.setListener(new AllItemAdapter.Listener() {
			@Override
			public void onItemClick(ShopItemListModel item) {
				Intent intent = new Intent(mContext, ItemDetailsActivity.class);
				intent.putExtra("EXTRA_ID", item.getID());
				startActivityForResult(intent, REQUEST_ITEM_DETAILS);
			}
		});
		mAdapter.setIBuyClickListener(new AllItemAdapter.IBuyClickListener() {

			@Override
			public void buyOnClickListener(final ShopItemListModel model) {
				// Reuses cached base info when present; otherwise the menu opens only after
				// `onRequestSuccess` receives the reply.
				if (mGoodBaseInfos.containsKey(model.getID())) {
					showMenu(mGoodBaseInfos.get(model.getID()));
				} else {
					getItemInfo(model.getID());
				}
			}
		});
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onRequestStart(String method) {
		if (mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(mContext);
		}
		// Methods are matched by exact string. Only item-info and add-to-cart show the loading
		// dialog; list loading shows none.
		if ("shop/agent/getitembaseinfo".equals(method)) {
			mLoadingDialog.setMessage("正在读取商品信息....");
			mLoadingDialog.show();
		} else if ("shop/agent/cart/additem".equals(method)) {
			mLoadingDialog.setMessage("正在添加到购物车....");
			mLoadingDialog.show();
		} else if ("shop/agent/getagentitems".equals(method)) {
		}
	}

	@Override
	public void onRequestSuccess(String method, Object result) {
		// The dialog is dismissed for every method, before the reply is handled.
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		if ("shop/agent/getitembaseinfo".equals(method)) {
			Log.i(TAG, "onRequestSuccess :" + result.toString());
			GoodBaseInfo goodBaseInfo = (GoodBaseInfo) result;
			if (goodBaseInfo != null) {
				// Keyed by the reply's `ItemID`, which is the key the buy-click lookup checks
				// against `model.getID()`.
				mGoodBaseInfos.put(goodBaseInfo.ItemID, goodBaseInfo);
				showMenu(goodBaseInfo);
			}
		} else if ("shop/agent/cart/additem".equals(method)) {
			onAddToCartFinished();
		} else if ("shop/agent/getagentitems".equals(method)) {
			onDataLoaded(result);
		}
	}

	@Override
	public void onRequestFail(String method, int errorCode, String errorMsg) {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		if ("shop/agent/getagentitems".equals(method)) {
			// A failed refresh keeps page 1; only a failed load-more gives back its page number.
			if (!mIsRefresh)
				PAGE_INDEX--; // the failed page is asked for again
			loadFinished();
			mListView.showErrorView();
		}
	}

	@Override
	public void onRequestExp(String method, String error) {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		if ("shop/agent/getagentitems".equals(method)) {
			if (!mIsRefresh)
				PAGE_INDEX--; // the failed page is asked for again
			loadFinished();
			mListView.showErrorView();
		}
	}

	private void onDataLoaded(Object object) {
		// `isTasking` is cleared and both list indicators stop before the rows are handled.
		loadFinished();
		ShopItemListResultModel result = (ShopItemListResultModel) object;
		List<ShopItemListModel> datas = result.getDatas();
		if (mIsRefresh) {
			// A refresh swaps the whole database cache for the new first page, such as 20 items.
			// The cache therefore holds only page 1, never appended pages.
			dbHelper.DeleteAllItem();
			dbHelper.AddAllItems(datas, 1);
			mAdapter.setData(datas);
			// Turns paging back on after an earlier empty page turned it off.
			mListView.setCanLoadMore(true);
		} else {
			// An empty page ends paging until the next refresh.
			mListView.setCanLoadMore(!ListUtils.isEmpty(datas));
			mAdapter.addDataToTail(datas);
		}
		mAdapter.notifyDataSetChanged();
	}

	private void onAddToCartFinished() {
		ViewHub.showLightPopDialog(getActivity(), "提示",
				"添加到购物车成功，是否去结算？", "继续逛逛", "马上结算",
				new LightPopDialog.PopDialogListener() {

					@Override
					public void onPopDialogButtonClick(int which) {
						// The cart URL is built from the shop stored by `add2Cart` plus the stored
						// user ID.
						Log.i(TAG, "shop id : " + mShopID);
						Intent intent = new Intent(mContext,
								ItemPreviewActivity.class);
						intent.putExtra(
								"url",
								"http://"
										+ mShopID
										+ ".shop.example/shoppingcart?from=wpapp&userID="
										+ SpManager.getUserId(mContext));
						intent.putExtra("name", "购物车");
						startActivity(intent);
					}
				});
	}

	private void showMenu(final GoodBaseInfo goodBaseInfo) {
		SelectSizeColorMenu selectSizeColorMenu = new SelectSizeColorMenu(
				getActivity());
		selectSizeColorMenu.setGoodBaseInfo(goodBaseInfo);
		selectSizeColorMenu
				.setSelectMenuDismissListener(new SelectSizeColorMenu.SelectMenuDismissListener() {

					@Override
					public void dismissStart(long duration) {
						// Grows the root view back from 80% to full size around its centre, over
						// the menu's own dismiss time, undoing the shrink done in `showMenu`.
						ScaleAnimation scaleAnimation = new ScaleAnimation(
								0.8f, 1f, 0.8f, 1f, Animation.RELATIVE_TO_SELF,
								0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						scaleAnimation.setFillAfter(true);
						scaleAnimation.setDuration(duration);
						mRootView.startAnimation(scaleAnimation);
					}

					@Override
					public void dismissEnd() {

					}
				});
		selectSizeColorMenu.setISelectColorSize(new SelectSizeColorMenu.ISelectColorSize() {
			@Override
			public void selectColorSize(String color, String size, int count) {
				// Uses the shop and item from the base info this menu was opened with, not from
				// the list row.
				add2Cart(goodBaseInfo.ShopID, goodBaseInfo.ItemID, color, size,
						count);
			}
		});
		selectSizeColorMenu.show(mRootView);
		// Shrinks the root view to 80% around its centre over 400 ms. Fill-after keeps it small
		// until the dismiss animation restores it.
		ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.8f, 1f, 0.8f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		scaleAnimation.setFillAfter(true);
		scaleAnimation.setDuration(400);
		mRootView.startAnimation(scaleAnimation);
	}

	private void loadData() {
		isTasking = true;
		// A refresh always asks for page 1, and a load-more asks for the next page, for example
		// from 3 to 4.
		if (mIsRefresh) {
			PAGE_INDEX = 1;
		} else {
			PAGE_INDEX++;
		}
		HttpRequestHelper.HttpRequest request = mRequestHelper.getRequest(mContext,
				"shop/agent/getagentitems", this);
		request.addParam("type", "list");
		request.addParam("PageIndex", String.valueOf(PAGE_INDEX));
		request.addParam("PageSize", String.valueOf(PAGE_SIZE));
		request.addParam("agentStatu", "false");
		request.addParam("showShopInfo", "true");
		request.addParam("incApplying", "true");
		request.addParam("incMyFav", "true");
		request.setConvert2Class(ShopItemListResultModel.class);
		request.doPost();
	}

	private void getItemInfo(int itemID) {
		HttpRequestHelper.HttpRequest getItemInfoRequest = mRequestHelper.getRequest(mContext,
				"shop/agent/getitembaseinfo", this);
		getItemInfoRequest.addParam("id", itemID + "");
		getItemInfoRequest.setConvert2Class(GoodBaseInfo.class);
		getItemInfoRequest.doPost();
	}

	private void add2Cart(int shopID, int itemID, String color, String size,
			int count) {
		HttpRequestHelper.HttpRequest add2CartRequest = mRequestHelper.getRequest(mContext,
				"shop/agent/cart/additem", this);
		// Stored before the post, so the success dialog uses this item's shop.
		mShopID = shopID;
		add2CartRequest.addParam("itemId", itemID + "");
		add2CartRequest.addParam("color", color);
		add2CartRequest.addParam("size", size);
		add2CartRequest.addParam("qty", count + "");
		add2CartRequest.doPost();
	}

	@Override
	public void onLoadMore() {
		// A gesture made while a list request is running is ignored, and `mIsRefresh` changes only
		// when a request really starts.
		if (!isTasking) {
			mIsRefresh = false;
			loadData();
		}
	}

	@Override
	public void onRefresh() {
		if (!isTasking) {
			mIsRefresh = true;
			loadData();
		}
	}

	private View findViewById(int resId) {
		return mRootView.findViewById(resId);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
		// Matches the sticky registration made in `onCreateView`.
		mEventBus.unregister(this);
	}

	private void loadFinished() {
		isTasking = false;
		// Both completions are called, because either gesture may have started the request.
		mListView.onRefreshComplete();
		mListView.onLoadMoreComplete();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.allitem_gotoShopSearch:
			Intent shopSearchIntent = new Intent(mContext,
					ShopSearchActivity.class);
			shopSearchIntent.putExtra("showDefaultShop", true);
			startActivity(shopSearchIntent);
			break;
		}
	}

	/**
	 * Returns true when a contact group of type 2 or 3 exists, or when fetching fails. An empty
	 * list gives false, and the tip dialog is shown only on false.
	 */
	private class GetContactGroupTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				List<ContactModel> datas = ShopSetAPI.getInstance()
						.GetContactGroup(PublicData.getCookie(mContext));
				for (ContactModel contactModel : datas) {
					if (contactModel.getTypeID() == 2
							|| contactModel.getTypeID() == 3) {
						return true;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "无法获取数据");
				e.printStackTrace();
				// on failure, don't show the contact tip
				return true;
			}
			return false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			if (!result) {
				ContactMsgDialogFragment dialogFragment = ContactMsgDialogFragment
						.newInstance();
				try {
					// Any exception while showing the dialog is caught, so the tip is then just
					// not shown.
					dialogFragment.show(getActivity()
							.getSupportFragmentManager(),
							"ContactMsgDialogFragment");
				} catch (Exception e) {
				}
			}
		}
	}
}
