/*
 * Runs Robolectric tests of the supplier-item screens against a stub backend that each test starts
 * fresh. setUp seeds a logged-in user and two suppliers, each with two items. It also clears the
 * local item cache. Every activity is opened through open(), which records its controller so
 * tearDown can destroy them all before the server stops. Helpers unwrap the list adapters behind
 * their header and footer wrappers, find rows by item id, click the "load more" footer, and fake a
 * refused page by swapping the session cookie. Background loads are awaited with waitFor polling,
 * and results are read back from Robolectric shadows: started intents, result codes, toasts and
 * dialogs.
 */
package com.mirevo.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mirevo.wp.TestSupport.png;
import static com.mirevo.wp.TestSupport.waitFor;
import static com.mirevo.wp.TestSupport.waitForPicture;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevo.library.controls.LightPopDialog;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListView;
import com.mirevo.stub.backend.BackendServer;
import com.mirevo.wp.adapter.AllItemAdapter;
import com.mirevo.wp.adapter.MyBaseAdapter;
import com.mirevo.wp.api.AccountAPI;
import com.mirevo.wp.api.BuyOnlineAPI;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.db.ItemListsDBHelper;
import com.mirevo.wp.eventbus.BusEvent;
import com.mirevo.wp.model.ItemCatChildrenModel;
import com.mirevo.wp.model.ItemCatModel;
import com.mirevo.wp.model.ItemStyleModel;
import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.model.Share2WPItem;
import com.mirevo.wp.model.ShopItemListModel;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import de.greenrobot.event.EventBus;

