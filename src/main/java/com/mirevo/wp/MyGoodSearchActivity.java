/*
 * Searches the signed-in seller's own items and lets the user open, edit, share, consult on,
 * browse or take each one off the shelf. A search keyword from the editor goes through search() to
 * the "shop/agent/getmyitems" request. Every request is built by one HttpRequestHelper with this
 * activity as listener, and the callbacks route on the method string. mEditItem and mDeleteItem
 * remember which row a pending detail or off-shelf request is for, so they must be set before that
 * request is posted. An upload broadcast receiver is registered in onCreate and unregistered in
 * onDestroy; it drives the upload progress bar and inserts or updates uploaded items in the same
 * adapter.
 */
package com.mirevo.wp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.library.controls.AutoCompleteTextViewEx;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.controls.ShareMenu;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListViewEx;
import com.mirevo.library.helper.DisplayUtil;
import com.mirevo.library.helper.ImageUrlExtends;
import com.mirevo.wp.adapter.GoodSearchAdapter;
import com.mirevo.wp.adapter.ShopCategoryDetailAdapter;
import com.mirevo.wp.api.HttpRequestHelper;
import com.mirevo.wp.api.HttpRequestListener;
import com.mirevo.wp.broadcast.UploadItemBroadcastReceiver;
import com.mirevo.wp.common.ChatHelper;
import com.mirevo.wp.common.Const;
import com.mirevo.wp.common.MirevoShare;
import com.mirevo.wp.common.WXHelper;
import com.mirevo.wp.model.ItemShopInfo;
import com.mirevo.wp.model.ShopItemListModel;
import com.mirevo.wp.model.ShopItemListResultModel;
import com.mirevo.wp.model.ShopItemModel;
import com.mirevo.wp.model.UpdateItem;
import com.mirevo.wp.provider.ItemInfoProvider;
import com.mirevo.wp.service.UploadItemService2;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements each listener interface itself, so clicks, editor actions, HTTP callbacks, adapter
 * row operations and list row clicks all arrive at this one instance and share its fields.
 */
