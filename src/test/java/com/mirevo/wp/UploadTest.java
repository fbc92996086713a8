/*
 * Drives item creation, editing and the background upload queue through the screens a user
 * touches, against a BackendServer started per test. Items reach the UploadItemDBHelper queue from
 * the screens or directly through queueItem. runService then runs UploadItemService2, whose
 * progress reaches the tests through UploadItemBroadcastReceiver listeners and the screens' upload
 * bars. The queue helper, the default EventBus and MediaProvider.paths outlive a test, so the
 * queue is emptied around each test. Picture files are short text files named in their own bytes,
 * so the server's stored copy can be compared byte for byte.
 */
package com.mirevo.wp;

import static com.mirevo.wp.MyShopTest.follow;
import static com.mirevo.wp.MyShopTest.myItemsList;
import static com.mirevo.wp.MyShopTest.returnTo;
import static com.mirevo.wp.MyShopTest.wrapped;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevo.stub.backend.BackendServer;
import com.mirevo.wp.adapter.MyItemsAdapter;
import com.mirevo.wp.adapter.UploadItemPicGridAdapter;
import com.mirevo.wp.api.HttpRequestHelper;
import com.mirevo.wp.broadcast.UploadItemBroadcastReceiver;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.db.UploadItemDBHelper;
import com.mirevo.wp.eventbus.BusEvent;
import com.mirevo.wp.model.ImageViewModel;
import com.mirevo.wp.model.ItemStyle;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/** Area D (adding and uploading items) on the backend stand-in, from My items as a user goes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class, TabShadows.RealTabActivity.class,
        TabShadows.TabContents.class})
public class UploadTest {
    // One account serves both as the server user and as the app login, so uploads land under
    // userId.
    private static final String ACCOUNT = "13900000011";
    private BackendServer server;
    private Context ctx;
    // These are the ids the server hands out: the account's user id, and its one listed item,
    // which the edit test opens.
    private int userId, shirtId;

    @Before
    public void setUp() throws Exception {
        // The user and item need the running server, and the login needs the user.
        server = BackendServer.start();
        ctx = RuntimeEnvironment.getApplication();
        userId = server.addUser(ACCOUNT, "123456");
        // Price 30, retail 59 and two specs; the edit test expects these back as 30.0 and 白,黑/M,L,
        // with two products.
        shirtId = server.addItem(userId, "条纹衬衫", 30, 59, "白/M", "黑/L");
        MyShopTest.login(ctx, ACCOUNT);
        emptyQueue();
    }

    @After
    public void tearDown() {
        emptyQueue();
        server.stop();
    }

    /** The queue's helper is a process-wide singleton: every test starts and leaves it empty. */
    private void emptyQueue() {
        for (ShopItemModel m : queue()) {
            // Rows are deleted by create date, so that date acts as each queued row's key;
            // queueItem gives every row a distinct one.
            UploadItemDBHelper.getInstance(ctx).deleteUploadItem(m.getCreateDate());
        }
    }

    /** A picture file as the camera or the album leaves it. */
    private File picture(String name) throws Exception {
        return write(new File(ctx.getCacheDir(), name));
    }

    private static File write(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The bytes are only text naming the file, not image data, so an upload can be matched
            // against server.getImage.
            out.write(("picture " + f.getName()).getBytes("UTF-8"));
        }
        return f;
    }

    private static ImageViewModel pic(File f) {
        ImageViewModel m = new ImageViewModel();
        // The model is marked newly added, with both URLs pointing at the local file, in the same
        // shape the album and camera results have.
        m.setNewAdd(true);
        m.setUrl(f.getPath());
        m.setOriginalUrl(f.getPath());
        return m;
    }

    private List<ShopItemModel> queue() {
        return UploadItemDBHelper.getInstance(ctx).getAllUploadItems(ctx);
    }

    /** Queues a new item as UploadItemActivity saves one. */
    private void queueItem(String name, String createDate, String... images) {
        ShopItemModel m = new ShopItemModel();
        m.setName(name);
        m.setIntro(name);
        // Price 20 and retail 40 are fixed. The intro repeats the name, the group ids are empty,
        // and isAdd marks a new item rather than an edit.
        m.setPrice(20);
        m.setRetailPrice(40);
        m.setImages(images);
        m.setGroupIds("");
        m.setIsAdd(true);
        m.setCreateDate(createDate);
        m.setUserId(userId);
        UploadItemDBHelper.getInstance(ctx).AddUploadItem(ctx, m);
    }

    /** Runs the upload service the way startService would. */
    private static UploadItemService2 runService() {
        // startCommand uses start id 1, and the offline test waits for getStopSelfId to equal that
        // id.
        return Robolectric.buildService(UploadItemService2.class).create().startCommand(0, 1).get();
    }

    private static void popupButton(int id) {
        // Clicks a button inside the content view of the most recent popup window the application
        // shadow has seen.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(id).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Records the listener calls of the upload broadcasts, and the upload bar of screen as each arrives. */
    private static class Recorder extends UploadItemBroadcastReceiver.Listener {
        /**
         * Entries are kept in arrival order: bar:<progress>|<waiting> snapshots, success:<name>,
         * imgNotFound:<name>, listSuccess and all:<failures>.
         */
        final List<String> calls = new ArrayList<String>();
        final Activity screen;
        /**
         * The list model from the latest list-success callback; it is null until one arrives.
         */
        ShopItemListModel uploaded;

        Recorder(Activity screen) {
            this.screen = screen;
        }

        private void bar() {
            // With no screen, the progress callbacks add nothing, so only outcome entries are
            // recorded.
            if (screen != null) {
                // For example, a progress of 0% with one item waiting gives bar:0%|1个商品等待上传.
                calls.add("bar:" + text(screen, R.id.tv_upload_progress) + "|" + text(screen, R.id.tv_wait_upload));
            }
        }

        @Override
        public void uploadStarted(ShopItemModel item, int waitUploadNum) {
            bar();
        }

        @Override
        public void updateProgress(ShopItemModel item) {
            bar();
        }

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
            bar();
        }
    }

    /** Records after the receivers registered so far have had each broadcast. */
    private Recorder record(Activity screen) {
        Recorder recorder = new Recorder(screen);
        // Each call registers a new receiver for the upload action, and it stays registered for
        // the rest of the test.
        UploadItemBroadcastReceiver receiver = new UploadItemBroadcastReceiver();
        receiver.setListener(recorder);
        ctx.registerReceiver(receiver, new IntentFilter(UploadItemBroadcastReceiver.ACTION));
        return recorder;
    }

    /** Serves the device's pictures as MediaStore's image table. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The paths are static, so they must be set before the provider is queried, and they keep
         * their last value across tests; they start empty.
         */
        static String[] paths = new String[0];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query, whatever its projection, selection or order, gets one DATA column with
            // a row per path, in the order of paths.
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
    public void addFromMyItemsWithAlbumPicturesUploadsTheItemAndListsIt() throws Exception {
        // Album position 1 is y.jpg, the picture chosen below, so the uploaded image must carry
        // y.jpg's bytes.
        MediaProvider.paths = new String[] { picture("x.jpg").getPath(), picture("y.jpg").getPath() };
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // This older queued item has no picture file, so the service must fail it, giving all:1
        // and a failed row.
        queueItem("缺图的外套", "1000", new File(ctx.getCacheDir(), "missing.jpg").getPath());
        // Position 0 of the manage grid opens My items.
        WPManageActivity manage = MyShopTest.openManageTab();
        ((GridView) manage.findViewById(R.id.gv_manage)).performItemClick(null, 0, 0);
        MyItemsActivity items = follow(manage, MyItemsActivity.class);
        final MyItemsAdapter rows = (MyItemsAdapter) wrapped(myItemsList(items));
        // Besides the queued item, the second row is the shirt from setUp.
        TestSupport.waitFor(() -> rows.getCount() == 2); // the queued item leads

        items.findViewById(R.id.titlebar_btnRight).performClick(); // 添加
        AddItemPreviousActivity add = follow(items, AddItemPreviousActivity.class);
        add.findViewById(R.id.layout_second).performClick();
        popupButton(R.id.uploaditem_pw_addphoto_btnFromAlbum);
        AlbumActivity album = follow(add, AlbumActivity.class);
        GridView grid = album.findViewById(R.id.myGrid);
        assertEquals(2, grid.getAdapter().getCount());
        // One picture picked against a limit of nine gives the label 完成(1/9).
        grid.performItemClick(null, 1, 1);
        assertEquals("完成(1/9)", text(album, R.id.album_selectPic));
        album.findViewById(R.id.album_selectPic).performClick();
        returnTo(add, album);

        UploadItemActivity upload = follow(add, UploadItemActivity.class);
        type(upload, R.id.uploaditem_edtPrice, "30");
        type(upload, R.id.uploaditem_edtRetailPrice, "60");
        type(upload, R.id.uploaditem_edtDescription, "新款风衣");
        upload.findViewById(R.id.titlebar_btnRight).performClick();
        // Saving is confirmed by the screen finishing. The service it started is read from its
        // shadow, and the add screen must pass RESULTCODE_OK on.
        TestSupport.waitFor(upload::isFinishing);
        assertEquals(UploadItemService2.class.getName(),
                shadowOf(upload).getNextStartedService().getComponent().getClassName());
        returnTo(add, upload);
        assertEquals(UploadItemActivity.RESULTCODE_OK, shadowOf(add).getResultCode());
        returnTo(items, add);

        // the service the upload screen started: the older, broken item fails, the new one goes up
        Recorder recorder = record(items);
        runService();
        TestSupport.waitFor(() -> recorder.calls.contains("all:1"));
        // These snapshots trace the bar in order: the waiting count, the progress alone, an
        // uploading line, then the failure prompt with the progress blank.
        assertTrue(recorder.calls.toString(), recorder.calls.contains("bar:0%|1个商品等待上传"));
        assertTrue(recorder.calls.toString(), recorder.calls.contains("bar:0%|"));
        assertTrue(recorder.calls.toString(), recorder.calls.toString().contains("bar:正在上传 "));
        assertTrue(recorder.calls.toString(), recorder.calls.contains("bar:|1个商品上传失败，点击查看"));
        assertEquals(View.VISIBLE, items.findViewById(R.id.layout_upload_progress).getVisibility());
        // Three rows: the uploaded item at 0, the failed queued one at 1, and the shirt at 2.
        assertEquals(3, rows.getCount());
        assertTrue(((ShopItemListModel) rows.getItem(1)).isUploadFailed());
        View row = rows.getView(0, null, myItemsList(items));
        assertEquals("新款风衣", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("自己", ((TextView) row.findViewById(R.id.tv_username)).getText().toString());
        String image = ((ShopItemListModel) rows.getItem(0)).getImages()[0];
        // The server's stored bytes for the row's first image must equal what picture wrote for
        // y.jpg.
        assertArrayEquals("picture y.jpg".getBytes("UTF-8"), server.getImage(image));
    }

    @Test
    public void addItemChooserGoesToSuppliersOrTakesAPhotoForTheUploadScreen() throws Exception {
        // MainActivity opens on My items. The first chooser entry starts MainActivity and must
        // switch it to the all-items tab.
        MainActivity main = MyShopTest.openMain();
        assertEquals(MainActivity.TAG_MYITEMS, main.getTabHost().getCurrentTabTag());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device has a card
        AddItemPreviousActivity a = Robolectric.buildActivity(AddItemPreviousActivity.class).setup().get();
        a.findViewById(R.id.layout_first).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.TAG_ALLITEMS, main.getTabHost().getCurrentTabTag());
        // The default EventBus outlives a test, so the sticky events posted so far are removed
        // before they can reach later screens or tests.
        EventBus.getDefault().removeAllStickyEvents();

        ActivityController<AddItemPreviousActivity> c = Robolectric.buildActivity(AddItemPreviousActivity.class).setup();
        c.get().findViewById(R.id.layout_second).performClick();
        popupButton(R.id.uploaditem_pw_addphoto_btnTakePhoto);
        Intent camera = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The camera is told to write into FastCameraActivity.strTakedPhotoDir, and the test then
        // writes the file there itself, as a camera would.
        assertEquals(FastCameraActivity.strTakedPhotoDir, photo.getParent());
        write(photo);
        a = c.recreate().get(); // the system recreated the screen while the camera was open
        // The result arrives at the recreated screen, so the photo path must survive recreation to
        // reach the upload screen as its first picture.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        Intent upload = shadowOf(a).getNextStartedActivity();
        assertEquals(UploadItemActivity.class.getName(), upload.getComponent().getClassName());
        List<?> pics = (List<?>) upload.getSerializableExtra(UploadItemActivity.EXTRA_UPLOAD_PIC_MODELS);
        assertEquals(photo.getPath(), ((ImageViewModel) pics.get(0)).getUrl());
    }

    // Called with no files, it gives an empty picture list, which the save button rejects with the
    // no-image toast.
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
    public void newItemIsCheckedInOrderAndKeepsTheVisibleRangeForTheNext() throws Exception {
        // Each save click is expected to flag the next problem in a fixed order: picture, price,
        // retail price, description, then title.
        UploadItemActivity none = newItemScreen();
        none.findViewById(R.id.titlebar_btnRight).performClick();
        assertEquals(none.getString(R.string.uploaditem_noImage), ShadowToast.getTextOfLatestToast());

        UploadItemActivity a = newItemScreen(picture("n1.jpg"));
        EditText price = a.findViewById(R.id.uploaditem_edtPrice);
        EditText desc = a.findViewById(R.id.uploaditem_edtDescription);
        View done = a.findViewById(R.id.titlebar_btnRight);
        done.performClick();
        assertEquals(a.getString(R.string.uploaditem_edtPrice_empty), price.getError().toString());
        // Input filters cut entries: 123456789 keeps its first seven digits as 1234567, and 30.125
        // loses its third decimal to become 30.12.
        price.setText("123456789"); // at most 7 digits and 2 decimals
        assertEquals("1234567", price.getText().toString());
        price.setText("30.125");
        assertEquals("30.12", price.getText().toString());
        price.setText("30");
        done.performClick();
        assertEquals(a.getString(R.string.uploaditem_edtRetailPrice_empty),
                ((EditText) a.findViewById(R.id.uploaditem_edtRetailPrice)).getError().toString());
        type(a, R.id.uploaditem_edtRetailPrice, "."); // a dot alone is no price
        done.performClick();
        assertEquals(a.getString(R.string.uploaditem_edtRetailPrice_empty),
                ((EditText) a.findViewById(R.id.uploaditem_edtRetailPrice)).getError().toString());
        type(a, R.id.uploaditem_edtRetailPrice, "20");
        done.performClick();
        // A retail price of 20, below the price of 30, puts the error on the price field.
        assertEquals(a.getString(R.string.uploaditem_edtPrice_wrong_with_retailPrice), price.getError().toString());
        type(a, R.id.uploaditem_edtRetailPrice, "60");
        done.performClick();
        assertEquals(a.getString(R.string.uploaditem_description_empty), desc.getError().toString());
        // Typing the description fills the title with the same text, so the title has to be
        // cleared to reach its own check.
        desc.setText("新款风衣 春秋薄款");
        assertEquals("新款风衣 春秋薄款", text(a, R.id.et_item_title));
        type(a, R.id.et_item_title, "");
        done.performClick();
        assertEquals("商品名称不能为空", ((EditText) a.findViewById(R.id.et_item_title)).getError().toString());
        type(a, R.id.et_item_title, "风衣");

        // the visible range chosen is kept for the next new item
        a.findViewById(R.id.visible_range).performClick();
        // The picker returns group ids -5, and names 公开,. The queued item keeps -5 without the
        // trailing comma, and the next new-item screen shows 公开.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), UploadItemActivity.RESULTCODE_ITEM_GROUPS_CHANGED,
                new Intent().putExtra("GROUP_IDS", "-5,").putExtra("GROUP_NAMES", "公开,"));
        done.performClick();
        TestSupport.waitFor(a::isFinishing);
        assertEquals(UploadItemActivity.RESULTCODE_OK, shadowOf(a).getResultCode());
        ShopItemModel queued = queue().get(0);
        assertEquals("风衣", queued.getName());
        assertEquals("新款风衣 春秋薄款", queued.getIntro());
        assertEquals(30, queued.getPrice(), 0.001);
        assertEquals("-5", queued.getGroupIds());
        assertTrue(queued.isIsAdd());
        // No spec was chosen, so the single product carries the colour 如图.
        assertEquals("如图", queued.getProducts().get(0).getColor());
        assertEquals("公开", text(newItemScreen(picture("n2.jpg")), R.id.visible_range));
    }

    @Test
    public void pickersFillSpecsShopCategoriesAndSystemStyleOfTheItem() throws Exception {
        // Each picker's result must show on the upload screen as a hint or label, and then appear
        // in the saved queue row.
        int cat = server.addShopCategory(userId, "上衣");
        SpManager.setJoinMicroSources(ctx, true);
        UploadItemActivity a = newItemScreen(picture("p.jpg"));

        // specs: adding the same colour and size again sets its quantity
        a.findViewById(R.id.uploaditem_btnSpecQty).performClick();
        SpecQtyActivity spec = follow(a, SpecQtyActivity.class);
        // The same 红/M is added twice, first with 5 and then with 8. The later quantity replaces
        // the earlier one, so the saved stock is 8.
        for (String qty : new String[] { "5", "8" }) {
            type(spec, R.id.specqty_colorView, "红");
            type(spec, R.id.specqty_sizeView, "M");
            type(spec, R.id.specqty_pw_edtNew, qty);
            spec.findViewById(R.id.specqty_pw_btnAdd).performClick();
        }
        spec.findViewById(R.id.specqty_btnSave).performClick();
        returnTo(a, spec);
        assertEquals("红/M", text(a, R.id.uploaditem_btnSpecQty));

        // shop categories, top and on-sale marks
        a.findViewById(R.id.et_item_shop_category).performClick();
        SelectItemShopCategoryActivity shopCat = follow(a, SelectItemShopCategoryActivity.class);
        final ListView cats = shopCat.findViewById(R.id.lv_shop_cat);
        // The list fills after setup. It must hold two entries, and with one category added on the
        // server, that category is at position 1.
        TestSupport.waitFor(() -> cats.getAdapter() != null && cats.getAdapter().getCount() == 2);
        cats.setItemChecked(1, true);
        // cb_top sets the top mark, which is read back later as isTop.
        shopCat.findViewById(R.id.cb_top).performClick();
        shopCat.findViewById(R.id.titlebar_btnRight).performClick();
        returnTo(a, shopCat);
        assertEquals("上衣", ((EditText) a.findViewById(R.id.et_item_shop_category)).getHint().toString());

        // system category, then style; kept for the next new item
        a.findViewById(R.id.et_item_sys_category).performClick();
        SelectSysCategoryActivity sys = follow(a, SelectSysCategoryActivity.class);
        final ListView list = sys.findViewById(R.id.lv_sys_category);
        // There are three top-level categories with 女装 first. Clicking position 1 replaces the
        // list with its styles, 韩版 first, and clicking that style sets the result intent read
        // next.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("女装", list.getAdapter().getItem(0));
        list.performItemClick(null, 1, 1);
        assertEquals("韩版", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        ItemStyle style = (ItemStyle) shadowOf(sys).getResultIntent()
                .getSerializableExtra(SelectSysCategoryActivity.EXTRA_SELECTED_STYLE);
        returnTo(a, sys);
        assertEquals("男装/韩版", ((EditText) a.findViewById(R.id.et_item_sys_category)).getHint().toString());
        assertEquals("男装/韩版", ((EditText) newItemScreen(picture("q.jpg"))
                .findViewById(R.id.et_item_sys_category)).getHint().toString());

        type(a, R.id.uploaditem_edtPrice, "30");
        type(a, R.id.uploaditem_edtRetailPrice, "60");
        type(a, R.id.uploaditem_edtDescription, "红色卫衣");
        a.findViewById(R.id.titlebar_btnRight).performClick();
        TestSupport.waitFor(a::isFinishing);
        ShopItemModel queued = queue().get(0);
        assertEquals(8, queued.getProducts().get(0).getStock());
        assertEquals(cat, queued.getItemShopCats().get(0).getId());
        assertTrue(queued.isTop());
        // The style's parent id becomes the item's category string, and its own id becomes the
        // style.
        assertEquals(String.valueOf(style.getParentId()), queued.getCat());
        assertEquals(style.getId(), queued.getStyle());
    }

    /** ItemCatActivity started with the choices made before: a click moves the highlight off the preselected cell. */
    @Test
    public void itemCatClickMovesTheHighlightOffThePreselectedCell() throws Exception {
        // A first run makes a choice in all three grids, and its result intent preselects the
        // choices for the second run.
        ItemCatActivity first = Robolectric.buildActivity(ItemCatActivity.class).setup().get();
        final GridView cats = first.findViewById(R.id.itemcat_gridView_cat);
        final GridView styles = first.findViewById(R.id.itemcat_gridView_style);
        // Three category cells and four styles must be present before the first clicks.
        TestSupport.waitFor(() -> cats.getChildCount() == 3 && styles.getAdapter().getCount() == 4);
        // The looper is idled before each click so that the work posted by the previous click has
        // run before cell 0 is taken.
        for (int id : new int[] { R.id.itemcat_gridView_cat, R.id.itemcat_gridView_cat_children, R.id.itemcat_gridView_style }) {
            shadowOf(Looper.getMainLooper()).idle();
            cell(first.findViewById(id), 0).performClick();
        }
        first.findViewById(R.id.titlebar_btnRight).performClick();

        ItemCatActivity again = Robolectric.buildActivity(ItemCatActivity.class,
                new Intent(ctx, ItemCatActivity.class).putExtras(shadowOf(first).getResultIntent())).setup().get();
        for (int id : new int[] { R.id.itemcat_gridView_cat_children, R.id.itemcat_gridView_style }) {
            final GridView grid = again.findViewById(id);
            TestSupport.waitFor(() -> grid.getChildCount() > 2);
            // A highlighted cell is one whose name view has a background. The preselected cell 0
            // starts highlighted and must lose the highlight to cell 1 when cell 1 is clicked.
            assertNotNull(cell(grid, 0).getBackground());
            cell(grid, 1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(cell(grid, 0).getBackground());
            assertNotNull(cell(grid, 1).getBackground());
        }
    }

    private static View cell(GridView grid, int i) {
        return grid.getChildAt(i).findViewById(R.id.itemcat_items_tvName);
    }

    @Test
    public void photoGridViewsDeletesReordersAndStopsAtNine() throws Exception {
        File first = picture("g1.jpg"), second = picture("g2.jpg");
        UploadItemActivity a = newItemScreen(first, second);
        final GridView grid = a.findViewById(R.id.uploaditem_gvUploadImage);
        UploadItemPicGridAdapter adapter = (UploadItemPicGridAdapter) grid.getAdapter();
        assertEquals(3, grid.getCount()); // two pictures and the add cell

        // long press, then drag the first picture onto the second
        View cell0 = grid.getChildAt(0), cell1 = grid.getChildAt(1);
        // The long press starts the drag, the move lands on cell 1's centre, and the up drops the
        // picture there. The two pictures swap, so position 0 holds the second.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell0, 0, 0);
        long t = SystemClock.uptimeMillis();
        grid.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE,
                cell1.getLeft() + cell1.getWidth() / 2f, cell1.getTop() + cell1.getHeight() / 2f, 0));
        grid.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(second.getPath(), ((ImageViewModel) adapter.getItem(0)).getUrl());
        // Idling lets the grid lay out its children again before getChildAt is used.
        shadowOf(Looper.getMainLooper()).idle();

        // tap a picture: view it, make it the cover, or delete it
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        popupButton(R.id.uploaditem_pw_photo_menu_btnLookup);
        ItemImageViewActivity view = follow(a, ItemImageViewActivity.class);
        assertEquals("file://" + second.getPath(), view.getIntent().getStringExtra(UploadItemActivity.IMAGE_URL));
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        popupButton(R.id.uploaditem_pw_photo_menu_btnSetCoverImg);
        // Making position 1 the cover moves the first picture back to position 0.
        assertEquals(first.getPath(), ((ImageViewModel) adapter.getItem(0)).getUrl());
        shadowOf(Looper.getMainLooper()).idle();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        popupButton(R.id.uploaditem_pw_photo_menu_btnDelete);
        assertEquals(1, adapter.getPicCount());

        // nine pictures: the add cell refuses more
        List<ImageViewModel> nine = new ArrayList<ImageViewModel>();
        for (int i = 0; i < 9; i++) {
            nine.add(pic(first));
        }
        // With nine pictures, the add cell sits at position 9, and a tap there toasts the limit
        // instead of offering a source.
        adapter.set(nine);
        shadowOf(Looper.getMainLooper()).idle();
        grid.performItemClick(grid.getChildAt(9), 9, 9);
        assertEquals("最多只能添加9张图片哦！", ShadowToast.getTextOfLatestToast());

        // a photo from the camera, the screen recreated while the camera was open
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<UploadItemActivity> c = Robolectric.buildActivity(UploadItemActivity.class).setup();
        c.get().findViewById(R.id.uploaditem_btnAddImage).performClick();
        popupButton(R.id.uploaditem_pw_addphoto_btnTakePhoto);
        Intent camera = shadowOf(c.get()).getNextStartedActivity();
        File photo = write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // The result goes to the recreated screen, whose grid must list the photo at position 0.
        shadowOf(c.recreate().get()).receiveResult(camera, Activity.RESULT_OK, null);
        GridView photos = c.get().findViewById(R.id.uploaditem_gvUploadImage);
        assertEquals(photo.getPath(), ((ImageViewModel) photos.getAdapter().getItem(0)).getUrl());
    }

    @Test
    public void emojiPanelPutsFacesIntoTheDescriptionAndBackClosesItFirst() throws Exception {
        UploadItemActivity a = newItemScreen(picture("e.jpg"));
        a.onBackPressed();
        assertTrue("back leaves at once while no panel is open", a.isFinishing());

        UploadItemActivity b = newItemScreen(picture("f.jpg"));
        EditText desc = b.findViewById(R.id.uploaditem_edtDescription);
        desc.performClick();
        assertTrue(b.findViewById(R.id.tv_emotions).isShown());
        b.findViewById(R.id.tv_emotions).performClick();
        GridView faces = b.findViewById(R.id.gridview);
        assertTrue(faces.isShown());
        // Face 3 is inserted as the token [qq_3].
        faces.performItemClick(null, 3, 3);
        assertEquals("[qq_3]", desc.getText().toString());
        faces.performItemClick(null, 100, 100); // the delete key takes the whole face
        assertEquals("", desc.getText().toString());

        // The first back only hides the emoji layout; the second back finishes the screen.
        b.onBackPressed();
        assertEquals(View.GONE, b.findViewById(R.id.layout_emotions).getVisibility());
        assertFalse(b.isFinishing());
        b.onBackPressed();
        assertTrue(b.isFinishing());
    }

    @Test
    public void editedItemIsFilledFromItsDetailQueuedAndItsRowUpdated() throws Exception {
        MyItemsActivity items = Robolectric.buildActivity(MyItemsActivity.class).setup().get();
        final MyItemsAdapter rows = (MyItemsAdapter) wrapped(myItemsList(items));
        TestSupport.waitFor(() -> rows.getCount() == 1);
        // The edit button leads to the upload screen only after posted work runs, so the test
        // waits for the start before following it.
        rows.getView(0, null, myItemsList(items)).findViewById(R.id.iv_edit).performClick();
        TestSupport.waitFor(() -> shadowOf(items).peekNextStartedActivity() != null);
        UploadItemActivity a = follow(items, UploadItemActivity.class);
        // The fields come from setUp's shirt: the price 30 shows as 30.0, and the two specs are
        // joined as colours/sizes.
        assertEquals("30.0", text(a, R.id.uploaditem_edtPrice));
        assertEquals("条纹衬衫", text(a, R.id.et_item_title));
        assertEquals("白,黑/M,L", text(a, R.id.uploaditem_btnSpecQty));

        // a picture from the album (the item had none), a new price, then save
        a.findViewById(R.id.uploaditem_btnAddImage).performClick();
        popupButton(R.id.uploaditem_pw_addphoto_btnFromAlbum);
        ArrayList<ImageViewModel> picked = new ArrayList<ImageViewModel>();
        picked.add(pic(picture("e.jpg")));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), AlbumActivity.RESULT_SELECTED,
                new Intent().putExtra(AlbumActivity.EXTRA_SELECTED_PIC_MODEL, picked));
        type(a, R.id.uploaditem_edtPrice, "35");
        a.findViewById(R.id.titlebar_btnRight).performClick();
        TestSupport.waitFor(a::isFinishing);
        ShopItemModel queued = queue().get(0);
        // An edit is queued with isAdd false and the shirt's item id, and it keeps both products.
        assertFalse(queued.isIsAdd());
        assertEquals(shirtId, queued.getItemID());
        assertEquals(2, queued.getProducts().size());

        runService();
        // After the service runs, row 0 must show price 35 while the count stays 1, so the edited
        // row is updated in place. The server's JSON must also hold the new price.
        TestSupport.waitFor(() -> ((ShopItemListModel) rows.getItem(0)).getPrice() == 35);
        assertEquals(1, rows.getCount());
        assertTrue(server.getItemJson(shirtId).contains("\"Price\":35"));
    }

    @Test
    public void serviceUploadsPicturesThenTheItemAndMarksFailures() throws Exception {
        File f = picture("s1.jpg");
        queueItem("上传的外套", "1000", f.getPath());
        queueItem("缺图的外套", "1001", new File(ctx.getCacheDir(), "missing.jpg").getPath());
        // With no screen, only the outcome calls are recorded here.
        Recorder recorder = record(null);

        // offline the bar stays paused and the queue waits for a run with a network
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored for the online run.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MyItemsActivity items = Robolectric.buildActivity(MyItemsActivity.class).setup().get();
        UploadItemService2 offline = runService();
        // The offline run must stop itself with start id 1 and make no listener call. Both rows
        // must stay queued while My items shows the paused bar.
        TestSupport.waitFor(() -> shadowOf(offline).getStopSelfId() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, items.findViewById(R.id.layout_upload_progress).getVisibility());
        assertEquals("网络不可用,上传暂停", text(items, R.id.tv_upload_progress));
        assertEquals("2个商品等待上传", text(items, R.id.tv_wait_upload));
        assertTrue(recorder.calls.toString(), recorder.calls.isEmpty());
        assertEquals(2, queue().size());
        shadowOf(cm).setActiveNetworkInfo(network);

        runService();
        TestSupport.waitFor(() -> recorder.calls.contains("all:1"));
        assertTrue(recorder.calls.contains("success:上传的外套"));
        assertTrue(recorder.calls.contains("listSuccess"));
        assertTrue(recorder.calls.contains("imgNotFound:缺图的外套"));
        // The new item comes back marked as added, and its id must be the first one the server
        // lists for the user.
        assertTrue(recorder.uploaded.isIsAdd());

        // the item is in my shop with the picture the backend kept
        int newId = server.getItemIds(userId).get(0);
        assertEquals(recorder.uploaded.getID(), newId);
        // The picture path the uploaded item lists must resolve on the server to s1.jpg's bytes.
        String path = recorder.uploaded.getImages()[0];
        assertArrayEquals("picture s1.jpg".getBytes("UTF-8"), server.getImage(path));
        // the failed one stays queued as failed
        List<ShopItemModel> rows = queue();
        assertEquals(1, rows.size());
        // The failed item stays as the only queued row, with its upload counter at 3.
        assertEquals(3, rows.get(0).getUploadCounter());

        // The static stop helper must ask for the service to be stopped, which shows up as the
        // next stopped service.
        UploadItemService2.stop(ctx);
        assertEquals(UploadItemService2.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void uploadListFromTheBarFollowsTheQueueAndRetriesAFailedRow() throws Exception {
        queueItem("好的", "3000", picture("u1.jpg").getPath());
        queueItem("坏的", "3001", new File(ctx.getCacheDir(), "none.jpg").getPath());
        MyItemsActivity items = Robolectric.buildActivity(MyItemsActivity.class).setup().get();
        // Clicking My items' upload bar opens the upload list.
        items.findViewById(R.id.layout_upload_progress).performClick();
        UploadListActivity a = follow(items, UploadListActivity.class);
        final ListView lv = a.findViewById(R.id.lv_upload_list);
        assertEquals(2, lv.getAdapter().getCount());
        runService();
        // After the run, only the failed row remains, and its status reads 点击重传.
        TestSupport.waitFor(() -> lv.getAdapter().getCount() == 1
                && "点击重传".equals(status(lv, 0).getText().toString()));
        // Tapping that status resets the row's upload counter to 0 and starts the service again.
        status(lv, 0).performClick();
        assertEquals(0, queue().get(0).getUploadCounter());
        assertEquals(UploadItemService2.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // with the picture back, the retry empties the list and My items' bar
        picture("none.jpg");
        runService();
        TestSupport.waitFor(() -> lv.getAdapter().getCount() == 0);
        assertEquals("全部上传完啦~~~", ((TextView) lv.getEmptyView()).getText().toString());
        assertEquals(View.GONE, items.findViewById(R.id.layout_upload_progress).getVisibility());
    }

    private static TextView status(ListView lv, int position) {
        // A fresh row view is requested from the adapter each time, so the text read reflects the
        // current data.
        return lv.getAdapter().getView(position, null, lv).findViewById(R.id.tv_upload_status);
    }

    /** Queued uploads lead My items; those the service fails are marked, then sent again or dropped from the row menu. */
    @Test
    public void failedQueuedRowsInMyItemsAreRetriedOrDeleted() throws Exception {
        queueItem("重传的", "4000", new File(ctx.getCacheDir(), "later.jpg").getPath());
        // Neither picture exists when the service first runs.
        queueItem("删掉的", "4001", "/nowhere/p.jpg");
        MyItemsActivity items = Robolectric.buildActivity(MyItemsActivity.class).setup().get();
        final ListView lv = myItemsList(items);
        final MyItemsAdapter rows = (MyItemsAdapter) wrapped(lv);
        // Three rows: the later queued item at 0, the earlier one at 1, and the shirt last.
        TestSupport.waitFor(() -> rows.getCount() == 3);
        assertEquals("删掉的", ((ShopItemListModel) rows.getItem(0)).getName());
        assertEquals("正在后台上传...",
                ((TextView) rows.getView(1, null, lv).findViewById(R.id.tv_uploading)).getText().toString());

        runService(); // both pictures are missing
        TestSupport.waitFor(() -> ((ShopItemListModel) rows.getItem(0)).isUploadFailed()
                && ((ShopItemListModel) rows.getItem(1)).isUploadFailed());
        picture("later.jpg");
        // Services started earlier are cleared, so the next one read is the retry's.
        shadowOf(items).clearStartedServices();
        rows.getView(1, null, lv).findViewById(R.id.btn_popup).performClick();
        MyShopTest.clickMenuItem(0); // 再次提交
        assertEquals(0, queue().get(0).getUploadCounter());
        // The retry clears the failed mark on row 1 at once and starts the service.
        assertFalse(((ShopItemListModel) rows.getItem(1)).isUploadFailed());
        assertEquals(UploadItemService2.class.getName(),
                shadowOf(items).getNextStartedService().getComponent().getClassName());
        runService();
        // Once the retried item uploads, only 删掉的 stays queued, and the uploaded item leads the
        // list with the failed one after it.
        TestSupport.waitFor(() -> queue().size() == 1 && ((ShopItemListModel) rows.getItem(0)).GetIsUploaded());
        assertEquals(3, rows.getCount());
        assertEquals("重传的", ((ShopItemListModel) rows.getItem(0)).getName());
        assertEquals("删掉的", ((ShopItemListModel) rows.getItem(1)).getName());

        rows.getView(1, null, lv).findViewById(R.id.btn_popup).performClick();
        MyShopTest.clickMenuItem(1); // 删除
        // Deleting from the menu removes the row from both the queue and the list, leaving the two
        // listed items.
        assertTrue(queue().isEmpty());
        assertEquals(2, rows.getCount());
    }

    @Test
    public void addItemTaskQueuesAQuickItem() throws Exception {
        // Two pictures with b.jpg as the cover, a price string, one red S spec with five, group
        // ids -1, and a description.
        String json = "{\"Pics\":[{\"mUrl\":\"/sd/a.jpg\"},{\"mUrl\":\"/sd/b.jpg\",\"mIsCover\":true}],"
                + "\"Price\":\"25\",\"ColorSizes\":[{\"mColor\":\"红\",\"mSize\":\"S\",\"mQty\":5}],"
                + "\"GroupIds\":\"-1,\",\"Desc\":\"快速上新\"}";
        UploadItem item = HttpRequestHelper.GSON.fromJson(json, UploadItem.class);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new AddItemTask(host, item).execute();
        TestSupport.waitFor(() -> !queue().isEmpty());
        ShopItemModel queued = queue().get(0);
        // The description becomes the name, the -1, group ids are saved as empty, and the marked
        // cover becomes the cover of both the item and its first product.
        assertEquals("快速上新", queued.getName());
        assertEquals("", queued.getGroupIds());
        assertEquals("/sd/b.jpg", queued.getCover());
        assertEquals("/sd/b.jpg", queued.getProducts().get(0).getCover());
        // A create date must be set, because the queue deletes rows by it.
        assertNotNull(queued.getCreateDate());

        // a price that is no number: nothing is queued and the user is told
        new AddItemTask(host, HttpRequestHelper.GSON.fromJson(json.replace("25", "二十"), UploadItem.class)).execute();
        // Replacing 25 with 二十 makes the price no number. A toast naming it must appear, and the
        // queue keeps its one earlier row.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("二十"));
        assertEquals(1, queue().size());
    }
}
