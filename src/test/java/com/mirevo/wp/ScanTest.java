/*
 * Robolectric tests drive the main screen's scan-button popup menu against a stub backend started
 * fresh for each test. setUp registers one user and logs in through openMain, and tearDown logs
 * out of the chat manager before stopping the server. pick clicks the scan button and picks a menu
 * row, returning the intent that row started. scan then feeds text back to the main screen as if
 * the capture screen had returned it. The tests check how scanned URLs are routed, the shop-number
 * search and sending a suggestion.
 */
package com.mirevo.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.mirevo.wp.LoginTest.nextStarted;
import static com.mirevo.wp.LoginTest.openMain;
import static com.mirevo.wp.LoginTest.toastAfter;
import static com.mirevo.wp.LoginTest.type;
import static com.mirevo.wp.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.mirevo.stub.backend.BackendServer;
import com.mirevo.wp.model.PublicData;
import com.zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The main screen's scan button: 扫一扫 (the scanned text is routed), 搜索微铺号, 吐槽&建议. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class, TabShadows.RealTabActivity.class,
        TabShadows.TabContents.class})
public class ScanTest {
    private BackendServer server;
    private MainActivity main;
    private int me;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        // Clears the cookie held in PublicData before openMain logs in, so each test's session
        // comes only from its own login.
        PublicData.setCookie(null, "");
        // The user id is kept because the suggestion test expects the server to record it as the
        // sender.
        me = server.addUser("13800000002", "pw");
        main = openMain("13800000002", "pw");
    }

    @After
    public void tearDown() {
        EMChatManager.getInstance().logout();
        server.stop();
    }

    /** Opens the scan button's menu and picks a row; returns the screen it starts. */
    private Intent pick(int row) {
        main.findViewById(R.id.home_scan).performClick();
        // The menu is the ListView inside the most recently shown popup window; the tests use row
        // 0 for scanning, 1 for shop search and 2 for suggestions.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // No row view is passed; row serves as both the position and the item id.
        menu.performItemClick(null, row, row);
        // Taking the started intent consumes it, so the next call sees only screens started later.
        return shadowOf((Activity) main).getNextStartedActivity();
    }

    /** 扫一扫, and the scanner answers with the text. */
    private void scan(String text) {
        Intent capture = pick(0);
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        // Delivers the result for the capture intent itself, so the main screen sees its own
        // request with the text under the "result" extra.
        shadowOf((Activity) main).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("result", text));
    }

    private Intent scanOpens(String text) throws Exception {
        scan(text);
        return nextStarted(main);
    }

    @Test
    public void scannedTextOpensTheMatchingScreen() throws Exception {
        int owner = server.addUser("13700000007", "x");
        // Gives the owner's shop the domain name myshop, which the shop-domain URLs below resolve
        // to.
        server.setShop(owner, null, null, null, "myshop");

        // The numeric shop id as a subdomain of the beta host opens the owner's user card.
        Intent card = scanOpens("http://" + server.getShopId(owner) + ".beta.example/");
        assertEquals(UserInfoActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(owner, card.getIntExtra(UserInfoActivity.EXTRA_USER_ID, 0));
        // a shop domain on either host (the .beta.example test no longer catches it first)
        assertEquals(owner, scanOpens("http://myshop.m.shop.beta.example/").getIntExtra(UserInfoActivity.EXTRA_USER_ID, 0));
        assertEquals(owner, scanOpens("http://myshop.m.shop.alpha.example/").getIntExtra(UserInfoActivity.EXTRA_USER_ID, 0));

        // The item path yields id 77 despite the query string, and the next URL yields 78 despite
        // its trailing slash.
        Intent item = scanOpens("http://myshop.m.shop.alpha.example/item/77?from=qr");
        assertEquals(ItemDetailsActivity.class.getName(), item.getComponent().getClassName());
        assertEquals(77, item.getIntExtra("EXTRA_ID", 0));
        assertEquals(78, scanOpens("http://myshop.m.shop.alpha.example/item/78/").getIntExtra("EXTRA_ID", 0));

        // A host matching no shop pattern opens the preview screen with the full URL and a fixed
        // title.
        Intent web = scanOpens("http://www.elsewhere.example/page");
        assertEquals(ItemPreviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.elsewhere.example/page", web.getStringExtra("url"));
        assertEquals("二维码扫描", web.getStringExtra("name"));

        // Plain text that isn't a URL, and an unknown shop id such as 999999, each end in a toast.
        assertEquals("无法识别二维码内容:", toastAfter(() -> scan("hello")));
        assertEquals("没有找到该微铺", toastAfter(() -> scan("http://999999.beta.example/")));
    }

    @Test
    public void shopSearchOpensTheOwnersCard() throws Exception {
        int owner = server.addUser("13700000007", "x");
        Intent intent = pick(1);
        ShopSearchActivity search = Robolectric.buildActivity(ShopSearchActivity.class, intent).setup().get();
        search.findViewById(R.id.btn_search).performClick();
        // Searching with an empty field sets an error on the field.
        assertNotNull(((EditText) search.findViewById(R.id.shop_search_edtSearch)).getError());

        type(search, R.id.shop_search_edtSearch, "999999");
        assertEquals("没有找到该微铺", toastAfter(() -> search.findViewById(R.id.btn_search).performClick()));

        type(search, R.id.shop_search_edtSearch, String.valueOf(server.getShopId(owner)));
        search.findViewById(R.id.btn_search).performClick();
        assertEquals(owner, nextStarted(search).getIntExtra(UserInfoActivity.EXTRA_USER_ID, 0));
    }

    @Test
    public void suggestionIsSentAndEmptyTextRefused() throws Exception {
        SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class, pick(2)).setup().get();
        suggest.findViewById(R.id.suggest_btnSubmit).performClick();
        assertNotNull(((EditText) suggest.findViewById(R.id.suggest_edtContent)).getError());

        type(suggest, R.id.suggest_edtContent, "希望能按价格排序");
        suggest.findViewById(R.id.suggest_btnSubmit).performClick();
        // The submission completes asynchronously, so the test waits until the screen finishes
        // before reading the server.
        waitFor(suggest::isFinishing);
        // The server stores each suggestion as the sender id, a colon and the text.
        assertEquals(Arrays.asList(me + ": 希望能按价格排序"), server.getSuggests());
    }
}