public class MyGoodSearchActivity extends FragmentActivity implements View.OnClickListener,
		HttpRequestListener, TextView.OnEditorActionListener,
		ShopCategoryDetailAdapter.IGoodItemOperateListener, AdapterView.OnItemClickListener {
	/**
	 * EXTRA_PLACEHOLDER_TEXT, when present in the launching intent, replaces the default hint of
	 * the search box in initView.
	 */
	public static final String EXTRA_FROM_CLASS = "EXTRA_FROM_CLASS", EXTRA_PLACEHOLDER_TEXT = "PlaceholderText";
	private GoodSearchAdapter mAdapter;
	private AutoCompleteTextViewEx mEtInput;
	private PullToRefreshListViewEx mRefreshListView;
	/**
	 * One helper builds every request here; the activity is passed as listener, so results come
	 * back through onRequestSuccess, onRequestFail or onRequestExp, tagged with the method string.
	 */
	private HttpRequestHelper mRequestHelper = new HttpRequestHelper();
	/**
	 * Created lazily in onRequestStart and dismissed by each completion callback.
	 */
	private LoadingDialog mLoadingDialog;

	// --------------- Data Field ----------------
	private List<ShopItemListModel> mShopItemListModels;
	/**
	 * Last search response; its data list becomes the adapter's rows.
	 */
	private ShopItemListResultModel mShopItemListResultModel;
	/**
	 * Row whose detail is being fetched; the getitemdetail branch of onRequestSuccess reads its ID
	 * and first shop info.
	 */
	private ShopItemListModel mEditItem;
	/**
	 * Row sent to offShelfItems; the success branch removes the adapter row with the same ID.
	 */
	private ShopItemListModel mDeleteItem;
	/**
	 * Registered in initUploadItemReceiver and unregistered in onDestroy.
	 */
	private UploadItemBroadcastReceiver mUploadItemReceiver;
	// ---------------
	private View mLayoutUploadProgress;
	private TextView mTvUploadProgress, mTvWaitUploadNum;
	private ImageView mIvUploadCover;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before initView, whose findViewById calls need this layout inflated.
		setContentView(R.layout.activity_search);

		// Assigns mRefreshListView, which the adapter setup below needs.
		initView();

		mAdapter = new GoodSearchAdapter(this);
		mAdapter.setIGoodItemOperateListener(this);
		mRefreshListView.setAdapter(mAdapter);

		// Runs after mAdapter exists, because the uploadSuccess callback adds or updates rows in
		// it.
		initUploadItemReceiver();
	}

	private void initView() {
		View header = findViewById(R.id.header);
		header.findViewById(R.id.iv_back).setOnClickListener(this);
		mEtInput = (AutoCompleteTextViewEx) header.findViewById(R.id.et_search);
		// Falls back to the fixed "search goods" hint when the launcher passes no placeholder
		// text.
		mEtInput.setHint(getIntent().hasExtra(EXTRA_PLACEHOLDER_TEXT) ? getIntent().getStringExtra(EXTRA_PLACEHOLDER_TEXT) : "搜索商品");
		mEtInput.setOnEditorActionListener(this);
		mRefreshListView = (PullToRefreshListViewEx) findViewById(android.R.id.list);
		// This text is displayed when showEmptyView is called after an empty search.
		mRefreshListView.setEmptyViewText("没有搜索结果哦");
		mRefreshListView.setOnItemClickListener(this);

		mLayoutUploadProgress = findViewById(R.id.layout_upload_progress);
		mLayoutUploadProgress.setOnClickListener(this);
		mTvWaitUploadNum = (TextView) mLayoutUploadProgress.findViewById(R.id.tv_wait_upload);
		mIvUploadCover = (ImageView) mLayoutUploadProgress.findViewById(R.id.iv_upload_cover);
		mTvUploadProgress = (TextView) mLayoutUploadProgress.findViewById(R.id.tv_upload_progress);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		// Tapping the upload bar opens the full upload list.
		case R.id.layout_upload_progress:
			Intent progressIntent = new Intent(this, UploadListActivity.class);
			startActivity(progressIntent);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the keyboard search action triggers anything; a blank box shows a toast asking for
		// a keyword instead of sending a request.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			String key = v.getText().toString();
			if (!TextUtils.isEmpty(key)) {
				search(key);
			} else {
				ViewHub.showShortToast(getApplicationContext(), "请输入关键字");
			}
		}
		// Returning false leaves the event unconsumed, so the framework still applies its default
		// handling.
		return false;
	}

	/**
	 * Fetches only page 1 with up to 100 items, newest first by creation date and without
	 * pinned-first ordering; no further pages are requested here.
	 */
	private void search(String key) {
		HttpRequestHelper.HttpRequest r = mRequestHelper.getRequest(this.getApplicationContext(),
				"shop/agent/getmyitems", this);
		r.addParam("PageIndex", "1");
		r.addParam("PageSize", "100");
		r.addParam("keyword", key);
		r.addParam("topDescSort", "false");
		r.addParam("createDateDescSort", "true");
		r.setConvert2Class(ShopItemListResultModel.class);
		r.doPost();
	}

	@Override
	public void onRequestStart(String method) {
		// A dialog already on screen is reused with only its message changed, so overlapping
		// requests share one dialog; otherwise a new one is made.
		if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
			mLoadingDialog = new LoadingDialog(this);
		}
		// A method not listed below shows the dialog with an empty message.
		String loadText = "";
		if ("shop/agent/getmyitems".equals(method)) {
			loadText = "正在搜索商品...";
		} else if ("shop/agent/offShelfItems".equals(method)) {
			loadText = "正在删除商品...";
		} else if ("shop/agent/getitemdetail".equals(method)) {
			loadText = "正在获取商品信息...";
		}
		mLoadingDialog.setMessage(loadText);
		mLoadingDialog.show();
	}

	@Override
	public void onRequestSuccess(String method, Object object) {
		mLoadingDialog.dismiss();
		Log.i(getClass().getSimpleName(), "onRequestSuccess :" + method);

		// Routing depends on these strings matching exactly those passed to getRequest.
		if ("shop/agent/getmyitems".equals(method)) {
			mRefreshListView.onRefreshComplete();
			mShopItemListResultModel = (ShopItemListResultModel) object;
			// A null response, a null list and an empty list all take the else branch, which
			// installs an empty list so stale results are cleared before the empty view shows.
			if (mShopItemListResultModel != null && mShopItemListResultModel.getDatas() != null
					&& mShopItemListResultModel.getDatas().size() > 0) {
				mShopItemListModels = mShopItemListResultModel.getDatas();
				mAdapter.setData(mShopItemListModels);
				mAdapter.notifyDataSetChanged();
			} else {
				mShopItemListModels = new ArrayList<>();
				Log.i(getClass().getSimpleName(), "data empty !!!!!!!!!");
				mAdapter.setData(mShopItemListModels);
				mAdapter.notifyDataSetChanged();
				mRefreshListView.showEmptyView();
			}
		} else if ("shop/agent/getitemdetail".equals(method)) {
			// The editor receives the fetched detail; when the list row has shop info, the first
			// entry's user id and name are copied onto it first.
			ShopItemModel result = (ShopItemModel) object;
			Intent productIntent = new Intent(getApplicationContext(), UploadItemActivity.class);
			productIntent.putExtra("itemID", mEditItem.getID());

			if (mEditItem.getItemShopInfo() != null && mEditItem.getItemShopInfo().length > 0) {
				ItemShopInfo shopInfo = mEditItem.getItemShopInfo()[0];
				int userId = shopInfo.getUserId();
				result.setUserId(userId);
				result.setUserName(shopInfo.getUserName());
			}
			productIntent.putExtra("itemData", result);

			startActivity(productIntent);
		} else if ("shop/agent/offShelfItems".equals(method)) {
			// Removes the first adapter row with the deleted item's ID directly from the adapter's
			// list, then notifies the adapter and broadcasts so MyItemsActivity can refresh its
			// own list.
			List<ShopItemListModel> mdata = mAdapter.getData();
			for (int i = 0; i < mdata.size(); i++) {
				if (mdata.get(i).getID() == mDeleteItem.getID()) {
					mdata.remove(i);
					break;
				}
			}
			mAdapter.notifyDataSetChanged();
			// update my item ui
			Intent serviceIntent = new Intent();
			serviceIntent.setAction(MyItemsActivity.MyItemsActivityDeledItemBroadcaseName);
			sendBroadcast(serviceIntent);
		}
	}

	@Override
	public void onRequestFail(String method, int statusCode, String msg) {
		// Failures only close the dialog; no message is shown and the list stays as it was.
		mLoadingDialog.dismiss();
	}

	@Override
	public void onRequestExp(String method, String msg) {
		mLoadingDialog.dismiss();
	}

	@Override
	public void shareToFriend(ShopItemListModel item) {
		// Each image is converted to a download-size URL before sharing to the WeChat timeline;
		// after sharing, the local share count is increased and the list refreshed so the count
		// shows. An item with no images only gets a toast.
		if (item.getImages() != null && item.getImages().length > 0) {
			List<String> imgUrls = new ArrayList<>();
			for (String fileUrl : item.getImages()) {
				imgUrls.add(ImageUrlExtends.getImageUrl(fileUrl, Const.DOWNLOAD_ITEM_SIZE));
			}
			WXHelper wxHelper = new WXHelper();
			// For intro "Bag" and price 99 the text is "Bag  ¥99", with two spaces before the
			// currency sign.
			String content = item.getIntroOrName() + "  ¥" + item.getRetailPrice();
			wxHelper.ShareToWXTimeLine(this, content, imgUrls, item.getItemUrl(), true);
			ItemInfoProvider.increaseShareCount(this, item.getID());
			mAdapter.notifyDataSetChanged();
		} else {
			ViewHub.showShortToast(getApplicationContext(), "商品没有任何图片可分享");
		}

	}

	@Override
	public void editItem(ShopItemListModel item) {
		// The editor opens only after the detail request succeeds, in onRequestSuccess.
		getItemDetail(item);
	}

	@Override
	public void share(ShopItemListModel item) {
		MirevoShare share = new MirevoShare(this, item);
		share.show();
	}

	@Override
	public void showMenu(View v, final ShopItemListModel item) {
		// Source type 1 gets only delete; types 2 and 3 get consult, delete and browse original,
		// in that order; any other type gets an empty menu.
		final int itemSourceType = item.getItemSourceType();
		ShareMenu shareMenu = new ShareMenu(this);
		if (itemSourceType == 1) {
			shareMenu.addMenuItem(new ShareMenu.ShareMenuItem("删除"));
		} else if (itemSourceType == 2 || itemSourceType == 3) {
			shareMenu.addMenuItem(new ShareMenu.ShareMenuItem("咨询"));
			shareMenu.addMenuItem(new ShareMenu.ShareMenuItem("删除"));
			shareMenu.addMenuItem(new ShareMenu.ShareMenuItem("浏览原商品"));
		}
		shareMenu.setMenuItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions map to the order of addMenuItem calls above, so reordering the menu
				// requires changing these cases too.
				if (itemSourceType == 1) {
					switch (position) {
					case 0: // 删除
						// For type 1, deletion waits for an OK in the confirmation dialog; the
						// type 2 and 3 delete at position 1 below posts at once.
						ViewHub.showOkDialog(MyGoodSearchActivity.this, "提示",
								"确定要删除该商品吗？", "确定", "取消", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										deleteItem(item);
									}
								});
						break;

					default:
						break;
					}
				} else {
					switch (position) {
					case 0: // 咨询
						// Consult uses the first shop info entry; the referenced item is the
						// source ID for type 3 and the parent ID for type 2, the same rule used by
						// browse original.
						ItemShopInfo shopInfo = item.getItemShopInfo()[0];
						ShopItemModel shopItem = new ShopItemModel();
						shopItem.setUserId(shopInfo.getUserId());
						shopItem.setName(shopInfo.getUserName());
						shopItem.setItemID(itemSourceType == 3 ? item.getSourceID() : item
								.getParentID());
						ChatHelper.chat(MyGoodSearchActivity.this, shopInfo.getUserId(),
								shopInfo.getUserName(), shopItem, item.getApplyStatuID());
						break;
					case 1: // 删除
						deleteItem(item);
						break;
					case 2: // 浏览原商品
						Intent intent = new Intent(getApplicationContext(),
								ItemDetailsActivity.class);
						intent.putExtra(ItemDetailsActivity.EXTRA_ID, (itemSourceType == 3 ? item.getSourceID()
								: item.getParentID()));
						startActivity(intent);
						break;
					default:
						break;
					}
				}
			}
		});
		shareMenu.show(v);
	}

	private void getItemDetail(ShopItemListModel item) {
		// Stored before posting so the success handler knows which row's shop info to attach.
		mEditItem = item;
		HttpRequestHelper.HttpRequest r = mRequestHelper.getRequest(this, "shop/agent/getitemdetail", this);
		r.addParam("id", item.getID() + "");
		r.setConvert2Class(ShopItemModel.class);
		r.doPost();
	}

	private void deleteItem(ShopItemListModel item) {
		mDeleteItem = item;
		HttpRequestHelper.HttpRequest r = mRequestHelper.getRequest(this, "shop/agent/offShelfItems", this);
		// The ids parameter receives this single ID as a string.
		r.addParam("ids", item.getID() + "");
		r.doPost();
	}

	private void initUploadItemReceiver() {
		mUploadItemReceiver = new UploadItemBroadcastReceiver();
		IntentFilter uploadIntentFilter = new IntentFilter();
		uploadIntentFilter.addAction(UploadItemBroadcastReceiver.ACTION);
		mUploadItemReceiver.setListener(new UploadItemBroadcastReceiver.Listener() {
			@Override
			public void notifyPreUpload(int waitUploadNum) {
				super.notifyPreUpload(waitUploadNum);
				// The bar appears only when at least one upload is pending; zero leaves it as it
				// is.
				if (waitUploadNum > 0) {
					mLayoutUploadProgress.setVisibility(View.VISIBLE);
					mTvWaitUploadNum.setText(String.format(
							getString(R.string.wait_upload_num), waitUploadNum));
				}
			}

			@Override
			public void uploadStarted(ShopItemModel item, int waitUploadNum) {
				mLayoutUploadProgress.setVisibility(View.VISIBLE);
				// The cover is the first image; a path that exists on disk loads from the file,
				// anything else is treated as a remote image and resolved through getImageUrl at
				// size 2, resized to 36 dp converted to pixels.
				String url = item.getImages()[0];

				int size = DisplayUtil.dip2px(getApplicationContext(), 36);
				File localPicFile = new File(url);
				RequestCreator rc;
				if (localPicFile.exists()) {
					rc = Picasso.with(getApplicationContext()).load(new File(url));
				} else {
					rc = Picasso.with(getApplicationContext()).load(
							ImageUrlExtends.getImageUrl(url, 2));
				}
				rc.placeholder(R.drawable.empty_photo).resize(size, size).into(mIvUploadCover);

				mTvUploadProgress.setText("0%");
				// Zero or fewer waiting uploads clears the waiting text rather than showing a
				// count.
				if (waitUploadNum <= 0) {
					mTvWaitUploadNum.setText("");
				} else {
					mTvWaitUploadNum.setVisibility(View.VISIBLE);
					String waitUploadNumStr = getString(R.string.wait_upload_num);
					mTvWaitUploadNum.setText(String.format(waitUploadNumStr, waitUploadNum));
				}
			}

			@Override
			public void updateProgress(ShopItemModel item) {
				String progressStr = item.getUploadProgressStr();
				mTvUploadProgress.setText(String.format(getString(R.string.uploading_item),
						progressStr + "%"));
			}

			@Override
			public void notifyNetwork(boolean isNetworkAvailable) {
				if (!isNetworkAvailable) {
					mTvUploadProgress.setText("网络不可用,上传暂停");
				}
			}

			@Override
			public void uploadSuccess(ShopItemListModel item) {
				// Newly added items go to the top of the list; edited items are updated in place.
				if (item.isIsAdd()) {
					mAdapter.add(item, 0);
					mAdapter.notifyDataSetChanged();
				} else {
					mAdapter.update(item);
				}
			}

			@Override
			public void uploadedAll(int errorUploadNum) {
				// The bar hides only when nothing failed; otherwise it stays visible with the
				// failed count and the progress text cleared.
				if (errorUploadNum <= 0) {
					mLayoutUploadProgress.setVisibility(View.GONE);
				} else {
					mLayoutUploadProgress.setVisibility(View.VISIBLE);
					mTvUploadProgress.setText("");
					mTvWaitUploadNum.setText(String.format(
							getString(R.string.upload_failed_num), errorUploadNum));
				}
			}

			@Override
			public void updateWaitUploadNum(int waitUploadNum) {
				mTvWaitUploadNum.setVisibility(View.VISIBLE);
				String waitUploadNumStr = getString(R.string.wait_upload_num);
				mTvWaitUploadNum.setText(String.format(waitUploadNumStr, waitUploadNum));
			}

			@Override
			public void uploadFailed(ShopItemModel item) {
				super.uploadFailed(item);
			}
		});
		// Registered before the service starts so broadcasts the service sends early reach this
		// receiver.
		registerReceiver(mUploadItemReceiver, uploadIntentFilter);
		Intent service = new Intent(this, UploadItemService2.class);
		Log.i("test", "MyItemsActivity.UploadItemService2");
		startService(service);
	}

	@Override
	protected void onDestroy() {
		// Null only if onCreate did not reach initUploadItemReceiver, in which case nothing was
		// registered.
		if (mUploadItemReceiver != null) {
			unregisterReceiver(mUploadItemReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads the row through the list view's own adapter, so the position is interpreted by
		// whichever adapter the list holds; the details screen gets both the ID and an UpdateItem
		// built from the row.
		ShopItemListModel item = (ShopItemListModel) parent.getAdapter().getItem(position);
		Intent intent = new Intent(getApplicationContext(), ItemDetailsActivity.class);
		intent.putExtra(ItemDetailsActivity.EXTRA_ID, item.getID());
		UpdateItem updateItem = ShopItemListModel.toUpdateItem(item);
		intent.putExtra(ItemDetailsActivity.EXTRA_UPDATE_ITEM, updateItem);
		startActivity(intent);
	}

}
