/*
 * Searches items across shops by keyword, shows the results page by page in a pull-to-refresh
 * list, and lets the user add a listed item to a shopping cart. Both pull-down refresh and pull-up
 * load-more go through search, which posts the list request; every response comes back through the
 * HttpRequestListener callbacks and is routed by API name. Buying runs in a chain: a buy tap
 * fetches the item's base info unless it is cached, then opens a color/size menu, posts the choice
 * to the cart, and on success offers to open the cart page. The list flow shares mIsTasking,
 * mIsRefresh and the static PAGE_INDEX between request and callbacks.
 */
package com.mirevo.wp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.mirevo.library.controls.AutoCompleteTextViewEx;
import com.mirevo.library.controls.LightPopDialog;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListView;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListViewEx;
import com.mirevo.wp.adapter.SearchAllItemsAdapter;
import com.mirevo.wp.api.HttpRequestHelper;
import com.mirevo.wp.api.HttpRequestListener;
import com.mirevo.wp.common.ListUtils;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.controls.SelectSizeColorMenu;
import com.mirevo.wp.model.GoodBaseInfo;
import com.mirevo.wp.model.ShopItemListModel;
import com.mirevo.wp.model.ShopItemListResultModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**全网拿货搜索页
 */
public class SearchAllItemsActivity extends FragmentActivity implements HttpRequestListener,PullToRefreshListView.OnLoadMoreListener,PullToRefreshListView.OnRefreshListener,View.OnClickListener{
	public static final String EXTRA_FROM_CLASS = "EXTRA_FROM_CLASS";
	public static final String EXTRA_PLACEHOLDER_TEXT = "PlaceholderText";
	private Context mContext = this;
	private static final int PAGE_SIZE = 10;
	/**查询结果的拿货列表*/
	private PullToRefreshListViewEx mListView;
	private AutoCompleteTextViewEx mEtSearch;
	/**搜索结果列表的Adpter*/
	private SearchAllItemsAdapter mAdapter;
	/**标记是下拉刷新,还是上拉加载更多*/
	private boolean mIsRefresh;
	/**
	 * Page counter, one-based once a search has run. It is static, so it is shared by every
	 * instance of this activity.
	 */
	private static int PAGE_INDEX = 0;
	/**
	 * True while a list request is in flight. It blocks a second search until one of the callbacks
	 * calls loadFinished.
	 */
	private boolean mIsTasking;
	@SuppressLint("UseSparseArrays")
	private Map<Integer,GoodBaseInfo> mGoodBaseInfos = new HashMap<>();
	private LoadingDialog mLoadingDialog;
	
