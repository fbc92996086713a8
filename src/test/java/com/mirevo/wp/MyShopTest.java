/*
 * Drives the my-shop area of the app end to end under Robolectric against a backend server that
 * each test starts fresh: setUp seeds one shop owner with two categories and two items, then logs
 * in the way the login screens would, and tearDown stops the server. Tests reach screens as a user
 * does: they click in one activity, build the activity that click started with follow, and hand a
 * finished activity's result back with returnTo. Background loads are awaited either by polling
 * with TestSupport.waitFor or by draining AsyncTask's serial executor and then idling the main
 * looper, which assertRowsOnce combines. Helpers read list rows through HeaderViewListAdapter
 * wrappers and find views among the header rows of the My items list. State shared across screens
 * and tests lives in PublicData, SpManager preferences and the wp.api.base system property, which
 * login and some tests write.
 */
package com.mirevo.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.CheckBox;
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
import com.mirevo.wp.common.FileUtils;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.db.UploadItemDBHelper;
import com.mirevo.wp.model.ItemShopCategory;
import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.model.Share2WPItem;
import com.mirevo.wp.model.ShopItemListModel;
import com.mirevo.wp.model.ShopItemModel;
import com.mirevo.wp.model.UpdateItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Area C (my shop) on the backend stand-in: a shop holding two items in two categories, reached
 * as a user reaches it: the main screen's 微铺 tab, then the screens each one opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class, TabShadows.RealTabActivity.class,
        TabShadows.TabContents.class})
public class MyShopTest {
    // The shop owner's account; login always sends the same password that setUp registers, so any
    // account passed to login must be created with that password.
    private static final String ACCOUNT = "13900000001";
    // A new server per test, started in setUp and stopped in tearDown, so no test sees another's
    // data.
    private BackendServer server;
    private Context ctx;
    // Ids the server hands back in setUp; supplierItem is filled only by forwardedItem.
    private int userId, catTops, catPants, shirtId, jeansId, supplierItem;

