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
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevo.stub.backend.BackendServer;
import com.mirevo.wp.api.AccountAPI;
import com.mirevo.wp.api.ShopSetAPI;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.provider.UserInfoProvider;
import com.mirevo.wp.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Area A: login, register, passwords, main tabs, scan, shop search, suggest, web preview. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class, TabShadows.RealTabActivity.class,
        TabShadows.TabContents.class})
public class LoginTest {
    private static final String PHONE = "13800000001";

    private BackendServer server;
    private Context ctx;
    private int userId;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        ctx = RuntimeEnvironment.getApplication();
        PublicData.setCookie(null, "");
        userId = server.addUser(PHONE, "pw1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static Intent nextStarted(Activity a) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static String toastAfter(Runnable action) throws Exception {
        ShadowToast.reset();
        action.run();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private LoginActivity login(String account, String pwd) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_edtAccount, account);
        type(login, R.id.login_edtPassword, pwd);
        login.findViewById(R.id.login_btnLogin).performClick();
        return login;
    }

    private void assertLoginRefused(String pwd) throws Exception {
        ShadowToast.reset();
        LoginActivity login = login(PHONE, pwd);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    private void assertLoginWorks(String pwd) throws Exception {
        LoginActivity login = login(PHONE, pwd);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    /** Logs in through the client and opens the tab screen once its tabs are built. */
    private MainActivity openMain() throws Exception {
        AccountAPI.getInstance().userLogin(PHONE, "pw1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.getTabWidget().getTabCount() == 3);
        return main;
    }

    @Test
    public void loginOpensMainWithThreeTabsAndKeepsTheAccount() throws Exception {
        LoginActivity login = login(PHONE, "pw1");
        Intent next = nextStarted(login);
        assertTrue(login.isFinishing());
        assertEquals(PHONE, SpManager.getLoginAccount(ctx));
        assertFalse(SpManager.getCookie(ctx).isEmpty());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> main.getTabWidget().getTabCount() == 3 && SpManager.getUserId(ctx) == userId);
        assertEquals(MainActivity.TAG_ALLITEMS, main.getTabHost().getCurrentTabTag());
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof AllItemsActivity2);
        assertEquals(server.getShopId(userId), SpManager.getShopId(ctx));
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyCall() throws Exception {
        assertEquals("请输入账号", toastAfter(() -> login("", "pw1")));
        assertEquals("请输入密码", toastAfter(() -> login(PHONE, "")));
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() throws Exception {
        assertLoginRefused("nope");
        assertTrue(SpManager.getCookie(ctx).isEmpty());
    }

    @Test
    public void registerThenLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_btnReg).performClick();
        Intent regIntent = shadowOf(login).getNextStartedActivity();
        UserRegActivity reg = Robolectric.buildActivity(UserRegActivity.class, regIntent).setup().get();
        type(reg, R.id.userreg_edtPhoneNo, "13900000009");
        type(reg, R.id.userreg_edtPwd, "secret");
        type(reg, R.id.userreg_edtSecondPwd, "other");
        reg.findViewById(R.id.btn_register).performClick();
        assertEquals("两次输入的密码不一致",
                ((EditText) reg.findViewById(R.id.userreg_edtSecondPwd)).getError().toString());

        type(reg, R.id.userreg_edtSecondPwd, "secret");
        reg.findViewById(R.id.btn_register).performClick();
        waitFor(reg::isFinishing);
        assertEquals("13900000009", SpManager.getLoginAccount(ctx));
        // the same phone again is refused by the server
        UserRegActivity again = Robolectric.buildActivity(UserRegActivity.class).setup().get();
        type(again, R.id.userreg_edtPhoneNo, "13900000009");
        type(again, R.id.userreg_edtPwd, "x");
        type(again, R.id.userreg_edtSecondPwd, "x");
        assertEquals("该手机号已注册",
                toastAfter(() -> again.findViewById(R.id.btn_register).performClick()));

        LoginActivity login2 = login("13900000009", "secret");
        assertEquals(MainActivity.class.getName(), nextStarted(login2).getComponent().getClassName());
    }

    @Test
    public void forgotPasswordResetsItWithTheSmsKey() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_edtAccount, PHONE);
        login.findViewById(R.id.login_btnForgotPwd).performClick();
        Intent forgotIntent = shadowOf(login).getNextStartedActivity();
        ForgotPwdActivity forgot = Robolectric.buildActivity(ForgotPwdActivity.class, forgotIntent).setup().get();
        assertEquals(PHONE, ((TextView) forgot.findViewById(R.id.forgotpwd_edtPhoneNo)).getText().toString());

        assertEquals("验证码已发送",
                toastAfter(() -> forgot.findViewById(R.id.forgotpwd_btnGetSmsKey).performClick()));
        type(forgot, R.id.forgotpwd_edtPwd, "pw2");
        type(forgot, R.id.forgotpwd_edtSecondPwd, "pw2");
        type(forgot, R.id.forgotpwd_edtSmsKey, "x" + server.getSmsKey(PHONE));
        assertEquals("验证码错误",
                toastAfter(() -> forgot.findViewById(R.id.forgotpwd_btnResetPwd).performClick()));

        type(forgot, R.id.forgotpwd_edtSmsKey, server.getSmsKey(PHONE));
        forgot.findViewById(R.id.forgotpwd_btnResetPwd).performClick();
        waitFor(forgot::isFinishing);

        assertLoginRefused("pw1");
        assertLoginWorks("pw2");
    }

    @Test
    public void changePasswordNeedsTheOldOne() throws Exception {
        AccountAPI.getInstance().userLogin(PHONE, "pw1");
        ChangePswActivity change = Robolectric.buildActivity(ChangePswActivity.class).setup().get();
        type(change, R.id.et_old_psw, "wrong");
        type(change, R.id.et_new_psw, "pw3");
        type(change, R.id.et_new_psw_confirm, "pw3");
        assertEquals("原密码错误",
                toastAfter(() -> change.findViewById(R.id.changepsw_btnSubmit).performClick()));

        type(change, R.id.et_old_psw, "pw1");
        change.findViewById(R.id.changepsw_btnSubmit).performClick();
        waitFor(change::isFinishing);

        assertLoginRefused("pw1");
        assertLoginWorks("pw3");
    }

    @Test
    public void logoutGoesBackToTheLoginScreen() throws Exception {
        AccountAPI.getInstance().userLogin(PHONE, "pw1");
        SpManager.setCookie(ctx, PublicData.getCookie(ctx));
        MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        me.findViewById(R.id.item_exit).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.mirevo.library.R.id.btn_ok).performClick();

        Intent wx = shadowOf(me).getNextStartedActivity();
        assertEquals(WXEntryActivity.Type.LOGIN, wx.getSerializableExtra(WXEntryActivity.EXTRA_TYPE));
        assertTrue(me.isFinishing());
        assertEquals("", SpManager.getCookie(ctx));

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, wx).setup().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOnLoginAsksBeforeLeaving() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(login.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void finishBroadcastClosesTheLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.sendBroadcast(new Intent(LoginActivity.FINISH_LOGIN_ACTIVITY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void safeQuestionsComeFromThePayAccount() throws Exception {
        server.setPayAccount(userId, 10, "母亲的名字？", "小学的名字？");
        AccountAPI.getInstance().userLogin(PHONE, "pw1");
        assertEquals(Arrays.asList("母亲的名字？", "小学的名字？"),
                Arrays.asList(UserInfoProvider.getSafeQuestions(ctx, userId)));
    }

    @Test
    public void mainTabsFollowBroadcastsAndEvents() throws Exception {
        MainActivity main = openMain();
        main.sendBroadcast(new Intent(MainActivity.SELECT_MY_ITEM));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.TAG_MYITEMS, main.getTabHost().getCurrentTabTag());
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof WPManageActivity);

        de.greenrobot.event.EventBus.getDefault().post(
                com.mirevo.wp.eventbus.BusEvent.getEvent(7, MainActivity.TAG_ALLITEMS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.TAG_ALLITEMS, main.getTabHost().getCurrentTabTag());
    }

    /** Picks "扫一扫" in the scan menu and answers the scanner with the text. */
    private void answerScan(Activity main, String text) {
        main.findViewById(R.id.home_scan).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, 0);
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(capture, shadowOf(main).getNextStartedActivity()); // listed with all starts too
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("result", text));
    }

    private Intent scan(Activity main, String text) throws Exception {
        answerScan(main, text);
        return nextStarted(main);
    }

    @Test
    public void scannedAddressesOpenTheMatchingScreen() throws Exception {
        int owner = server.addUser("13700000007", "x");
        server.setShop(owner, null, null, null, "myshop");
        MainActivity main = openMain();

        Intent card = scan(main, "http://" + server.getShopId(owner) + ".beta.example/");
        assertEquals(UserInfoActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(owner, card.getIntExtra(UserInfoActivity.EXTRA_USER_ID, 0));

        card = scan(main, "http://myshop.m.shop.beta.example/");
        assertEquals(owner, card.getIntExtra(UserInfoActivity.EXTRA_USER_ID, 0));

        Intent item = scan(main, "http://myshop.m.shop.alpha.example/item/77?from=qr");
        assertEquals(ItemDetailsActivity.class.getName(), item.getComponent().getClassName());
        assertEquals(77, item.getIntExtra("EXTRA_ID", 0));

        Intent web = scan(main, "http://www.elsewhere.example/page");
        assertEquals(ItemPreviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.elsewhere.example/page", web.getStringExtra("url"));

        assertEquals("无法识别二维码内容:", toastAfter(() -> answerScan(main, "hello")));
    }

    @Test
    public void shopSearchOpensTheOwnersCard() throws Exception {
        int owner = server.addUser("13700000007", "x");
        AccountAPI.getInstance().userLogin(PHONE, "pw1");
        ShopSearchActivity search = Robolectric.buildActivity(ShopSearchActivity.class).setup().get();
        type(search, R.id.shop_search_edtSearch, String.valueOf(server.getShopId(owner)));
        search.findViewById(R.id.btn_search).performClick();
        Intent card = nextStarted(search);
        assertEquals(owner, card.getIntExtra(UserInfoActivity.EXTRA_USER_ID, 0));

        type(search, R.id.shop_search_edtSearch, "999999");
        assertEquals("没有找到该微铺", toastAfter(() -> search.findViewById(R.id.btn_search).performClick()));
    }

    @Test
    public void suggestionIsSentAndEmptyTextRefused() throws Exception {
        AccountAPI.getInstance().userLogin(PHONE, "pw1");
        SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class).setup().get();
        suggest.findViewById(R.id.suggest_btnSubmit).performClick();
        assertNotNull(((EditText) suggest.findViewById(R.id.suggest_edtContent)).getError());

        type(suggest, R.id.suggest_edtContent, "希望能按价格排序");
        suggest.findViewById(R.id.suggest_btnSubmit).performClick();
        waitFor(suggest::isFinishing);
        assertEquals(Arrays.asList(userId + ": 希望能按价格排序"), server.getSuggests());
    }

    @Test
    public void itemPreviewShowsTheUrlOrTheUsersShop() throws Exception {
        Intent byUrl = new Intent(ctx, ItemPreviewActivity.class).putExtra("url", "http://www.elsewhere.example/")
                .putExtra("name", "二维码扫描");
        ItemPreviewActivity page = Robolectric.buildActivity(ItemPreviewActivity.class, byUrl).setup().get();
        assertEquals("二维码扫描", ((TextView) page.findViewById(R.id.titlebar_tvTitle)).getText().toString());
        WebView web = (WebView) page.findViewById(R.id.shoppreview_webview);
        assertEquals("http://www.elsewhere.example/", shadowOf(web).getLastLoadedUrl());

        AccountAPI.getInstance().userLogin(PHONE, "pw1");
        Intent byUser = new Intent(ctx, ItemPreviewActivity.class).putExtra("user_id", String.valueOf(userId))
                .putExtra("name", "我的店");
        ItemPreviewActivity shop = Robolectric.buildActivity(ItemPreviewActivity.class, byUser).setup().get();
        WebView shopWeb = (WebView) shop.findViewById(R.id.shoppreview_webview);
        String expected = "http://" + server.getShopId(userId) + ".shop.example";
        waitFor(() -> expected.equals(shadowOf(shopWeb).getLastLoadedUrl()));
    }

    @Test
    public void userCardShowsTheShopAndFollowsIt() throws Exception {
        int owner = server.addUser("13700000007", "x");
        server.setShop(owner, "好货店", null, null, null);
        AccountAPI.getInstance().userLogin(PHONE, "pw1");
        Intent intent = new Intent(ctx, UserInfoActivity.class).putExtra(UserInfoActivity.EXTRA_USER_ID, owner);
        UserInfoActivity card = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
        TextView shopName = (TextView) card.findViewById(R.id.tv_shop_name);
        waitFor(() -> "好货店".equals(shopName.getText().toString()));

        View follow = card.findViewById(R.id.btn_follow);
        assertEquals(View.VISIBLE, follow.getVisibility());
        assertEquals("关注成功", toastAfter(follow::performClick));
        assertEquals(View.GONE, follow.getVisibility());
    }

    @Test
    public void changedShareTextIsSavedOnBack() throws Exception {
        AccountAPI.getInstance().userLogin(PHONE, "pw1");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        EditText text = (EditText) share.findViewById(R.id.et_share_msg);
        assertEquals(ctx.getString(R.string.shop_share_default), text.getText().toString());
        text.setText("新款到店，欢迎拿货");
        share.onBackPressed();
        assertEquals("新款到店，欢迎拿货", SpManager.getShareShopText(ctx));
        waitFor(() -> "新款到店，欢迎拿货".equals(ShopSetAPI.getInstance().getValue(
                server.getShopId(userId), "ShareDesc", PublicData.getCookie(ctx))));
    }
}
