/*
 * Shows a paged, pull-to-refresh list of items fetched from BuyOnlineAPI, and caches each page
 * through ItemListsDBHelper so that a refresh first shows the cached page before the network
 * result replaces it. LoadDataTask does the loading, and it shares the isTasking flag and
 * mPageIndex with bindItemData; a failed load-more rolls mPageIndex back. Tapping buy either
 * reuses a GoodBaseInfo already held in mGoodBaseInfos or requests it through HttpRequestHelper,
 * then opens a size and color menu whose choice posts an add-to-cart request. The
 * HttpRequestListener callbacks drive one shared loading dialog and, after a successful add, offer
 * to open the cart page. At creation, a contact-group check may also show a
 * ContactMsgDialogFragment.
 */
package com.mirevo.wp;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.easemob.chat.EMChatManager;
import com.mirevo.library.controls.LightPopDialog;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.controls.TitleBar;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListView;
import com.mirevo.library.event.OnTitleBarClickListener;
import com.mirevo.library.helper.FunctionHelper;
import com.mirevo.wp.adapter.AllItemAdapter;
import com.mirevo.wp.api.BuyOnlineAPI;
import com.mirevo.wp.api.HttpRequestHelper;
import com.mirevo.wp.api.HttpRequestListener;
import com.mirevo.wp.api.ShopSetAPI;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.controls.SelectSizeColorMenu;
import com.mirevo.wp.db.ItemListsDBHelper;
import com.mirevo.wp.im.MyNewMessageBroadcastReceiver;
import com.mirevo.wp.model.ContactModel;
import com.mirevo.wp.model.GoodBaseInfo;
import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.model.Share2WPItem;
import com.mirevo.wp.model.ShopItemListModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全部代销的商品
 * 
 */
