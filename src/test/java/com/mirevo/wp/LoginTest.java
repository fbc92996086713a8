/*
 * Tests account flows and the main tab screen against a backend server started fresh for each
 * test. setUp clears the cookie and sticky EventBus events and creates one user with a known phone
 * and password. tearDown logs out of the chat singleton and stops the server, so no session or
 * stored event leaks into the next test. The static helpers fill in fields, wait for the next
 * started activity or toast, reach the tab screen or the Me screen, and prepare a chat account;
 * ChatTest uses them too. Robolectric records activity starts without running them, so each screen
 * is built by hand from the intent the screen before it started.
 */
package com.mirevo.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mirevo.wp.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatServer;
import com.easemob.chat.EMContactManager;
import com.mirevo.library.helper.MD5Utils;
import com.mirevo.stub.backend.BackendServer;
import com.mirevo.wp.api.AccountAPI;
import com.mirevo.wp.api.ShopSetAPI;
import com.mirevo.wp.common.Const;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.eventbus.BusEvent;
import com.mirevo.wp.im.ChatMainActivity;
import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.provider.UserInfoProvider;
import com.mirevo.wp.wxapi.WXEntryActivity;

import de.greenrobot.event.EventBus;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Semaphore;

/** Area A: login, register, passwords, logout; the main screen's tabs, start-up loads and network. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class, TabShadows.RealTabActivity.class,
        TabShadows.TabContents.class})
public class LoginTest {
    // The phone every test logs in with; its password starts as pw1 and some tests change it.
    private static final String PHONE = "13800000001";

    private BackendServer server;
    private Context ctx;
    // The backend id of that account, compared with the ids the app stores after login.
    private int userId;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        ctx = RuntimeEnvironment.getApplication();
        // An empty cookie means there is no session, so each test begins logged out.
        PublicData.setCookie(null, "");
        // Sticky events stay in the default bus between tests, and removing them stops an earlier
        // test's posts from reaching a screen that registers later.
        EventBus.getDefault().removeAllStickyEvents();
        // Each test gets a freshly started server, so this account always exists with password pw1
        // at the start of every test.
        userId = server.addUser(PHONE, "pw1");
    }

    @After
    public void tearDown() {
        EMChatManager.getInstance().logout();
        server.stop();
    }

    // Package-private and static so that other test classes in the package can fill in fields the
    // same way.
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    // Waits until an activity start has been recorded, then takes it off the queue, so the next
    // call sees the start after it. If nothing is ever started, it waits for as long as waitFor
    // allows.
    static Intent nextStarted(Activity a) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    // The toast record is reset first so that a toast from an earlier step cannot end the wait.
    // The action may show its toast after it returns, which is why the helper polls.
    static String toastAfter(Runnable action) throws Exception {
        ShadowToast.reset();
        action.run();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    // Builds a fresh login screen on every call and only clicks. Whatever the click starts may
    // finish later, so callers wait for the outcome themselves.
    private LoginActivity login(String account, String pwd) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_edtAccount, account);
        type(login, R.id.login_edtPassword, pwd);
        login.findViewById(R.id.login_btnLogin).performClick();
        return login;
    }

    // Resetting the toasts first makes sure the text checked comes from this attempt. The screen
    // staying open shows that the refusal kept the user on the login screen.
    private void assertLoginRefused(String pwd) throws Exception {
        ShadowToast.reset();
        LoginActivity login = login(PHONE, pwd);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    // A working password makes the login screen start MainActivity and then finish itself.
    private void assertLoginWorks(String pwd) throws Exception {
        LoginActivity login = login(PHONE, pwd);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    /** Logs in from the launcher and opens the tab screen it starts, once its tabs are built. */
    static MainActivity openMain(String phone, String pwd) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_edtAccount, phone);
        type(login, R.id.login_edtPassword, pwd);
        login.findViewById(R.id.login_btnLogin).performClick();
        // The tab screen is built from the exact intent that login started, so any extras on it
        // reach the tab screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(login)).setup().get();
        // The tabs are added only after the start-up loads finish, so the wait is for all three.
        waitFor(() -> main.getTabWidget().getTabCount() == 3);
        return main;
    }

    /** The 微铺 tab's 设置 (WPManageFragment) opens MeActivity. */
    static MeActivity openMe(MainActivity main) throws Exception {
        // Selecting this tag makes its activity the current one in the local activity manager,
        // which the cast on the next line relies on.
        main.getTabHost().setCurrentTabByTag(MainActivity.TAG_MYITEMS);
        FragmentActivity tab = (FragmentActivity) main.getLocalActivityManager().getCurrentActivity();
        tab.getSupportFragmentManager().findFragmentById(android.R.id.content).getView()
                .findViewById(R.id.iv_setting).performClick();
        // The start is read from main, the host activity where the tab's start is recorded.
        Intent intent = nextStarted(main);
        assertEquals(MeActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MeActivity.class, intent).setup().get();
    }

    /**
     * Signs in to chat as user id me (the account and password the app makes) with the given users
     * added as contacts.
     */
    static EMChatManager chatAs(String me, String... contacts) throws Exception {
        EMChatManager chat = EMChatManager.getInstance();
        for (String u : contacts) {
            // Each contact's chat account uses the password the app derives from the id through
            // MD5Utils.encrypt32bit.
            chat.createAccountOnServer(u, MD5Utils.encrypt32bit(u));
        }
        chat.createAccountOnServer(me, MD5Utils.encrypt32bit(me));
        // The result callbacks do nothing, so callers find out whether the sign-in worked from
        // later checks.
        chat.login(me, MD5Utils.encrypt32bit(me), new EMCallBack() {
            public void onSuccess() { }
            public void onError(int code, String message) { }
            public void onProgress(int progress, String status) { }
        });
        for (String u : contacts) {
            // The contacts are added after login, so they go into me's contact list.
            EMContactManager.getInstance().addContact(u, "");
        }
        return chat;
    }

    // Runs every task queued on the main looper, which delivers pending broadcasts and posted
    // work.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- issue 3: login, register, passwords, logout

    @Test
    public void loginOpensMainWithThreeTabsAndKeepsTheAccount() throws Exception {
        MainActivity main = openMain(PHONE, "pw1");
        // The supplier tab is the one selected first, and it hosts AllItemsActivity2.
        assertEquals(MainActivity.TAG_ALLITEMS, main.getTabHost().getCurrentTabTag());
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof AllItemsActivity2);
        assertEquals("供应商", ((TextView) main.getTabWidget().getChildTabViewAt(0)
                .findViewById(R.id.tab_title)).getText().toString());
        // A stored cookie that is not empty shows that the session was saved.
        assertFalse(SpManager.getCookie(ctx).isEmpty());

        // A second login screen fills in the account that the first login saved.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(PHONE, ((EditText) next.findViewById(R.id.login_edtAccount)).getText().toString());
    }

    @Test
    public void loginIsCheckedBeforeAnyRequest() throws Exception {
        // An empty account is refused before the password is even looked at, and an empty password
        // is refused next.
        assertEquals("请输入账号", toastAfter(() -> login("", "pw1")));
        assertEquals("请输入密码", toastAfter(() -> login(PHONE, "")));
        assertNull(ShadowDialog.getLatestDialog());   // no loading box: no task started

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, login shows an alert and does not send the request.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity offline = login(PHONE, "pw1");
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof AlertDialog);
        assertEquals("当前网络不可用，请检查网络设置", shadowOf((AlertDialog) shown).getMessage().toString());
        // The sleep followed by idle gives any background work time to post back. Even so, no
        // screen may start and no cookie may be saved.
        Thread.sleep(300);
        idle();
        assertNull(shadowOf(offline).getNextStartedActivity());
        assertEquals("", SpManager.getCookie(ctx));
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() throws Exception {
        assertLoginRefused("nope");
        // A refused login leaves the stored cookie empty.
        assertTrue(SpManager.getCookie(ctx).isEmpty());
    }

    @Test
    public void registerThenLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_btnReg).performClick();
        // The register button starts the registration screen directly, so the start is read
        // without waiting.
        Intent regIntent = shadowOf(login).getNextStartedActivity();
        UserRegActivity reg = Robolectric.buildActivity(UserRegActivity.class, regIntent).setup().get();
        assertEquals("注册", ((TextView) reg.findViewById(R.id.titlebar_tvTitle)).getText().toString());
        type(reg, R.id.userreg_edtPhoneNo, "13900000009");
        type(reg, R.id.userreg_edtPwd, "secret");
        type(reg, R.id.userreg_edtSecondPwd, "other");
        reg.findViewById(R.id.btn_register).performClick();
        // Passwords that do not match put an error on the confirm field and send no request.
        assertEquals("两次输入的密码不一致",
                ((EditText) reg.findViewById(R.id.userreg_edtSecondPwd)).getError().toString());

        type(reg, R.id.userreg_edtSecondPwd, "secret");
        reg.findViewById(R.id.btn_register).performClick();
        // A successful registration finishes the screen and stores the new phone as the login
        // account.
        waitFor(reg::isFinishing);
        assertEquals("13900000009", SpManager.getLoginAccount(ctx));
        // the same phone again is refused by the server
        UserRegActivity again = Robolectric.buildActivity(UserRegActivity.class).setup().get();
        type(again, R.id.userreg_edtPhoneNo, "13900000009");
        type(again, R.id.userreg_edtPwd, "x");
        type(again, R.id.userreg_edtSecondPwd, "x");
        // The server refuses a phone that is already registered, and the screen shows the server's
        // message as a toast.
        assertEquals("该手机号已注册",
                toastAfter(() -> again.findViewById(R.id.btn_register).performClick()));

        // The new account then logs in with the password chosen at registration.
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
        // The phone typed on the login screen is passed on to the forgot-password screen.
        assertEquals(PHONE, ((TextView) forgot.findViewById(R.id.forgotpwd_edtPhoneNo)).getText().toString());

        assertEquals("验证码已发送",
                toastAfter(() -> forgot.findViewById(R.id.forgotpwd_btnGetSmsKey).performClick()));
        type(forgot, R.id.forgotpwd_edtPwd, "pw2");
        type(forgot, R.id.forgotpwd_edtSecondPwd, "pw2");
        // Putting an x in front always makes a key the server rejects, whatever the real key is.
        type(forgot, R.id.forgotpwd_edtSmsKey, "x" + server.getSmsKey(PHONE));
        assertEquals("验证码错误",
                toastAfter(() -> forgot.findViewById(R.id.forgotpwd_btnResetPwd).performClick()));

        // With the server's stored SMS key the reset succeeds, after which pw1 is refused and pw2
        // works.
        type(forgot, R.id.forgotpwd_edtSmsKey, server.getSmsKey(PHONE));
        forgot.findViewById(R.id.forgotpwd_btnResetPwd).performClick();
        waitFor(forgot::isFinishing);

        assertLoginRefused("pw1");
        assertLoginWorks("pw2");
    }

    @Test
    public void changeLoginPasswordFromMe() throws Exception {
        MeActivity me = openMe(openMain(PHONE, "pw1"));
        me.findViewById(R.id.item_login_psw).performClick();
        Intent pswIntent = shadowOf(me).getNextStartedActivity();
        // This extra tells the shared change-password screen which password it edits.
        assertEquals(Const.PasswordType.LOGIN, pswIntent.getSerializableExtra("EXTRA_PSW_TYPE"));
        ChangePswActivity change = Robolectric.buildActivity(ChangePswActivity.class, pswIntent).setup().get();
        type(change, R.id.et_old_psw, "wrong");
        type(change, R.id.et_new_psw, "pw3");
        type(change, R.id.et_new_psw_confirm, "pw3");
        // A wrong old password is rejected with the server's message, and nothing is changed.
        assertEquals("原密码错误",
                toastAfter(() -> change.findViewById(R.id.changepsw_btnSubmit).performClick()));

        type(change, R.id.et_old_psw, "pw1");
        change.findViewById(R.id.changepsw_btnSubmit).performClick();
        waitFor(change::isFinishing);

        // After the change, the old password pw1 is refused and the new one, pw3, works.
        assertLoginRefused("pw1");
        assertLoginWorks("pw3");
    }

    /** WXEntryActivity with Type.LOGIN, as both logout paths start it, opens the login screen. */
    private void assertGoesToLogin(Intent wx) {
        assertEquals(WXEntryActivity.Type.LOGIN, wx.getSerializableExtra(WXEntryActivity.EXTRA_TYPE));
        // The entry screen forwards straight to the login screen and then closes itself.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, wx).setup().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void logoutFromMeClearsTheSession() throws Exception {
        MainActivity main = openMain(PHONE, "pw1");
        // Waiting until the user id is stored means the later check for 0 proves that logout
        // cleared it.
        waitFor(() -> SpManager.getUserId(ctx) == userId);
        MeActivity me = openMe(main);
        me.findViewById(R.id.item_exit).performClick();
        // Confirms the exit prompt with its ok button.
        ShadowDialog.getLatestDialog().findViewById(com.mirevo.library.R.id.btn_ok).performClick();

        // Logout closes the Me screen and clears the cookie and the user and shop ids. It also
        // stops push and disconnects chat.
        assertTrue(me.isFinishing());
        assertEquals("", PublicData.getCookie(ctx));
        assertEquals(0, SpManager.getUserId(ctx));
        assertEquals(0, SpManager.getShopId(ctx));
        assertTrue(JPushInterface.isPushStopped(ctx));
        assertFalse(EMChatManager.getInstance().isConnected());
        assertGoesToLogin(shadowOf(me).getNextStartedActivity());

        // the next user, new to chat, signs in to chat as themself
        String next = String.valueOf(server.addUser("13800000002", "pw2"));
        openMain("13800000002", "pw2");
        waitFor(() -> PublicData.mUserInfo != null);
        // Chat signs in under the new user's id, not under the id of the user who logged out.
        assertEquals(next, EMChatManager.getInstance().getCurrentUser());
    }

    @Test
    public void signingInElsewhereLogsOutOfMain() throws Exception {
        MainActivity main = openMain(PHONE, "pw1");
        // Chat has to be connected before the server can drop this device.
        waitFor(() -> EMChatManager.getInstance().isConnected());
        ShadowToast.reset();
        EMChatServer.signInElsewhere();   // the chat server drops this device (-1014)
        idle();
        assertEquals("您在别处登录了", ShadowToast.getTextOfLatestToast());
        // Being signed in elsewhere clears the session and stops push, the same as a logout from
        // Me.
        assertEquals("", PublicData.getCookie(ctx));
        assertEquals(0, SpManager.getUserId(ctx));
        assertTrue(JPushInterface.isPushStopped(ctx));
        assertGoesToLogin(nextStarted(main));

        // signed in again from a main that is then closed: that one hears no more
        int live = ShadowToast.shownToastCount();
        var again = Robolectric.buildActivity(MainActivity.class, nextStarted(login(PHONE, "pw1"))).setup();
        waitFor(() -> again.get().getTabWidget().getTabCount() == 3 && EMChatManager.getInstance().isConnected());
        // Destroys the second main, so the next drop happens with no tab screen open.
        again.pause().stop().destroy();
        ShadowToast.reset();
        EMChatServer.signInElsewhere();
        idle();
        assertEquals(live, ShadowToast.shownToastCount());
    }

    @Test
    public void backOnLoginAsksBeforeLeaving() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(login.isFinishing());
        // The positive button confirms leaving, and the screen finishes once the looper has been
        // idled.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void finishBroadcastClosesTheLoginScreenOnlyWhileVisible() {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        // While paused and stopped the screen ignores the broadcast. After it resumes, the same
        // broadcast finishes it.
        c.pause().stop();
        ctx.sendBroadcast(new Intent(LoginActivity.FINISH_LOGIN_ACTIVITY));
        idle();
        assertFalse(c.get().isFinishing());
        c.restart().start().resume();
        ctx.sendBroadcast(new Intent(LoginActivity.FINISH_LOGIN_ACTIVITY));
        idle();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void safeQuestionsComeFromThePayAccount() throws Exception {
        server.setPayAccount(userId, 10, "母亲的名字？", "小学的名字？");
        // Logging in through the API, with no screen at all, is enough for the provider to return
        // the pay account's questions in order.
        AccountAPI.getInstance().userLogin(PHONE, "pw1");
        assertEquals(Arrays.asList("母亲的名字？", "小学的名字？"),
                Arrays.asList(UserInfoProvider.getSafeQuestions(ctx, userId)));
    }

    // ---- issue 4: the main screen

    @Test
    public void mainTabsFollowBroadcastsEventsAndBack() throws Exception {
        MainActivity main = openMain(PHONE, "pw1");
        // Each broadcast switches the selected tab once the looper has been idled.
        main.sendBroadcast(new Intent(MainActivity.SELECT_MY_ITEM));
        idle();
        assertEquals(MainActivity.TAG_MYITEMS, main.getTabHost().getCurrentTabTag());
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof WPManageActivity);
        main.sendBroadcast(new Intent(MainActivity.SELECT_ALL_ITEM));
        idle();
        assertEquals(MainActivity.TAG_ALLITEMS, main.getTabHost().getCurrentTabTag());

        // Posting 7 with the chat tag selects the chat tab. Posting 6 with "3" shows 3 on the
        // badge, and posting it with an empty string hides the badge. The badge changes without an
        // idle in between.
        EventBus.getDefault().post(BusEvent.getEvent(7, MainActivity.TAG_CHAT));
        idle();
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof ChatMainActivity);
        TextView badge = (TextView) main.getTabWidget().getChildTabViewAt(2).findViewById(R.id.tab_new);
        EventBus.getDefault().post(BusEvent.getEvent(6, "3"));
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
        EventBus.getDefault().post(BusEvent.getEvent(6, ""));
        assertEquals(View.GONE, badge.getVisibility());

        // back (the tabs pass it on to their host) asks before leaving
        main.onBackPressed();
        // Back on main does not finish it straight away but shows the confirm prompt first.
        assertFalse(main.isFinishing());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof com.mirevo.library.controls.LightPopDialog);
        ask.findViewById(com.mirevo.library.R.id.btn_ok).performClick();
        // Confirming the prompt finishes main at once.
        assertTrue(main.isFinishing());
    }

    // Returns the all-items list's own adapter. ListView wraps it in a HeaderViewListAdapter when
    // headers or footers are present, so that wrapper is taken off.
    private static ListAdapter itemsOf(MainActivity main) {
        FragmentActivity tab = (FragmentActivity) main.getLocalActivityManager().getCurrentActivity();
        AllItemsFragment f = (AllItemsFragment) tab.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListAdapter a = ((ListView) f.getView().findViewById(R.id.lv_all_items)).getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    @Test
    public void tappingTheSelectedSupplierTabReloadsIt() throws Exception {
        int supplier = server.addUser("13700000008", "x");
        server.addAgent(supplier, userId, 0);
        server.addItem(supplier, "纯棉T恤", 35, 59);
        MainActivity main = openMain(PHONE, "pw1");
        waitFor(() -> itemsOf(main).getCount() == 1);

        server.addItem(supplier, "牛仔短裤", 48, 79);
        View allTab = main.getTabWidget().getChildTabViewAt(0);
        // An ACTION_UP on the tab that is already selected makes it reload, which picks up the
        // second item.
        allTab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> itemsOf(main).getCount() == 2);
    }

    @Test
    public void startUpLoadsTheSessionAndSignsInToChat() throws Exception {
        int bob = server.addUser("13700000001", "x");
        int carol = server.addUser("13700000002", "x");
        // my chat account knows bob as a contact and has a conversation with carol
        String me = String.valueOf(userId);
        EMChatManager chat = chatAs(me, String.valueOf(bob));
        // This message gives carol a conversation even though she is not a contact.
        EMChatServer.receiveMessage(ctx, String.valueOf(carol), "在吗");
        // Logs out so that the app's own start-up has to do the chat sign-in.
        chat.logout();

        // a first login whose shop (and so the tabs) comes after chat has signed in
        Intent toMain = nextStarted(login(PHONE, "pw1"));
        Semaphore shopInfo = new Semaphore(0);
        // AsyncTask.execute uses the serial executor, so a task blocked on the semaphore holds
        // back every task queued after it, including the shop load. Releasing it afterwards lets
        // the tabs be built after chat has already signed in.
        AsyncTask.execute(shopInfo::acquireUninterruptibly);   // holds the serial tasks: the shop's is next
        // Clearing mUserInfo lets the wait below notice when start-up has reloaded it.
        PublicData.mUserInfo = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        waitFor(() -> BWApplication.getInstance().getConversionList().size() == 2 && PublicData.mUserInfo != null);
        shopInfo.release();
        waitFor(() -> main.getTabWidget().getTabCount() == 3);
        TextView badge = (TextView) main.getTabWidget().getChildTabViewAt(2).findViewById(R.id.tab_new);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // carol's single message is the only unread one, so the badge shows 1 even though its
        // event came before the tabs existed.
        assertEquals("1", badge.getText().toString());
        // no event met a missing tab host or badge
        assertTrue(ShadowLog.getLogsForTag(EventBus.TAG).stream().noneMatch(l -> l.throwable != null));
        assertEquals(userId, SpManager.getUserId(ctx));
        assertEquals(userId, PublicData.mUserInfo.getUserID());
        assertEquals(server.getShopId(userId), SpManager.getShopId(ctx));
        assertEquals(server.getShopId(userId), PublicData.mShopInfo.getShopID());
        assertEquals(me, chat.getCurrentUser());
        // Only bob is a contact, while carol appears only as a conversation, with her phone as her
        // nick.
        assertEquals(Collections.singleton(String.valueOf(bob)), BWApplication.getInstance().getContactList().keySet());
        assertEquals("13700000002", BWApplication.getInstance().getConversionList().get(String.valueOf(carol)).getNick());
        // The push alias is the user id as a string.
        assertEquals(me, JPushInterface.getAlias());
        assertFalse(JPushInterface.isPushStopped(ctx));
    }

    @Test
    public void networkChangeSetsTheItemSizes() throws Exception {
        MainActivity main = openMain(PHONE, "pw1");
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setBackgroundDataSetting(true);   // always true on devices since Android 4
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Wi-Fi sets the static upload limit to 120 and the download size to 22. A 3G mobile
        // network sets 100 and 18 and also shows a toast.
        assertEquals(120, Const.UPLOAD_ITEM_MAX_SIZE);
        assertEquals(22, Const.DOWNLOAD_ITEM_SIZE);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true, NetworkInfo.State.CONNECTED));
        ShadowToast.reset();
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("当前使用 3G 环境", ShadowToast.getTextOfLatestToast());
        assertEquals(100, Const.UPLOAD_ITEM_MAX_SIZE);
        assertEquals(18, Const.DOWNLOAD_ITEM_SIZE);
    }

    @Test
    public void itemPreviewShowsTheUrlOrTheUsersShop() throws Exception {
        Intent byUrl = new Intent(ctx, ItemPreviewActivity.class).putExtra("url", "http://www.elsewhere.example/")
                .putExtra("name", "二维码扫描");
        ItemPreviewActivity page = Robolectric.buildActivity(ItemPreviewActivity.class, byUrl).setup().get();
        assertEquals("二维码扫描", ((TextView) page.findViewById(R.id.titlebar_tvTitle)).getText().toString());
        WebView web = (WebView) page.findViewById(R.id.shoppreview_webview);
        // For a url extra, the page loads that URL as given and uses the name extra as its title.
        assertEquals("http://www.elsewhere.example/", shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.titlebar_btnLeft).performClick();
        assertTrue(page.isFinishing());

        AccountAPI.getInstance().userLogin(PHONE, "pw1");
        Intent byUser = new Intent(ctx, ItemPreviewActivity.class).putExtra("user_id", String.valueOf(userId))
                .putExtra("name", "我的店");
        ItemPreviewActivity shop = Robolectric.buildActivity(ItemPreviewActivity.class, byUser).setup().get();
        WebView shopWeb = (WebView) shop.findViewById(R.id.shoppreview_webview);
        // For a user_id extra, the page looks up that user's shop and loads an address built from
        // the shop id. The lookup runs in the background, hence the wait.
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
        // The card's shop name loads in the background, so the test waits for it.
        waitFor(() -> "好货店".equals(shopName.getText().toString()));

        View follow = card.findViewById(R.id.btn_follow);
        assertEquals(View.VISIBLE, follow.getVisibility());
        // A successful follow shows a toast and hides the follow button.
        assertEquals("关注成功", toastAfter(follow::performClick));
        assertEquals(View.GONE, follow.getVisibility());
    }

    @Test
    public void changedShareTextIsSavedOnBack() throws Exception {
        AccountAPI.getInstance().userLogin(PHONE, "pw1");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        EditText text = (EditText) share.findViewById(R.id.et_share_msg);
        // With no saved text, the field starts with the default share text.
        assertEquals(ctx.getString(R.string.shop_share_default), text.getText().toString());
        text.setText("新款到店，欢迎拿货");
        // Back saves the text locally at once and also sends it to the server, which keeps it as
        // the shop's ShareDesc value.
        share.onBackPressed();
        assertEquals("新款到店，欢迎拿货", SpManager.getShareShopText(ctx));
        // The server copy is written in the background, so the test polls the stored value.
        waitFor(() -> "新款到店，欢迎拿货".equals(ShopSetAPI.getInstance().getValue(
                server.getShopId(userId), "ShareDesc", PublicData.getCookie(ctx))));
    }
}
