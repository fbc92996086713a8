package com.mirevo.wp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevo.stub.backend.BackendServer;
import com.mirevo.wp.adapter.MyItemsAdapter;
import com.mirevo.wp.api.AccountAPI;
import com.mirevo.wp.api.HttpRequestHelper;
import com.mirevo.wp.api.ShopSetAPI;
import com.mirevo.wp.broadcast.UploadItemBroadcastReceiver;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.db.UploadItemDBHelper;
import com.mirevo.wp.eventbus.BusEvent;
import com.mirevo.wp.model.ColorSizeModel;
import com.mirevo.wp.model.ImageViewModel;
import com.mirevo.wp.model.ItemShopCategory;
import com.mirevo.wp.model.ItemStyle;
import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.model.ShopItemListModel;
import com.mirevo.wp.model.ShopItemModel;
import com.mirevo.wp.model.UploadItem;
import com.mirevo.wp.service.UploadItemService2;
import com.mirevo.wp.task.AddItemTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

/** Area D (adding and uploading items) on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static final String ACCOUNT = "13900000011";
    private BackendServer server;
    private Context ctx;
    private int userId, shirtId;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        ctx = RuntimeEnvironment.getApplication();
        userId = server.addUser(ACCOUNT, "123456");
        shirtId = server.addItem(userId, "条纹衬衫", 30, 59, "白/M", "黑/L");
        AccountAPI.getInstance().userLogin(ACCOUNT, "123456");
        String cookie = PublicData.getCookie(null);
        PublicData.setCookie(ctx, cookie);
        SpManager.setUserInfo(ctx, AccountAPI.getInstance().getUserInfo(cookie));
        SpManager.setShopInfo(ctx, ShopSetAPI.getInstance().getShopInfo(cookie));
        // the queue's helper is a process-wide singleton: start every test with an empty queue
        for (ShopItemModel m : queue()) {
            UploadItemDBHelper.getInstance(ctx).deleteUploadItem(m.getCreateDate());
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A picture file as the camera or the album leaves it. */
    private File picture(String name) throws Exception {
        File f = new File(ctx.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(("picture " + name).getBytes("UTF-8"));
        out.close();
        return f;
    }

    private static ImageViewModel pic(File f) {
        ImageViewModel m = new ImageViewModel();
        m.setNewAdd(true);
        m.setUrl(f.getPath());
        m.setOriginalUrl(f.getPath());
        return m;
    }

    private List<ShopItemModel> queue() {
        return UploadItemDBHelper.getInstance(ctx).getAllUploadItems(ctx);
    }

    /** Queues a new item as UploadItemActivity saves one. */
    private ShopItemModel queueItem(String name, String createDate, String... images) {
        ShopItemModel m = new ShopItemModel();
        m.setName(name);
        m.setIntro(name);
        m.setPrice(20);
        m.setRetailPrice(40);
        m.setImages(images);
        m.setGroupIds("");
        m.setIsAdd(true);
        m.setCreateDate(createDate);
        m.setUserId(userId);
        UploadItemDBHelper.getInstance(ctx).AddUploadItem(ctx, m);
        return m;
    }

    private static String nextStarted(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Runs the upload service the way startService would. */
    private static void runService() {
        Robolectric.buildService(UploadItemService2.class).create().startCommand(0, 1);
    }

    /** Records the listener calls of the upload broadcasts. */
    private static class Recorder extends UploadItemBroadcastReceiver.Listener {
        final List<String> calls = new ArrayList<String>();
        ShopItemListModel uploaded;

        @Override
        public void uploadSuccess(ShopItemModel item) {
            calls.add("success:" + item.getName());
        }

        @Override
        public void uploadSuccess(ShopItemListModel item) {
            uploaded = item;
            calls.add("listSuccess");
        }

        @Override
        public void imgNotFound(ShopItemModel item) {
            calls.add("imgNotFound:" + item.getName());
        }

        @Override
        public void uploadedAll(int errorUploadNum) {
            calls.add("all:" + errorUploadNum);
        }
    }

    @Test
    public void addItemChooserGoesToSuppliersOrPicksPicturesForTheUploadScreen() throws Exception {
        AddItemPreviousActivity a = Robolectric.buildActivity(AddItemPreviousActivity.class).setup().get();
        a.findViewById(R.id.layout_first).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(a));
        assertNotNull(EventBus.getDefault().getStickyEvent(BusEvent.class));
        EventBus.getDefault().removeAllStickyEvents();

        a = Robolectric.buildActivity(AddItemPreviousActivity.class).setup().get();
        a.findViewById(R.id.layout_second).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.uploaditem_pw_addphoto_btnFromAlbum).performClick();
        Intent album = shadowOf(a).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());

        ArrayList<ImageViewModel> picked = new ArrayList<ImageViewModel>(Arrays.asList(pic(picture("a.jpg"))));
        shadowOf(a).receiveResult(album, 109, new Intent().putExtra("EXTRA_SELECTED_PIC_MODEL", picked));
        Intent upload = shadowOf(a).getNextStartedActivity();
        assertEquals(UploadItemActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(1, ((List<?>) upload.getSerializableExtra(UploadItemActivity.EXTRA_UPLOAD_PIC_MODELS)).size());

        shadowOf(a).receiveResult(upload, UploadItemActivity.RESULTCODE_OK, new Intent());
        assertTrue(a.isFinishing());
        assertEquals(UploadItemActivity.RESULTCODE_OK, shadowOf(a).getResultCode());
    }

    /** Serves two device pictures as MediaStore's image table. */
    public static class MediaProvider extends ContentProvider {
        static String[] paths = new String[0];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            for (String p : paths) {
                c.addRow(new Object[] { p });
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void albumPicksDevicePicturesUpToNine() throws Exception {
        MediaProvider.paths = new String[] { picture("x.jpg").getPath(), picture("y.jpg").getPath() };
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        AlbumActivity a = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        GridView grid = a.findViewById(R.id.myGrid);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        assertEquals("完成(1/9)", ((Button) a.findViewById(R.id.album_selectPic)).getText().toString());
        a.findViewById(R.id.album_selectPic).performClick();
        assertEquals(AlbumActivity.RESULT_SELECTED, shadowOf(a).getResultCode());
        List<?> selected = (List<?>) shadowOf(a).getResultIntent().getSerializableExtra("EXTRA_SELECTED_PIC_MODEL");
        assertEquals(MediaProvider.paths[1], ((ImageViewModel) selected.get(0)).getUrl());
    }

    private UploadItemActivity newItemScreen(File... files) {
        ArrayList<ImageViewModel> pics = new ArrayList<ImageViewModel>();
        for (File f : files) {
            pics.add(pic(f));
        }
        Intent intent = new Intent(ctx, UploadItemActivity.class)
                .putExtra(UploadItemActivity.EXTRA_UPLOAD_PIC_MODELS, pics);
        return Robolectric.buildActivity(UploadItemActivity.class, intent).setup().get();
    }

    @Test
    public void newItemIsCheckedInOrderThenQueuedAndTheScreenReturns110() throws Exception {
        UploadItemActivity a = newItemScreen(picture("n1.jpg"));
        EditText price = a.findViewById(R.id.uploaditem_edtPrice);
        EditText retail = a.findViewById(R.id.uploaditem_edtRetailPrice);
        EditText desc = a.findViewById(R.id.uploaditem_edtDescription);
        View done = a.findViewById(R.id.titlebar_btnRight);

        done.performClick();
        assertEquals(a.getString(R.string.uploaditem_edtPrice_empty), price.getError().toString());
        price.setText("30");
        retail.setText("20");
        done.performClick();
        assertEquals(a.getString(R.string.uploaditem_edtPrice_wrong_with_retailPrice), price.getError().toString());
        retail.setText("60");
        done.performClick();
        assertEquals(a.getString(R.string.uploaditem_description_empty), desc.getError().toString());
        desc.setText("新款风衣 春秋薄款");
        assertEquals("新款风衣 春秋薄款", ((EditText) a.findViewById(R.id.et_item_title)).getText().toString());

        // the visible range chosen is kept for the next new item
        Intent range = new Intent().putExtra("GROUP_IDS", "-5,").putExtra("GROUP_NAMES", "公开,");
        a.findViewById(R.id.visible_range).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), UploadItemActivity.RESULTCODE_ITEM_GROUPS_CHANGED, range);
        assertEquals("-5", SpManager.getUploadNewItemVisibleRanageIds(ctx));

        done.performClick();
        TestSupport.waitFor(() -> a.isFinishing());
        assertEquals(UploadItemActivity.RESULTCODE_OK, shadowOf(a).getResultCode());
        assertEquals(UploadItemService2.class.getName(),
                shadowOf(a).getNextStartedService().getComponent().getClassName());
        ShopItemModel queued = queue().get(0);
        assertEquals("新款风衣 春秋薄款", queued.getName());
        assertEquals(30, queued.getPrice(), 0.001);
        assertEquals("-5", queued.getGroupIds());
        assertTrue(queued.isIsAdd());
        assertEquals("如图", queued.getProducts().get(0).getColor());

        UploadItemActivity next = newItemScreen(picture("n2.jpg"));
        assertEquals("公开", ((EditText) next.findViewById(R.id.visible_range)).getText().toString());
    }

    @Test
    public void pickersReturnSpecsShopCategoriesAndSystemStyle() throws Exception {
        // specs: adding the same colour and size again sets its quantity
        SpecQtyActivity spec = Robolectric.buildActivity(SpecQtyActivity.class).setup().get();
        for (String qty : new String[] { "5", "8" }) {
            ((EditText) spec.findViewById(R.id.specqty_colorView)).setText("红");
            ((EditText) spec.findViewById(R.id.specqty_sizeView)).setText("M");
            ((EditText) spec.findViewById(R.id.specqty_pw_edtNew)).setText(qty);
            spec.findViewById(R.id.specqty_pw_btnAdd).performClick();
        }
        spec.findViewById(R.id.specqty_btnSave).performClick();
        assertEquals(SpecQtyActivity.RESULT_SAVED, shadowOf(spec).getResultCode());
        List<?> specs = (List<?>) shadowOf(spec).getResultIntent().getSerializableExtra(SpecQtyActivity.COLOR_SIZE_LIST);
        assertEquals(1, specs.size());
        assertEquals(8, ((ColorSizeModel) specs.get(0)).getQty());

        // shop categories, top and on-sale marks
        int cat = server.addShopCategory(userId, "上衣");
        SelectItemShopCategoryActivity shopCat = Robolectric.buildActivity(SelectItemShopCategoryActivity.class,
                new Intent(ctx, SelectItemShopCategoryActivity.class).putExtra("EXTRA_IS_TOP", true)).setup().get();
        final ListView cats = shopCat.findViewById(R.id.lv_shop_cat);
        TestSupport.waitFor(() -> cats.getAdapter() != null && cats.getAdapter().getCount() == 2);
        cats.setItemChecked(1, true);
        shopCat.findViewById(R.id.titlebar_btnRight).performClick();
        Intent data = shadowOf(shopCat).getResultIntent();
        assertTrue(data.getBooleanExtra("EXTRA_IS_TOP", false));
        List<?> chosen = (List<?>) data.getSerializableExtra("EXTRA_SELECTED_CATS");
        assertEquals(cat, ((ItemShopCategory) chosen.get(0)).getId());

        // system category, then style; kept for the next new item
        SelectSysCategoryActivity sys = Robolectric.buildActivity(SelectSysCategoryActivity.class).setup().get();
        final ListView list = sys.findViewById(R.id.lv_sys_category);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("女装", list.getAdapter().getItem(0));
        list.performItemClick(null, 1, 1);
        assertEquals("韩版", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        ItemStyle style = (ItemStyle) shadowOf(sys).getResultIntent()
                .getSerializableExtra(SelectSysCategoryActivity.EXTRA_SELECTED_STYLE);
        assertEquals("男装", style.getParentName());
        assertEquals("韩版", style.getName());
        assertTrue(SpManager.getItemSelectedStyle(ctx).contains("韩版"));
        UploadItemActivity next = newItemScreen(picture("p.jpg"));
        assertEquals("男装/韩版", ((EditText) next.findViewById(R.id.et_item_sys_category)).getHint().toString());
    }

    @Test
    public void editItemIsFilledFromTheItemAndQueuedAsAnUpdate() throws Exception {
        ShopItemModel item = HttpRequestHelper.GSON.fromJson(server.getItemJson(shirtId), ShopItemModel.class);
        Intent intent = new Intent(ctx, UploadItemActivity.class).putExtra("itemID", shirtId).putExtra("itemData", item);
        UploadItemActivity a = Robolectric.buildActivity(UploadItemActivity.class, intent).setup().get();
        assertEquals("30.0", ((EditText) a.findViewById(R.id.uploaditem_edtPrice)).getText().toString());
        assertEquals("条纹衬衫", ((EditText) a.findViewById(R.id.et_item_title)).getText().toString());
        assertEquals("白,黑/M,L", ((Button) a.findViewById(R.id.uploaditem_btnSpecQty)).getText().toString());

        // a picture from the album, then save
        a.findViewById(R.id.uploaditem_btnAddImage).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.uploaditem_pw_addphoto_btnFromAlbum).performClick();
        ArrayList<ImageViewModel> picked = new ArrayList<ImageViewModel>(Arrays.asList(pic(picture("e.jpg"))));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), 109,
                new Intent().putExtra("EXTRA_SELECTED_PIC_MODEL", picked));
        a.findViewById(R.id.titlebar_btnRight).performClick();
        TestSupport.waitFor(() -> a.isFinishing());
        ShopItemModel queued = queue().get(0);
        assertFalse(queued.isIsAdd());
        assertEquals(shirtId, queued.getItemID());
        assertEquals(2, queued.getProducts().size());
    }

    @Test
    public void serviceUploadsPicturesThenTheItemAndMarksFailures() throws Exception {
        File f = picture("s1.jpg");
        queueItem("上传的外套", "1000", f.getPath());
        queueItem("缺图的外套", "1001", new File(ctx.getCacheDir(), "missing.jpg").getPath());
        Recorder recorder = new Recorder();
        UploadItemBroadcastReceiver receiver = new UploadItemBroadcastReceiver();
        receiver.setListener(recorder);
        ctx.registerReceiver(receiver, new IntentFilter(UploadItemBroadcastReceiver.ACTION));

        runService();
        TestSupport.waitFor(() -> recorder.calls.contains("all:1"));
        assertTrue(recorder.calls.contains("success:上传的外套"));
        assertTrue(recorder.calls.contains("listSuccess"));
        assertTrue(recorder.calls.contains("imgNotFound:缺图的外套"));
        assertTrue(recorder.uploaded.isIsAdd());

        // the item is in my shop with the picture the backend kept
        int newId = server.getItemIds(userId).get(0);
        assertEquals(recorder.uploaded.getID(), newId);
        String path = recorder.uploaded.getImages()[0];
        assertArrayEquals("picture s1.jpg".getBytes("UTF-8"), server.getImage(path));
        // the failed one stays queued as failed
        List<ShopItemModel> rows = queue();
        assertEquals(1, rows.size());
        assertEquals(3, rows.get(0).getUploadCounter());

        UploadItemService2.stop(ctx);
        assertEquals(UploadItemService2.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void myItemsUploadBarShowsTheUploadAndTheNewItemTakesItsPlace() throws Exception {
        queueItem("新上架", "2000", picture("m1.jpg").getPath());
        MyItemsActivity a = Robolectric.buildActivity(MyItemsActivity.class).setup().get();
        final ListView lv = a.findViewById(R.id.homedetail_pull_refresh_listview_myitems);
        final MyItemsAdapter adapter = (MyItemsAdapter) ((android.widget.HeaderViewListAdapter) lv.getAdapter())
                .getWrappedAdapter();
        TestSupport.waitFor(() -> adapter.getCount() == 1);
        runService();
        TestSupport.waitFor(() -> adapter.getCount() == 2);
        assertEquals("新上架", ((ShopItemListModel) adapter.getItem(0)).getName());
        TestSupport.waitFor(() -> a.findViewById(R.id.layout_upload_progress).getVisibility() == View.GONE);
    }

    @Test
    public void uploadListFollowsTheQueueAndRetriesAFailedRow() throws Exception {
        queueItem("好的", "3000", picture("u1.jpg").getPath());
        queueItem("坏的", "3001", new File(ctx.getCacheDir(), "none.jpg").getPath());
        UploadListActivity a = Robolectric.buildActivity(UploadListActivity.class).setup().get();
        final ListView lv = a.findViewById(R.id.lv_upload_list);
        assertEquals(2, lv.getAdapter().getCount());
        runService();
        TestSupport.waitFor(() -> lv.getAdapter().getCount() == 1
                && "点击重传".equals(status(lv, 0).getText().toString()));
        status(lv, 0).performClick();
        assertEquals(0, queue().get(0).getUploadCounter());
        assertEquals(UploadItemService2.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // with the picture back, the retry empties the list
        picture("none.jpg");
        runService();
        TestSupport.waitFor(() -> lv.getAdapter().getCount() == 0);
        assertEquals("全部上传完啦~~~", ((TextView) lv.getEmptyView()).getText().toString());
    }

    private static TextView status(ListView lv, int position) {
        return lv.getAdapter().getView(position, null, lv).findViewById(R.id.tv_upload_status);
    }

    @Test
    public void failedRowInMyItemsCanBeRetriedOrDeleted() throws Exception {
        queueItem("失败的", "4000", "/nowhere/p.jpg");
        UploadItemDBHelper.getInstance(ctx).updateUploadCounter("4000", 3);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MyItemsAdapter adapter = new MyItemsAdapter(host);
        String json = "{\"ID\":0,\"Name\":\"失败的\",\"CreateDateStr\":\"4000\",\"UploadCounter\":3,"
                + "\"CreateDate\":\"2024-01-01 10:00:00\",\"Images\":[],\"ItemShopInfo\":[{\"UserID\":" + userId + "}]}";
        List<ShopItemListModel> rows = new ArrayList<ShopItemListModel>();
        rows.add(HttpRequestHelper.GSON.fromJson(json, ShopItemListModel.class));
        rows.add(HttpRequestHelper.GSON.fromJson(json, ShopItemListModel.class));
        adapter.setData(rows);
        ListView lv = new ListView(host);

        adapter.getView(0, null, lv).findViewById(R.id.btn_popup).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, 0); // 再次提交
        assertEquals(0, queue().get(0).getUploadCounter());
        assertFalse(((ShopItemListModel) adapter.getItem(0)).isUploadFailed());
        assertEquals(UploadItemService2.class.getName(),
                shadowOf(host).getNextStartedService().getComponent().getClassName());

        adapter.getView(1, null, lv).findViewById(R.id.btn_popup).performClick();
        menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 1, 1); // 删除
        assertTrue(queue().isEmpty());
        assertEquals(1, adapter.getCount());
    }

    @Test
    public void addItemTaskQueuesAQuickItem() throws Exception {
        String json = "{\"Pics\":[{\"mUrl\":\"/sd/a.jpg\"},{\"mUrl\":\"/sd/b.jpg\",\"mIsCover\":true}],"
                + "\"Price\":\"25\",\"ColorSizes\":[{\"mColor\":\"红\",\"mSize\":\"S\",\"mQty\":5}],"
                + "\"GroupIds\":\"-1,\",\"Desc\":\"快速上新\"}";
        UploadItem item = HttpRequestHelper.GSON.fromJson(json, UploadItem.class);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new AddItemTask(host, item).execute();
        TestSupport.waitFor(() -> !queue().isEmpty());
        ShopItemModel queued = queue().get(0);
        assertEquals("快速上新", queued.getName());
        assertEquals("", queued.getGroupIds());
        assertEquals("/sd/b.jpg", queued.getCover());
        assertEquals("/sd/b.jpg", queued.getProducts().get(0).getCover());
        assertNotNull(queued.getCreateDate());
    }
}
