/*
 * Shows the seller's own item list as a paged pull-to-refresh list. Above the list sit a header
 * with shop details and counters, two copies of the sort and filter bar, and a strip that shows
 * upload progress. LoadDataTask fills itemList: it shows the cached page, fetches the page from
 * the server, rewrites the cache and puts queued uploads first, and updateListView then hands the
 * list to MyItemsAdapter. LoadCustomDataTask runs on each resume, stores counters in SpManager and
 * re-renders the header. Receivers and the event bus are registered in onCreate and released in
 * onDestroy, and the category menu goes through the HttpRequestHelper callbacks at the end.
 */
package com.mirevo.wp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.google.gson.reflect.TypeToken;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListView;
import com.mirevo.library.helper.DisplayUtil;
import com.mirevo.library.helper.ImageUrlExtends;
import com.mirevo.wp.adapter.MyItemsAdapter;
import com.mirevo.wp.api.AccountAPI;
import com.mirevo.wp.api.ApiHelper;
import com.mirevo.wp.api.BuyOnlineAPI;
import com.mirevo.wp.api.HttpRequestHelper;
import com.mirevo.wp.broadcast.ConnectionChangeReceiver;
import com.mirevo.wp.broadcast.UploadItemBroadcastReceiver;
import com.mirevo.wp.common.ShopCategoryCacheManager;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.controls.GoodCategoryMenu;
import com.mirevo.wp.db.ItemListsDBHelper;
import com.mirevo.wp.db.UploadItemDBHelper;
import com.mirevo.wp.eventbus.BusEvent;
import com.mirevo.wp.model.Agent;
import com.mirevo.wp.model.ItemShopCategory;
import com.mirevo.wp.model.MyDataStatisticsModel;
import com.mirevo.wp.model.ShopItemListModel;
import com.mirevo.wp.model.ShopItemListResultModel;
import com.mirevo.wp.model.ShopItemModel;
import com.mirevo.wp.model.UpdateItem;
import com.mirevo.wp.service.UploadItemService2;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的商铺主界面
 */
