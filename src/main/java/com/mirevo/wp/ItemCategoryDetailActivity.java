/*
 * Shows a seller's shop items, optionally limited to one shop category, as a paged pull-to-refresh
 * list, and lets the user filter, sort, select, delete, move, edit, share and ask about them. List
 * loads, bulk deletion and bulk category changes run in the inner Task AsyncTask, which reads the
 * activity's paging, filter and category fields in the background and applies its result in
 * onPostExecute. Single-item deletion and detail fetches go through HttpRequestHelper, whose
 * callbacks arrive in the onRequest methods and are told apart by request path. Filter and sort
 * changes ask the list to refresh, a picked category calls loadData(true), and the mIsLoading flag
 * keeps one list load at a time. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy mirrors UploadItemService2's progress in a panel and puts uploaded items into the
 * list.
 */
package com.mirevo.wp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.mirevo.library.controls.LightAlertDialog;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.controls.ShareMenu;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListView;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListViewEx;
import com.mirevo.library.helper.DisplayUtil;
import com.mirevo.library.helper.ImageUrlExtends;
import com.mirevo.wp.adapter.ShopCategoryDetailAdapter;
import com.mirevo.wp.api.BuyOnlineAPI;
import com.mirevo.wp.api.HttpRequestHelper;
import com.mirevo.wp.api.ShopSetAPI;
import com.mirevo.wp.broadcast.UploadItemBroadcastReceiver;
import com.mirevo.wp.common.ChatHelper;
import com.mirevo.wp.common.Const;
import com.mirevo.wp.common.MirevoShare;
import com.mirevo.wp.common.ShopCategoryCacheManager;
import com.mirevo.wp.common.WXHelper;
import com.mirevo.wp.controls.GoodCategoryMenu;
import com.mirevo.wp.model.ItemShopCategory;
import com.mirevo.wp.model.ItemShopInfo;
import com.mirevo.wp.model.Params.GetMyItems;
import com.mirevo.wp.model.ShopItemListModel;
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
 * Implements the list's refresh and load-more listeners and the adapter's item operation
 * callbacks, so the list and adapter call straight back into this activity; it also acts as the
 * HttpRequestHelper listener, since getItemDetail and deleteItem pass this.
 */