	private HttpRequestHelper mRequestHelper = new HttpRequestHelper();
	/**最外层布局*/
	private View mRootView;
	/**加入购物车的商品所属店铺ID*/
	private int mShopID;
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search_all_items);
        initView();
	}
	
	private void initView(){
		mLoadingDialog = new LoadingDialog(this);
		mRootView = findViewById(R.id.rootView);
        mEtSearch = (AutoCompleteTextViewEx) findViewById(R.id.et_search);
		mEtSearch.setHint(getIntent().getStringExtra(EXTRA_PLACEHOLDER_TEXT));
		mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Returning false below leaves the event unconsumed. A non-empty keyword starts
				// the list's manual refresh instead of calling search directly, so the
				// pull-to-refresh header state follows the request.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					ViewHub.hideKeyboard(SearchAllItemsActivity.this);
					String keyword = mEtSearch.getText().toString();
					if (!mIsTasking) {
						if (TextUtils.isEmpty(keyword)) {
							ViewHub.setEditError(mEtSearch, "请输入搜索内容");
						} else {
							mListView.pull2RefreshManually();
						}
					}
				}
				return false;
			}
		});
		mListView = (PullToRefreshListViewEx) findViewById(R.id.lv_search_result);
		mAdapter = new SearchAllItemsAdapter(mContext);
		mAdapter.setIBuyClickListener(new SearchAllItemsAdapter.IBuyClickListener() {
			@Override
			public void buyOnClickListener(ShopItemListModel itemModel) {
				if(mGoodBaseInfos.containsKey(itemModel.getID())){
					showMenu(mGoodBaseInfos.get(itemModel.getID()));
				}
				else{
					getItemInfo(itemModel.getID());
				}
			}
		});

		mListView.setCanLoadMore(true);
		mListView.setCanRefresh(true);
		mListView.setMoveToFirstItemAfterRefresh(true);
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);
		mListView.setEmptyViewText("没有搜索结果哦");
		mListView.setAdapter(mAdapter);
	}
	
	
	/**
	 * Guarded by mIsTasking. An empty keyword still calls loadFinished so a refresh or load-more
	 * indicator the user pulled does not stay spinning.
	 */
	private void search(boolean isRefresh){
		String keyword = mEtSearch.getText().toString();
		if (!mIsTasking) {
			if (TextUtils.isEmpty(keyword)) {
				ViewHub.setEditError(mEtSearch, "请输入搜索内容");
				loadFinished();
			} else {
				mIsTasking = true;
				mIsRefresh = isRefresh;
				// A refresh restarts at page 1, and load-more asks for the next page. For example,
				// after a refresh (page 1), two load-mores request pages 2 and 3.
				PAGE_INDEX = isRefresh ? 1 : ++PAGE_INDEX;				
				if (isRefresh) {
					// A previous empty page may have turned load-more off, so a new search turns
					// it back on. Clearing the adapter first makes old results disappear before
					// the new ones arrive.
					mListView.setCanLoadMore(true);
					mAdapter.clear();
					mAdapter.notifyDataSetChanged();
				}			
				
				HttpRequestHelper.HttpRequest httpRequest = mRequestHelper.getRequest(mContext, "shop/agent/getagentitems", this);
				httpRequest.addParam("type","list");
				httpRequest.addParam("PageIndex", String.valueOf(PAGE_INDEX));
				httpRequest.addParam("PageSize", String.valueOf(PAGE_SIZE));
				httpRequest.addParam("agentStatu","false");
				httpRequest.addParam("showShopInfo","true");
				httpRequest.addParam("incApplying","true");
				httpRequest.addParam("incMyFav","true");
				httpRequest.addParam("keyword", keyword);
				httpRequest.setConvert2Class(ShopItemListResultModel.class);
				httpRequest.doPost();
			}
		}
	}
	/**添加到购物车完成*/
	private void onAddToCartFinished(){
		// Opens the cart page for the shop stored in mShopID, which add2Cart sets before the cart
		// request is posted.
		ViewHub.showLightPopDialog(this, "提示", "添加到购物车成功，是否去结算？", "继续逛逛", "马上结算", new LightPopDialog.PopDialogListener() {
			@Override
			public void onPopDialogButtonClick(int which) {
				Intent intent = new Intent(mContext, ItemPreviewActivity.class);
				intent.putExtra("url", "http://" + mShopID + ".shop.example/shoppingcart?from=wpapp&userID=" + SpManager.getUserId(mContext));
				intent.putExtra("name", "购物车");
				startActivity(intent);
				
			}
		});
	}
	
	/**
	 * Ends both the refresh and the load-more states, because the caller does not track which one
	 * the list is showing.
	 */
	private void loadFinished(){	
		mIsTasking = false;
		mListView.onRefreshComplete();
		mListView.onLoadMoreComplete();
	}
	
	private void onDataLoaded(Object object){
		loadFinished();
		ShopItemListResultModel pageResult = (ShopItemListResultModel) object;

		List<ShopItemListModel> list = pageResult.getDatas();
		if (mIsRefresh) {
			mAdapter.setData(list);
		} else {
			// Only load-more pages can switch paging off: an empty page means there is nothing
			// further. A refresh replaces the data and leaves paging on, as search already set it.
			mListView.setCanLoadMore(!ListUtils.isEmpty(list));
			mAdapter.addDataToTail(list);
		}

		mAdapter.notifyDataSetChanged();
	}
	
	
	@Override
	public void onRequestSuccess(String apiName, Object object) {
		// The loading dialog is only shown for the cart and base-info requests (see
		// onRequestStart). It is dismissed here for every API, and the check skips it when it is
		// not showing.
		if(mLoadingDialog != null && mLoadingDialog.isShowing()){
			mLoadingDialog.dismiss();
		}
		if ("shop/agent/getagentitems".equals(apiName)) {
			onDataLoaded(object);
		}else if("shop/agent/cart/additem".equals(apiName)){
			onAddToCartFinished();
		}else if("shop/agent/getitembaseinfo".equals(apiName)){
			GoodBaseInfo info = (GoodBaseInfo) object;
			// A null result opens no menu and caches nothing, so the next tap requests the info
			// again.
			if(info != null){
				mGoodBaseInfos.put(info.ItemID, info);
				showMenu(info);
			}
		}
	}

	@Override
	public void onRequestFail(String apiName, int errorCode, String errorMsg) {
		if(mLoadingDialog != null && mLoadingDialog.isShowing()){
			mLoadingDialog.dismiss();
		}
		// Only the list request resets state on failure. The cart and base-info calls just drop
		// the dialog.
		if ("shop/agent/getagentitems".equals(apiName)) {
			if (!mIsRefresh)
				PAGE_INDEX--; // the failed page is asked for again
			loadFinished();
		}
	}

	@Override
	public void onRequestExp(String apiName, String responseString) {
		if(mLoadingDialog != null && mLoadingDialog.isShowing()){
			mLoadingDialog.dismiss();
		}
		if ("shop/agent/getagentitems".equals(apiName)) {
			if (!mIsRefresh)
				PAGE_INDEX--; // the failed page is asked for again
			loadFinished();
		}
	}

	@Override
	public void onRefresh() {
		search(true);
	}

	@Override
	public void onLoadMore() {
		search(false);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}
	
	@Override
	public void onRequestStart(String apiName) {
		// The list request shows no dialog, while the cart and base-info requests block with a
		// loading message until a callback dismisses it.
		if("shop/agent/getagentitems".equals(apiName)){
			
		}else if("shop/agent/cart/additem".equals(apiName)){
			mLoadingDialog.setMessage("正在添加到购物车....");
			mLoadingDialog.show();
		}else if("shop/agent/getitembaseinfo".equals(apiName)){
			mLoadingDialog.setMessage("正在读取商品信息....");
			mLoadingDialog.show();
		}
	}
	
	
	/**获取商品基本信息
	 */
	private void getItemInfo(int itemId){
		HttpRequestHelper.HttpRequest httpRequest = mRequestHelper.getRequest(mContext, "shop/agent/getitembaseinfo", this);
		httpRequest.addParam("id", itemId + "");
		httpRequest.setConvert2Class(GoodBaseInfo.class);
		httpRequest.doPost();
	}
	
	/**添加到购物车
	 */
	private void add2Cart(int shopID,int itemId,String color,String size,int count){
		HttpRequestHelper.HttpRequest httpRequest = mRequestHelper.getRequest(mContext, "shop/agent/cart/additem", this);
		// Stored before the request completes, because onAddToCartFinished reads it to build the
		// cart page address.
		mShopID = shopID;
		httpRequest.addParam("itemId", itemId + "");
		httpRequest.addParam("color",color);
		httpRequest.addParam("size",size);
		httpRequest.addParam("qty", count + "");
		httpRequest.doPost();
	}
	
	/**选择商品颜色和尺码的菜单*/
	private void showMenu(final GoodBaseInfo baseInfo){
		// Showing the menu shrinks the root layout to 80% about its center over 400 ms. Dismissing
		// it scales back from 80% to full size over the menu's own duration. setFillAfter keeps
		// each end size after the animation ends.
		final SelectSizeColorMenu menu = new SelectSizeColorMenu(this);
		menu.setGoodBaseInfo(baseInfo);
		menu.setSelectMenuDismissListener(new SelectSizeColorMenu.SelectMenuDismissListener(){
			@Override
			public void dismissStart(long duration) {
				ScaleAnimation sa = new ScaleAnimation(0.8F, 1.0F, 0.8F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                sa.setFillAfter(true);
                sa.setDuration(duration);
				mRootView.startAnimation(sa);
			}

			@Override
			public void dismissEnd() {		
			}					
		});
		menu.setISelectColorSize(new SelectSizeColorMenu.ISelectColorSize() {
			@Override
			public void selectColorSize(String color, String size, int count) {
				// The shop and item IDs come from the base info captured for this menu, not from
				// the list row.
				add2Cart(baseInfo.ShopID,baseInfo.ItemID,color,size,count);
			}
		});
		menu.show(mRootView);
		ScaleAnimation sa = new ScaleAnimation(1.0F, 0.8F, 1.0F, 0.8F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        sa.setFillAfter(true);
        sa.setDuration(400);
        mRootView.startAnimation(sa);
	}
}
