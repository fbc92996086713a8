package com.mirevo.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirevo.stub.backend.BackendServer;
import com.mirevo.library.controls.SingleLineItem;
import com.mirevo.wp.adapter.CategoryManagementAdapter;
import com.mirevo.wp.adapter.MyItemsAdapter;
import com.mirevo.wp.adapter.ShopCategoryDetailAdapter;
import com.mirevo.wp.api.AccountAPI;
import com.mirevo.wp.api.BuyOnlineAPI;
import com.mirevo.wp.api.ShopSetAPI;
import com.mirevo.wp.common.ShopCategoryCacheManager;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.model.ItemShopCategory;
import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.model.Share2WPItem;
import com.mirevo.wp.model.ShopItemListModel;
import com.mirevo.wp.model.UpdateItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Area C (my shop) on the backend stand-in: a shop holding two items in two categories. */
@RunWith(RobolectricTestRunner.class)
public class MyShopTest {
    private static final String ACCOUNT = "13900000001";
    private BackendServer server;
    private Context ctx;
    private int userId, catTops, catPants, shirtId, jeansId;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        ctx = RuntimeEnvironment.getApplication();
        userId = server.addUser(ACCOUNT, "123456");
        catTops = server.addShopCategory(userId, "上衣");
        catPants = server.addShopCategory(userId, "裤子");
        shirtId = server.addItem(userId, "条纹衬衫", 30, 59, "白/M");
        server.setItemMarks(shirtId, true, false, catTops);
        jeansId = server.addItem(userId, "牛仔裤", 50, 99, "蓝/L");
        server.setItemMarks(jeansId, false, true, catPants);
        login(ACCOUNT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What LoginActivity and MainActivity keep of a login. */
    private void login(String account) throws Exception {
        AccountAPI.getInstance().userLogin(account, "123456");
        String cookie = PublicData.getCookie(null);
        PublicData.setCookie(ctx, cookie);
        SpManager.setUserInfo(ctx, AccountAPI.getInstance().getUserInfo(cookie));
        SpManager.setShopInfo(ctx, ShopSetAPI.getInstance().getShopInfo(cookie));
    }

    private static Adapter wrapped(ListView lv) {
        Adapter a = lv.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** A view of the list's header rows. */
    private static View inHeaders(ListView lv, int id) {
        HeaderViewListAdapter a = (HeaderViewListAdapter) lv.getAdapter();
        for (int i = 0; i < lv.getHeaderViewsCount(); i++) {
            View v = a.getView(i, null, lv).findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static int idAt(Adapter a, int position) {
        return ((ShopItemListModel) a.getItem(position)).getID();
    }

    private static String nextStarted(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static void clickPositive() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void clickMenuItem(int position) {
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        menu.performItemClick(null, position, position);
    }

    @Test
    public void manageTabShowsBadgesAndOpensItsScreens() throws Exception {
        int buyer = server.addUser("13900000002", "123456");
        server.addOrder(buyer, userId, 0, 1);
        server.addApplication(userId, buyer, "想做代理");
        server.addNews("公告", "内容");
        WPManageActivity host = Robolectric.buildActivity(WPManageActivity.class).setup().get();
        final GridView grid = host.findViewById(R.id.gv_manage);
        assertEquals(4, grid.getAdapter().getCount());
        TestSupport.waitFor(() -> badge(grid, 1).getVisibility() == View.VISIBLE
                && badge(grid, 2).getVisibility() == View.VISIBLE);
        assertEquals("1", badge(grid, 2).getText().toString());
        assertEquals(View.GONE, badge(grid, 0).getVisibility());
        assertEquals(View.VISIBLE, host.findViewById(R.id.tv_broadcast_count).getVisibility());

        grid.performItemClick(null, 0, 0);
        assertEquals(MyItemsActivity.class.getName(), nextStarted(host));
        grid.performItemClick(null, 1, 1);
        Intent orders = shadowOf(host).getNextStartedActivity();
        assertTrue(orders.getStringExtra("url").contains("/order/list"));
        host.findViewById(R.id.iv_setting).performClick();
        assertEquals(MeActivity.class.getName(), nextStarted(host));
    }

    private static TextView badge(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.tv_count);
    }

    @Test
    public void myItemsListsTheShopAndRefreshesTheHeaderCounters() throws Exception {
        MyItemsActivity a = Robolectric.buildActivity(MyItemsActivity.class).setup().get();
        final ListView lv = a.findViewById(R.id.homedetail_pull_refresh_listview_myitems);
        TestSupport.waitFor(() -> wrapped(lv).getCount() == 2);
        assertEquals(jeansId, idAt(wrapped(lv), 0));
        // LoadCustomDataTask now runs: the counters come from getmydatastatistics
        final TextView items = (TextView) inHeaders(lv, R.id.my_item_head_item_counts_text);
        TestSupport.waitFor(() -> "2".equals(items.getText().toString()));
        assertEquals(2, SpManager.getAllitemcount(ctx));

        // filter: on sale only
        Spinner filter = (Spinner) inHeaders(lv, R.id.sp_properties);
        filter.setSelection(2);
        TestSupport.waitFor(() -> wrapped(lv).getCount() == 1 && idAt(wrapped(lv), 0) == jeansId);
    }

    @Test
    public void loadMoreAppendsTheNextPageOnce() throws Exception {
        for (int i = 0; i < 22; i++) {
            server.addItem(userId, "款式" + i, 10, 20);
        }
        MyItemsActivity a = Robolectric.buildActivity(MyItemsActivity.class).setup().get();
        final ListView lv = a.findViewById(R.id.homedetail_pull_refresh_listview_myitems);
        TestSupport.waitFor(() -> wrapped(lv).getCount() == 20);
        a.onLoadMore();
        TestSupport.waitFor(() -> wrapped(lv).getCount() >= 24);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        Adapter adapter = wrapped(lv);
        assertEquals(24, adapter.getCount());
        Set<Integer> ids = new HashSet<Integer>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(idAt(adapter, i));
        }
        assertEquals(24, ids.size());
    }

    @Test
    public void itemRowsShowTheItemAndOpenDetailsEditAndDelete() throws Exception {
        MyItemsActivity a = Robolectric.buildActivity(MyItemsActivity.class).setup().get();
        final ListView lv = a.findViewById(R.id.homedetail_pull_refresh_listview_myitems);
        TestSupport.waitFor(() -> wrapped(lv).getCount() == 2);
        MyItemsAdapter adapter = (MyItemsAdapter) wrapped(lv);
        View row = adapter.getView(0, null, lv);
        assertEquals("自己", ((TextView) row.findViewById(R.id.tv_username)).getText().toString());
        assertEquals("我给下家：\u00a550.00", ((TextView) row.findViewById(R.id.tv_agent_price)).getText().toString());

        row.findViewById(R.id.tv_content).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(ItemDetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(jeansId, detail.getIntExtra("EXTRA_ID", 0));

        // edit an own item: its detail is loaded and handed to UploadItemActivity
        row.findViewById(R.id.iv_edit).performClick();
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(UploadItemActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(jeansId, edit.getIntExtra("itemID", 0));
        assertNotNull(edit.getSerializableExtra("itemData"));

        // delete through the row menu
        row.findViewById(R.id.btn_popup).performClick();
        clickMenuItem(0);
        clickPositive();
        TestSupport.waitFor(() -> adapter.getCount() == 1);
        assertFalse(server.getItemIds(userId).contains(jeansId));
    }

    @Test
    public void searchFindsMyItemsFromTheFirstPage() throws Exception {
        Intent intent = new Intent(ctx, MyGoodSearchActivity.class)
                .putExtra(MyGoodSearchActivity.EXTRA_PLACEHOLDER_TEXT, "我的商品标题");
        MyGoodSearchActivity a = Robolectric.buildActivity(MyGoodSearchActivity.class, intent).setup().get();
        EditText input = a.findViewById(R.id.et_search);
        assertEquals("我的商品标题", input.getHint().toString());
        input.setText("牛仔");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final ListView lv = a.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> wrapped(lv).getCount() == 1);
        assertEquals(jeansId, idAt(wrapped(lv), 0));
    }

    private static ItemShopCategory category(int id, String name) {
        ItemShopCategory cat = new ItemShopCategory();
        cat.setId(id);
        cat.setName(name);
        return cat;
    }

    private ItemCategoryDetailActivity openCategory(int catId, String name) {
        ItemShopCategory cat = category(catId, name);
        Intent intent = new Intent(ctx, ItemCategoryDetailActivity.class)
                .putExtra(ItemCategoryDetailActivity.EXTRA_CATEGORY, cat);
        return Robolectric.buildActivity(ItemCategoryDetailActivity.class, intent).setup().get();
    }

    @Test
    public void categoryItemsDeleteTheSelectedOnes() throws Exception {
        ItemCategoryDetailActivity a = openCategory(catTops, "上衣");
        final ListView lv = a.findViewById(R.id.lv_shop_items);
        TestSupport.waitFor(() -> wrapped(lv).getCount() == 1);
        assertEquals(shirtId, idAt(wrapped(lv), 0));

        a.findViewById(R.id.tv_select_all).performClick();
        a.findViewById(R.id.btn_delete).performClick();
        clickPositive();
        TestSupport.waitFor(() -> wrapped(lv).getCount() == 0);
        assertFalse(server.getItemIds(userId).contains(shirtId));
        assertEquals(ItemCategoryDetailActivity.RESULT_DELETE_ITEM, shadowOf(a).getResultCode());
    }

    @Test
    public void categoryItemsMoveToAnotherCategory() throws Exception {
        ShopCategoryCacheManager.cacheItemShopCategory(ctx,
                Arrays.asList(category(catTops, "上衣"), category(catPants, "裤子")));
        ItemCategoryDetailActivity a = openCategory(catTops, "上衣");
        final ListView lv = a.findViewById(R.id.lv_shop_items);
        TestSupport.waitFor(() -> wrapped(lv).getCount() == 1);
        ((ShopCategoryDetailAdapter) wrapped(lv)).selectAll(true);
        a.findViewById(R.id.btn_switch_cat).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner sp = dialog.findViewById(R.id.sp_categories);
        for (int i = 0; i < sp.getCount(); i++) {
            if (((ItemShopCategory) sp.getItemAtPosition(i)).getId() == catPants) {
                sp.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> wrapped(lv).getCount() == 0);
        assertEquals(ItemCategoryDetailActivity.RESULT_CHANGE_CATEGORY, shadowOf(a).getResultCode());
        assertTrue(server.getItemJson(shirtId).contains("\"ID\":" + catPants));
        // the list of the other category now holds both
        ItemCategoryDetailActivity pants = openCategory(catPants, "裤子");
        final ListView lv2 = pants.findViewById(R.id.lv_shop_items);
        TestSupport.waitFor(() -> wrapped(lv2).getCount() == 2);
    }

    @Test
    public void categoryManagementAddsRenamesMovesAndDeletes() throws Exception {
        CategoryManagementActivity a = Robolectric.buildActivity(CategoryManagementActivity.class).setup().get();
        final ListView lv = a.findViewById(R.id.lv_category);
        TestSupport.waitFor(() -> lv.getAdapter().getCount() == 3);
        final CategoryManagementAdapter adapter = (CategoryManagementAdapter) lv.getAdapter();
        View row = adapter.getView(1, null, lv);
        assertEquals("上衣", ((TextView) row.findViewById(R.id.tv_category_name)).getText().toString());
        assertEquals("1件", ((TextView) row.findViewById(R.id.tv_item_num)).getText().toString());

        // add
        a.findViewById(R.id.tv_create_category).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("外套");
        clickPositive();
        TestSupport.waitFor(() -> adapter.getCount() == 4);
        assertEquals("外套", ((ItemShopCategory) adapter.getItem(3)).getName());

        // edit mode: row 0 (the default) has no handles; move 外套 up; rename it; delete 上衣
        a.findViewById(R.id.titlebar_btnRight).performClick();
        assertEquals(View.GONE, adapter.getView(0, null, lv).findViewById(R.id.click_remove).getVisibility());
        assertEquals(View.VISIBLE, adapter.getView(3, null, lv).findViewById(R.id.drag_handle).getVisibility());
        lv.performItemClick(null, 3, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 上移
        TestSupport.waitFor(() -> "外套".equals(((ItemShopCategory) adapter.getItem(2)).getName()));

        lv.performItemClick(null, 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 重命名
        EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        name.setText("大衣");
        clickPositive();
        TestSupport.waitFor(() -> "大衣".equals(((ItemShopCategory) adapter.getItem(2)).getName()));

        lv.performItemClick(null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 删除 (no 上移 at row 1)
        clickPositive();
        TestSupport.waitFor(() -> adapter.getCount() == 3);
        // the deleted category's item falls back to the default category
        assertEquals(1, ((ItemShopCategory) adapter.getItem(0)).getItemCount());
    }

    /** A supplier's item forwarded into my shop at 45 (supply 40); as my items list hands it on. */
    private UpdateItem sharedItem() throws Exception {
        int supplier = server.addUser("13900000003", "123456");
        int supplierItem = server.addItem(supplier, "羊毛衫", 40, 120);
        server.addAgent(supplier, userId, 0);
        Share2WPItem share = new Share2WPItem(String.valueOf(supplierItem), String.valueOf(supplier),
                "羊毛衫", "40", "120");
        share.agentPrice = "45";
        share.mGroupIds = "";
        int myId = BuyOnlineAPI.shareToWP(ctx, share);
        UpdateItem item = new UpdateItem(myId, "羊毛衫", "45");
        item.supplyPrice = "40";
        item.retailPrice = "120";
        item.description = "羊毛衫";
        item.setIntro("羊毛衫");
        return item;
    }

    @Test
    public void updateSharedItemChecksTheSupplyPriceAndSaves() throws Exception {
        UpdateItem item = sharedItem();
        int myId = item.itemId;
        Intent intent = new Intent(ctx, UpdateSharedItemActivity.class).putExtra("EXTRA_UPDATE_ITEM", item);
        UpdateSharedItemActivity a = Robolectric.buildActivity(UpdateSharedItemActivity.class, intent).setup().get();
        final EditText retail = a.findViewById(R.id.et_retail_price);
        TestSupport.waitFor(() -> "120.0".equals(retail.getText().toString()));

        ((EditText) a.findViewById(R.id.et_agent_price)).setText("39");
        a.findViewById(R.id.titlebar_btnRight).performClick();
        assertEquals("代理价不能小于供货价", ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.et_agent_price)).setText("48");
        a.findViewById(R.id.titlebar_btnRight).performClick();
        TestSupport.waitFor(() -> a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        UpdateItem updated = (UpdateItem) shadowOf(a).getResultIntent().getSerializableExtra("EXTRA_UPDATED_ITEM");
        assertEquals("48", updated.agentPrice);
        assertTrue(server.getItemJson(myId).contains("\"Price\":48"));
    }

    @Test
    public void olderUpdateScreenSavesTheSameWay() throws Exception {
        UpdateItem item = sharedItem();
        Intent intent = new Intent(ctx, UpdateWPItemActivity.class).putExtra("EXTRA_UPDATE_ITEM", item);
        UpdateWPItemActivity a = Robolectric.buildActivity(UpdateWPItemActivity.class, intent).setup().get();
        final View retailRow = a.findViewById(R.id.item_retail_price);
        TestSupport.waitFor(() -> "120.0".equals(((SingleLineItem) retailRow)
                .getRightEt().getText().toString()));
        ((SingleLineItem) a.findViewById(R.id.item_agent_price)).getRightEt().setText("50");
        a.findViewById(R.id.titlebar_btnRight).performClick();
        TestSupport.waitFor(() -> a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(server.getItemJson(item.itemId).contains("\"Price\":50"));
    }
}
