package com.mirevo.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.mirevo.wp.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

/** Area B: supplier items, search, details, forwarding to my shop and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class SupplierItemsTest {
    private static final String PHONE = "13800000001";

    private BackendServer server;
    private Context ctx;
    private int me, supA, supB, a1, a2, b1;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        ctx = RuntimeEnvironment.getApplication();
        PublicData.setCookie(null, "");
        me = server.addUser(PHONE, "pw1");
        supA = server.addUser("13800000002", "pw");
        server.setShop(supA, "甲店", "13900000002", null, null);
        supB = server.addUser("13800000003", "pw");
        server.setShop(supB, "乙店", null, null, null);
        a1 = server.addItem(supA, "红裙", 50, 100, "红/M");
        a2 = server.addItem(supA, "白衬衫", 30, 60, "白/L");
        b1 = server.addItem(supB, "牛仔裤", 40, 80);
        server.addItem(supB, "外套", 80, 160);
        AccountAPI.getInstance().userLogin(PHONE, "pw1");
        SpManager.setUserInfo(ctx, AccountAPI.getInstance().getUserInfo(PublicData.getCookie(ctx)));
        ItemListsDBHelper.getInstance(ctx).DeleteAllItem();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        EventBus.getDefault().removeAllStickyEvents();
        server.stop();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c.get();
    }


    @SuppressWarnings("unchecked")
    private static <T extends MyBaseAdapter<?>> T adapterOf(ListView lv) {
        Object a = lv.getAdapter();
        return (T) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
    }

    private static Intent nextStarted(Activity a) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static void clickDialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int rowOf(AllItemAdapter adapter, int itemId) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((ShopItemListModel) adapter.getItem(i)).getID() == itemId) {
                return i;
            }
        }
        throw new AssertionError("no row for item " + itemId);
    }

    private AllItemsFragment openSupplierTab() throws Exception {
        FragmentActivity host = open(AllItemsActivity2.class, null);
        AllItemsFragment f = (AllItemsFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListView lv = (ListView) f.getView().findViewById(R.id.lv_all_items);
        waitFor(() -> adapterOf(lv).getCount() > 0);
        return f;
    }

    private static AllItemAdapter listOf(AllItemsFragment f) {
        return adapterOf((ListView) f.getView().findViewById(R.id.lv_all_items));
    }

    /** Job 1: the tab lists suppliers' items in pages of 20, caches page 1 and shows the contact tip. */
    @Test
    public void supplierTabPagesCachesAndShowsContactTip() throws Exception {
        for (int i = 0; i < 17; i++) {
            server.addItem(supB, "款" + i, 10, 20);
        }
        // A sticky "refresh" posted before the list exists (mend) must not break the tab.
        EventBus.getDefault().postSticky(BusEvent.getEvent(3));
        AllItemsFragment f = openSupplierTab();
        AllItemAdapter adapter = listOf(f);
        waitFor(() -> adapter.getCount() == 20);
        assertEquals(20, ItemListsDBHelper.getInstance(ctx).GetAllItems(1).size());
        f.onLoadMore();
        waitFor(() -> adapter.getCount() == 21);
        f.onLoadMore();
        waitFor(() -> !((com.mirevo.library.controls.pulltorefresh.PullToRefreshListView) f.getView()
                .findViewById(R.id.lv_all_items)).isRefreshing());
        assertEquals(21, adapter.getCount());
        // My shop has neither QQ nor WeChat, so the contact tip shows; "don't remind" turns it off.
        FragmentActivity host = f.getActivity();
        waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("ContactMsgDialogFragment") != null);
        ContactMsgDialogFragment tip = (ContactMsgDialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag("ContactMsgDialogFragment");
        ((android.widget.CheckBox) tip.getView().findViewById(R.id.layout_contact_msg_checkbox)).setChecked(true);
        tip.getView().findViewById(R.id.contact_msg_cancel).performClick();
        assertFalse(SpManager.hasContactMsgTip(ctx));
    }

    /** Job 2: a row applies as agent (every row of that supplier turns "applying"), then forwards once an agent. */
    @Test
    public void rowAppliesAsAgentAndForwardsWhenAgent() throws Exception {
        AllItemsFragment f = openSupplierTab();
        AllItemAdapter adapter = listOf(f);
        ListView lv = (ListView) f.getView().findViewById(R.id.lv_all_items);
        View row = adapter.getView(rowOf(adapter, a1), null, lv);
        row.findViewById(R.id.tv_agent).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ((ShopItemListModel) adapter.getItem(rowOf(adapter, a2))).getApplyStatuID() == 1);
        assertEquals(1, BuyOnlineAPI.getShopInfoForItemDetail(ctx, a1).getCurrentUserApplyStatuID());

        server.addAgent(supB, me, 0);
        f.onRefresh();
        waitFor(() -> ((ShopItemListModel) adapter.getItem(rowOf(adapter, b1))).getApplyStatuID() == 3);
        adapter.getView(rowOf(adapter, b1), null, lv).findViewById(R.id.tv_agent).performClick();
        Intent forward = shadowOf(f.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(ShareToWPActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals(b1 + "", ((Share2WPItem) forward.getSerializableExtra("EXTRA_SHARE_ITEM")).id);
    }

    /** Job 2: the backup address is saved and shown on every row of that supplier. */
    @Test
    public void rowSavesBackupAddressForAllRowsOfTheSupplier() throws Exception {
        AllItemsFragment f = openSupplierTab();
        AllItemAdapter adapter = listOf(f);
        ListView lv = (ListView) f.getView().findViewById(R.id.lv_all_items);
        adapter.getView(rowOf(adapter, a1), null, lv).findViewById(R.id.tv_address).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText et = (EditText) shadowOf(dialog).getView();
        et.setText("一号仓库");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View other = adapter.getView(rowOf(adapter, a2), null, lv);
        assertEquals("一号仓库", ((TextView) other.findViewById(R.id.tv_address)).getText().toString());
        waitFor(() -> hasBackup(a1));
    }

    private boolean hasBackup(int itemId) throws Exception {
        for (ShopItemListModel m : BuyOnlineAPI.getInstance().getAllItems(ctx, 1, 20)) {
            if (m.getID() == itemId) {
                return "一号仓库".equals(m.getItemShopInfo()[0].getBackupAddress());
            }
        }
        return false;
    }

    /** Job 3: the older list pages with its cache (mend: a cached page 2 no longer drops page 1). */
    @Test
    public void allItemActivityLoadsMoreWithoutLosingEarlierPages() throws Exception {
        for (int i = 0; i < 21; i++) {
            server.addItem(supB, "款" + i, 10, 20);
        }
        AllItemActivity first = open(AllItemActivity.class, null);
        ListView lv1 = (ListView) first.findViewById(R.id.home_pull_refresh_listview_items);
        waitFor(() -> adapterOf(lv1).getCount() == 20);
        first.onLoadMore();
        waitFor(() -> adapterOf(lv1).getCount() == 25);
        assertEquals(5, ItemListsDBHelper.getInstance(ctx).GetAllItems(2).size());

        AllItemActivity again = open(AllItemActivity.class, null);
        ListView lv2 = (ListView) again.findViewById(R.id.home_pull_refresh_listview_items);
        waitFor(() -> adapterOf(lv2).getCount() == 20);
        again.onLoadMore();
        waitFor(() -> adapterOf(lv2).getCount() == 25);

        again.OnRightButtonClick(null, null);
        Intent search = shadowOf(again).getNextStartedActivity();
        assertEquals(SearchAllItemsActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("供货商商品标题", search.getStringExtra(SearchAllItemsActivity.EXTRA_PLACEHOLDER_TEXT));
        again.OnRithtButtonMoreClick(null, null);
        assertEquals(VendorListActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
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
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView lv = (ListView) s.findViewById(R.id.lv_search_result);
        waitFor(() -> adapterOf(lv).getCount() == 1);
        assertEquals(a2, ((ShopItemListModel) adapterOf(lv).getItem(0)).getID());
    }

    /** Job 5: details load item and shop; a visitor applies as agent; the agent price stays hidden. */
    @Test
    public void detailsLoadAndApplyAgent() throws Exception {
        Intent in = new Intent(ctx, ItemDetailsActivity.class).putExtra(ItemDetailsActivity.EXTRA_ID, a1);
        ItemDetailsActivity d = open(ItemDetailsActivity.class, in);
        TextView shopName = (TextView) d.findViewById(R.id.tv_shop_name);
        waitFor(() -> "甲店".equals(shopName.getText().toString()));
        waitFor(() -> "红裙".equals(((TextView) d.findViewById(R.id.tv_item_title)).getText().toString()));
        assertEquals("UTF-8", ((WebView) d.findViewById(R.id.wv_item_detail)).getSettings().getDefaultTextEncodingName());
        assertEquals(View.INVISIBLE, d.findViewById(R.id.tv_agent_price).getVisibility());
        View apply = d.findViewById(R.id.btn_apply_agent);
        assertEquals(View.VISIBLE, apply.getVisibility());
        apply.performClick();
        waitFor(() -> BuyOnlineAPI.getShopInfoForItemDetail(ctx, a1).getCurrentUserApplyStatuID() == 1);

        d.findViewById(R.id.layout_7days_credit).performClick();
        assertEquals(ServiceCommitmentActivity.class.getName(),
                shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        d.findViewById(R.id.tv_shop_name).performClick();
        Intent shop = shadowOf(d).getNextStartedActivity();
        assertEquals(ShopItemsActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals(supA + "", shop.getStringExtra("Userid"));
    }

    /** Job 5: an agent forwards from the details; the result names the shared item. */
    @Test
    public void detailsForwardAsAgentReturnsSharedId() throws Exception {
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
        shared.myItemId = 99;
        shadowOf(d).receiveResult(forward, ShareToWPActivity.RESULT_CODE_SHARE_TO_WP,
                new Intent().putExtra(ShareToWPActivity.EXTRA_SHARED_ITEM, shared));
        assertEquals("修改商品", share.getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertEquals(a1, shadowOf(d).getResultIntent().getIntExtra(ItemDetailsActivity.EXTRA_SHARED_ITEM_ID, -1));
    }

    private ShareToWPActivity openShareToWp() throws Exception {
        Share2WPItem item = new Share2WPItem(a1 + "", supA + "", "红裙", "50.0", "100.0");
        Intent in = new Intent(ctx, ShareToWPActivity.class).putExtra(ShareToWPActivity.EXTRA_SHARE_ITEM, item);
        ShareToWPActivity s = open(ShareToWPActivity.class, in);
        waitFor(() -> ((EditText) s.findViewById(R.id.layout_Addrate_Edit)).getText().length() > 0);
        return s;
    }

    /** Job 6: prices are checked, then the item stands in my shop and the screen returns it. */
    @Test
    public void shareToWpChecksPricesAndForwards() throws Exception {
        server.addAgent(supA, me, 0);
        ShareToWPActivity s = openShareToWp();
        EditText agentPrice = (EditText) s.findViewById(R.id.layout_AddPrice_Edit);
        agentPrice.setText("40");
        ShadowToast.reset();
        s.findViewById(R.id.showwp_submit_btn).performClick();
        assertEquals("给下家的价格不能小于供货价", ShadowToast.getTextOfLatestToast());

        agentPrice.setText("60");
        s.findViewById(R.id.showwp_submit_btn).performClick();
        waitFor(s::isFinishing);
        assertEquals(ShareToWPActivity.RESULT_CODE_SHARE_TO_WP, shadowOf(s).getResultCode());
        Share2WPItem result = (Share2WPItem) shadowOf(s).getResultIntent()
                .getSerializableExtra(ShareToWPActivity.EXTRA_SHARED_ITEM);
        assertEquals(Arrays.asList(result.myItemId), server.getItemIds(me));
    }

    /** Job 6: the dialog form does the same and reports to its listener. */
    @Test
    public void shareDialogForwardsAndReports() throws Exception {
        server.addAgent(supA, me, 0);
        SearchAllItemsActivity host = open(SearchAllItemsActivity.class, null);
        Share2WPDialogFragment dlg = Share2WPDialogFragment.newInstance(
                new Share2WPItem(a1 + "", supA + "", "红裙", "50.0", "100.0"));
        List<Share2WPItem> reported = new ArrayList<>();
        dlg.setOnShareListener(reported::add);
        dlg.show(host.getSupportFragmentManager(), "share");
        waitFor(() -> dlg.getView() != null
                && dlg.getView().findViewById(R.id.layout_content).getVisibility() == View.VISIBLE);
        ((EditText) dlg.getView().findViewById(R.id.layout_AddPrice_Edit)).setText("70");
        dlg.getView().findViewById(R.id.showwp_submit_btn).performClick();
        waitFor(() -> !reported.isEmpty());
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
        waitFor(() -> follow.getVisibility() != View.VISIBLE || ShadowToast.getTextOfLatestToast() != null);

        UserInfoActivity again = open(UserInfoActivity.class, in);
        waitFor(() -> "乙店".equals(((TextView) again.findViewById(R.id.tv_shop_name)).getText().toString()));
        assertFalse(again.findViewById(R.id.btn_follow).getVisibility() == View.VISIBLE);
    }

    /** Job 8: visible groups are public, all agents and my groups; the picked ones come back comma-ended. */
    @Test
    public void selectItemGroupReturnsPickedGroups() throws Exception {
        int vip = server.addGroup(me, "VIP");
        Intent in = new Intent(ctx, SelectItemGroupActivity.class)
                .putExtra(SelectItemGroupActivity.KEY_RESULT_CODE, 6)
                .putExtra(SelectItemGroupActivity.KEY_SELECTED_ITEMS, "-1");
        SelectItemGroupActivity s = open(SelectItemGroupActivity.class, in);
        ListView lv = (ListView) s.findViewById(R.id.list_view);
        waitFor(() -> lv.getAdapter().getCount() == 3);
        lv.getAdapter().getView(2, null, lv).performClick();
        s.findViewById(R.id.titlebar_btnRight).performClick();
        assertEquals(6, shadowOf(s).getResultCode());
        assertEquals("-1," + vip + ",", shadowOf(s).getResultIntent().getStringExtra("GROUP_IDS"));
        assertEquals("所有代理,VIP,", shadowOf(s).getResultIntent().getStringExtra("GROUP_NAMES"));
    }

    /** Job 8: my suppliers open their cards; the gallery opens at the given picture. */
    @Test
    public void vendorListAndGallery() throws Exception {
        server.addAgent(supA, me, 0);
        VendorListActivity v = open(VendorListActivity.class, null);
        ListView lv = (ListView) v.findViewById(R.id.list_view);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        lv.getAdapter().getView(0, null, lv).performClick();
        Intent card = shadowOf(v).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(supA, card.getIntExtra(UserInfoActivity.EXTRA_USER_ID, 0));

        Intent in = new Intent(ctx, PicGalleryActivity.class).putExtra("EXTRA_CUR_POS", 1)
                .putStringArrayListExtra("EXTRA_URLS", new ArrayList<>(Arrays.asList(
                        server.getBaseUrl() + "img/1.jpg", server.getBaseUrl() + "img/2.jpg")));
        PicGalleryActivity g = open(PicGalleryActivity.class, in);
        assertEquals("2/2", ((TextView) g.findViewById(R.id.tv_count)).getText().toString());
    }

    /** Issue 7 job 7: ItemCatActivity picks category, child and style and returns them with 401. */
    @Test
    public void itemCatReturnsTheThreeChoices() throws Exception {
        ItemCatActivity c = open(ItemCatActivity.class, null);
        GridView cats = (GridView) c.findViewById(R.id.itemcat_gridView_cat);
        GridView styles = (GridView) c.findViewById(R.id.itemcat_gridView_style);
        waitFor(() -> cats.getAdapter().getCount() > 0 && styles.getAdapter().getCount() > 0);
        c.findViewById(R.id.titlebar_btnRight).performClick();
        assertFalse(c.isFinishing());
        cats.getAdapter().getView(0, null, cats).findViewById(R.id.itemcat_items_tvName).performClick();
        GridView children = (GridView) c.findViewById(R.id.itemcat_gridView_cat_children);
        children.getAdapter().getView(0, null, children).findViewById(R.id.itemcat_items_tvName).performClick();
        styles.getAdapter().getView(0, null, styles).findViewById(R.id.itemcat_items_tvName).performClick();
        c.findViewById(R.id.titlebar_btnRight).performClick();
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