public class ItemCategoryDetailActivity extends BaseActivity2 implements
        View.OnClickListener, PullToRefreshListView.OnLoadMoreListener,
        PullToRefreshListView.OnRefreshListener,
        ShopCategoryDetailAdapter.IGoodItemOperateListener {
    private PullToRefreshListViewEx mListView;
    /**
     * Category whose items are listed; null means none was passed, and then requests send shop
     * category id -1 and the title carries no category name. It is replaced when a category is
     * picked from the category menu.
     */
    private ItemShopCategory mCategory;
    /**
     * Upload panel and its child views, made visible and filled only by the upload receiver's
     * callbacks.
     */
    private View mLayoutUploadProgress;
    private TextView mTvWaitUploadNum;
    private ImageView mIvUploadCover;
    private TextView mTvUploadProgress;
    private TextView mTvSelectAll;

    private Spinner mSpProperties;
    private ShopCategoryDetailAdapter mAdapter;

    /**
     * One-based page of the most recent load; loadData sets it to 1 for a refresh or adds one for
     * load-more, and the Task reads it in the background.
     */
    private int mPageIndex;
    private static final int PAGE_SIZE = 20;

    /**
     * True from loadData until a LOAD_DATA Task finishes, on success or failure; while it is set
     * further loadData calls are ignored, so refresh and load-more never overlap.
     */
    private boolean mIsLoading;
    /**
     * Select-all toggle state; reset to false on every load so the toggle and the new rows start
     * unselected.
     */
    private boolean mIsSelectAll;

    /**
     * Filter flags set by the promotion spinner, at most one true at a time, sent as topDesc and
     * isOnSale.
     */
    private boolean mIsItemTop;
    /**
     * Sort order sent as createDateDesc; starts descending and is flipped by each tap on the sort
     * label.
     */
    private boolean mIsItemCreateDateDesc = true;
    private boolean mIsItemOnSale;
    /**
     * Item kept between getItemDetail and its success callback, which reads its ID and seller info
     * from here.
     */
    private ShopItemListModel mEditItem;
    /**
     * Item kept between deleteItem and its success callback, which removes the row with this
     * item's ID; a second deleteItem before the first response replaces it.
     */
    private ShopItemListModel mDeleteItem;

    /**
     * Whether the running LOAD_DATA Task replaces the list (refresh) or appends to it (load-more);
     * set in loadData and read in onPostExecute.
     */
    private boolean mIsRefresh;

    private UploadItemBroadcastReceiver mUploadItemReceiver;

    /**
     * Intent extra key for the ItemShopCategory; it is read with getSerializableExtra, so the
     * sender must put a Serializable value.
     */
    public final static String EXTRA_CATEGORY = "EXTRA_CATEGORY";
    private HttpRequestHelper mRequestHelper = new HttpRequestHelper();
    /**
     * Result codes passed to setResult after a bulk category change or a bulk delete, so the
     * activity that started this one can tell its data changed.
     */
    public final static int RESULT_CHANGE_CATEGORY = 564;
    public final static int RESULT_DELETE_ITEM = 565;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_category_detail);
        // Extras are read first so mCategory and the title are set before the views are built and
        // the first refresh is requested.
        initExtras();
        initView();
        // Comes after initView because the receiver's callbacks write to the upload panel views
        // found there.
        initUploadItemReceiver();
    }

    private void initExtras() {
        mCategory = (ItemShopCategory) getIntent().getSerializableExtra(EXTRA_CATEGORY);

        // The title is the fixed label alone, or the label, a hyphen and the category name.
        setTitle("商品管理" + (mCategory != null ? "-" + mCategory.getName() : ""));
    }

    private void initView() {
        // mLoadingDialog is inherited; it is created here and also created on demand in
        // onRequestStart.
        mLoadingDialog = new LoadingDialog(this);

        mLayoutUploadProgress = findViewById(R.id.layout_upload_progress);
        mLayoutUploadProgress.setOnClickListener(this);
        mTvWaitUploadNum = (TextView) mLayoutUploadProgress.findViewById(R.id.tv_wait_upload);
        mIvUploadCover = (ImageView) mLayoutUploadProgress.findViewById(R.id.iv_upload_cover);
        mTvUploadProgress = (TextView) mLayoutUploadProgress.findViewById(R.id.tv_upload_progress);

        mTvSelectAll = (TextView)findViewById(R.id.tv_select_all);

        // The condition header holds the sort label, the promotion spinner and the category icon.
        View header = findViewById(R.id.layout_conditions);

        header.findViewById(R.id.tv_sort).setOnClickListener(this);
        mSpProperties = (Spinner) header.findViewById(R.id.sp_properties);
        header.findViewById(R.id.iv_category).setOnClickListener(this);
        initListView();
        initSpinner();
    }

    private void initListView() {
        mListView = (PullToRefreshListViewEx) findViewById(R.id.lv_shop_items);
        mListView.setCanRefresh(true);
        mListView.setMoveToFirstItemAfterRefresh(true);
        mListView.setOnRefreshListener(this);
        mListView.setOnLoadListener(this);

        mAdapter = new ShopCategoryDetailAdapter(this);
        mAdapter.setIGoodItemOperateListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter index is one less than the list position, so the first data row sits
                // at list position 1 and position 0 is a list row not backed by the adapter.
                ShopItemListModel item = mAdapter.getItem(position - 1);
                Intent intent = new Intent(getApplicationContext(), ItemDetailsActivity.class);
                intent.putExtra(ItemDetailsActivity.EXTRA_ID, item.getID());
                // The item is passed both as its ID and as an UpdateItem built from this list row.
                UpdateItem updateItem = ShopItemListModel.toUpdateItem(item);
                intent.putExtra(ItemDetailsActivity.EXTRA_UPDATE_ITEM, updateItem);
                startActivity(intent);
            }
        });

        // Asks for the first load once the adapter and listeners are attached.
        mListView.pull2RefreshManually();
    }

    private void initSpinner() {
        // Spinner positions map to filters: 0 none, 1 top items, 2 sale items; the labels here and
        // the switch in onItemSelected must stay in the same order.
        List<String> data = new ArrayList<String>();
        data.add("选择促销属性");
        data.add("置顶商品");
        data.add("特价商品");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(R.layout.drop_down_item);
        mSpProperties.setAdapter(adapter);

        mSpProperties.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Both flags are cleared first so each selection leaves at most one set; for
                // example choosing position 2 after position 1 gives top false and on-sale true.
                mIsItemTop = false;
                mIsItemOnSale = false;

                switch (position) {
                    case 0 :
                        mIsItemTop = false;
                        mIsItemOnSale = false;
                        break;
                    case 1:
                        mIsItemTop = true;
                        break;
                    case 2:
                        mIsItemOnSale = true;
                        break;
                }
                // Every selection, re-choosing the no-filter entry included, asks the list to
                // refresh with the new flags.
                mListView.pull2RefreshManually();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sort:
                onSortClicked(v);
                break;

            case R.id.iv_category:
                // With no category the icon opens category management instead of the category
                // picker menu.
                if (mCategory == null) {
                    Intent intent = new Intent(getApplicationContext(), CategoryManagementActivity.class);
                    startActivity(intent);
                } else {
                    GoodCategoryMenu popmenu = new GoodCategoryMenu(this);
                    popmenu.setVisibility(false);
                    // Menu choices come from the locally cached categories, not from a fresh
                    // request.
                    List<ItemShopCategory> cats = ShopCategoryCacheManager.getCachedCategory(getApplicationContext());
                    popmenu.setItemShopCategories(cats);
                    popmenu.setCategoryItemClickListener(new GoodCategoryMenu.ICategoryItemClickListener() {
                        @Override
                        public void categoryItemClick(ItemShopCategory category) {
                            // Picking a category replaces mCategory, reloads from page 1 through
                            // loadData(true) and updates the title the same way initExtras builds
                            // it.
                            ItemCategoryDetailActivity.this.mCategory = category;
                            loadData(true);
                            setTitle("商品管理" + (mCategory != null ? "-" + mCategory.getName() : ""));
                        }

                        @Override
                        public void manageCategoryClick() {

                        }

                        @Override
                        public void manageGoodClick() {

                        }
                    });
                    popmenu.show(v);
                }
                break;
            case R.id.btn_delete:
                onDeleteItemsClicked();
                break;
            case R.id.btn_switch_cat:
                onSwitchCategoryClicked();
                break;
            case R.id.layout_upload_progress:
                Intent progressIntent = new Intent(this, UploadListActivity.class);
                startActivity(progressIntent);
                break;
            case R.id.tv_select_all:
                onSelectAllClicked(v);
                break;
            default:
                break;
        }
    }

    /**
     * Moves the checked items to a category chosen in a dialog; selectedCat only carries the
     * chosen id from the spinner listener to the OK button.
     */
    private void onSwitchCategoryClicked() {
        final List<Integer> ids = mAdapter.getSelectedItemIds();
        final ItemShopCategory selectedCat = new ItemShopCategory();

        // With nothing checked only a toast is shown and no dialog opens.
        if (ids.size() == 0) {
            ViewHub.showShortToast(getApplicationContext(), "请选择商品");
        } else {
            AlertDialog.Builder builder = LightAlertDialog.Builder.create(this);

            View rootView = LayoutInflater.from(this).inflate(R.layout.dlg_change_shop_category, null);
            Spinner sp;
            sp = (Spinner)rootView.findViewById(R.id.sp_categories);

            sp.setBackgroundResource(R.drawable.bg_spinner);
            List<ItemShopCategory> cats = ShopCategoryCacheManager.getCachedCategory(getApplicationContext());
            // With no cached categories the dialog spinner is left empty.
            if (cats == null) {
                cats = new ArrayList<ItemShopCategory>();
            }
            final ArrayAdapter<ItemShopCategory> adapter = new ArrayAdapter<ItemShopCategory>(
                    this, android.R.layout.simple_spinner_item, cats);

            adapter.setDropDownViewResource(R.layout.drop_down_item);
            sp.setAdapter(adapter);

            sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                        long id) {
                    // Each spinner selection copies that category's id into the holder the OK
                    // button reads.
                    selectedCat.setId(adapter.getItem(position).getId());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });

            builder.setTitle("换分类").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ViewHub.setDialogDismissable(dialog, true);
                }
            }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int newCatId = selectedCat.getId();
                    // -1 stands for no current category, the same value the list request sends
                    // when mCategory is null.
                    int nowCatId = mCategory == null ? -1 : mCategory.getId();

                    // Choosing the current category passes false to setDialogDismissable and asks
                    // for another choice; for example viewing category 7 and picking 7 sends no
                    // request.
                    if (newCatId == nowCatId) {
                        ViewHub.setDialogDismissable(dialog, false);
                        ViewHub.showShortToast(getApplicationContext(), "新分类与旧分类相同，请重新选择");
                    } else {
                        ViewHub.setDialogDismissable(dialog, true);
                        // Argument order matters: doInBackground reads args[0] as the new category
                        // id and args[1] as the id list.
                        new Task(Step.CHANGE_CATEGORY).execute(newCatId, ids);
                    }
                }
            });

            AlertDialog dialog = builder.create();

            // 12dp of padding on the left, top and right and none below, converted to pixels for
            // setView.
            int sapcing = DisplayUtil.dip2px(getApplicationContext(), 12);
            dialog.setView(rootView, sapcing, sapcing, sapcing, 0);
            dialog.show();
        }
    }

    private void onDeleteItemsClicked() {
        // The ids are taken now; the confirm listener sends this list, not whatever is checked
        // when OK is tapped.
        final List<Integer> ids = mAdapter.getSelectedItemIds();

        if (ids.size() == 0) {
            ViewHub.showShortToast(this, "请选择商品");
        } else {
            ViewHub.showOkDialog(this, "提示", "确定要删除该商品吗？", "确定", "取消",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The id list becomes args[0] of the DELETE_ITEMS Task.
                            new Task(Step.DELETE_ITEMS).execute(ids);
                        }
                    });
        }
    }

    private void onSelectAllClicked(View v) {
        // Flips the toggle, applies it to every adapter row, then swaps the left icon to match.
        mIsSelectAll = !mIsSelectAll;
        mAdapter.selectAll(mIsSelectAll);

        int icon = mIsSelectAll ? R.drawable.check_circle : R.drawable.uncheck_circle;
        mTvSelectAll.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    private void onSortClicked(View v) {
        // Flips the order, points the arrow down for newest first or up otherwise, then asks the
        // list to refresh.
        mIsItemCreateDateDesc = !mIsItemCreateDateDesc;
        TextView tv = (TextView) v;
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                mIsItemCreateDateDesc ? R.drawable.arrow_down : R.drawable.arrow_up, 0);

        mListView.pull2RefreshManually();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports page pause and resume to the statistics library; the two calls are made in
        // pairs.
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    private void loadData(boolean isRefresh) {
        // A call made while a load runs is dropped, and the page index then stays as it was.
        if (mIsLoading == false) {
            mIsLoading = true;
            // Each load clears select-all and its icon, since the rows about to be shown are new
            // or added.
            mIsSelectAll = false;
            mTvSelectAll.setCompoundDrawablesWithIntrinsicBounds(R.drawable.uncheck_circle, 0, 0, 0);

            mIsRefresh = isRefresh;
            if (isRefresh) {
                // Refresh restarts at page 1 while load-more asks for the next page; after pages 1
                // and 2 are shown, mPageIndex goes from 2 to 3.
                mPageIndex = 1;
                new Task(Step.LOAD_DATA).execute();
            } else {
                mPageIndex++;
                new Task(Step.LOAD_DATA).execute();
            }
        }
    }

    /**
     * Chooses the work one Task does; each Task runs a single step.
     */
    private enum Step {
        LOAD_DATA,DELETE_ITEMS, CHANGE_CATEGORY
    }

    @Override
    public void onRefresh() {
        loadData(true);
    }

    @Override
    public void onLoadMore() {
        loadData(false);
    }

    @Override
    public void shareToFriend(ShopItemListModel item) {
        // Items without images only get a toast; otherwise each image path becomes a download URL
        // at DOWNLOAD_ITEM_SIZE for the timeline share.
        if (item.getImages().length > 0) {
            List<String> imgUrls = new ArrayList<String>();
            for (String fileUrl : item.getImages()) {
                imgUrls.add(ImageUrlExtends.getImageUrl(fileUrl, Const.DOWNLOAD_ITEM_SIZE));
            }

            WXHelper wxHelper = new WXHelper();
            // Share text is the intro or name, two spaces, the yuan sign and the retail price, for
            // example "Red scarf  ¥59".
            String content = item.getIntroOrName() + "  ¥" + item.getRetailPrice();
            wxHelper.ShareToWXTimeLine(this, content, imgUrls, item.getItemUrl(), true);

            // The locally kept share count is raised after the share call returns, and rows are
            // redrawn so the list reads it.
            ItemInfoProvider.increaseShareCount(this, item.getID());
            mAdapter.notifyDataSetChanged();
        } else {
            ViewHub.showShortToast(getApplicationContext(), "商品没有任何图片可分享");
        }
    }

    @Override
    public void editItem(ShopItemListModel item) {
        // Source items fetch full detail from the server first and open UploadItemActivity on
        // success; other items open UpdateSharedItemActivity for a result, which onActivityResult
        // turns into a refresh.
        if (item.GetIsSource()) {
            getItemDetail(item);
        } else {
            UpdateItem updateItem = ShopItemListModel.toUpdateItem(item);
            Intent intent = new Intent(this, UpdateSharedItemActivity.class);
            intent.putExtra(UpdateSharedItemActivity.EXTRA_UPDATE_ITEM, updateItem);
            startActivityForResult(intent, UpdateSharedItemActivity.REQUEST_CODE_UPDATE_WP_ITEM);
        }
    }

    @Override
    public void share(ShopItemListModel item) {
        MirevoShare share = new MirevoShare(this, item);
        share.show();
    }

    @Override
    public void showMenu(View v, final ShopItemListModel item) {
        // Menu entries depend on source type: type 1 gets delete only, types 2 and 3 get consult,
        // delete and view original in that order, and any other type gets an empty menu.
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

                // Positions are read against the same type check, so the order entries are added
                // above and these cases must match.
                if (itemSourceType == 1) {
                    switch (position) {
                        case 0:
                            ViewHub.showOkDialog(ItemCategoryDetailActivity.this,
                                    "提示", "确定要删除该商品吗？", "确定", "取消",
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            deleteItem(item);
                                        }
                                    });
                            break;

                        default:
                            break;
                    }
                } else {
                    switch (position) {
                        case 0:// 咨询
                            // 传递原商品的卖家ID和商品ID
                            ItemShopInfo shopInfo = item.getItemShopInfo()[0];
                            // The seller comes from the first shop info entry, so this path needs
                            // at least one entry.
                            ShopItemModel shopItem = new ShopItemModel();
                            shopItem.setUserId(shopInfo.getUserId());
                            shopItem.setName(shopInfo.getUserName());
                            // Type 3 points at the source item and type 2 at the parent item; the
                            // view-original case below makes the same choice.
                            if (itemSourceType == 3) {
                                shopItem.setItemID(item.getSourceID());
                            } else {
                                shopItem.setItemID(item.getParentID());
                            }
                            ChatHelper.chat(ItemCategoryDetailActivity.this, shopInfo.getUserId(), shopInfo.getUserName(),
                                    shopItem, item.getApplyStatuID());
                            break;
                        case 1:// 删除
                            deleteItem(item);
                            break;
                        case 2:// 浏览原商品
                            Intent intent = new Intent(getApplicationContext(),
                                    ItemDetailsActivity.class);
                            int itemId = 0;
                            if (itemSourceType == 3) {
                                itemId = item.getSourceID();
                            } else {
                                itemId = item.getParentID();
                            }
                            intent.putExtra(ItemDetailsActivity.EXTRA_ID, itemId);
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
        mEditItem = item;
        // The result comes back to this activity's onRequest callbacks, told apart by the method
        // path, with the response converted to ShopItemModel.
        HttpRequestHelper.HttpRequest r = mRequestHelper.getRequest(this, "shop/agent/getitemdetail", this);
        r.addParam("id", item.getID() + "");
        r.setConvert2Class(ShopItemModel.class);
        r.doPost();

    }

    private void deleteItem(ShopItemListModel item) {
        mDeleteItem = item;
        // Sends the single id as text on the offShelfItems path; the row leaves the list only in
        // onRequestSuccess.
        HttpRequestHelper.HttpRequest r = mRequestHelper.getRequest(this, "shop/agent/offShelfItems", this);
        r.addParam("ids", item.getID() + "");
        r.doPost();
    }

    /**
     * Runs one Step off the main thread: doInBackground returns the loaded item list or the
     * handled id list, or on any exception a string starting with "error:", and onPostExecute
     * tells failure apart by that prefix.
     */
    private class Task extends AsyncTask<Object, Void, Object> {
        private Step mStep;

        public Task(Step step) {
            super();
            mStep = step;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the bulk steps show the loading dialog; LOAD_DATA shows none.
            switch (mStep) {
                case DELETE_ITEMS:
                    mLoadingDialog.start("删除中...");
                    break;
                case CHANGE_CATEGORY:
                    mLoadingDialog.start("更换中...");
                    break;
                default:
                    break;
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Object doInBackground(Object... args) {
            try {
                switch (mStep) {
                    case LOAD_DATA:
                        // Builds the query from the current page, filter, sort and category fields
                        // as they are when the background work runs; shopCatId is -1 when no
                        // category is set.
                        GetMyItems params = new GetMyItems();
                        params.page = mPageIndex;
                        params.pageSize = PAGE_SIZE;
                        params.topDesc = mIsItemTop;
                        params.createDateDesc = mIsItemCreateDateDesc;
                        params.showShopInfo = true;
                        params.isOnSale = mIsItemOnSale;
                        params.shopCatId = mCategory != null ? mCategory.getId() : -1;
                        return BuyOnlineAPI.getMyShopItems(getApplicationContext(), params);
                    case DELETE_ITEMS:
                        List<Integer> ids = (List<Integer>) args[0];
                        BuyOnlineAPI.deleteItems(getApplicationContext(), ids);
                        // After deleting, the category list is fetched again and cached, so later
                        // menus read the categories as the server has them after the delete.
                        ShopCategoryCacheManager.cacheItemShopCategory(getApplicationContext(),
                                ShopSetAPI.getItemShopCategories(getApplicationContext()));
                        // Returning the ids lets onPostExecute remove exactly those rows.
                        return ids;

                    case CHANGE_CATEGORY:
                        // The ids selected when 换分类 was pressed, taken on the main thread.
                        final List<Integer> selectedIds = (List<Integer>) args[1];
                        // catId is the category the items leave, -1 when none is set; newCatId is
                        // where they go.
                        final int newCatId = (Integer)args[0];
                        final int catId = mCategory == null?-1:mCategory.getId();

                        ShopSetAPI.changeItemsShopCategory(getApplicationContext(), selectedIds,catId,newCatId);
                        // The cached per-category counts are read anew only after
                        // changeItemsShopCategory returns: the moved items' old categories are not
                        // known here. If it throws, the catch below leaves the cache as it was.
                        ShopCategoryCacheManager.cacheItemShopCategory(getApplicationContext(),
                                ShopSetAPI.getItemShopCategories(getApplicationContext()));
                        return selectedIds;

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // For example an exception with message "timeout" becomes "error:timeout" and is
                // shown as "timeout"; a null message gives "error:null".
                return "error:" + e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Stopped only when showing, since LOAD_DATA never starts it.
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.stop();
            }

            // For the bulk steps a failure only shows the toast; the rows and the activity result
            // stay unchanged.
            if (result instanceof String && ((String) result).startsWith("error:")) {
                ViewHub.showLongToast(getApplicationContext(),
                        ((String) result).replace("error:", ""));
                switch (mStep) {
                    case LOAD_DATA:
                        mListView.showErrorView();
                        // On a failed load, both completion calls are made and mIsLoading is
                        // cleared, so the list leaves either the refresh or the load-more state.
                        // A failed load-more asks for the same page next time.
                        mIsLoading = false;
                        if (!mIsRefresh) {
                            mPageIndex--;
                        }
                        mListView.onLoadMoreComplete();
                        mListView.onRefreshComplete();
                        break;
                    default:
                        break;
                }
            } else {
                switch (mStep) {
                    case LOAD_DATA:
                        // Both completion calls are made before the branch below calls the
                        // matching one again.
                        mIsLoading = false;
                        mListView.onLoadMoreComplete();
                        mListView.onRefreshComplete();

                        // The cast relies on the LOAD_DATA branch of doInBackground returning the
                        // API's item list.
                        List<ShopItemListModel> items = (List<ShopItemListModel>) result;

                        if (mIsRefresh) {
                            // Refresh replaces the rows and load-more appends them; page 3's up to
                            // 20 items go after the 40 already shown.
                            mAdapter.setData(items);
                            mListView.onRefreshComplete();
                        } else {
                            mAdapter.addDataToTail(items);
                            mListView.onLoadMoreComplete();
                        }
                        mAdapter.notifyDataSetChanged();
                        break;

                    case DELETE_ITEMS:
                        final List<Integer> ids = (List<Integer>) result;
                        // Removes by id the rows deleted on the server, then reports the deletion
                        // as the activity result.
                        mAdapter.remove(ids);
                        setResult(RESULT_DELETE_ITEM);
                        break;
                    case CHANGE_CATEGORY:
                        List<Integer> catIds = (List<Integer>)result;
                        // The all-items view still holds the moved items.
                        if (mCategory != null) {
                            mAdapter.remove(catIds);
                        }
                        setResult(RESULT_CHANGE_CATEGORY);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An item edited in UpdateSharedItemActivity is shown as saved.
        if (requestCode == UpdateSharedItemActivity.REQUEST_CODE_UPDATE_WP_ITEM && resultCode == RESULT_OK) {
            mListView.pull2RefreshManually();
        }
    }

    @Override
    public void onRequestStart(String method) {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this);
        }
        // The message depends on the request path; any other path shows an empty message.
        String loadText = "";
        if ("shop/agent/offShelfItems".equals(method)) {
            loadText = "正在删除商品...";
        } else if ("shop/agent/getitemdetail".equals(method)) {
            loadText = "正在获取商品信息...";
        }
        mLoadingDialog.setMessage(loadText);
        mLoadingDialog.show();
        super.onRequestStart(method);
    }

    @Override
    public void onRequestSuccess(String method, Object object) {
        // The dialog is hidden first on every outcome, since the success, failure and exception
        // callbacks each call hideDialog.
        hideDialog();
        if ("shop/agent/offShelfItems".equals(method)) {
            // Removes only the first row whose ID matches mDeleteItem, then broadcasts
            // MyItemsActivity's deleted-item action so receivers of that action can react.
            List<ShopItemListModel> mdata = mAdapter.getData();
            for (int i = 0; i < mdata.size(); i++) {
                if (mdata.get(i).getID() == mDeleteItem.getID()) {
                    mdata.remove(i);
                    break;
                }
            }
            mAdapter.notifyDataSetChanged();
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(MyItemsActivity.MyItemsActivityDeledItemBroadcaseName);
            sendBroadcast(serviceIntent);
        } else if ("shop/agent/getitemdetail".equals(method)) {
            // The fetched detail is given the seller id and name from mEditItem's first shop info
            // entry and passed, with the item ID, as the "itemID" and "itemData" extras.
            ShopItemModel result = (ShopItemModel) object;
            Intent productIntent = new Intent(getApplicationContext(), UploadItemActivity.class);
            productIntent.putExtra("itemID", mEditItem.getID());
            // 填入卖家信息
            ItemShopInfo shopInfo = mEditItem.getItemShopInfo()[0];
            int userId = shopInfo.getUserId();
            result.setUserId(userId);
            result.setUserName(shopInfo.getUserName());
            productIntent.putExtra("itemData", result);
            startActivity(productIntent);
        }
        super.onRequestSuccess(method, object);
    }

    @Override
    public void onRequestFail(String method, int statusCode, String msg) {
        hideDialog();
        super.onRequestFail(method, statusCode, msg);
    }

    @Override
    public void onRequestExp(String method, String msg) {
        hideDialog();
        super.onRequestExp(method, msg);
    }

    private void initUploadItemReceiver() {
        mUploadItemReceiver = new UploadItemBroadcastReceiver();

        IntentFilter uploadIntentFilter = new IntentFilter();
        uploadIntentFilter.addAction(UploadItemBroadcastReceiver.ACTION);

        mUploadItemReceiver.setListener(new UploadItemBroadcastReceiver.Listener() {
            @Override
            public void notifyPreUpload(int waitUploadNum) {
                super.notifyPreUpload(waitUploadNum);
                // The panel is shown only when something waits; zero leaves it as it was.
                if (waitUploadNum > 0) {
                    mLayoutUploadProgress.setVisibility(View.VISIBLE);
                    mTvWaitUploadNum.setText(String.format(getString(R.string.wait_upload_num), waitUploadNum));
                }
            }

            @Override
            public void uploadStarted(ShopItemModel item, int waitUploadNum) {
                mLayoutUploadProgress.setVisibility(View.VISIBLE);

                // The cover uses the first image: a local file when it exists on this device,
                // otherwise an image URL built by ImageUrlExtends, resized to a 36dp square with a
                // placeholder while loading.
                String url = item.getImages()[0];

                // 设置封面
                int size = DisplayUtil.dip2px(getApplicationContext(), 36);
                File localPicFile = new File(url);
                RequestCreator rc;

                if (localPicFile.exists()) {
                    rc = Picasso.with(getApplicationContext()).load(new File(url));
                } else {
                    rc = Picasso.with(getApplicationContext()).load(ImageUrlExtends.getImageUrl(url, 2));
                }
                rc.placeholder(R.drawable.empty_photo).resize(size, size).into(mIvUploadCover);

                mTvUploadProgress.setText("0%");

                // Zero or a negative count clears the waiting text; otherwise the count is shown
                // in the wait_upload_num format.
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
                // The progress string gets a percent sign before formatting, for example "45"
                // becomes "45%" in the uploading_item text.
                mTvUploadProgress.setText(String.format(getString(R.string.uploading_item),
                        progressStr + "%"));
            }

            @Override
            public void notifyNetwork(boolean isNetworkAvailable) {
                // Only the loss of network is shown; regaining it leaves the text until the next
                // progress update.
                if (!isNetworkAvailable) {
                    mTvUploadProgress.setText("网络不可用,上传暂停");
                }
            }

            @Override
            public void uploadSuccess(ShopItemListModel item) {
                // New items go to the top of the list; edited ones are passed to the adapter's
                // update.
                if (item.isIsAdd()) {
                    mAdapter.add(item, 0);
                    mAdapter.notifyDataSetChanged();
                } else {
                    mAdapter.update(item);
                }
            }

            @Override
            public void uploadFailed(ShopItemModel item) {
                super.uploadFailed(item);
            }

            @Override
            public void uploadedAll(int errorUploadNum) {
                // With no failures the panel hides; otherwise it stays with the failed count and a
                // blank progress line.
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
        });

        // Registered here and unregistered in onDestroy, so the callbacks reach these views only
        // while the activity exists.
        registerReceiver(mUploadItemReceiver, uploadIntentFilter);

        // The upload service is started on each creation of this activity.
        Intent service = new Intent(this, UploadItemService2.class);
        Log.i("test", "MyItemsActivity.UploadItemService2");
        startService(service);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in initUploadItemReceiver.
        if (mUploadItemReceiver != null) {
            unregisterReceiver(mUploadItemReceiver);
        }
        super.onDestroy();
    }
}