    @Before
    public void setUp() throws Exception {
        // Started first because login and every screen call the backend.
        server = BackendServer.start();
        ctx = RuntimeEnvironment.getApplication();
        userId = server.addUser(ACCOUNT, "123456");
        catTops = server.addShopCategory(userId, "上衣");
        catPants = server.addShopCategory(userId, "裤子");
        shirtId = server.addItem(userId, "条纹衬衫", 30, 59, "白/M");
        // The shirt gets the first mark and category 上衣; the on-sale filter in the manage-tab test
        // keeps only the jeans, so the second flag is the on-sale mark.
        server.setItemMarks(shirtId, true, false, catTops);
        jeansId = server.addItem(userId, "牛仔裤", 50, 99, "蓝/L");
        server.setItemMarks(jeansId, false, true, catPants);
        // Logs in last, after seeding, so the cached user and shop info already exist before any
        // activity is built.
        login(ctx, ACCOUNT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What LoginActivity and MainActivity keep of a login. */
    static void login(Context ctx, String account) throws Exception {
        // The login call leaves a cookie that is read back here and stored against the application
        // context; every later API call and screen uses that stored cookie.
        AccountAPI.getInstance().userLogin(account, "123456");
        String cookie = PublicData.getCookie(null);
        PublicData.setCookie(ctx, cookie);
        SpManager.setUserInfo(ctx, AccountAPI.getInstance().getUserInfo(cookie));
        // Screens read the static shop info as well as the preference copy, so both are set.
        PublicData.mShopInfo = ShopSetAPI.getInstance().getShopInfo(cookie);
        SpManager.setShopInfo(ctx, PublicData.mShopInfo);
    }

    /** The main screen with its 微铺 tab open. */
    static MainActivity openMain() throws Exception {
        // setup() runs create, start and resume; the tabs are added later, so the click waits
        // until all three exist.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> main.getTabWidget().getTabCount() == 3);
        // Tab 1 is the 微铺 tab; the manage-tab test clicks tab 0 and then tab 1 again to trigger a
        // reload.
        main.getTabWidget().getChildTabViewAt(1).performClick();
        return main;
    }

    /** The activity hosting the manage grid, in the main screen's 微铺 tab. */
    static WPManageActivity openManageTab() throws Exception {
        // Tab contents are child activities of the LocalActivityManager, so after opening the 微铺
        // tab its current activity is the manage screen; the cast fails if another tab is showing.
        return (WPManageActivity) openMain().getLocalActivityManager().getCurrentActivity();
    }

    /** Starts, as Android would, the screen that from started last; it must be a cls. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent it returns, so each call consumes one start;
        // the assertion catches a click that opened the wrong screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Building from the started intent gives the new activity the same extras the real start
        // would.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands what done finished with back to from, which started it. */
    static void returnTo(Activity from, Activity done) {
        // Only a finishing activity hands back a result; the code and data are those it set with
        // setResult.
        assertTrue(done.isFinishing());
        shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                shadowOf(done).getResultIntent());
    }

    // Lists with header rows wrap their adapter, so counts and items are read from the inner one;
    // otherwise getCount would include the headers and row positions would shift by the header
    // count.
    static Adapter wrapped(ListView lv) {
        Adapter a = lv.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    static ListView myItemsList(MyItemsActivity a) {
        return a.findViewById(R.id.homedetail_pull_refresh_listview_myitems);
    }

    /** A view of the list's header rows. */
    static View inHeaders(ListView lv, int id) {
        // Header rows are not always attached to the list, so each one is taken from the adapter,
        // whose first getHeaderViewsCount positions return the header views themselves.
        HeaderViewListAdapter a = (HeaderViewListAdapter) lv.getAdapter();
        for (int i = 0; i < lv.getHeaderViewsCount(); i++) {
            View v = a.getView(i, null, lv).findViewById(id);
            if (v != null) {
                return v;
            }
        }
        // Null when no header holds the id; the callers then fail with a NullPointerException on
        // use.
        return null;
    }

    private static void write(File f, String text) throws Exception {
        // The error-log folder and the picker's output folder may not exist yet.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Written as UTF-8 because the tests decode the server's copy as UTF-8 when comparing.
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static int idAt(Adapter a, int position) {
        // Assumes the list's items are ShopItemListModel, which holds for My items, search and the
        // category screen.
        return ((ShopItemListModel) a.getItem(position)).getID();
    }

    private static void clickPositive() {
        // Always the most recent dialog, so the confirmation must be the last dialog shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps entry i of the latest popup: a list menu, or GoodCategoryMenu's rows. */
    static void clickMenuItem(int i) {
        // The popup's content decides how to tap: a ListView menu gets an item click with position
        // and id both i; otherwise it is GoodCategoryMenu, whose first child holds one view per
        // row.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        if (content instanceof ListView) {
            ((ListView) content).performItemClick(null, i, i);
        } else {
            ((ViewGroup) ((ViewGroup) content).getChildAt(0)).getChildAt(i).performClick();
        }
    }

    private static TextView badge(GridView grid, int position) {
        // Builds a fresh view from the adapter on every call rather than reading one on screen, so
        // polling sees the adapter's current counts.
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.tv_count);
    }

    @Test
    public void manageTabShowsBadgesAndOpensMyItemsOrdersAgentsIncomeAndNews() throws Exception {
        // One order, one agent application, one news entry and a balance exist before the screen
        // opens, so its first load shows them.
        int buyer = server.addUser("13900000002", "123456");
        server.addOrder(buyer, userId, 0, 1);
        server.addApplication(userId, buyer, "想做代理");
        int news = server.addNews("公告", "内容");
        server.setPayAccount(userId, 12.5);
        MainActivity main = openMain();
        WPManageActivity host = (WPManageActivity) main.getLocalActivityManager().getCurrentActivity();
        final GridView grid = host.findViewById(R.id.gv_manage);
        // Four entries; the clicks below show the order 0 My items, 1 orders, 2 agents, 3 income.
        assertEquals(4, grid.getAdapter().getCount());
        // The counts load in the background, so both badges are awaited before their text is read.
        TestSupport.waitFor(() -> badge(grid, 1).getVisibility() == View.VISIBLE
                && badge(grid, 2).getVisibility() == View.VISIBLE);
        assertEquals("1", badge(grid, 2).getText().toString());
        // My items has no badge to show.
        assertEquals(View.GONE, badge(grid, 0).getVisibility());

        grid.performItemClick(null, 1, 1);
        Intent orders = shadowOf(host).getNextStartedActivity();
        assertEquals(ItemPreviewActivity.class.getName(), orders.getComponent().getClassName());
        // Orders open as a web page in ItemPreviewActivity rather than a native screen.
        assertTrue(orders.getStringExtra("url").contains("/order/list"));

        // agents: coming back with RESULT_OK counts the applications again
        grid.performItemClick(null, 2, 2);
        Intent agents = shadowOf(host).getNextStartedActivity();
        assertEquals(AgentManageActivity.class.getName(), agents.getComponent().getClassName());
        // A second application is added while the agents screen is out, then RESULT_OK is
        // delivered so the host counts again: one plus one gives 2.
        server.addApplication(userId, server.addUser("13900000003", "123456"), "我也想");
        shadowOf(host).receiveResult(agents, Activity.RESULT_OK, null);
        TestSupport.waitFor(() -> "2".equals(badge(grid, 2).getText().toString()));
        // a new order's broadcast counts the orders again
        server.addOrder(buyer, userId, 0, 1);
        // The action string is the one the app listens for, spelled as it stands.
        host.sendBroadcast(new Intent("ation_new_order_flow"));
        TestSupport.waitFor(() -> "2".equals(badge(grid, 1).getText().toString()));

        // the news badge shows until the news is read (after the count checks: the pause and resume
        // load the counts again)
        final View newsBadge = host.findViewById(R.id.tv_broadcast_count);
        TestSupport.waitFor(() -> newsBadge.getVisibility() == View.VISIBLE);
        host.findViewById(R.id.fl_broadcast).performClick();
        follow(host, NewsActivity.class);
        // NewsActivity records the id of the newest news it showed; the badge can only clear after
        // that.
        TestSupport.waitFor(() -> SpManager.getLastNewsIDs(ctx) == news);
        // Pause and resume make the host check the news again, and the badge hides once the seeded
        // news is marked read.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(host);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(host);
        TestSupport.waitFor(() -> newsBadge.getVisibility() == View.GONE);

        grid.performItemClick(null, 3, 3);
        final MyIncomeActivity income = follow(host, MyIncomeActivity.class);
        // The balance text comes from the 12.5 set with setPayAccount.
        TestSupport.waitFor(() -> ((TextView) income.findViewById(R.id.myincome_tvBalance))
                .getText().toString().contains("12.5"));

        // my items: the shop's items, and the header counters from the statistics call
        grid.performItemClick(null, 0, 0);
        MyItemsActivity a = follow(host, MyItemsActivity.class);
        final ListView lv = myItemsList(a);
        TestSupport.waitFor(() -> wrapped(lv).getCount() == 2);
        // Newest first: the jeans were added after the shirt.
        assertEquals(jeansId, idAt(wrapped(lv), 0));
        final TextView items = (TextView) inHeaders(lv, R.id.my_item_head_item_counts_text);
        TestSupport.waitFor(() -> "2".equals(items.getText().toString()));
        // filter: on sale only; then all, oldest first
        ((Spinner) inHeaders(lv, R.id.sp_properties)).setSelection(2);
        TestSupport.waitFor(() -> wrapped(lv).getCount() == 1 && idAt(wrapped(lv), 0) == jeansId);
        ((Spinner) inHeaders(lv, R.id.sp_properties)).setSelection(0);
        // The sort toggle reverses the order, so the older shirt comes first.
        inHeaders(lv, R.id.tv_sort).performClick();
        TestSupport.waitFor(() -> wrapped(lv).getCount() == 2 && idAt(wrapped(lv), 0) == shirtId);
        // choosing the 微铺 tab again tells My items to reload
        server.addItem(userId, "风衣", 80, 160);
        main.getTabWidget().getChildTabViewAt(0).performClick();
        main.getTabWidget().getChildTabViewAt(1).performClick();
        TestSupport.waitFor(() -> wrapped(lv).getCount() == 3);
    }

    @Test
    public void myItemsHeaderMarksNewApplicationsAndFansAndOpensItsScreens() throws Exception {
        // The same user both applies as an agent and follows the shop, so both header counters
        // have one new entry.
        int other = server.addUser("13900000004", "123456");
        server.addApplication(userId, other, "想做代理");
        server.addFan(userId, other);
        MyItemsActivity a = Robolectric.buildActivity(MyItemsActivity.class).setup().get();
        ListView lv = myItemsList(a);
        final TextView agents = (TextView) inHeaders(lv, R.id.tv_agent), fans = (TextView) inHeaders(lv, R.id.tv_fans);
        // Index 2 of the compound drawables is the right-hand one, which marks something new; it
        // appears once the counts load.
        TestSupport.waitFor(() -> agents.getCompoundDrawables()[2] != null && fans.getCompoundDrawables()[2] != null);
        assertEquals("1", ((TextView) inHeaders(lv, R.id.my_item_head_fans_text)).getText().toString());

        inHeaders(lv, R.id.my_item_head_agent_counts).performClick();
        // Opening the screen clears its mark straight away.
        assertEquals(null, agents.getCompoundDrawables()[2]);
        assertEquals(AgentManageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        inHeaders(lv, R.id.my_item_head_fans).performClick();
        assertEquals(null, fans.getCompoundDrawables()[2]);
        // Fans open the agent screen with EXTRA_SHOW_FANS set.
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra(AgentManageActivity.EXTRA_SHOW_FANS, false));

        inHeaders(lv, R.id.my_item_head_vendor_counts).performClick();
        assertEquals(VendorListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        inHeaders(lv, R.id.head_preview).performClick();
        // The preview address is built from the shop id kept in preferences.
        assertEquals("http://" + SpManager.getShopId(ctx) + ".shop.example",
                shadowOf(a).getNextStartedActivity().getStringExtra("url"));
        inHeaders(lv, R.id.head_add_agent).performClick();
        assertEquals(WhyRecruitAgentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        inHeaders(lv, R.id.my_item_head_item_counts).performClick();
        assertEquals(AddItemPreviousActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Waits, without running the main looper, until the background tasks started so far are done. */
    static void backgroundDone() throws Exception {
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this task runs only after
        // every task queued before it has finished; the main looper is not run, so their results
        // posted to it still wait.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Fails the test if the background work takes more than ten seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** After the loads started so far: the list holds n rows, each item once. */
    static void assertRowsOnce(ListView lv, int n) throws Exception {
        backgroundDone();
        // Idling the main looper delivers the results the finished tasks posted, such as
        // onPostExecute adding a page to the list.
        shadowOf(Looper.getMainLooper()).idle();
        Adapter adapter = wrapped(lv);
        Set<Integer> ids = new HashSet<Integer>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(idAt(adapter, i));
        }
        assertEquals(n, adapter.getCount());
        // Row count and distinct id count must both equal n: a page added twice to 20 rows would
        // give 28 rows but only 24 ids.
        assertEquals(n, ids.size());
    }

    @Test
    public void loadMoreAppendsTheNextPageOnce() throws Exception {
        // 22 more items plus the two from setUp make 24, a first page of 20 and a second page of
        // 4.
        for (int i = 0; i < 22; i++) {
            server.addItem(userId, "款式" + i, 10, 20);
        }
        MyItemsActivity a = Robolectric.buildActivity(MyItemsActivity.class).setup().get();
        final ListView lv = myItemsList(a);
        // the spinner's first selection starts a second refresh: let it end before loading more
        shadowOf(Looper.getMainLooper()).idle();
        assertRowsOnce(lv, 20);
        // a load-more that fails (no network) asks for the same page next time
        System.setProperty("wp.api.base", "http://127.0.0.1:1/");
        a.onLoadMore();
        backgroundDone();
        // The real address is restored before the retry so the next load-more reaches the server.
        System.setProperty("wp.api.base", server.getBaseUrl());
        // Still 20 after the failure: the failed page was not counted as loaded.
        assertRowsOnce(lv, 20);
        a.onLoadMore();
        // the page joins the list on the main thread, where the list reads it
        backgroundDone();
        // The page has been fetched but not yet delivered on the main thread, so the list still
        // reads 20.
        assertEquals(20, wrapped(lv).getCount());
        // 20 plus the 4 of page 2 gives 24.
        assertRowsOnce(lv, 24);
        // from page 1 again: page 2, now in the cache, still shows once
        a.onRefresh();
        // A refresh goes back to page 1 and drops the second page.
        assertRowsOnce(lv, 20);
        a.onLoadMore();
        // Page 2 loaded again, even from cache, must not add its rows twice.
        assertRowsOnce(lv, 24);
    }

    @Test
    public void itemRowsShowTheItemAndOpenDetailsEditAndDelete() throws Exception {
        MyItemsActivity a = Robolectric.buildActivity(MyItemsActivity.class).setup().get();
        final ListView lv = myItemsList(a);
        TestSupport.waitFor(() -> wrapped(lv).getCount() == 2);
        MyItemsAdapter adapter = (MyItemsAdapter) wrapped(lv);
        // Row 0 is the jeans, newest first.
        View row = adapter.getView(0, null, lv);
        // The shop's own items show 自己 where a forwarded item shows its supplier.
        assertEquals("自己", ((TextView) row.findViewById(R.id.tv_username)).getText().toString());
        // The 50 passed to addItem for the jeans is shown with two decimals after the yen sign.
        assertEquals("我给下家：\u00a550.00", ((TextView) row.findViewById(R.id.tv_agent_price)).getText().toString());

        row.findViewById(R.id.tv_content).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(ItemDetailsActivity.class.getName(), detail.getComponent().getClassName());
        // Details open with the item id in EXTRA_ID.
        assertEquals(jeansId, detail.getIntExtra("EXTRA_ID", 0));
        // a long press on the text offers to copy it, and opens nothing
        View text = null;
        // Touches need a row that is on screen; the view made above is not attached, so the first
        // attached child that holds a text view is used, which skips header rows.
        for (int i = 0; text == null; i++) {
            text = lv.getChildAt(i).findViewById(R.id.tv_content); // the first row on screen
        }
        // Press, then advance the looper one second so the long-press timeout fires before the
        // release.
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The release is stamped 1000 ms after the press, matching the time advanced.
        text.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("复制", ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView()).getText().toString());
        // The long press opened the copy popup and no details screen.
        assertNull(shadowOf(a).getNextStartedActivity());

        // edit an own item: its detail is loaded and handed to UploadItemActivity
        row.findViewById(R.id.iv_edit).performClick();
        // Editing first loads the item's detail in the background, so the start is awaited with
        // peek, which leaves the intent for the next line to take.
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(UploadItemActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(jeansId, edit.getIntExtra("itemID", 0));
        assertNotNull(edit.getSerializableExtra("itemData"));

        // delete through the row menu
        row.findViewById(R.id.btn_popup).performClick();
        // Entry 0 of an own item's row menu is delete; the confirmation dialog follows.
        clickMenuItem(0);
        clickPositive();
        // The adapter drops the row locally, and the server no longer lists the item.
        TestSupport.waitFor(() -> adapter.getCount() == 1);
        assertFalse(server.getItemIds(userId).contains(jeansId));
    }

    @Test
    public void searchFromMyItemsFindsMyItemsFromTheFirstPage() throws Exception {
        MyItemsActivity items = Robolectric.buildActivity(MyItemsActivity.class).setup().get();
        // the title bar's two right-hand buttons read apart
        View search = items.findViewById(R.id.titlebar_btnRightmore), add = items.findViewById(R.id.titlebar_btnRight);
        // Compares content edges, padding excluded: the add button's content starts right of where
        // the search button's content ends, so the two do not overlap.
        assertTrue(add.getLeft() + add.getPaddingLeft() > search.getRight() - search.getPaddingRight());
        search.performClick();
        MyGoodSearchActivity a = follow(items, MyGoodSearchActivity.class);
        // one header: its own, no window title above it
        assertNull(a.getWindow().getDecorView().findViewById(android.R.id.title));
        EditText input = a.findViewById(R.id.et_search);
        assertEquals("我的商品标题", input.getHint().toString());
        input.setText("牛仔");
        // The keyboard's search action starts the search.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final ListView lv = a.findViewById(android.R.id.list);
        // Only the jeans' name contains 牛仔.
        TestSupport.waitFor(() -> wrapped(lv).getCount() == 1);
        assertEquals(jeansId, idAt(wrapped(lv), 0));
    }

    /** Opens My items' category menu and taps entry i (categories, then 分类管理, 商品管理). */
    private static void categoryMenu(MyItemsActivity items, int i) throws Exception {
        // The popup appears only after the categories load, so it is awaited before tapping.
        inHeaders(myItemsList(items), R.id.iv_category).performClick();
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        // Entries run default category, 上衣, 裤子, then 分类管理 and 商品管理, so 3 and 4 open those two
        // screens.
        clickMenuItem(i);
    }

    @Test
    public void categoryItemsMoveToAnotherCategoryThenGetDeleted() throws Exception {
        MyItemsActivity items = Robolectric.buildActivity(MyItemsActivity.class).setup().get();
        categoryMenu(items, 1); // 上衣 (0 is the shop's default category)
        ItemCategoryDetailActivity tops = follow(items, ItemCategoryDetailActivity.class);
        final ListView lv = tops.findViewById(R.id.lv_shop_items);
        TestSupport.waitFor(() -> wrapped(lv).getCount() == 1);
        assertEquals(shirtId, idAt(wrapped(lv), 0));

        ((ShopCategoryDetailAdapter) wrapped(lv)).selectAll(true);
        switchCategory(tops, catPants);
        // The moved shirt leaves the 上衣 list.
        TestSupport.waitFor(() -> wrapped(lv).getCount() == 0);
        // This result code tells the caller that categories changed.
        assertEquals(ItemCategoryDetailActivity.RESULT_CHANGE_CATEGORY, shadowOf(tops).getResultCode());
        // The item's server JSON now carries 裤子's category id.
        assertTrue(server.getItemJson(shirtId).contains("\"ID\":" + catPants));

        // 裤子 now holds both: select all and delete; My items reloads on the result
        categoryMenu(items, 2);
        final ItemCategoryDetailActivity pants = follow(items, ItemCategoryDetailActivity.class);
        final ListView lv2 = pants.findViewById(R.id.lv_shop_items);
        TestSupport.waitFor(() -> wrapped(lv2).getCount() == 2);
        // Select all, delete, then confirm in the dialog.
        pants.findViewById(R.id.tv_select_all).performClick();
        pants.findViewById(R.id.btn_delete).performClick();
        clickPositive();
        TestSupport.waitFor(() -> wrapped(lv2).getCount() == 0);
        assertTrue(server.getItemIds(userId).isEmpty());
        // Finished by hand so returnTo can deliver its result; My items reloads and finds no
        // items.
        pants.finish();
        returnTo(items, pants);
        TestSupport.waitFor(() -> wrapped(myItemsList(items)).getCount() == 0);
        // 商品管理 from My items opened anew: all items, whatever their category; after a move
        // and after a delete there, the category menu counts as the server does
        int coat = server.addItem(userId, "风衣", 80, 160);
        server.setItemMarks(coat, false, false, catTops);
        // A new My items screen, so its category menu starts from fresh counts.
        MyItemsActivity again = Robolectric.buildActivity(MyItemsActivity.class).setup().get();
        // 商品管理 lists every item whatever its category; only the coat exists now.
        categoryMenu(again, 4);
        final ItemCategoryDetailActivity all = follow(again, ItemCategoryDetailActivity.class);
        final ListView lv3 = all.findViewById(R.id.lv_shop_items);
        TestSupport.waitFor(() -> wrapped(lv3).getCount() == 1);
        all.findViewById(R.id.tv_select_all).performClick();
        switchCategory(all, catPants);
        // The result code changes once the move has succeeded, so it serves as the signal to wait
        // for.
        TestSupport.waitFor(() -> shadowOf(all).getResultCode() == ItemCategoryDetailActivity.RESULT_CHANGE_CATEGORY);
        // The menu counts match the server: the coat now sits in 裤子.
        assertEquals(Arrays.asList("默认分类 (0)", "上衣 (0)", "裤子 (1)"), categoryMenuRows(again));
        all.findViewById(R.id.btn_delete).performClick();
        clickPositive();
        TestSupport.waitFor(() -> wrapped(lv3).getCount() == 0);
        // After the delete, every category counts zero.
        assertEquals(Arrays.asList("默认分类 (0)", "上衣 (0)", "裤子 (0)"), categoryMenuRows(again));
    }

    @Test
    public void categoryScreenLoadsEachPageOnceWhenLoadsOverlapOrFail() throws Exception {
        // 20 more items plus the two from setUp make 22: a page of 20 and a page of 2.
        for (int i = 0; i < 20; i++) {
            server.addItem(userId, "款式" + i, 10, 20);
        }
        MyItemsActivity items = Robolectric.buildActivity(MyItemsActivity.class).setup().get();
        categoryMenu(items, 4); // 商品管理: all 22 items
        ItemCategoryDetailActivity all = follow(items, ItemCategoryDetailActivity.class);
        ListView lv = all.findViewById(R.id.lv_shop_items);
        // Lets the screen's first load reach the background before it is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        assertRowsOnce(lv, 20);
        // a load-more while a refresh runs starts no second load
        all.onRefresh();
        all.onLoadMore();
        // The refresh reloads page 1 and the load-more started during it adds nothing, so still
        // 20.
        assertRowsOnce(lv, 20);
        // a load-more that fails (no network) asks for the same page next time
        System.setProperty("wp.api.base", "http://127.0.0.1:1/");
        // With no server at that address the load-more fails and page 2 stays unloaded.
        all.onLoadMore();
        backgroundDone();
        System.setProperty("wp.api.base", server.getBaseUrl());
        assertRowsOnce(lv, 20);
        all.onLoadMore();
        // The retry gets page 2: 20 plus 2 gives 22.
        assertRowsOnce(lv, 22);
    }

    /** Moves the selected items of a category screen to the category catId through 换分类. */
    private static void switchCategory(ItemCategoryDetailActivity a, int catId) {
        // Opens the move dialog, whose spinner lists the shop's categories.
        a.findViewById(R.id.btn_switch_cat).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner sp = dialog.findViewById(R.id.sp_categories);
        for (int i = 0; i < sp.getCount(); i++) {
            // Selects the position whose category id matches; if none matches, the spinner keeps
            // its current selection.
            if (((ItemShopCategory) sp.getItemAtPosition(i)).getId() == catId) {
                sp.setSelection(i);
            }
        }
        // The spinner's selection callback is posted, so the looper runs before confirming or the
        // dialog would still hold the old choice.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The categories of My items' category menu, as its rows read. */
    private static List<String> categoryMenuRows(MyItemsActivity items) {
        inHeaders(myItemsList(items), R.id.iv_category).performClick();
        // The popup's first child holds the rows, the same layout clickMenuItem taps.
        ViewGroup rows = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView()).getChildAt(0);
        List<String> texts = new ArrayList<String>();
        // Stops before the last two rows, 分类管理 and 商品管理, which are not categories.
        for (int i = 0; i < rows.getChildCount() - 2; i++) {
            texts.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void categoryManagementAddsRenamesMovesAndDeletes() throws Exception {
        MyItemsActivity items = Robolectric.buildActivity(MyItemsActivity.class).setup().get();
        categoryMenu(items, 3); // 分类管理, after the three categories
        CategoryManagementActivity a = follow(items, CategoryManagementActivity.class);
        final ListView lv = a.findViewById(R.id.lv_category);
        // The default category plus 上衣 and 裤子.
        TestSupport.waitFor(() -> lv.getAdapter().getCount() == 3);
        final CategoryManagementAdapter adapter = (CategoryManagementAdapter) lv.getAdapter();
        View row = adapter.getView(1, null, lv);
        assertEquals("上衣", ((TextView) row.findViewById(R.id.tv_category_name)).getText().toString());
        // The shirt is the one item in 上衣.
        assertEquals("1件", ((TextView) row.findViewById(R.id.tv_item_num)).getText().toString());

        // add
        a.findViewById(R.id.tv_create_category).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("外套");
        clickPositive();
        // The new category is added at the end, index 3.
        TestSupport.waitFor(() -> adapter.getCount() == 4);
        assertEquals("外套", ((ItemShopCategory) adapter.getItem(3)).getName());

        // edit mode: row 0 (the default) has no handles; move 外套 up; rename it; delete 上衣
        a.findViewById(R.id.titlebar_btnRight).performClick();
        // The default category at row 0 cannot be removed, so its remove handle is hidden.
        assertEquals(View.GONE, adapter.getView(0, null, lv).findViewById(R.id.click_remove).getVisibility());
        assertEquals(View.VISIBLE, adapter.getView(3, null, lv).findViewById(R.id.drag_handle).getVisibility());
        // Tapping a row in edit mode opens its option list; at row 3, option 1 moves it up to
        // index 2.
        lv.performItemClick(null, 3, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 上移
        TestSupport.waitFor(() -> "外套".equals(((ItemShopCategory) adapter.getItem(2)).getName()));

        lv.performItemClick(null, 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 重命名
        EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        name.setText("大衣");
        clickPositive();
        TestSupport.waitFor(() -> "大衣".equals(((ItemShopCategory) adapter.getItem(2)).getName()));

        // Deleting 上衣 leaves three categories once the server confirms.
        lv.performItemClick(null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 删除 (no 上移 at row 1)
        clickPositive();
        TestSupport.waitFor(() -> adapter.getCount() == 3);
        // the deleted category's item falls back to the default category
        assertEquals(1, ((ItemShopCategory) adapter.getItem(0)).getItemCount());
    }

    /** A supplier's item forwarded into my shop at 45 (supply 40), seen by groupIds; returns its id in my shop. */
    private int forwardedItem(String groupIds) throws Exception {
        // The supplier gets a shop with a phone number, which the forwarded row's call button
        // dials.
        int supplier = server.addUser("13900000003", "123456");
        server.setShop(supplier, "好货供应", "13911112222", null, null);
        // Supply price 40 and retail price 120 for the supplier's item.
        supplierItem = server.addItem(supplier, "羊毛衫", 40, 120);
        // Makes the shop owner an agent of the supplier, so the item can be forwarded.
        server.addAgent(supplier, userId, 0);
        Share2WPItem share = new Share2WPItem(String.valueOf(supplierItem), String.valueOf(supplier),
                "羊毛衫", "40", "120");
        share.agentPrice = "45";
        // The group ids set who sees the forwarded item: the tests show an empty string as 所有代理
        // and "-5" as 所有人.
        share.mGroupIds = groupIds;
        // Returns the id the forwarded copy gets in the owner's shop, which differs from
        // supplierItem.
        return BuyOnlineAPI.shareToWP(ctx, share);
    }

    @Test
    public void forwardedItemIsUpdatedAboveTheSupplyPriceAndItsRowFollows() throws Exception {
        int myId = forwardedItem("");
        MyItemsActivity items = Robolectric.buildActivity(MyItemsActivity.class).setup().get();
        final ListView list = myItemsList(items);
        // The two seeded items plus the forwarded copy.
        TestSupport.waitFor(() -> wrapped(list).getCount() == 3);
        MyItemsAdapter rows = (MyItemsAdapter) wrapped(list);
        // The forwarded copy is newest, so it is row 0.
        assertEquals(myId, idAt(rows, 0));
        View row = rows.getView(0, null, list);
        row.findViewById(R.id.iv_tel).performClick();
        // The call button dials the supplier's shop phone set in forwardedItem.
        assertEquals("tel:13911112222", shadowOf(items).getNextStartedActivity().getDataString());
        row.findViewById(R.id.btn_popup).performClick();
        clickMenuItem(2); // 浏览原商品
        // Menu entry 2 opens the supplier's original item, not the copy.
        assertEquals(supplierItem, shadowOf(items).getNextStartedActivity().getIntExtra("EXTRA_ID", 0));
        row.findViewById(R.id.iv_edit).performClick();
        UpdateSharedItemActivity a = follow(items, UpdateSharedItemActivity.class);
        final EditText retail = a.findViewById(R.id.et_retail_price);
        // The retail price loads in the background and shows as a double, so 120 reads 120.0.
        TestSupport.waitFor(() -> "120.0".equals(retail.getText().toString()));
        // An empty group list reads 所有代理.
        assertEquals("所有代理", ((TextView) a.findViewById(R.id.tv_visible_range)).getText().toString());

        EditText agent = a.findViewById(R.id.et_agent_price);
        agent.setText(".");
        a.findViewById(R.id.titlebar_btnRight).performClick();
        // A lone dot is not a number; the error shows on the field and nothing is sent.
        assertEquals("价格格式不正确", agent.getError().toString());
        ((EditText) a.findViewById(R.id.et_agent_price)).setText("39");
        a.findViewById(R.id.titlebar_btnRight).performClick();
        // 39 is below the supply price 40, so saving is refused with a toast.
        assertEquals("代理价不能小于供货价", ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.et_agent_price)).setText("48");
        a.findViewById(R.id.titlebar_btnRight).performClick();
        // 48 is at least 40, so it saves, then the screen finishes with RESULT_OK.
        TestSupport.waitFor(() -> a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(server.getItemJson(myId).contains("\"Price\":48"));
        returnTo(items, a);
        // On the result, My items updates the row in place: the same adapter's row 0 now holds
        // price 48.
        assertEquals(48, ((ShopItemListModel) rows.getItem(0)).getPrice(), 0.001);

        // rows bound into views of other rows: the forwarded item shows no share button, and an
        // item still queued for upload no supply price
        View reused = rows.getView(0, rows.getView(1, null, list), list);
        assertEquals(View.GONE, reused.findViewById(R.id.tv_share).getVisibility());
        ShopItemModel queued = new ShopItemModel();
        queued.setName("待传");
        queued.setImages(new String[0]);
        // The create date is the key the queued upload is deleted by below.
        queued.setCreateDate("5000");
        queued.setUserId(userId);
        // A queued upload in the local database appears in My items before it reaches the server.
        UploadItemDBHelper.getInstance(ctx).AddUploadItem(ctx, queued);
        items.onRefresh();
        // The three server items plus the queued one.
        TestSupport.waitFor(() -> rows.getCount() == 4);
        // Removed right after the list has read it so the queued upload does not linger; the
        // adapter keeps its row.
        UploadItemDBHelper.getInstance(ctx).deleteUploadItem("5000");
        // The queued row comes first here and is bound into the forwarded item's view, whose
        // supply price must hide because a queued item has none.
        reused = rows.getView(0, rows.getView(1, null, list), list);
        assertEquals(View.GONE, reused.findViewById(R.id.tv_supply_price).getVisibility());
    }

    @Test
    public void olderUpdateScreenSavesTheSameWay() throws Exception {
        int myId = forwardedItem("-5"); // public
        // Both marks set with no category argument; the save below must keep them.
        server.setItemMarks(myId, true, true);
        UpdateItem item = new UpdateItem(myId, "羊毛衫", "45");
        item.supplyPrice = "40";
        item.retailPrice = "120";
        item.description = "羊毛衫";
        // This screen gets everything it shows from the UpdateItem extra, plus a background load
        // for the retail price.
        Intent intent = new Intent(ctx, UpdateWPItemActivity.class).putExtra("EXTRA_UPDATE_ITEM", item);
        UpdateWPItemActivity a = Robolectric.buildActivity(UpdateWPItemActivity.class, intent).setup().get();
        final View retailRow = a.findViewById(R.id.item_retail_price);
        TestSupport.waitFor(() -> "120.0".equals(((SingleLineItem) retailRow)
                .getRightEt().getText().toString()));
        // Group id "-5" reads 所有人.
        assertEquals("所有人", ((SingleLineItem) a.findViewById(R.id.item_visible_range)).getRightText().toString());
        ((SingleLineItem) a.findViewById(R.id.item_agent_price)).getRightEt().setText(".");
        a.findViewById(R.id.titlebar_btnRight).performClick();
        // Here a bad price is reported with a toast rather than on the field.
        assertEquals("价格格式不正确", ShadowToast.getTextOfLatestToast());
        ((SingleLineItem) a.findViewById(R.id.item_agent_price)).getRightEt().setText("50");
        ((EditText) a.findViewById(R.id.et_item_title)).setText("羊毛衫新款");
        a.findViewById(R.id.titlebar_btnRight).performClick();
        TestSupport.waitFor(() -> a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(server.getItemJson(myId).contains("\"Price\":50"));
        assertTrue(server.getItemJson(myId).contains("\"Name\":\"羊毛衫新款\""));
        // A public item is not limited to agents.
        assertTrue(server.getItemJson(myId).contains("\"IsOnly4Agent\":false"));
        // its top and on-sale marks stay
        assertTrue(server.getItemJson(myId).contains("\"IsTop\":true"));
        assertTrue(server.getItemJson(myId).contains("\"ItemAttrs\":[{\"ID\":1"));
    }

    @Test
    public void settingsShowBadgesAndBalanceOpenTheirScreensAndSendTheErrorLog() throws Exception {
        int buyer = server.addUser("13900000002", "123456");
        server.addOrder(buyer, userId, 0, 1);
        server.addApplication(userId, buyer, "想做代理");
        server.setPayAccount(userId, 88);
        // The log file is named after today's date in the UTC+8 zone, so it is the newest log when
        // the long press looks for one.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        write(new File(FileUtils.ERROR_LOG_PATH, day.format(new Date()) + "-log.txt"), "java.lang.NullPointerException");
        WPManageActivity host = openManageTab();
        host.findViewById(R.id.iv_setting).performClick();
        final MeActivity me = follow(host, MeActivity.class);
        // The two count fields are read straight from the activity; both load in the background.
        TestSupport.waitFor(() -> me.mApplyCountView.getVisibility() == View.VISIBLE
                && me.mOrderCountView.getVisibility() == View.VISIBLE);
        // One agent application was seeded.
        assertEquals("1", me.mApplyCountView.getText().toString());
        final TextView balance = me.findViewById(R.id.item_yft).findViewById(R.id.tv_right_text);
        // The balance row shows the 88 set with setPayAccount.
        TestSupport.waitFor(() -> balance.getText().toString().contains("88"));

        me.findViewById(R.id.item_fans).performClick();
        Intent fans = shadowOf(me).getNextStartedActivity();
        assertTrue(fans.getBooleanExtra(AgentManageActivity.EXTRA_SHOW_FANS, false));
        me.findViewById(R.id.item_supply).performClick();
        assertEquals(VendorListActivity.class.getName(),
                shadowOf(me).getNextStartedActivity().getComponent().getClassName());
        // a long press on 退出登录 sends the newest error log
        me.findViewById(R.id.item_exit).performLongClick();
        TestSupport.waitFor(() -> server.getErrorLogs().toString().contains("java.lang.NullPointerException"));
        // not a tab here: back closes it
        me.onBackPressed();
        // Opened from the manage screen rather than as a tab, so back finishes it.
        assertTrue(me.isFinishing());
    }

    @Test
    public void newShopLogoIsUploadedAndMyItemsShowsIt() throws Exception {
        MyItemsActivity items = Robolectric.buildActivity(MyItemsActivity.class).setup().get();
        inHeaders(myItemsList(items), R.id.my_item_head_logo).performClick();
        ShopLogoActivity a = follow(items, ShopLogoActivity.class);
        // Opens the photo popup, then its album button.
        a.findViewById(R.id.shoplogo_btnUpdateLogo).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.uploaditem_pw_addphoto_btnFromAlbum).performClick();
        // the device's picker crops the picked picture into the file the screen names
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The screen starts a chooser that wraps the picking intent in EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The picking intent names an output file through EXTRA_OUTPUT; writing there acts as the
        // picker's cropped result.
        write(new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), "logo picture");
        // The result carries an empty intent, so the screen must read the picture from the file it
        // named.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        // Once a picture is chosen, the save button shows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.titlebar_btnRight).getVisibility());
        a.findViewById(R.id.titlebar_btnRight).performClick();
        clickPositive();
        // The upload runs in the background and stores the new logo in preferences when done.
        TestSupport.waitFor(() -> !SpManager.getShopLogo(ctx).isEmpty());
        String logo = SpManager.getShopLogo(ctx);
        // The part after the last colon of the stored logo is the server's image key, whose bytes
        // must be what was written.
        assertEquals("logo picture", new String(server.getImage(logo.substring(logo.lastIndexOf(':') + 1)), "UTF-8"));
        // The server's shop info reports the same logo.
        assertEquals(logo, ShopSetAPI.getInstance().getShopInfo(PublicData.getCookie(ctx)).getLogo());

        // back on My items: the header reads the shop name again
        a.finish();
        returnTo(items, a);
        // On the result, My items reads the shop name again into its header.
        assertEquals(SpManager.getShopName(ctx), ((TextView) inHeaders(myItemsList(items),
                R.id.my_item_head_shop_name)).getText().toString());
    }

    @Test
    public void backgroundFromAPickerThatHandsThePictureBackIsSavedAfterTheScreenIsMadeAgain() throws Exception {
        // The controller is kept so the activity can be recreated while the picker is out.
        ActivityController<ShopLogoActivity> c = Robolectric.buildActivity(ShopLogoActivity.class).setup();
        c.get().findViewById(R.id.shoplogo_btnUpdateBackground).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.uploaditem_pw_addphoto_btnFromAlbum).performClick();
        Intent chooser = shadowOf(c.get()).getNextStartedActivity();
        // the system ends the app while the picker shows; the screen is made again on return
        ShopLogoActivity a = c.recreate().get();
        // this picker crops nothing and hands the picture back
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked content URI resolves to these bytes through the content resolver.
        shadowOf(ctx.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("bg".getBytes("UTF-8")));
        // The picture comes back only as the result's data URI, with no output file.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        a.findViewById(R.id.titlebar_btnRight).performClick();
        clickPositive();
        TestSupport.waitFor(() -> !SpManager.getShopBackground(ctx).isEmpty());
        String bg = SpManager.getShopBackground(ctx);
        assertEquals("bg", new String(server.getImage(bg.substring(bg.lastIndexOf(':') + 1)), "UTF-8"));
    }

    @Test
    public void sharingMyShopGoesThroughTheIntroOnceThenSharesAndCopiesTheAddress() throws Exception {
        MyItemsActivity items = Robolectric.buildActivity(MyItemsActivity.class).setup().get();
        inHeaders(myItemsList(items), R.id.head_share).performClick();
        PreShareShopActivity pre = follow(items, PreShareShopActivity.class);
        ((CheckBox) pre.findViewById(R.id.cb_no_longer_show)).setChecked(true);
        pre.findViewById(R.id.btn_share_shop).performClick();
        ShareActivity share = follow(pre, ShareActivity.class);
        // The second tap on share goes straight to ShareActivity.
        inHeaders(myItemsList(items), R.id.head_share).performClick();
        assertEquals(ShareActivity.class.getName(),
                shadowOf(items).getNextStartedActivity().getComponent().getClassName());

        share.findViewById(R.id.tv_share_to_wx_friend).performClick();
        // Sharing reports success with a toast once it completes.
        TestSupport.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        share.findViewById(R.id.copy_url).performClick();
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the shop address, built from the shop id, on the clipboard.
        assertEquals("http://" + SpManager.getShopId(ctx) + ".myshop.example/",
                cm.getPrimaryClip().getItemAt(0).getText().toString());

        // the receiving account is kept on the backend
        share.findViewById(R.id.share_bank).performClick();
        ReceiveAccountActivity account = follow(share, ReceiveAccountActivity.class);
        ((EditText) account.findViewById(R.id.receiveaccount_text)).setText("工行 6222");
        // Saving sends the account text to the backend.
        account.findViewById(R.id.receiveaccount_edit).performClick();
        // The value is read back from the backend under the receiveAccount key, not from local
        // storage.
        TestSupport.waitFor(() -> "工行 6222".equals(ShopSetAPI.getInstance().getValue(
                SpManager.getShopId(ctx), "receiveAccount", PublicData.getCookie(ctx))));
    }
}