/** Area B: supplier items, search, details, forwarding to my shop and the screens they open. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class, TabShadows.RealTabActivity.class,
        TabShadows.TabContents.class})
public class SupplierItemsTest {
    // The logged-in user's phone; setUp logs in with it, and emptySupplierListOffersShopSearch
    // registers it again on a new server.
    private static final String PHONE = "13800000001";

    // Reassigned by emptySupplierListOffersShopSearch, so tearDown always stops the server that is
    // current at the end of the test.
    private BackendServer server;
    private Context ctx;
    // Ids handed out by the stub: me is the logged-in user, supA and supB are the suppliers, a1
    // and a2 belong to supA, and b1 and b2 belong to supB.
    private int me, supA, supB, a1, a2, b1, b2;
    // Every controller built by open(), kept so tearDown can shut down each activity a test
    // opened, including ones the test no longer references.
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Started first, because the login and the user-info call below both go to it.
        server = BackendServer.start();
        ctx = RuntimeEnvironment.getApplication();
        // Resets the shared cookie before the login below, so a session left by an earlier test is
        // not reused.
        PublicData.setCookie(null, "");
        me = server.addUser(PHONE, "pw1");
        supA = server.addUser("13800000002", "pw");
        // Only supA's shop gets a phone number; rowAppliesAsAgentThenDialsAndForwards expects
        // exactly this number in the tel: URI it dials.
        server.setShop(supA, "甲店", "13900000002", null, null);
        supB = server.addUser("13800000003", "pw");
        server.setShop(supB, "乙店", null, null, null);
        // The first price is the supply price and the second the retail price: ShareToWP rejects
        // an agent price of 40 against a1's 50, and the details show the second price as retail.
        // The supA items also get a colour/size spec; the supB items have none.
        a1 = server.addItem(supA, "红裙", 50, 100, "红/M");
        a2 = server.addItem(supA, "白衬衫", 30, 60, "白/L");
        b1 = server.addItem(supB, "牛仔裤", 40, 80);
        b2 = server.addItem(supB, "外套", 80, 160);
        // The login stores the session cookie, which the next line reads to fetch the user info.
        // The order matters: the lookup needs the cookie that userLogin has just set.
        AccountAPI.getInstance().userLogin(PHONE, "pw1");
        SpManager.setUserInfo(ctx, AccountAPI.getInstance().getUserInfo(PublicData.getCookie(ctx)));
        // Empties the cached list pages, so the cache counts asserted in the tests come only from
        // loads made in that test.
        ItemListsDBHelper.getInstance(ctx).DeleteAllItem();
        // The contact tip would come up over the list's screens; job 1's test turns it back on.
        SpManager.setContactMsgTip(ctx, false);
    }

    @After
    public void tearDown() {
        // Controllers are closed in the order they were opened.
        for (ActivityController<?> c : opened) {
            try {
                // An activity that has already finished, as after onBackPressed, can throw on this
                // lifecycle walk; that is ignored so the remaining controllers still close.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        // The default EventBus lives for the whole process, so a sticky event left by one test
        // would otherwise reach the subscribers of the next test.
        EventBus.getDefault().removeAllStickyEvents();
        server.stop();
    }

    // setup() takes the activity through create, start and resume before returning it. The intent
    // may be null, for activities that need no extras.
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c.get();
    }

    @SuppressWarnings("unchecked")
    private static <T extends MyBaseAdapter<?>> T adapterOf(ListView lv) {
        // A ListView with headers or footers wraps its adapter in a HeaderViewListAdapter, so the
        // real adapter is unwrapped here. The cast is unchecked: if the caller expects the wrong
        // adapter type, it fails only at the point of use.
        Object a = lv.getAdapter();
        return (T) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
    }

    private static void clickDialogButton(int which) {
        // Acts on the most recently shown AlertDialog, so it must be called right after the click
        // that opens the dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(which).performClick();
        // Runs whatever the button click posted to the main looper, so the caller can assert on
        // its effect right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int rowOf(AllItemAdapter adapter, int itemId) {
        // Indexes are adapter positions and do not include the list's header offset, which is what
        // getView in row() expects. The scan is linear and stops at the first match.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((ShopItemListModel) adapter.getItem(i)).getID() == itemId) {
                return i;
            }
        }
        // Fails the test with the item id, instead of returning an index that is out of range.
        throw new AssertionError("no row for item " + itemId);
    }

    /** Starts the app's tab screen; its first tab, "供应商", hosts the supplier list. */
    private AllItemsFragment openSupplierTab() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        // The tabs are built asynchronously; the test waits until all three exist before checking
        // which tab is current.
        waitFor(() -> main.getTabWidget().getTabCount() == 3);
        assertEquals(MainActivity.TAG_ALLITEMS, main.getTabHost().getCurrentTabTag());
        // Each tab's content is an activity kept by the LocalActivityManager; the current one is
        // the host that holds the supplier list fragment.
        return supplierList((FragmentActivity) main.getLocalActivityManager().getCurrentActivity());
    }

    private static AllItemsFragment supplierList(FragmentActivity host) throws Exception {
        // The fragment is looked up by the container it was added to, not by a tag.
        AllItemsFragment f = (AllItemsFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.content);
        PullToRefreshListView lv = listView(f);
        // Returns only once the list's first refresh has ended, so callers can read its adapter at
        // once.
        waitFor(() -> !lv.isRefreshing());
        return f;
    }

    private static PullToRefreshListView listView(AllItemsFragment f) {
        // Read again on each call; after a detach and attach the fragment has a new view, and an
        // older ListView would be stale.
        return (PullToRefreshListView) f.getView().findViewById(R.id.lv_all_items);
    }

    private static AllItemAdapter listOf(AllItemsFragment f) {
        return adapterOf(listView(f));
    }

    /** A footer of the list: 0 the "load more" row, 1 the box for the empty or error view. */
    private static View footer(ListView lv, int which) {
        // The wrapper's count covers the headers, the items and the footers, and the footers come
        // last. For example, with a count of 23 and 2 footers, footer 0 is at position 21 and
        // footer 1 at position 22.
        HeaderViewListAdapter a = (HeaderViewListAdapter) lv.getAdapter();
        return a.getView(a.getCount() - a.getFootersCount() + which, null, lv);
    }

    /** Clicks "load more" and waits until that load has ended. */
    private static void loadMore(ListView lv) throws Exception {
        // The footer's first child is the clickable "load more" row; its child 1 is the label that
        // the wait below reads.
        ViewGroup more = (ViewGroup) ((ViewGroup) footer(lv, 0)).getChildAt(0);
        more.performClick();
        // The label shows "点击加载更多" again once a load has ended, whether the page arrived or was
        // refused.
        waitFor(() -> "点击加载更多".equals(((TextView) more.getChildAt(1)).getText().toString()));
    }

    /** A load-more the server refuses (an expired session); the session then comes back. */
    private void loadMoreFails(ListView lv) throws Exception {
        // The real session is saved so it can be put back after the refused load.
        String cookie = PublicData.getCookie(ctx);
        // With this cookie the server refuses the page, which drives the list's failure path.
        PublicData.setCookie(ctx, "expired");
        loadMore(lv);
        // Restored only after loadMore has returned, that is, after the failed load has fully
        // ended; otherwise the next request could go out with the bad cookie.
        PublicData.setCookie(ctx, cookie);
    }

    private View row(AllItemsFragment f, int itemId) {
        AllItemAdapter adapter = listOf(f);
        // A fresh row view made with a null convertView. It is not attached to the list, but it
        // carries the click listeners the adapter sets, so clicks on its children behave as they
        // would in the list.
        return adapter.getView(rowOf(adapter, itemId), null, listView(f));
    }

    /** Job 1: from the main tabs, the list pages by 20 until a page is empty, caches page 1 and shows the contact tip. */
    @Test
    public void supplierTabPagesCachesAndShowsContactTip() throws Exception {
        // 4 seeded items plus 17 makes 21, so page 1 holds 20, page 2 holds 1 and page 3 is empty.
        // That is why the counts below go 20, 21, and then 21 with the footer hidden.
        for (int i = 0; i < 17; i++) {
            server.addItem(supB, "款" + i, 10, 20);
        }
        // setUp turned the tip off; it is turned back on here so this test can check the tip and
        // its "don't remind" box.
        SpManager.setContactMsgTip(ctx, true);
        // A sticky "refresh" posted before the list exists (mend) must not break the tab.
        EventBus.getDefault().postSticky(BusEvent.getEvent(3));
        AllItemsFragment f = openSupplierTab();
        AllItemAdapter adapter = listOf(f);
        // Page 1 is loaded once the adapter reaches the page size of 20.
        waitFor(() -> adapter.getCount() == 20);
        // Only page 1 goes into the local cache, under page number 1.
        assertEquals(20, ItemListsDBHelper.getInstance(ctx).GetAllItems(1).size());
        // The same footer view is kept across all the loads below, so its visibility can be
        // watched directly.
        View more = ((ViewGroup) footer(listView(f), 0)).getChildAt(0);
        // The refused page 2 leaves the count at 20; the next click has to request page 2 again,
        // not page 3.
        loadMoreFails(listView(f));   // the failed page is asked for again
        more.performClick();
        // The retried page 2 adds the single remaining item: 20 + 1 = 21.
        waitFor(() -> adapter.getCount() == 21);
        more.performClick();
        // Page 3 comes back empty, which hides the "load more" row instead of adding rows.
        waitFor(() -> more.getVisibility() == View.GONE);
        assertEquals(21, adapter.getCount());
        listView(f).pull2RefreshManually(); // a refresh starts paging again
        // A pull-to-refresh loads page 1 again, dropping the 21st row, and shows the footer again.
        waitFor(() -> adapter.getCount() == 20 && more.getVisibility() == View.VISIBLE);
        // My shop has neither QQ nor WeChat, so the contact tip shows; "don't remind" turns it off.
        FragmentActivity host = f.getActivity();
        // The tip is a dialog fragment found by its tag, and it can appear only after the list has
        // loaded, hence the wait.
        waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("ContactMsgDialogFragment") != null);
        ContactMsgDialogFragment tip = (ContactMsgDialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag("ContactMsgDialogFragment");
        ((CheckBox) tip.getView().findViewById(R.id.layout_contact_msg_checkbox)).setChecked(true);
        // Cancelling with the box ticked is what turns the stored flag off.
        tip.getView().findViewById(R.id.contact_msg_cancel).performClick();
        assertFalse(SpManager.hasContactMsgTip(ctx));
        // its view made again (detached, attached) works as before
        host.getSupportFragmentManager().beginTransaction().detach(f).commit();
        // Runs the detach at once, so the attach below acts on a fragment whose view has already
        // been destroyed.
        host.getSupportFragmentManager().executePendingTransactions();
        host.getSupportFragmentManager().beginTransaction().attach(f).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        // listOf(f) is called again on each poll because the attach builds a new ListView and a
        // new adapter.
        waitFor(() -> listOf(f).getCount() == 20);
    }

    /** Job 1: page 1 shows from the cache first; a load failing while the buy dialog shows (mend) leaves the list working. */
    @Test
    public void cachedListSurvivesAFailedLoadWhileADialogShows() throws Exception {
        // Opening the tab first, with a valid session, caches page 1 with the four seeded items.
        openSupplierTab();
        String cookie = PublicData.getCookie(ctx);
        PublicData.setCookie(ctx, "expired");
        // The second list opens with a refused session and still shows 4 rows, which can only come
        // from the page 1 cache.
        AllItemsFragment f = supplierList(open(AllItemsActivity2.class, null));
        assertEquals(4, listOf(f).getCount());
        // A pull is refused; its reply waits on the main looper while the buy icon opens the loading dialog.
        listView(f).pull2RefreshManually();
        long end = System.currentTimeMillis() + 10000;
        // Waits until the main looper has work queued, that is, until the refused reply has been
        // posted and is waiting, with a 10 second cap.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The click comes while the reply is still pending, so the loading dialog is open when the
        // failure is handled.
        row(f, a1).findViewById(R.id.iv_buy).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Both must end: the pull stops refreshing and the loading dialog closes, even though the
        // failure came in under the dialog.
        waitFor(() -> !listView(f).isRefreshing() && !ShadowDialog.getLatestDialog().isShowing());
        // The cached rows stay after the failure instead of being cleared.
        assertEquals(4, listOf(f).getCount());

        PublicData.setCookie(ctx, cookie);
        // Added after the valid session is restored, so the next pull has one more item to return.
        int fresh = server.addItem(supA, "新款", 20, 40);
        listView(f).pull2RefreshManually();
        waitFor(() -> listOf(f).getCount() == 5);
        // The new item comes first, so the list shows the newest items at the top.
        assertEquals(fresh, ((ShopItemListModel) listOf(f).getItem(0)).getID());
    }

    /** Job 1: an empty list shows its view, whose button opens the shop search. */
    @Test
    public void emptySupplierListOffersShopSearch() throws Exception {
        // A new server with no suppliers or items gives the list nothing to show.
        server.stop();
        server = BackendServer.start();
        // The user is registered again because the new server starts empty, and the login must
        // succeed again before the tab opens.
        server.addUser(PHONE, "pw1");
        AccountAPI.getInstance().userLogin(PHONE, "pw1");
        AllItemsFragment f = openSupplierTab();
        assertEquals(0, listOf(f).getCount());
        // Footer 1 holds the empty view; its button is what opens the shop search.
        footer(listView(f), 1).findViewById(R.id.allitem_gotoShopSearch).performClick();
        Intent search = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(ShopSearchActivity.class.getName(), search.getComponent().getClassName());
        // The search is expected to open showing a default shop.
        assertTrue(search.getBooleanExtra("showDefaultShop", false));
    }

    /** Job 2: applying marks every row of that supplier "applying"; as an agent a row dials, forwards and opens the card. */
    @Test
    public void rowAppliesAsAgentThenDialsAndForwards() throws Exception {
        AllItemsFragment f = openSupplierTab();
        // Applying as agent asks for confirmation first; the next line accepts it.
        row(f, b1).findViewById(R.id.tv_agent).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Waits on b2, not on b1: an application changes the status of every row from the same
        // supplier. Status 1 is the status the server also reports for a pending application.
        waitFor(() -> ((ShopItemListModel) listOf(f).getItem(rowOf(listOf(f), b2))).getApplyStatuID() == 1);
        assertEquals(1, BuyOnlineAPI.getShopInfoForItemDetail(ctx, b1).getCurrentUserApplyStatuID());
        // Clears earlier toasts, so the latest toast read next comes from this click.
        ShadowToast.reset();
        row(f, b2).findViewById(R.id.tv_agent).performClick();
        // While the application is pending, tapping agent again only shows this toast and forwards
        // nothing.
        assertEquals("您代理申请供货商还在审核中，审核期间商品不能转到微铺", ShadowToast.getTextOfLatestToast());

        // Makes me an agent of supA on the server; after the refresh, a1's row status becomes 3.
        server.addAgent(supA, me, 0);
        f.onRefresh();
        waitFor(() -> ((ShopItemListModel) listOf(f).getItem(rowOf(listOf(f), a1))).getApplyStatuID() == 3);
        View row = row(f, a1);
        row.findViewById(R.id.iv_tel).performClick();
        Activity host = f.getActivity();
        // The number dialed is the phone given to supA's shop in setUp.
        assertEquals("tel:13900000002", shadowOf(host).getNextStartedActivity().getDataString());
        row.findViewById(R.id.tv_username).performClick();
        assertEquals(supA, shadowOf(host).getNextStartedActivity().getIntExtra(UserInfoActivity.EXTRA_USER_ID, 0));
        row.findViewById(R.id.tv_agent).performClick();
        // Forwarding is started for a result; its intent is checked at the end, after the touch
        // test below.
        Intent forward = shadowOf(host).getNextStartedActivityForResult().intent;
        // a long press on the intro offers to copy it, and its release opens no details
        shadowOf(host).clearNextStartedActivities();
        View intro = listView(f).getChildAt(1).findViewById(R.id.tv_content);
        // Each event is given the current uptime so the timing of press and release is real.
        // Holding for a second on the idle main looper passes the long-press timeout before the
        // release.
        intro.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        intro.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The release after a long press must not also count as a tap that opens the item details.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(ShareToWPActivity.class.getName(), forward.getComponent().getClassName());
        // The forwarded item carries a1's id as a string.
        assertEquals(a1 + "", ((Share2WPItem) forward.getSerializableExtra("EXTRA_SHARE_ITEM")).id);
    }

    /** Job 2: the backup address is saved and shown on every row of that supplier. */
    @Test
    public void rowSavesBackupAddressForAllRowsOfTheSupplier() throws Exception {
        AllItemsFragment f = openSupplierTab();
        // The address opens an AlertDialog whose content is a single EditText.
        row(f, a1).findViewById(R.id.tv_address).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("一号仓库");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Checked on a2's row: the address is saved per supplier, so every supA row shows it.
        assertEquals("一号仓库", ((TextView) row(f, a2).findViewById(R.id.tv_address)).getText().toString());
        // Also waits until the server returns the address, so it is not only shown locally.
        waitFor(() -> hasBackup(a1));
    }

    private boolean hasBackup(int itemId) throws Exception {
        // Looks only at page 1 (20 rows). An item beyond that page, or missing, gives false, and
        // so does an item whose first shop info has another address.
        for (ShopItemListModel m : BuyOnlineAPI.getInstance().getAllItems(ctx, 1, 20)) {
            if (m.getID() == itemId) {
                return "一号仓库".equals(m.getItemShopInfo()[0].getBackupAddress());
            }
        }
        return false;
    }

    /** Job 2: buy picks colour and size, puts the item in the cart and opens the supplier's cart. */
    @Test
    public void rowBuysIntoTheCart() throws Exception {
        AllItemsFragment f = openSupplierTab();
        row(f, a1).findViewById(R.id.iv_buy).performClick();
        // The buy icon first opens a popup window of choices; its appearance is awaited.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Clicks the last entry of the popup's content.
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        // The LightPopDialog appears once the item has been added; the cart count below is read
        // only after that.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LightPopDialog);
        assertEquals(1, BuyOnlineAPI.getShopInfoForItemDetail(ctx, a1).getCartItemCount());
        // The dialog's OK button moves on to the supplier's cart.
        ShadowDialog.getLatestDialog().findViewById(com.mirevo.library.R.id.btn_ok).performClick();
        Intent cart = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(ItemPreviewActivity.class.getName(), cart.getComponent().getClassName());
        // The cart URL is on the supplier shop's own host, built from the shop id.
        assertTrue(cart.getStringExtra("url").startsWith("http://" + server.getShopId(supA) + "."));
    }

    /** Job 3: the older list pages with its cache (mend: a cached page 2 no longer drops page 1). */
    @Test
    public void allItemActivityLoadsMoreWithoutLosingEarlierPages() throws Exception {
        // 4 seeded items plus 21 makes 25, so this list's page 1 holds 20 and page 2 holds 5.
        for (int i = 0; i < 21; i++) {
            server.addItem(supB, "款" + i, 10, 20);
        }
        AllItemActivity first = open(AllItemActivity.class, null);
        ListView lv1 = (ListView) first.findViewById(R.id.home_pull_refresh_listview_items);
        waitFor(() -> adapterOf(lv1).getCount() == 20);
        // The refused load must not advance the page, so onLoadMore next asks for page 2 again.
        loadMoreFails(lv1);   // the failed page is asked for again
        first.onLoadMore();
        // 20 + 5 = 25; the earlier page is kept when page 2 arrives.
        waitFor(() -> adapterOf(lv1).getCount() == 25);
        // Page 2 is cached under page number 2, apart from page 1.
        assertEquals(5, ItemListsDBHelper.getInstance(ctx).GetAllItems(2).size());

        AllItemActivity again = open(AllItemActivity.class, null);
        ListView lv2 = (ListView) again.findViewById(R.id.home_pull_refresh_listview_items);
        // A new instance first shows cached page 1; the hidden loading icon marks the end of its
        // own refresh.
        waitFor(() -> adapterOf(lv2).getCount() == 20
                && again.findViewById(R.id.titlebar_icon_left_loading).getVisibility() == View.GONE);
        again.onLoadMore();
        ((PullToRefreshListView) lv2).pull2RefreshManually();   // while a page loads: starts nothing
        assertFalse(((PullToRefreshListView) lv2).isRefreshing());
        // The cached page 2 adds 5 rows to the 20; page 1 is not dropped.
        waitFor(() -> adapterOf(lv2).getCount() == 25);

        // The right button opens the item search, passing this list's placeholder text.
        again.OnRightButtonClick(null, null);
        Intent search = shadowOf(again).getNextStartedActivity();
        assertEquals(SearchAllItemsActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("供货商商品标题", search.getStringExtra(SearchAllItemsActivity.EXTRA_PLACEHOLDER_TEXT));
        again.OnRithtButtonMoreClick(null, null);
        assertEquals(VendorListActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // Started on its own, not as a tab (mend), back closes it.
        again.onBackPressed();
        // Back only finishes this activity; it takes no part in a tab host.
        assertTrue(again.isFinishing());
    }

    /** Job 4: a keyword finds the matching supplier items; the placeholder is the hint. */
    @Test
    public void searchFindsMatchingItems() throws Exception {
        Intent in = new Intent(ctx, SearchAllItemsActivity.class)
                .putExtra(SearchAllItemsActivity.EXTRA_PLACEHOLDER_TEXT, "供货商商品标题");
        SearchAllItemsActivity s = open(SearchAllItemsActivity.class, in);
        EditText et = (EditText) s.findViewById(R.id.et_search);
        assertEquals("供货商商品标题", et.getHint().toString());
        et.setText("衬衫");
        // The search starts from the keyboard's search action, not from a button.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView lv = (ListView) s.findViewById(R.id.lv_search_result);
        // Of the four seeded items only a2's title contains the keyword, so exactly one row comes
        // back.
        waitFor(() -> adapterOf(lv).getCount() == 1);
        assertEquals(a2, ((ShopItemListModel) adapterOf(lv).getItem(0)).getID());
        et.setText("");
        ((PullToRefreshListView) lv).pull2RefreshManually();   // refused, and the pull ends
        assertFalse(((PullToRefreshListView) lv).isRefreshing());

        // Ten more matches make 11 in all. The search pages by 10, as the two counts below show:
        // 10 after the pull, then 11.
        for (int i = 0; i < 10; i++) {
            server.addItem(supB, "衬衫" + i, 10, 20);
        }
        et.setText("衬衫");
        ((PullToRefreshListView) lv).pull2RefreshManually();
        waitFor(() -> adapterOf(lv).getCount() == 10);
        // The refused page leaves the count at 10, and the next load asks for page 2 again.
        loadMoreFails(lv);   // the failed page is asked for again
        // The retried page 2 brings the eleventh match.
        loadMore(lv);
        assertEquals(11, adapterOf(lv).getCount());
    }

    /** Job 5: details load item and shop; a visitor applies as agent; the agent price stays hidden. */
    @Test
    public void detailsLoadAndApplyAgent() throws Exception {
        Intent in = new Intent(ctx, ItemDetailsActivity.class).putExtra(ItemDetailsActivity.EXTRA_ID, a1);
        ItemDetailsActivity d = open(ItemDetailsActivity.class, in);
        TextView shopName = (TextView) d.findViewById(R.id.tv_shop_name);
        // The shop name and the item title come from separate loads, so each is awaited on its
        // own.
        waitFor(() -> "甲店".equals(shopName.getText().toString()));
        waitFor(() -> "红裙".equals(((TextView) d.findViewById(R.id.tv_item_title)).getText().toString()));
        assertEquals("UTF-8", ((WebView) d.findViewById(R.id.wv_item_detail)).getSettings().getDefaultTextEncodingName());
        // A user who is not an agent of this supplier does not see the agent price.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.tv_agent_price).getVisibility());
        View apply = d.findViewById(R.id.btn_apply_agent);
        assertEquals(View.VISIBLE, apply.getVisibility());
        apply.performClick();
        // The application is checked on the server, where its status becomes the pending value 1.
        waitFor(() -> BuyOnlineAPI.getShopInfoForItemDetail(ctx, a1).getCurrentUserApplyStatuID() == 1);
        // a decimal comma locale; the description (the name here) keeps its % and #
        Locale locale = Locale.getDefault();
        // The JVM default locale is changed so that price formatting uses a decimal comma.
        Locale.setDefault(Locale.GERMANY);
        try {
            // A retail price of 128.5 is expected to show as "128,50": two decimals with the
            // locale's comma. The name holds % and # so the page markup can be checked for them.
            int cotton = server.addItem(supA, "100%棉 #2", 50, 128.5);
            ItemDetailsActivity de = open(ItemDetailsActivity.class, new Intent(in).putExtra(ItemDetailsActivity.EXTRA_ID, cotton));
            waitFor(() -> "零售 ￥128,50".equals(((TextView) de.findViewById(R.id.tv_retail_price)).getText().toString()));
            // The name must reach the WebView's HTML unchanged, as the text of an element.
            assertTrue(shadowOf((WebView) de.findViewById(R.id.wv_item_detail)).getLastLoadDataWithBaseURL().data
                    .contains(">100%棉 #2<"));
        } finally {
            // The default locale is shared by every test in the JVM, so it is restored even when
            // an assertion above fails.
            Locale.setDefault(locale);
        }

        d.findViewById(R.id.layout_7days_credit).performClick();
        assertEquals(ServiceCommitmentActivity.class.getName(),
                shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        d.findViewById(R.id.tv_shop_name).performClick();
        Intent shop = shadowOf(d).getNextStartedActivity();
        assertEquals(ShopItemsActivity.class.getName(), shop.getComponent().getClassName());
        // The shop screen receives the supplier's user id as a string extra.
        assertEquals(supA + "", shop.getStringExtra("Userid"));

        // 更多 → 微铺 with the main screen open below: it shows that tab and comes to the front
        MainActivity main = open(MainActivity.class, null);
        waitFor(() -> main.getTabWidget().getTabCount() == 3);
        d.findViewById(R.id.titlebar_btnRightmore).performClick();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .performItemClick(null, 1, 1);
        // The already open main screen switches to the "my items" tab.
        assertEquals(MainActivity.TAG_MYITEMS, main.getTabHost().getCurrentTabTag());
        Intent toMain = shadowOf(d).getNextStartedActivity();
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                ctx.getPackageManager().getActivityInfo(toMain.getComponent(), 0).launchMode);
        // The tab request leaves no sticky event behind that a later main screen would act on.
        assertNull(EventBus.getDefault().getStickyEvent(BusEvent.class));   // not asked again of a later one
    }

    /** Job 5: an agent forwards from the details; the result names the shared item. */
    @Test
    public void detailsForwardAsAgentReturnsSharedId() throws Exception {
        // Makes me an agent of supA, so the details offer forwarding and show the agent price.
        server.addAgent(supA, me, 0);
        Intent in = new Intent(ctx, ItemDetailsActivity.class).putExtra(ItemDetailsActivity.EXTRA_ID, a1);
        ItemDetailsActivity d = open(ItemDetailsActivity.class, in);
        TextView share = (TextView) d.findViewById(R.id.tv_share_to_wp);
        waitFor(() -> "转发到微铺".equals(share.getText().toString())
                && "甲店".equals(((TextView) d.findViewById(R.id.tv_shop_name)).getText().toString()));
        assertEquals(View.VISIBLE, d.findViewById(R.id.tv_agent_price).getVisibility());
        share.performClick();
        Intent forward = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(ShareToWPActivity.class.getName(), forward.getComponent().getClassName());

        Share2WPItem shared = new Share2WPItem(a1 + "", supA + "", "红裙", "50", "100");
        // Simulates the result ShareToWP sends back, with 99 as the id of the new item in my shop.
        shared.myItemId = 99;
        shadowOf(d).receiveResult(forward, ShareToWPActivity.RESULT_CODE_SHARE_TO_WP,
                new Intent().putExtra(ShareToWPActivity.EXTRA_SHARED_ITEM, shared));
        // Once the item has been forwarded, the same button changes from forwarding to editing.
        assertEquals("修改商品", share.getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        // The result gives the supplier item's id, a1, not myItemId 99.
        assertEquals(a1, shadowOf(d).getResultIntent().getIntExtra(ItemDetailsActivity.EXTRA_SHARED_ITEM_ID, -1));
    }

    /** Job 5 (mend): on my own item, edit opens the item editor with the item's id as an int. */
    @Test
    public void ownItemDetailsOpenTheEditorWithItsId() throws Exception {
        // An item whose owner is me, so the details treat it as my own.
        int mine = server.addItem(me, "我的货", 10, 20);
        ItemDetailsActivity d = open(ItemDetailsActivity.class,
                new Intent(ctx, ItemDetailsActivity.class).putExtra(ItemDetailsActivity.EXTRA_ID, mine));
        TextView edit = (TextView) d.findViewById(R.id.tv_share_to_wp);
        // Waits for the edit label, the hidden apply button and a loaded shop name together, so
        // the click below runs after both loads.
        waitFor(() -> "修改商品".equals(edit.getText().toString())
                && d.findViewById(R.id.btn_apply_agent).getVisibility() != View.VISIBLE
                && ((TextView) d.findViewById(R.id.tv_shop_name)).getText().length() > 0);
        edit.performClick();
        Intent editor = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(UploadItemActivity.class.getName(), editor.getComponent().getClassName());
        // The editor reads the id as an int extra named "itemID".
        assertEquals(mine, editor.getIntExtra("itemID", 0));
    }

    private ShareToWPActivity openShareToWp() throws Exception {
        // Prices are given as strings, matching the server's supply and retail prices for a1.
        Share2WPItem item = new Share2WPItem(a1 + "", supA + "", "红裙", "50.0", "100.0");
        Intent in = new Intent(ctx, ShareToWPActivity.class).putExtra(ShareToWPActivity.EXTRA_SHARE_ITEM, item);
        ShareToWPActivity s = open(ShareToWPActivity.class, in);
        // The rate field is filled only once the screen has loaded its data, so callers can edit
        // the form right away.
        waitFor(() -> ((EditText) s.findViewById(R.id.layout_Addrate_Edit)).getText().length() > 0);
        return s;
    }

    /** Job 6: prices are checked, then the item stands in my shop, seen by the group picked, and the screen returns it. */
    @Test
    public void shareToWpChecksPricesAndForwards() throws Exception {
        server.addAgent(supA, me, 0);
        int vip = server.addGroup(me, "VIP");
        ShareToWPActivity s = openShareToWp();
        // The visible range field opens the group picker for a result.
        s.findViewById(R.id.visible_range).performClick();
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(SelectItemGroupActivity.class.getName(), pick.getComponent().getClassName());
        // Mimics the picker's reply: ids and names each end with a comma, as
        // SelectItemGroupActivity returns them.
        shadowOf(s).receiveResult(pick, ShareToWPActivity.RESULT_CODE_ITEM_GROUP,
                new Intent().putExtra("GROUP_IDS", vip + ",").putExtra("GROUP_NAMES", "VIP,"));
        // The field shows the names without the trailing comma.
        assertEquals("VIP", ((EditText) s.findViewById(R.id.visible_range)).getText().toString());
        EditText agentPrice = (EditText) s.findViewById(R.id.layout_AddPrice_Edit);
        // 40 is below the supply price of 50, so the submit is refused with the toast checked
        // below.
        agentPrice.setText("40");
        ShadowToast.reset();
        s.findViewById(R.id.showwp_submit_btn).performClick();
        assertEquals("给下家的价格不能小于供货价", ShadowToast.getTextOfLatestToast());
        EditText retail = (EditText) s.findViewById(R.id.et_retail_price);
        // An empty retail price is refused next, with its own toast.
        retail.setText("");
        s.findViewById(R.id.showwp_submit_btn).performClick();
        assertEquals("零售价不能为空", ShadowToast.getTextOfLatestToast());
        retail.setText("100.0");

        // 60 is not below 50, so this submit goes through and finishes the screen.
        agentPrice.setText("60");
        s.findViewById(R.id.showwp_submit_btn).performClick();
        waitFor(s::isFinishing);
        assertEquals(ShareToWPActivity.RESULT_CODE_SHARE_TO_WP, shadowOf(s).getResultCode());
        Share2WPItem result = (Share2WPItem) shadowOf(s).getResultIntent()
                .getSerializableExtra(ShareToWPActivity.EXTRA_SHARED_ITEM);
        // After the forward, my shop holds exactly one item, the one whose id came back in the
        // result.
        assertEquals(Arrays.asList(result.myItemId), server.getItemIds(me));
        // The stored group ids have no trailing comma: the VIP id alone.
        assertTrue(server.getItemJson(result.myItemId).contains("\"GroupIds\":\"" + vip + "\""));
    }

    /** Job 6: the dialog form does the same and reports to its listener. */
    @Test
    public void shareDialogForwardsAndReports() throws Exception {
        server.addAgent(supA, me, 0);
        // Any FragmentActivity can host the dialog; this one is opened without extras.
        SearchAllItemsActivity host = open(SearchAllItemsActivity.class, null);
        Share2WPDialogFragment dlg = Share2WPDialogFragment.newInstance(
                new Share2WPItem(a1 + "", supA + "", "红裙", "50.0", "100.0"));
        List<Share2WPItem> reported = new ArrayList<>();
        // Collects every shared item the dialog reports.
        dlg.setOnShareListener(reported::add);
        dlg.show(host.getSupportFragmentManager(), "share");
        // The content layout becomes visible only after the dialog's data has loaded.
        waitFor(() -> dlg.getView() != null
                && dlg.getView().findViewById(R.id.layout_content).getVisibility() == View.VISIBLE);
        ((EditText) dlg.getView().findViewById(R.id.layout_AddPrice_Edit)).setText("70");
        dlg.getView().findViewById(R.id.showwp_submit_btn).performClick();
        waitFor(() -> !reported.isEmpty());
        // The reported item's myItemId is the only item in my shop.
        assertEquals(Arrays.asList(reported.get(0).myItemId), server.getItemIds(me));
    }

    /** Job 7: the user card shows the supplier's shop and follows it. */
    @Test
    public void userCardShowsShopAndFollows() throws Exception {
        Intent in = new Intent(ctx, UserInfoActivity.class).putExtra(UserInfoActivity.EXTRA_USER_ID, supB);
        UserInfoActivity card = open(UserInfoActivity.class, in);
        waitFor(() -> "乙店".equals(((TextView) card.findViewById(R.id.tv_shop_name)).getText().toString()));
        View follow = card.findViewById(R.id.btn_follow);
        assertEquals(View.VISIBLE, follow.getVisibility());
        follow.performClick();
        // Following hides the button once the server has accepted the follow.
        waitFor(() -> follow.getVisibility() != View.VISIBLE);

        // A second card for the same supplier loads the followed state from the server and does
        // not offer follow again.
        UserInfoActivity again = open(UserInfoActivity.class, in);
        waitFor(() -> "乙店".equals(((TextView) again.findViewById(R.id.tv_shop_name)).getText().toString()));
        assertFalse(again.findViewById(R.id.btn_follow).getVisibility() == View.VISIBLE);
    }

    /** Job 8: visible groups are public, all agents (each alone) and my groups; the picked ones come back comma-ended. */
    @Test
    public void selectItemGroupReturnsPickedGroups() throws Exception {
        int vip = server.addGroup(me, "VIP");
        int old = server.addGroup(me, "老客");
        Intent in = new Intent(ctx, SelectItemGroupActivity.class)
                .putExtra(SelectItemGroupActivity.KEY_RESULT_CODE, 6)
                .putExtra(SelectItemGroupActivity.KEY_SELECTED_ITEMS, "-1");
        SelectItemGroupActivity s = open(SelectItemGroupActivity.class, in);
        ListView lv = (ListView) s.findViewById(R.id.list_view);
        // Four rows: 公开, 所有代理, then my two groups in the order they were added, so VIP is row 2
        // and 老客 row 3.
        waitFor(() -> lv.getAdapter().getCount() == 4);
        lv.getAdapter().getView(2, null, lv).performClick(); // a group clears 所有代理
        lv.getAdapter().getView(0, null, lv).performClick(); // 公开 clears the group
        // After 公开 was picked, VIP's box reads as unchecked.
        assertFalse(((CheckBox) lv.getAdapter().getView(2, null, lv).findViewById(R.id.checkbox)).isChecked());
        lv.getAdapter().getView(2, null, lv).performClick();
        lv.getAdapter().getView(3, null, lv).performClick();
        s.findViewById(R.id.titlebar_btnRight).performClick();
        assertEquals(6, shadowOf(s).getResultCode());
        // The picked ids and names come back in row order, each followed by a comma.
        assertEquals(vip + "," + old + ",", shadowOf(s).getResultIntent().getStringExtra("GROUP_IDS"));
        assertEquals("VIP,老客,", shadowOf(s).getResultIntent().getStringExtra("GROUP_NAMES"));
    }

    /** The picture of a page of a SlidePicPagerAdapter (support-v4 puts a fragment's view in a frame). */
    private static ImageView page(ViewPager pager, int position) {
        // instantiateItem returns the page's fragment, which already has a view, because the pager
        // has created that page.
        Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        // The fragment's view is a frame whose first child is the picture.
        return (ImageView) ((ViewGroup) f.getView()).getChildAt(0);
    }

    /** Job 8: my suppliers open their cards; the gallery opens at the given picture. */
    @Test
    public void vendorListAndGallery() throws Exception {
        server.addAgent(supA, me, 0);
        VendorListActivity v = open(VendorListActivity.class, null);
        ListView lv = (ListView) v.findViewById(R.id.list_view);
        // Being an agent of supA alone gives exactly one supplier in the list.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        lv.getAdapter().getView(0, null, lv).performClick();
        Intent card = shadowOf(v).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(supA, card.getIntExtra(UserInfoActivity.EXTRA_USER_ID, 0));

        // as the details open it: with the item's stored picture paths
        Intent in = new Intent(ctx, PicGalleryActivity.class).putExtra("EXTRA_CUR_POS", 1)
                .putStringArrayListExtra("EXTRA_URLS", new ArrayList<>(Arrays.asList(
                        server.addItemPicture(a1, png(7, 3)), server.addItemPicture(a1, png(9, 3)))));
        PicGalleryActivity g = open(PicGalleryActivity.class, in);
        TextView count = (TextView) g.findViewById(R.id.tv_count);
        // EXTRA_CUR_POS counts from 0, so position 1 is shown as "2/2".
        assertEquals("2/2", count.getText().toString());
        ViewPager pager = (ViewPager) g.findViewById(R.id.pager);
        waitForPicture(page(pager, 1), 9);
        pager.setCurrentItem(0);
        // The counter follows the pager's current page.
        assertEquals("1/2", count.getText().toString());
        waitForPicture(page(pager, 0), 7);
    }

    /** Issue 7 job 7: ItemCatActivity picks category, child and style and returns them with 401. */
    @Test
    public void itemCatReturnsTheThreeChoices() throws Exception {
        ItemCatActivity c = open(ItemCatActivity.class, null);
        GridView cats = (GridView) c.findViewById(R.id.itemcat_gridView_cat);
        GridView styles = (GridView) c.findViewById(R.id.itemcat_gridView_style);
        waitFor(() -> cats.getAdapter().getCount() > 0 && styles.getAdapter().getCount() > 0);
        // Confirming before any choice is made leaves the screen open.
        c.findViewById(R.id.titlebar_btnRight).performClick();
        assertFalse(c.isFinishing());
        cats.getAdapter().getView(0, null, cats).findViewById(R.id.itemcat_items_tvName).performClick();
        GridView children = (GridView) c.findViewById(R.id.itemcat_gridView_cat_children);
        // The children grid shows the children of the category picked above, so it is read only
        // after that click.
        children.getAdapter().getView(0, null, children).findViewById(R.id.itemcat_items_tvName).performClick();
        styles.getAdapter().getView(0, null, styles).findViewById(R.id.itemcat_items_tvName).performClick();
        c.findViewById(R.id.titlebar_btnRight).performClick();
        // Confirming with all three choices made sets the OK code.
        assertEquals(ItemCatActivity.RESULTCODE_OK, shadowOf(c).getResultCode());
        Intent result = shadowOf(c).getResultIntent();
        ItemCatModel cat = (ItemCatModel) result.getSerializableExtra("com.mirevo.bw.b.UploadItemActivity.itemcat_current");
        ItemCatChildrenModel child = (ItemCatChildrenModel) result
                .getSerializableExtra("com.mirevo.bw.b.UploadItemActivity.itemcatchildren_current");
        ItemStyleModel style = (ItemStyleModel) result.getSerializableExtra("com.mirevo.bw.b.UploadItemActivity.itemstyle_current");
        assertEquals(((ItemCatModel) cats.getAdapter().getItem(0)).getName(), cat.getName());
        assertEquals(cat.getChildren().get(0).getName(), child.getName());
        assertNotNull(style);

        // Started with the three current choices, it shows them selected.
        Intent in = new Intent(ctx, ItemCatActivity.class).putExtras(result);
        ItemCatActivity again = open(ItemCatActivity.class, in);
        assertEquals(cat.getName(), ((TextView) again.findViewById(R.id.itemcat_tvSelectedCat)).getText().toString());
        assertEquals(style.getName(), ((TextView) again.findViewById(R.id.itemcat_tvSelectedStyles)).getText().toString());
    }
}