public class MyItemsActivity extends BaseActivity2 implements View.OnClickListener,
        PullToRefreshListView.OnLoadMoreListener,
        AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener, AdapterView.OnItemSelectedListener {

    /**
     * Tag for the log entries written by both tasks and by the category menu.
     */
    private static final String TAG = "MyitemActivity";
    /**
     * Actions that MyBroadcast handles. Depending on the action, the list reloads, the banner or
     * logo reloads, or the list scrolls back to the top.
     */
    public static String MyItemsActivityReloadBroadcaseName = "com.mirevo.wp.MyItemsActivity.reload";
    public static String MyItemsActivityDeledItemBroadcaseName = "com.mirevo.wp.MyItemsActivity.delItem";
    public static String MyItemsActivityChangeBannerBroadcaseName = "com.mirevo.wp.MyItemsActivity.changeBanner";
    public static String MyItemsActivityChangeLogoBroadcaseName = "com.mirevo.wp.MyItemsActivity.changeLogo";

    /**
     * ACTION_UPLOAD_FAILED carries EXTRA_UPLOAD_TIME, which is compared with each row's
     * getCreateDateStr to find the row of the failed upload.
     */
    public static final String ACTION_UPLOAD_FAILED = "ACTION_UPLOAD_FAILED";
    public static final String ACTION_UPLOAD_NO_NETWORK = "ACTION_UPLOAD_NO_NETWORK";
    public static final String EXTRA_UPLOAD_TIME = "EXTRA_UPLOAD_TIME";

    private ConnectionChangeReceiver mConnectionChangeReceiver;
    /**
     * Request code passed to CategoryManagementActivity from the category menu.
     */
    protected static final int CODE_RESULT_CAT_MANEGE = 1500;// 分类管理
    /**
     * Reference to the activity, used as the Context inside anonymous listeners and inner tasks,
     * where a plain this would mean the inner object.
     */
    private MyItemsActivity vThis = this;
    private ItemListsDBHelper itemDBHelper;
    /**
     * Backing list that updateListView hands to the adapter. A refresh replaces the reference with
     * the server page, and load-more appends to it.
     */
    private List<ShopItemListModel> itemList = null;

    private PullToRefreshListView pullRefreshListView;
    private MyItemsAdapter mAdapter;
    /**
     * One-based page number that LoadDataTask reads when it runs. bindItemData sets or advances it
     * before the task starts, and a failed load-more steps it back.
     */
    private int mPageIndex = 1;
    /**
     * Page size sent with every list request.
     */
    private final int PAGE_SIZE = 20;
    private MyBroadcast mybroadcast;
    private View emptyView;
    private View headview;
    private TextView itemCountsBtnText;
    private TextView vendorCountsBtnText;
    private TextView agentCountsBtnText;
    private TextView fansBtnText;
    private ImageView shopLogoImg;
    private ImageView bannerImg;
    private TextView shopNameTV;
    private TextView userNameTV;

    /**
     * True while a LoadDataTask is working in the background; onPreExecute skips the cached-page
     * preview while it is set.
     */
    private boolean isTasking = false;

    private View mLayoutUploadProgress;
    private TextView mTvWaitUploadNum;
    private TextView mTvUploadProgress;
    private ImageView mIvUploadCover;

    /**
     * Result of the category request handled in onRequestSuccess, kept apart from itemList.
     */
    private List<ShopItemListModel> mShopItemListModels;
    private ShopItemListResultModel mShopItemListResultModel;
    private UploadItemBroadcastReceiver mUploadItemReceiver;
    private TextView mTvFans;
    private TextView mTvAgent;
    /**
     * Red-dot flags that LoadCustomDataTask sets when the newest fan or agent-apply time from the
     * server differs from the stored one. They are cleared in onClick when the matching screen is
     * opened.
     */
    private boolean mHasNewFans, mHasNewAgentApply;
    /**
     * Keeps onResume from starting a second statistics load while one is still running.
     */
    private boolean mIsLoadingSatics;
    /**
     * Newest follow and apply times from the server, written to SpManager on click so the next
     * comparison finds them equal.
     */
    private String mNewFollowDate, mNewApplyTime;

    /**
     * Request codes for the screens this activity opens with startActivityForResult.
     */
    public static final int REQUEST_UPLOAD_ITEM = 5;// 新增商品
    public static final int REQUEST_UPDATE_MY_ITEM = 6;// 修改商品
    public static final int REQUEST_TO_SETTING = 7;// 微铺设置
    public static final int REQUEST_CATEGORY_DETAIL = 9;// 商品管理

    /**
     * mLayoutSortBar is the floating copy in the activity layout and mHeaderSortBar the copy added
     * as a list header. Both use the same IDs for tv_sort, iv_category and sp_properties, so
     * onClick treats them alike.
     */
    private View mLayoutSortBar;
    private View mHeaderSortBar;
    private Spinner mSpAttrs;
    private Spinner mSpAttrs1;
    /**
     * Sent as createDateDesc; tapping tv_sort flips it and forces a refresh.
     */
    private boolean mIsItemCreateDateDesc = true;// 按创建时间排序
    /**
     * Reassigned in initHeadView, so after setup it points at the category button of the in-list
     * header.
     */
    private View mHeaderCategory;
    private HttpRequestHelper mRequestHelper = new HttpRequestHelper();
    /**
     * Makes the first category tap in this activity fetch from the server even when a cached list
     * exists; onRequestStart clears it.
     */
    private boolean mIsFirst = true;
    /**
     * Promotion filters chosen in onItemSelected and sent with each page request; at most one of
     * them is true.
     */
    private boolean mIsItemTop;
    private boolean mIsItemOnSale;
    /**
     * Default bus, registered sticky in onCreate and unregistered in onDestroy.
     */
    private EventBus mEventBus = EventBus.getDefault();
    private static final int REQUEST_UPLOAD_LIST = 8;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: initView creates mAdapter and starts the first LoadDataTask, and the
        // connectivity listener below calls mAdapter. The adapter therefore has to exist before
        // any network broadcast arrives.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_items);
        // A sticky registration delivers the most recent BusEvent at once. An upload request
        // posted before this screen opened still reaches onEventMainThread and starts the service.
        mEventBus.registerSticky(this);
        itemDBHelper = ItemListsDBHelper.getInstance(vThis);
        initView();

        mybroadcast = new MyBroadcast();
        mConnectionChangeReceiver = new ConnectionChangeReceiver();
        mConnectionChangeReceiver.setListener(new ConnectionChangeReceiver.Listener() {

            @Override
            public void onChange(boolean isConnectioned) {
                // A connectivity change flips the adapter's network flag and redraws the rows.
                mAdapter.setNetWorkAvailable(isConnectioned);
                mAdapter.notifyDataSetChanged();
            }
        });
        // One filter covers every custom action that MyBroadcast handles.
        IntentFilter myintentFilter = new IntentFilter();
        myintentFilter.addAction(MyItemsActivityReloadBroadcaseName);
        myintentFilter.addAction(MyItemsActivityDeledItemBroadcaseName);
        myintentFilter.addAction(MyItemsActivityChangeBannerBroadcaseName);
        myintentFilter.addAction(MyItemsActivityChangeLogoBroadcaseName);
        myintentFilter.addAction(ACTION_UPLOAD_FAILED);
        myintentFilter.addAction(ACTION_UPLOAD_NO_NETWORK);
        registerReceiver(mybroadcast, myintentFilter);

        registerReceiver(mConnectionChangeReceiver, new IntentFilter(
                ConnectionChangeReceiver.ACTION_NETWORK_CHANGED));

        // Registers the upload listener and starts the upload service, once all views exist.
        initUploadItemReceiver();
    }

    /**
     * Connects upload broadcasts to the progress strip and to the list rows. The receiver is
     * registered before startService, so broadcasts the service sends right after starting are not
     * missed.
     */
    private void initUploadItemReceiver() {
        mUploadItemReceiver = new UploadItemBroadcastReceiver();
        IntentFilter uploadIntentFilter = new IntentFilter();
        uploadIntentFilter.addAction(UploadItemBroadcastReceiver.ACTION);
        mUploadItemReceiver.setListener(new UploadItemBroadcastReceiver.Listener() {
            @Override
            public void notifyPreUpload(int waitUploadNum) {
                super.notifyPreUpload(waitUploadNum);
                // The strip is shown only when something is waiting; a count of zero leaves its
                // visibility as it was.
                if (waitUploadNum > 0) {
                    mLayoutUploadProgress.setVisibility(View.VISIBLE);
                    mTvWaitUploadNum.setText(String.format(getString(R.string.wait_upload_num), waitUploadNum));
                }
            }

            @Override
            public void uploadStarted(ShopItemModel item, int waitUploadNum) {
                mLayoutUploadProgress.setVisibility(View.VISIBLE);
                // The item needs at least one image, and the first path is the cover. A path that
                // exists on disk loads from the file; any other path is treated as a server image
                // and built with ImageUrlExtends at size 2.
                String url = item.getImages()[0];
                // 显示封面
                int size = DisplayUtil.dip2px(vThis, 36);
                RequestCreator rc;
                File localPicFile = new File(url);
                if (localPicFile.exists()) {
                    rc = Picasso.with(vThis).load(new File(url));
                } else {
                    rc = Picasso.with(vThis).load(ImageUrlExtends.getImageUrl(url, 2));
                }
                rc.placeholder(R.drawable.empty_photo).resize(size, size).into(mIvUploadCover);
                // 进度清零
                mTvUploadProgress.setText("0%");
                // A waiting count of zero or less clears the counter text; a positive count shows
                // it through wait_upload_num.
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
                // A progress string of "45" is shown as "45%" inside the uploading_item format.
                String progressStr = item.getUploadProgressStr();
                mTvUploadProgress.setText(String.format(getString(R.string.uploading_item), progressStr + "%"));
            }

            @Override
            public void notifyNetwork(boolean isNetworkAvailable) {
                // Only losing the network changes the text; when the network returns, the text
                // stays until the next updateProgress.
                if (!isNetworkAvailable) {
                    mTvUploadProgress.setText("网络不可用,上传暂停");
                }
            }

            @Override
            public void uploadSuccess(ShopItemModel item) {
                // the queue row of the sent item gives way to the item itself, which follows
                for (ShopItemListModel row : mAdapter.getData()) {
                    // Only the first row with a matching create date is removed. The loop breaks
                    // right after remove, because continuing a for-each over a list changed in
                    // place throws ConcurrentModificationException.
                    if (row.getCreateDateStr().equals(item.getCreateDate())) {
                        mAdapter.getData().remove(row);
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }

            @Override
            public void uploadSuccess(ShopItemListModel item) {
                // A new item goes to the top of the list; an edited item replaces its existing row
                // through the adapter's update.
                if (item.isIsAdd()) {
                    mAdapter.add(item, 0);
                    mAdapter.notifyDataSetChanged();
                } else {
                    mAdapter.update(item);
                }
            }

            @Override
            public void uploadedAll(int errorUploadNum) {
                // With zero failures the strip is hidden. With 2 failures it stays visible, the
                // percentage is cleared and upload_failed_num is shown with 2.
                if (errorUploadNum <= 0) {
                    mLayoutUploadProgress.setVisibility(View.GONE);
                } else {
                    mLayoutUploadProgress.setVisibility(View.VISIBLE);
                    mTvUploadProgress.setText("");
                    mTvWaitUploadNum.setText(String.format(getString(R.string.upload_failed_num), errorUploadNum));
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
                // Nothing is added to the base listener's failure handling.
                super.uploadFailed(item);
            }
        });
        registerReceiver(mUploadItemReceiver, uploadIntentFilter);
        // The upload service is started each time this activity is created.
        Intent service = new Intent(vThis, UploadItemService2.class);
        Log.i("test", "MyItemsActivity.UploadItemService2");
        startService(service);
    }

    /**
     * Receives bus events on the main thread, and only REQUEST_UPLOAD_ITEM has an effect. Calling
     * startService on a service that is already running sends it another start command instead of
     * creating a second instance, so newly queued items get picked up.
     */
    public void onEventMainThread(BusEvent event) {
        switch (event.id) {
            case REQUEST_UPLOAD_ITEM: {
                Intent service = new Intent(vThis, UploadItemService2.class);
                startService(service);
            }
            break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration made in onCreate. The upload and connectivity receiver
        // references are set to null after unregistering, so a repeated call skips them.
        super.onDestroy();
        mEventBus.unregister(this);
        unregisterReceiver(mybroadcast);
        if (mConnectionChangeReceiver != null) {
            unregisterReceiver(mConnectionChangeReceiver);
            mConnectionChangeReceiver = null;
        }
        if (mUploadItemReceiver != null) {
            unregisterReceiver(mUploadItemReceiver);
            mUploadItemReceiver = null;
        }
    }

    private void initItemAdapter() {
        // itemList is created here so that onPreExecute and onLoadMore can use it before the first
        // load ends. The adapter starts without data and receives itemList through updateListView.
        if (itemList == null) {
            itemList = new ArrayList<ShopItemListModel>();
        }
        mAdapter = new MyItemsAdapter(vThis);
        pullRefreshListView.setAdapter(mAdapter);
    }

    /**
     * 隐藏内容为空提示（参数当前未使用）
     */
    private void showEmptyView(boolean show, String msg) {
        emptyView.setVisibility(View.GONE);
    }

    /**
     * 初始化页面
     */
    private void initView() {


        emptyView = findViewById(R.id.home_layout_empty);

        setTitle("我的微铺");
        setRightText("添加");
        showRight(true);

        // The floating bar's spinner has to be found here, because initSpinner, called from
        // initHeadView, gives an adapter to both spinners.
        mLayoutSortBar = findViewById(R.id.lv_header);
        mLayoutSortBar.findViewById(R.id.tv_sort).setOnClickListener(this);
        mHeaderCategory = mLayoutSortBar.findViewById(R.id.iv_category);
        mHeaderCategory.setOnClickListener(this);
        // 商品促销属性(置顶/特价)
        mSpAttrs1 = (Spinner) mLayoutSortBar.findViewById(R.id.sp_properties);

        pullRefreshListView = (PullToRefreshListView) findViewById(R.id.homedetail_pull_refresh_listview_myitems);
        // The pull gesture is off. Refreshes start through pull2RefreshManually, onRefresh and
        // bindItemData, and scrolling to the end loads more.
        pullRefreshListView.setCanLoadMore(true);
        pullRefreshListView.setCanRefresh(false);
        pullRefreshListView.setMoveToFirstItemAfterRefresh(false);
        pullRefreshListView.setOnRefreshListener(this);
        pullRefreshListView.setOnLoadListener(this);
        pullRefreshListView.setOnScrollListenter(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The floating sort bar shows once the first visible position is past 1 and hides
                // at positions 0 and 1.
                if (firstVisibleItem > 1) {
                    mLayoutSortBar.setVisibility(View.VISIBLE);
                } else {
                    mLayoutSortBar.setVisibility(View.GONE);
                }
            }
        });
        // Headers are added before setAdapter is called in initItemAdapter, because on older
        // Android versions addHeaderView after setAdapter throws.
        initHeadView();
        initItemAdapter();
        showEmptyView(false, "");
        // Starts a refresh on page 1. Header counts show the values cached in SpManager until
        // LoadCustomDataTask replaces them on resume.
        loadData();

        initCustomViewData();
    }

    /**
     * 初始化列表头部
     */
    private void initHeadView() {
        // Builds the two list headers. The upload strip belongs to the activity layout, not to a
        // header.
        headview = View.inflate(this, R.layout.layout_my_items_head, null);
        // 添加HeaderView
        mHeaderSortBar = View.inflate(this, R.layout.layout_good_list_header, null);

        mLayoutUploadProgress = findViewById(R.id.layout_upload_progress);
        mLayoutUploadProgress.setOnClickListener(this);
        mTvWaitUploadNum = (TextView) mLayoutUploadProgress.findViewById(R.id.tv_wait_upload);
        mIvUploadCover = (ImageView) mLayoutUploadProgress.findViewById(R.id.iv_upload_cover);
        mTvUploadProgress = (TextView) mLayoutUploadProgress.findViewById(R.id.tv_upload_progress);
        // header
        mHeaderSortBar.findViewById(R.id.tv_sort).setOnClickListener(this);
        mHeaderCategory = mHeaderSortBar.findViewById(R.id.iv_category);
        mHeaderCategory.setOnClickListener(this);
        // 商品促销属性(置顶/特价)
        mSpAttrs = (Spinner) mHeaderSortBar.findViewById(R.id.sp_properties);
        initSpinner();

        headview.findViewById(R.id.head_share).setOnClickListener(this);
        headview.findViewById(R.id.head_preview).setOnClickListener(this);
        headview.findViewById(R.id.head_add_agent).setOnClickListener(this);

        shopNameTV = (TextView) headview.findViewById(R.id.my_item_head_shop_name);
        shopNameTV.setOnClickListener(this);
        shopNameTV.setText(SpManager.getShopName(vThis));

        userNameTV = (TextView) headview.findViewById(R.id.my_item_head_user_name);
        userNameTV.setOnClickListener(this);
        userNameTV.setText("微铺号:" + SpManager.getUserName(vThis));

        itemCountsBtnText = (TextView) headview.findViewById(R.id.my_item_head_item_counts_text);
        vendorCountsBtnText = (TextView) headview.findViewById(R.id.my_item_head_vendor_counts_text);
        agentCountsBtnText = (TextView) headview.findViewById(R.id.my_item_head_agent_counts_text);
        mTvAgent = (TextView) headview.findViewById(R.id.tv_agent);
        fansBtnText = (TextView) headview.findViewById(R.id.my_item_head_fans_text);
        mTvFans = (TextView) headview.findViewById(R.id.tv_fans);

        shopLogoImg = (ImageView) headview.findViewById(R.id.my_item_head_logo);
        shopLogoImg.setOnClickListener(this);
        bannerImg = (ImageView) headview.findViewById(R.id.my_item_head_banner);
        bannerImg.setOnClickListener(this);

        // The order of these calls fixes the header order: shop header first, then the sort bar.
        pullRefreshListView.addHeaderView(headview);
        pullRefreshListView.addHeaderView(mHeaderSortBar);
    }

    private void initSpinner() {
        // Both spinners share one adapter, so they offer the same three choices: position 0 means
        // no filter, 1 means top items and 2 means sale items, as onItemSelected expects.
        List<String> data = new ArrayList<String>();
        data.add("选择促销属性");
        data.add("置顶商品");
        data.add("特价商品");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.layout_my_items_head_spinner_item, data);
        adapter.setDropDownViewResource(R.layout.drop_down_item);
        mSpAttrs.setAdapter(adapter);
        mSpAttrs1.setAdapter(adapter);
        mSpAttrs1.setOnItemSelectedListener(this);
        mSpAttrs.setOnItemSelectedListener(this);
    }

    private void initCustomViewData() {
        // Fills the header from SpManager, once at start and again after LoadCustomDataTask stores
        // fresh numbers. An empty logo or banner leaves the current image in place.
        itemCountsBtnText.setText(SpManager.getAllitemcount(vThis) + "");
        vendorCountsBtnText.setText(SpManager.getAllvendorcount(vThis) + "");
        agentCountsBtnText.setText(SpManager.getAllagentcount(vThis) + "");
        fansBtnText.setText(SpManager.getFansNum(vThis) + "");
        String logo = SpManager.getShopLogo(this);
        if (!TextUtils.isEmpty(logo)) {
            String url = ImageUrlExtends.getImageUrl(logo, 8);
            Picasso.with(vThis).load(url)
                    .placeholder(R.drawable.empty_photo).into(shopLogoImg);
        }
        String banner = SpManager.getShopBanner(this);
        if (!TextUtils.isEmpty(banner)) {
            String url = ImageUrlExtends.getImageUrl(banner);
            Picasso.with(vThis).load(url)
                    .placeholder(R.drawable.empty_photo).into(bannerImg);
        }

        // Red dots are only added here; onClick removes them.
        if (mHasNewFans) {
            mTvFans.setCompoundDrawablePadding(DisplayUtil.dip2px(vThis, 4));
            mTvFans.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.red_ball, 0);
        }
        if (mHasNewAgentApply) {
            mTvAgent.setCompoundDrawablePadding(DisplayUtil.dip2px(vThis, 4));
            mTvAgent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.red_ball, 0);
        }
    }

    private void bindItemData(boolean isRefresh) {
        // Sets the page before the task starts: a refresh goes back to 1, and load-more moves to
        // the next page. After pages 1 and 2, load-more asks for 3; if that fails, onPostExecute
        // sets the page back to 2, so the next attempt asks for 3 again.
        if (isRefresh) {
            showEmptyView(false, "");
            mPageIndex = 1;
            new LoadDataTask(isRefresh)
                    .execute();
        } else {
            mPageIndex++;
            new LoadDataTask(isRefresh)
                    .execute();
        }
    }

    /**
     * 加载我的商品数据
     */
    private void loadData() {
        // Does not reset mPageIndex, which is still 1 at startup.
        new LoadDataTask(true)
                .execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_upload_progress:
                Intent progressIntent = new Intent(this, UploadListActivity.class);
                startActivity(progressIntent);
                break;
            case R.id.tv_sort: {
                // The icon shows the new direction: leaving descending order shows arrow_up, and
                // going back shows arrow_down. The manual refresh reloads from page 1 with the new
                // order.
                TextView tv = (TextView) v;
                int resId;
                if (mIsItemCreateDateDesc) {
                    resId = R.drawable.arrow_up;
                } else {
                    resId = R.drawable.arrow_down;
                }
                mIsItemCreateDateDesc = !mIsItemCreateDateDesc;
                tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
                pullRefreshListView.pull2RefreshManually();
            }
            break;
            case R.id.iv_category:
                // The cached categories are used once the first fetch in this activity has
                // started. Until then, the request's onRequestSuccess shows the menu and fills the
                // cache.
                List<ItemShopCategory> data = ShopCategoryCacheManager.getCachedCategory(getApplicationContext());
                if (data != null && !mIsFirst) {
                    showCategoryMenu(data);
                } else {
                    getShopCategory();
                }
                break;
            case R.id.my_item_head_banner:
            case R.id.my_item_head_logo:
            case R.id.my_item_head_shop_name:
            case R.id.my_item_head_user_name:
                // All four header views open shop settings; when that screen returns,
                // onActivityResult rereads the shop name.
                Intent settingIntent = new Intent(this, ShopLogoActivity.class);
                startActivityForResult(settingIntent, REQUEST_TO_SETTING);
                break;
            case R.id.head_preview:
                Intent previewIntent = new Intent(vThis, ItemPreviewActivity.class);
                // The preview address is built with the shop id as a subdomain.
                previewIntent.putExtra("url", "http://" + SpManager.getShopId(vThis) + ".shop.example");
                previewIntent.putExtra("name", SpManager.getShopName(vThis));
                startActivity(previewIntent);
                break;
            case R.id.head_share:
                // A stored flag decides whether an intro screen comes before sharing; the agent
                // button below works the same way.
                boolean showPre = SpManager.getShowPreShareShop(vThis);
                Intent intent;
                if (showPre) {
                    intent = new Intent(this, PreShareShopActivity.class);
                } else {
                    intent = new Intent(this, ShareActivity.class);
                }
                startActivity(intent);
                break;
            case R.id.head_add_agent:
                boolean showWhyRecruit = SpManager.getShowWhyRecruitAgent(vThis);
                Intent recruitIntent = new Intent();
                if (showWhyRecruit) {
                    recruitIntent.setClass(vThis, WhyRecruitAgentActivity.class);
                } else {
                    recruitIntent.setClass(vThis, RecruitAgentActivity.class);
                }
                startActivity(recruitIntent);
                break;
            case R.id.my_item_head_item_counts:
                Intent add_item_intent = new Intent(vThis, AddItemPreviousActivity.class);
                startActivityForResult(add_item_intent, REQUEST_UPLOAD_ITEM);
                break;
            case R.id.my_item_head_vendor_counts:
                toOtherActivity(VendorListActivity.class);
                break;
            case R.id.my_item_head_agent_counts:
                mHasNewAgentApply = false;
                // Stores the newest apply time before leaving, so the next statistics load finds
                // no difference and no dot comes back.
                SpManager.setAgentLastApplyTime(vThis, mNewApplyTime);
                mTvAgent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                toOtherActivity(AgentManageActivity.class);
                break;

            case R.id.my_item_head_fans:
                mHasNewFans = false;
                // Does the same for fans, then opens the agent screen on its fans view through
                // EXTRA_SHOW_FANS.
                SpManager.setFansLastAddTime(vThis, mNewFollowDate);
                mTvFans.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                startActivity(new Intent(vThis, AgentManageActivity.class).putExtra(AgentManageActivity.EXTRA_SHOW_FANS, true));
                break;
            case R.id.titlebar_btnLeft:
                finish();
                break;
            default:
                break;
        }
    }

    private void toOtherActivity(Class<?> cls) {
        Intent intent = new Intent(vThis, cls);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_TO_SETTING acts on any result code. Category detail reloads the list only after
        // a delete or a category change.
        switch (requestCode) {
            case REQUEST_TO_SETTING:
                shopNameTV.setText(SpManager.getShopName(this));
                break;
            case UpdateSharedItemActivity.REQUEST_CODE_UPDATE_WP_ITEM:
                if (data != null) {
                    UpdateItem item = (UpdateItem) data
                            .getSerializableExtra(UpdateSharedItemActivity.EXTRA_UPDATED_ITEM);
                    mAdapter.update(item);
                }
                break;
            case REQUEST_CATEGORY_DETAIL:
                if (resultCode == ItemCategoryDetailActivity.RESULT_DELETE_ITEM
                        || resultCode == ItemCategoryDetailActivity.RESULT_CHANGE_CATEGORY) {
                    bindItemData(true);
                }
                break;
        }
    }

    /**
     * 更新商品列表
     */
    private void updateListView() {
        // Passes the current itemList reference, which a refresh may have replaced. Both branches
        // of showEmptyView hide the empty view.
        mAdapter.setData(itemList);
        if (itemList.size() == 0) {
            showEmptyView(false, "");
        } else {
            showEmptyView(true, "");
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onRefresh() {
        bindItemData(true);
    }

    @Override
    public void onLoadMore() {
        bindItemData(false);
        // This size check runs right after the task starts, so it sees the list before the new
        // page arrives.
        if (itemList.size() == 0) {
            showEmptyView(true, "您还没有代理商家");
        } else {
            showEmptyView(false, "");
        }
    }

    /**
     * Loads one page in three steps: a cache preview on the main thread, the server fetch and
     * cache rewrite in the background, then the merge and redraw in onPostExecute. The background
     * step returns "OK" on success or the exception's message.
     */
    public class LoadDataTask extends AsyncTask<Void, Void, String> {
        private boolean mIsRefresh = false;
        private List<ShopItemListModel> mPage;

        public LoadDataTask(boolean isRefresh) {
            mIsRefresh = isRefresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isTasking) {
                // On a refresh the cached copy of page 1 is shown before the network call. An empty
                // or null cache result leaves the list untouched, and old rows are cleared only when
                // the cache actually has rows to replace them. Load-more appends the server page only.
                List<ShopItemListModel> resultList = itemDBHelper.GetMyItems(mPageIndex);
                if (resultList != null && mIsRefresh) {
                    if (resultList.size() != 0) {
                        if (mIsRefresh) {
                            itemList.clear();
                        }
                        itemList.addAll(resultList);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                showProgress(true);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Set on the worker thread and cleared in onPostExecute.
            isTasking = true;
            String status = "OK";
            List<ShopItemListModel> result;
            try {
                // Filters come from the sort and promotion fields as they are when the background
                // step runs.
                com.mirevo.wp.model.Params.GetMyItems filterParam = new com.mirevo.wp.model.Params.GetMyItems();
                filterParam.page = mPageIndex;
                filterParam.pageSize = PAGE_SIZE;
                filterParam.topDesc = mIsItemTop;
                filterParam.createDateDesc = mIsItemCreateDateDesc;
                filterParam.showShopInfo = true;
                filterParam.isOnSale = mIsItemOnSale;
                result = BuyOnlineAPI.getMyShopItems(vThis, filterParam);
                // The cached rows for this page are deleted before the new rows are written, so
                // the cache holds the latest server copy of each page.
                itemDBHelper.DeleteMyItem(mPageIndex);
                itemDBHelper.AddMyItems(result,
                        mPageIndex);
                // A refresh replaces the list reference with the server page, while load-more
                // keeps the page for onPostExecute to append on the main thread, where the adapter
                // reads the list. updateListView then passes the current reference to the adapter.
                if (mIsRefresh) {
                    itemList = result;
                    // items still in the upload queue lead the list, newest first
                    for (ShopItemModel queued : UploadItemDBHelper.getInstance(vThis).getAllUploadItems(vThis)) {
                        // Each queued item is inserted at index 0. A queue that returns A and then
                        // B produces B, A, followed by the server rows.
                        itemList.add(0, ShopItemListModel.fromUploadItem(queued));
                    }
                } else {
                    mPage = result;
                }


            } catch (Exception ex) {
                // Failures from the API, the cache or the upload queue all end here. Their message
                // becomes the status shown in a toast, or a fixed text when the message is null.
                Log.e(TAG, "获取款式列表发生异常");
                ex.printStackTrace();

                status = (ex.getMessage() == null ? "未知异常" : ex.getMessage());
            }
            return status;
        }

        @Override
        protected void onPostExecute(final String status) {
            isTasking = false;

            showProgress(false);

            if (mIsRefresh) {
                pullRefreshListView.onRefreshComplete();
            } else {
                pullRefreshListView.onLoadMoreComplete();
            }

            // mPage is set only by a successful load-more, so a refresh or a failure appends
            // nothing here.
            if (mPage != null) {
                itemList.addAll(mPage);
            }
            updateListView();
            if (itemList.size() == 0) {
                showEmptyView(true, "您还没有上传或者代理商品");
            } else {
                showEmptyView(false, "");
            }
            // A failed load-more steps the page back; a refresh stays on page 1.
            if (!status.equals("OK")) {
                if (!mIsRefresh) {
                    mPageIndex--;
                }

                // Statuses starting with "401" or "not_registered" also go to
                // ApiHelper.checkResult after the toast; any other failure only shows the toast.
                if (status.startsWith("401") || status.startsWith("not_registered")) {
                    Toast.makeText(vThis, status, Toast.LENGTH_LONG).show();
                    ApiHelper.checkResult(status, vThis);
                } else {
                    Toast.makeText(vThis, status, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Fetches shop statistics, stores the counts in SpManager and sets the new-fan and new-apply
     * flags. Under AsyncTask's threading rules, fields set in doInBackground are visible in
     * onPostExecute, where initCustomViewData reads them.
     */
    public class LoadCustomDataTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the background step starts and cleared in onPostExecute whatever the
            // result.
            mIsLoadingSatics = true;
        }

        @Override
        protected String doInBackground(Void... params) {
            String status;
            try {
                String cookie = SpManager.getCookie(vThis);
                MyDataStatisticsModel data = AccountAPI.getMyDataStatistics(cookie);
                int all_item = data.getItemCount();

                SpManager.setAllitemcount(vThis, all_item);
                int all_vendor = data.getSupplierCount();
                SpManager.setAllvendorcount(vThis, all_vendor);
                int all_agent = data.getAgentCount();
                SpManager.setAllagentcount(vThis, all_agent);
                Agent agent = data.getAgent();
                // Without an agent entry, the apply flag and time keep their earlier values.
                if (agent != null) {
                    mNewApplyTime = agent.getCreateDate();
                    String lastApplyTime = SpManager.getAgentLastApplyTime(vThis);
                    mHasNewAgentApply = !lastApplyTime.equals(mNewApplyTime);
                }

                int fansCount = data.getFansCount();
                SpManager.setFansNum(vThis, data.getFansCount());
                // With zero fans the newest fan is not read, and the fan flag keeps its earlier
                // value.
                if (fansCount > 0) {
                    String lastAddTime = SpManager.getFansLastAddTime(vThis);
                    mNewFollowDate = data.getFan().getFollowDate();
                    mHasNewFans = !lastAddTime.equals(mNewFollowDate);
                }
                status = "OK";
            } catch (Exception ex) {
                Log.e(TAG, "获取数据列表发生异常");
                ex.printStackTrace();

                status = (ex.getMessage() == null ? "未知异常" : ex.getMessage());
            }
            return status;
        }

        @Override
        protected void onPostExecute(final String status) {
            mIsLoadingSatics = false;
            // Only a successful load redraws the header.
            if (status.contains("OK")) {
                initCustomViewData();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The analytics pause call pairs with StatService.onResume below.
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        // Statistics reload every time the screen comes back to the front, unless an earlier load
        // is still running.
        if (!mIsLoadingSatics) {
            new LoadCustomDataTask().execute();
        }
    }

    /**
     * Handles the custom actions registered in onCreate; it runs on the main thread.
     */
    public class MyBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionStr = intent.getAction();

            if (actionStr.equals(MyItemsActivityDeledItemBroadcaseName)) {
                bindItemData(true);
            } else if (actionStr.equals(MyItemsActivityReloadBroadcaseName)) {
                // When the list is scrolled past position 1, a reload broadcast only jumps to the
                // top and resets the index. A reload at the top refreshes the list, so when the
                // user is far down, the first broadcast scrolls and a second one reloads.
                if (pullRefreshListView.mFirstItemIndex > 1) {
                    pullRefreshListView.requestFocusFromTouch();
                    pullRefreshListView.setSelection(0);
                    pullRefreshListView.mFirstItemIndex = 0;
                } else {
                    bindItemData(true);
                }
            } else if (actionStr.equals(MyItemsActivityChangeBannerBroadcaseName)) {
                String banner = SpManager.getShopBanner(vThis);
                if (!TextUtils.isEmpty(banner)) {
                    String url = ImageUrlExtends.getImageUrl(banner);
                    Picasso.with(vThis).load(url)
                            .placeholder(R.drawable.empty_photo).into(bannerImg);
                }
            } else if (actionStr.equals(MyItemsActivityChangeLogoBroadcaseName)) {
                String logo = SpManager.getShopLogo(vThis);
                if (!TextUtils.isEmpty(logo)) {
                    String url = ImageUrlExtends.getImageUrl(logo, 8);
                    Picasso.with(vThis).load(url)
                            .placeholder(R.drawable.empty_photo).into(shopLogoImg);
                }
            } else if (actionStr.equals(ACTION_UPLOAD_FAILED)) {
                String uploadTime = intent.getStringExtra(EXTRA_UPLOAD_TIME);
                // Marks the first row whose create date matches the failed upload by setting its
                // upload counter to 3, then redraws. With no matching row nothing changes.
                for (ShopItemListModel item : itemList) {
                    if (item.getCreateDateStr().equals(uploadTime)) {
                        item.setUploadCounter(3);
                        updateListView();
                        break;
                    }
                }
            } else if (actionStr.equals(ACTION_UPLOAD_NO_NETWORK)) {
                // Only a change from available to unavailable triggers a redraw.
                if (mAdapter.isNetWorkAvailable()) {
                    mAdapter.setNetWorkAvailable(false);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only a spinner that differs is moved, so the two do not keep re-triggering each other.
        if (mSpAttrs.getSelectedItemPosition() != position) {
            mSpAttrs.setSelection(position);
        }
        if (mSpAttrs1.getSelectedItemPosition() != position) {
            mSpAttrs1.setSelection(position);
        }
        // Both flags are cleared before the switch, so at most one ends up true. Position 1 sends
        // topDesc true and isOnSale false.
        mIsItemOnSale = false;
        mIsItemTop = false;
        switch (position) {
            case 0: {
                // 全部商品
                mIsItemOnSale = false;
                mIsItemTop = false;
            }
            break;
            case 1: {
                //置顶商品
                mIsItemTop = true;
            }
            break;
            case 2: {
                // 特价商品
                mIsItemOnSale = true;
            }
            break;
            default:
                break;
        }
        // The new filter takes effect through a manual refresh from page 1.
        pullRefreshListView.pull2RefreshManually();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onRightClick(View v) {
        // Does the same as the header's add-item entry, using REQUEST_UPLOAD_ITEM.
        Intent add_item_intent = new Intent(vThis, AddItemPreviousActivity.class);
        startActivityForResult(add_item_intent, REQUEST_UPLOAD_ITEM);
        super.onRightClick(v);
    }

    @Override
    public void onSearchClick(View v) {
        // 搜索
        Intent searchIntent = new Intent(vThis,
                MyGoodSearchActivity.class);
        // The search screen receives this class's name and its placeholder text.
        searchIntent.putExtra(MyGoodSearchActivity.EXTRA_FROM_CLASS,
                MyItemsActivity.class.getName());
        searchIntent.putExtra(MyGoodSearchActivity.EXTRA_PLACEHOLDER_TEXT, "我的商品标题");
        startActivity(searchIntent);
        super.onSearchClick(v);
    }

    private void getShopCategory() {
        // Posts the category request with this activity as its callback. The TypeToken lets the
        // helper convert the reply into a List<ItemShopCategory>, which arrives in
        // onRequestSuccess.
        HttpRequestHelper.HttpRequest r = mRequestHelper.getRequest(getApplicationContext(),
                "shop/agent/itemcat/getitemcats", this);
        r.setConvert2Token(new TypeToken<List<ItemShopCategory>>() {
        });

        r.doPost();
    }

    private void showCategoryMenu(List<ItemShopCategory> categories) {
        GoodCategoryMenu popmenu = new GoodCategoryMenu(vThis);
        popmenu.setItemShopCategories(categories);
        // Tapping a category opens the detail screen for it. Manage goods opens the same screen
        // without a category. Both use REQUEST_CATEGORY_DETAIL, so deletes or moves made there
        // reload the list.
        popmenu.setCategoryItemClickListener(new GoodCategoryMenu.ICategoryItemClickListener() {
            @Override
            public void categoryItemClick(ItemShopCategory category) {
                Intent intent = new Intent(getApplicationContext(),
                        ItemCategoryDetailActivity.class);
                intent.putExtra(ItemCategoryDetailActivity.EXTRA_CATEGORY, category);
                startActivityForResult(intent, REQUEST_CATEGORY_DETAIL);
            }

            @Override
            public void manageCategoryClick() {
                Intent intent = new Intent(getApplicationContext(),
                        CategoryManagementActivity.class);
                startActivityForResult(intent, CODE_RESULT_CAT_MANEGE);
            }

            @Override
            public void manageGoodClick() {
                Intent intent = new Intent(getApplicationContext(),
                        ItemCategoryDetailActivity.class);
                startActivityForResult(intent, REQUEST_CATEGORY_DETAIL);
            }
        });
        Log.i(TAG, "headview height:" + headview.getHeight());
        // Scrolls to the first item after the headers before showing the menu. The menu is
        // anchored to the floating bar when that bar is visible, otherwise to the in-list bar.
        pullRefreshListView.setSelectionAfterHeaderView();
        popmenu.show(mLayoutSortBar.isShown() ? mLayoutSortBar : mHeaderSortBar);
    }

    private void loadData(ItemShopCategory category) {
        HttpRequestHelper.HttpRequest r = mRequestHelper.getRequest(getApplicationContext(),
                "shop/agent/getmyitems", this);
        r.addParam("PageIndex", mPageIndex + "");
        r.addParam("PageSize", "20");
        r.addParam("showShopInfo", "true");
        r.addParam("topDescSort", mIsItemTop + "");
        r.addParam("createDateDescSort", mIsItemCreateDateDesc + "");
        r.addParam("shopCatID", category == null ? "-1" : String.valueOf(category.getId()));
        r.setConvert2Class(ShopItemListResultModel.class);

        r.doPost();
    }

    @Override
    public void onRequestFail(String method, int statusCode, String msg) {
        // Both failure paths hide the loading dialog before the base class handles the failure.
        hideDialog();
        super.onRequestFail(method, statusCode, msg);
    }

    @Override
    public void onRequestExp(String method, String msg) {
        hideDialog();
        super.onRequestExp(method, msg);
    }

    @Override
    public void onRequestStart(String method) {
        // The dialog is created once and reused; its message depends on the request path.
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(vThis);
        }
        String loadingTextString = getString(R.string.loading);
        if ("shop/agent/itemcat/getitemcats".equals(method)) {
            // mIsFirst is cleared when the category request starts, not when it succeeds.
            mIsFirst = false;
            loadingTextString = "努力加载分类中...";
        } else if ("shop/agent/getmyitems".equals(method)) {
            loadingTextString = "正在加载该分类商品...";
        }
        mLoadingDialog.setMessage(loadingTextString);
        mLoadingDialog.show();
        super.onRequestStart(method);
    }


    @Override
    public void onRequestSuccess(String method, Object object) {
        hideDialog();
        if ("shop/agent/itemcat/getitemcats".equals(method)) {
            List<ItemShopCategory> categories = (List<ItemShopCategory>) object;
            // A category list is shown and cached; a null result leaves the menu closed.
            if (categories != null) {
                showCategoryMenu(categories);
                ShopCategoryCacheManager.cacheItemShopCategory(getApplicationContext(), categories);
            }

        } else if ("shop/agent/getmyitems".equals(method)) {
            // An empty or missing result gives the adapter an empty list instead of null. The
            // adapter then holds mShopItemListModels instead of itemList until the next
            // updateListView.
            pullRefreshListView.onRefreshComplete();

            mShopItemListResultModel = (ShopItemListResultModel) object;
            if (mShopItemListResultModel != null && mShopItemListResultModel.getDatas() != null
                    && mShopItemListResultModel.getDatas().size() > 0) {
                mShopItemListModels = mShopItemListResultModel.getDatas();
                mAdapter.setData(mShopItemListModels);
                mAdapter.notifyDataSetChanged();
            } else {
                mShopItemListModels = new ArrayList<ShopItemListModel>();
                Log.i(this.getClass().getSimpleName(), "data empty !!!!!!!!!");
                mAdapter.setData(mShopItemListModels);
                mAdapter.notifyDataSetChanged();
            }
        }
        super.onRequestSuccess(method, object);
    }
}