public class AllItemActivity extends FragmentActivity implements
		View.OnClickListener, PullToRefreshListView.OnLoadMoreListener, PullToRefreshListView.OnRefreshListener,
		OnTitleBarClickListener,HttpRequestListener {
	private static final String TAG = "AllItemActivity";

	/**
	 * Request code for the detail screen; its result carries EXTRA_SHARED_ITEM_ID, and that item
	 * is removed from the list.
	 */
	private final static int REQUEST_ITEM_DETAILS = 1;
	/**
	 * Request code whose result carries a Share2WPItem; the item with that id is removed from the
	 * list.
	 */
	public static final int REQUEST_SHARE_TO_WP = 4334;
	private PullToRefreshListView pullRefreshListView;
	private AllItemAdapter mAdapter;

	private View emptyView;
	private AllItemActivity vThis = this;
	/**
	 * Page number, starting at 1, that is sent to the server and also used as the cache key. A
	 * refresh resets it to 1, a load-more raises it before fetching, and a failed load-more lowers
	 * it again.
	 */
	private int mPageIndex = 1;
	private final int PAGE_SIZE = 20;
	private MyNewMessageBroadcastReceiver msgReceiver;
	private ItemListsDBHelper dbHelper;
	private ImageView leftLoading;
	private TitleBar titleBar = null;
	/**
	 * Set in LoadDataTask.onPreExecute and cleared in onPostExecute, both on the main thread, so
	 * bindItemData can refuse to start a second load.
	 */
	private boolean isTasking = false;
	/**
	 * Item info keyed by item ID and filled by each successful getitembaseinfo response; nothing
	 * removes entries, so a second buy tap on the same item skips the network.
	 */
	private Map<Integer, GoodBaseInfo> mGoodBaseInfos = new HashMap<Integer, GoodBaseInfo>();
	private LoadingDialog mLoadingDialog;

	private HttpRequestHelper mRequestHelper = new HttpRequestHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_all_items);
		dbHelper = ItemListsDBHelper.getInstance(vThis);
		// mRootView is the view that showMenu anchors the menu to and scales, so it must be looked
		// up here before any buy click.
		mRootView = findViewById(R.id.rootView);
		emptyView = findViewById(R.id.home_layout_empty);
		titleBar = (TitleBar) findViewById(R.id.allitem_titlebar);
		pullRefreshListView = (PullToRefreshListView) findViewById(R.id.home_pull_refresh_listview_items);
		pullRefreshListView.setCanLoadMore(true);
		pullRefreshListView.setCanRefresh(true);
		pullRefreshListView.setMoveToFirstItemAfterRefresh(true);
		pullRefreshListView.setOnRefreshListener(this);
		pullRefreshListView.setOnLoadListener(this);
		titleBar.setOnTitleBarClickListener(this);
		showEmptyView(false, "");
		emptyView.findViewById(R.id.allitem_gotoShopSearch).setOnClickListener(
				this);
		initTitleView();
		initItemAdapter();
		// The first load runs a refresh-type task directly, without the isTasking check, using
		// mPageIndex still at 1.
		loadData();
		// Starts the contact-group check only when SpManager.hasContactMsgTip returns true.
		initUpdateVersion();
	}

	private void initUpdateVersion() {
		if (SpManager.hasContactMsgTip(vThis)) {
			GetContactGroupTask task = new GetContactGroupTask();
			task.execute(new Void[] { null });
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		// Pairs with the registration in onResume, so each resume registers exactly one receiver
		// and the next pause removes it.
		unregisterReceiver(msgReceiver);
	}
	
	@Override
	public void onBackPressed() {
		// Back is passed to the hosting parent activity when embedded in one; started on its own,
		// it closes.
		if (getParent() == null) {
			super.onBackPressed();
			return;
		}
		this.getParent().onBackPressed();//goBack
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// A new receiver is built on each resume for the EMChatManager new-message action.
		msgReceiver = new MyNewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager
				.getInstance().getNewMessageBroadcastAction());
		registerReceiver(msgReceiver, intentFilter);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void initTitleView() {
		TextView titleTextView = (TextView) this
				.findViewById(R.id.titlebar_tvTitle);
		titleTextView.setText(R.string.title_activity_all_item);
		leftLoading = (ImageView) this
				.findViewById(R.id.titlebar_icon_left_loading);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Sizes are converted from dp to pixels: a 24 by 24 dp icon, 45 dp from the left and 13 dp
		// from the top.
		lp.leftMargin = FunctionHelper.dip2px(vThis.getResources(), 45);
		lp.height = FunctionHelper.dip2px(vThis.getResources(), 24);
		lp.width = FunctionHelper.dip2px(vThis.getResources(), 24);
		lp.topMargin = FunctionHelper.dip2px(vThis.getResources(), 13);
		leftLoading.setLayoutParams(lp);
	}

	private void loadData() {
		LoadDataTask ldt = new LoadDataTask(true);
		ldt.execute();
	}

	private void initItemAdapter() {
		mAdapter = new AllItemAdapter(this);
		mAdapter.setListener(new AllItemAdapter.Listener() {
			@Override
			public void onItemClick(ShopItemListModel item) {
				Intent intent = new Intent(vThis, ItemDetailsActivity.class);
				intent.putExtra("EXTRA_ID", item.getID());
				startActivityForResult(intent, REQUEST_ITEM_DETAILS);
			}
		});
		mAdapter.setIBuyClickListener(new AllItemAdapter.IBuyClickListener() {

			@Override
			public void buyOnClickListener(ShopItemListModel model) {
				// If the item's info was fetched before, the menu opens at once; otherwise the
				// info is requested first and onRequestSuccess opens the menu.
				if(mGoodBaseInfos.containsKey(model.getID())){
					showMenu(mGoodBaseInfos.get(model.getID()));
				}else{
					getItemInfo(model.getID());
				}
			}
		});
		pullRefreshListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_layout_empty:
			pullRefreshListView.pull2RefreshManually();
			break;
		// Opens ShopSearchActivity with showDefaultShop set to true.
		case R.id.allitem_gotoShopSearch:
			Intent shopSearchIntent = new Intent(vThis,
					ShopSearchActivity.class);
			shopSearchIntent.putExtra("showDefaultShop", true);
			this.startActivity(shopSearchIntent);
			break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result without an Intent is ignored. A missing EXTRA_SHARED_ITEM_ID yields -1, which
		// is passed to remove as it is.
		if(data != null&&requestCode == REQUEST_ITEM_DETAILS){
			int id = data.getIntExtra("EXTRA_SHARED_ITEM_ID", -1);
			mAdapter.remove(id);
		} else if (data != null && requestCode == REQUEST_SHARE_TO_WP) {
			Share2WPItem item = (Share2WPItem) data.getSerializableExtra("EXTRA_SHARED_ITEM");
			mAdapter.remove(Integer.valueOf(item.id));
			
		}
	}
	
	@Override
	public void onRefresh() {
		// AsyncTask.execute runs onPreExecute synchronously, so by the time of the count check
		// below, the cached page may already be in the adapter; onPostExecute checks again once
		// the server answers.
		bindItemData(true);
		if (mAdapter.getCount() == 0) {
			showEmptyView(true, "没有上新数据");
		} else {
			showEmptyView(false, "");
		}
	}

	private void bindItemData(boolean isRefresh) {
		// While a load runs, a pull or load-more starts nothing and its indicator closes again.
		if (isTasking) {
			if (isRefresh)
				pullRefreshListView.onRefreshComplete();
			else
				pullRefreshListView.onLoadMoreComplete();
			return;
		}
		if (isRefresh) {
			showEmptyView(false, "");
			// A refresh always starts again from page 1, and the empty view is hidden while it
			// runs.
			mPageIndex = 1;
			LoadDataTask ldt = new LoadDataTask(isRefresh);
			ldt.execute();
		} else {
			// The index is raised before the task starts, so doInBackground asks for the next
			// page. For example, after pages 1 and 2 it asks for page 3, and it returns to 2 if
			// that request fails.
			mPageIndex++;
			LoadDataTask ldt = new LoadDataTask(isRefresh);
			ldt.execute();
		}
	}

	/**
	 * Toggles the list and the empty view so that exactly one of them is visible.
	 */
	private void showEmptyView(boolean show, String msg) {
		pullRefreshListView.setVisibility(show ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Loads one page. It returns either a list of items or a String starting with "error:" when
	 * the fetch throws, and onPostExecute tells the two apart by type and prefix.
	 */
	public class LoadDataTask extends AsyncTask<Void, Void, Object> {
		private boolean mIsRefresh = false;

		public LoadDataTask(boolean isRefresh) {
			mIsRefresh = isRefresh;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The cached page is shown only for a refresh and when no other load is running.
			// isTasking is set at the end of this method and cleared in onPostExecute.
			if (!isTasking) {
				// The cache lookup for the current page runs on the main thread, before the
				// network call.
				List<ShopItemListModel> resultList = dbHelper
						.GetAllItems(mPageIndex);
				if (mIsRefresh && null != resultList && resultList.size() != 0) {
					if (mIsRefresh)
						mAdapter.clear();
					mAdapter.setData(resultList);
					mAdapter.notifyDataSetChanged();
				}
				// 显示正在刷新
				Animation loadingAnimation = AnimationUtils.loadAnimation(
						vThis, R.anim.loading);
				loadingAnimation.setInterpolator(new LinearInterpolator());
				leftLoading.setAnimation(loadingAnimation);
				loadingAnimation.start();
				leftLoading.setVisibility(View.VISIBLE);
			}
			isTasking = true;
		}

		@Override
		protected Object doInBackground(Void... params) {
			List<ShopItemListModel> resultList = new ArrayList<ShopItemListModel>();
			try {
				List<ShopItemListModel> result = BuyOnlineAPI.getInstance()
						.getAllItems(vThis, mPageIndex, PAGE_SIZE);
				// The cached page is replaced only after the server call succeeds: the old rows
				// for this page index are deleted and the new ones added, so a failed fetch leaves
				// the cache as it was.
				dbHelper.DeleteAllItem(mPageIndex);
				dbHelper.AddAllItems(result, mPageIndex);
				if (mIsRefresh) {
					resultList = result;
				} else {
					// On load-more the new page is appended to a copy of the adapter's current list
					// (the list shown must not change off the main thread). The result is then the
					// whole list, not just the new page, and onPostExecute hands it to setData.
					resultList = new ArrayList<ShopItemListModel>(mAdapter.getData());
					resultList.addAll(result);
				}
			} catch (Exception ex) {
				Log.e(TAG, "获取款式列表发生异常");
				ex.printStackTrace();
				String error = ex.getMessage() == null ? "未知异常" : ex
						.getMessage();
				// A null exception message is replaced by a default text, so the toast always has
				// something to show.
				return "error:" + error;
			}
			return resultList;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Cleared before anything else, so the next pull or load-more can start even when this
			// load failed.
			isTasking = false;
			leftLoading.clearAnimation();
			leftLoading.setVisibility(View.GONE);
			if (mIsRefresh) {
				pullRefreshListView.onRefreshComplete();
			} else {
				pullRefreshListView.onLoadMoreComplete();
			}
			if (result instanceof String
					&& ((String) result).startsWith("error:")) {
				if (!mIsRefresh)
					mPageIndex--; // the failed page is asked for again
				// The "error:" marker is stripped from the string before it is shown as a toast.
				ViewHub.showLongToast(vThis,
						((String) result).replace("error:", ""));
			} else {
				@SuppressWarnings("unchecked")
				List<ShopItemListModel> resultDatas = (List<ShopItemListModel>) result;
				// A refresh replaces the list with page 1. A load-more hands over the combined
				// list; for example, 40 items shown plus a full page of 20 gives 60.
				mAdapter.setData(resultDatas);
				mAdapter.notifyDataSetChanged();
				// After a load-more, the list is empty only if it was already empty and the new
				// page is empty too.
				if (resultDatas.size() == 0) {
					showEmptyView(true, "没有上新数据");
				} else {
					showEmptyView(false, "");
				}
			}

		}
	}

	@Override
	public void onLoadMore() {
		bindItemData(false);

	}

	@Override
	public void OnBackButtonClick(View view, MotionEvent event) {

	}

	@Override
	public void OnLeftMenuButtonClick(View view, MotionEvent event) {

	}

	@Override
	public void OnRithtButtonMoreClick(View view, MotionEvent event) {
		// The more button opens VendorListActivity.
		Intent searchIntent = new Intent(this, VendorListActivity.class);
		this.startActivity(searchIntent);

	}

	@Override
	public void OnRightButtonClick(View view, MotionEvent event) {
		// The search screen is told which class opened it and which placeholder text to show.
		Intent searchIntent = new Intent(this, SearchAllItemsActivity.class);
		searchIntent.putExtra(SearchAllItemsActivity.EXTRA_FROM_CLASS,
				AllItemActivity.class.getName());
		searchIntent.putExtra(SearchAllItemsActivity.EXTRA_PLACEHOLDER_TEXT, "供货商商品标题");
		this.startActivity(searchIntent);

	}
	
	/**
	 * Returns true when any contact group has type ID 2 or 3, or when fetching fails.
	 * onPostExecute shows the contact-message dialog only on false, that is, when the fetch
	 * succeeds and no group has either type.
	 */
	private class GetContactGroupTask extends
			AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				List<ContactModel> datas = ShopSetAPI
						.getInstance()
						.GetContactGroup(
								PublicData.getCookie(vThis));
				for (ContactModel contactModel : datas) {
					if (contactModel.getTypeID() == 2
							|| contactModel.getTypeID() == 3) {
						return true;
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "无法获取数据");
				ex.printStackTrace();
				// A failed fetch returns true, so no dialog is shown.
				return true;
			}
			return false;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!result) {
				ContactMsgDialogFragment showView = ContactMsgDialogFragment.newInstance();
				// Any exception thrown while showing the fragment is ignored, and the dialog is
				// then simply not shown.
				try {
					FragmentManager manager = vThis.getSupportFragmentManager();
					showView.show(manager, "ContactMsgDialogFragment");
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Posts the item id; the response is converted to GoodBaseInfo and comes back in
	 * onRequestSuccess under this request name.
	 */
	private void getItemInfo(final int id){
		HttpRequestHelper.HttpRequest httpRequest = mRequestHelper.getRequest(getApplicationContext(), "shop/agent/getitembaseinfo", this);
		httpRequest.addParam("id", id+"");
		httpRequest.setConvert2Class(GoodBaseInfo.class);
		
		httpRequest.doPost();
	}
	/**
	 * Shop ID of the last add-to-cart request, kept so that the success dialog can build the cart
	 * address; each new add overwrites it.
	 */
	private int mShopID;
	private View mRootView;
	/**
	 * The shop ID is only stored here and is not sent as a parameter; the request carries the
	 * item, color, size and quantity.
	 */
	private void add2Cart(int shopId, int itemId,String color,String size,int count){
		HttpRequestHelper.HttpRequest httpRequest = mRequestHelper.getRequest(getApplicationContext(), "shop/agent/cart/additem", this);
		this.mShopID = shopId;
		httpRequest.addParam("itemId", itemId+"");
		httpRequest.addParam("color", color);
		httpRequest.addParam("size", size);
		httpRequest.addParam("qty", count+"");
		
		httpRequest.doPost();
	}
	@Override
	public void onRequestStart(String requestName) {
		// One loading dialog is created on first use and shared by both requests; only its message
		// depends on the request name.
		if(mLoadingDialog == null){
			mLoadingDialog = new LoadingDialog(vThis);
		}
		if("shop/agent/getitembaseinfo".equals(requestName)){
			mLoadingDialog.setMessage("正在读取商品信息....");
		}else if("shop/agent/cart/additem".equals(requestName)){
			mLoadingDialog.setMessage("正在添加到购物车....");
		}
		mLoadingDialog.show();
	}
	@Override
	public void onRequestSuccess(String requestName,Object entityObj) {
		if(mLoadingDialog != null && mLoadingDialog.isShowing()){
			mLoadingDialog.dismiss();
		}
		if("shop/agent/getitembaseinfo".equals(requestName)){
			Log.i(TAG, "onRequestSuccess :"+entityObj.toString());
			GoodBaseInfo info = (GoodBaseInfo) entityObj;
			if(info != null){
				// The info is cached under its ItemID, so the next buy tap on this item skips the
				// request.
				mGoodBaseInfos.put(info.ItemID, info);
				showMenu(info);
			}
		}else if("shop/agent/cart/additem".equals(requestName)){
			ViewHub.showLightPopDialog(vThis,
					"提示", "添加到购物车成功，是否去结算？", "继续逛逛",
					"马上结算", new LightPopDialog.PopDialogListener() {
						@Override
						public void onPopDialogButtonClick(int which) {
							Log.i(TAG, "shop id : "+mShopID);
							Intent intent = new Intent(getApplicationContext(),
									ItemPreviewActivity.class);
							// The cart page is opened in ItemPreviewActivity; the shop ID forms
							// part of the host, and the user ID is passed in the query.
							intent.putExtra("url", "http://"+mShopID+".store.example/shoppingcart?from=wpapp&userID=" + SpManager.getUserId(getApplicationContext()));
							intent.putExtra("name", "购物车");
							startActivity(intent);
						}
					});
		}
	}
	@Override
	public void onRequestFail(String requestName, int errorno, String errorstr) {
		if(mLoadingDialog != null && mLoadingDialog.isShowing()){
			mLoadingDialog.dismiss();
		}
	}
	@Override
	public void onRequestExp(String requestName, String errorinfo) {
		if(mLoadingDialog != null && mLoadingDialog.isShowing()){
			mLoadingDialog.dismiss();
		}
	}
	
	/**
	 * Opens the size and color menu over mRootView while the root view shrinks to 80% around its
	 * center over 400 ms. When the menu starts to close, the root view grows back to full size
	 * over the duration the menu passes in; fillAfter keeps each scale in place after its
	 * animation ends.
	 */
	private void showMenu(GoodBaseInfo info){
		SelectSizeColorMenu menu = new SelectSizeColorMenu(this);
		menu.setGoodBaseInfo(info);
		menu.setSelectMenuDismissListener(new SelectSizeColorMenu.SelectMenuDismissListener() {
			
			@Override
			public void dismissStart(long duration) {
				ScaleAnimation scaleAnim = new ScaleAnimation(0.8f, 1.0f,0.8f,1.0f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
				scaleAnim.setFillAfter(true);
				scaleAnim.setDuration(duration);
				mRootView.startAnimation(scaleAnim);
			}
			
			@Override
			public void dismissEnd() {
				
			}
		});
		menu.setISelectColorSize(new SelectSizeColorMenu.ISelectColorSize() {
			
			@Override
			public void selectColorSize(String color,String size,int count) {
				// The chosen color, size and quantity go to add2Cart together with the shop and
				// item IDs from this info.
				add2Cart(info.ShopID, info.ItemID, color,size,count);
			}
		});
		menu.show(mRootView);
		ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 0.8f,1.0f,0.8f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		scaleAnim.setFillAfter(true);
		scaleAnim.setDuration(400);
		mRootView.startAnimation(scaleAnim);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Asks mRequestHelper to cancel its requests once the activity is destroyed.
		mRequestHelper.cancelRequests();
	}

}
