/*
 * Checks the app's update prompts against a local BackendServer. Each test logs in through
 * LoginActivity, builds MainActivity from the intent that login started, and advances the main
 * looper's clock to reach the timed check. It then asserts the resulting dialog, toast, download
 * request and install intent. Each test starts its own server holding one account, and
 * MainActivity's tabs need the TabShadows set named in @Config.
 */
package com.mirevo.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mirevo.wp.LoginTest.nextStarted;
import static com.mirevo.wp.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.easemob.chat.EMChatManager;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.stub.backend.BackendServer;
import com.mirevo.wp.model.PublicData;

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

/** The update check: 30 s after the tabs show, and MeActivity's 版本更新 row. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class, TabShadows.RealTabActivity.class,
        TabShadows.TabContents.class})
public class UpdateTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private DownloadManager downloads;

    @Before
    public void setUp() throws Exception {
        // Every test gets a fresh server holding only the account that openMain types in.
        server = BackendServer.start();
        PublicData.setCookie(null, "");
        server.addUser("13800000004", "pw");
        // The shadow of this service records every download request, and the tests read those
        // requests back.
        downloads = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @After
    public void tearDown() {
        EMChatManager.getInstance().logout();
        server.stop();
    }

    /** Logs in from the launcher; the main screen's controller once its tabs show. */
    private ActivityController<MainActivity> openMain() throws Exception {
        // LoginActivity is the launcher screen. The login click starts MainActivity, and
        // nextStarted takes that intent so MainActivity is built the way the app starts it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edtAccount)).setText("13800000004");
        ((EditText) login.findViewById(R.id.login_edtPassword)).setText("pw");
        login.findViewById(R.id.login_btnLogin).performClick();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, nextStarted(login)).setup();
        // Posted work can add the tabs after setup returns, so waitFor keeps idling until all
        // three exist.
        waitFor(() -> c.get().getTabWidget().getTabCount() == 3);
        return c;
    }

    // Moves the main looper's simulated clock forward and runs every task that comes due; no real
    // time passes.
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits for a check that shows nothing to be done. */
    private static void settle() throws Exception {
        // When nothing should appear there is no condition to wait on. A fixed real pause lets a
        // background reply arrive, and the idle then runs whatever it posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionIsOfferedThirtySecondsAfterTheTabsAndInstalledWhenDownloaded() throws Exception {
        server.setLatestVersion(2, "2.0", "更快了", "http://127.0.0.1/wp-2.apk");
        ActivityController<MainActivity> main = openMain();
        // 29 s plus settle must show no dialog; one more second makes 30, when the check must fire
        // and offer version 2.0.
        idleFor(29);
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idleFor(1);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 2.0", shadowOf(dialog).getTitle().toString());
        assertEquals("更快了", shadowOf(dialog).getMessage().toString());

        // The positive button must request the download and show the update_msg toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(R.string.update_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The test does not know which id the shadow gave the request, so ids from 0 up to 100 are
        // tried until one holds a request.
        long id = 0;
        while (id < 100 && shadowOf(downloads).getRequest(id) == null) {
            id++;
        }
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals("http://127.0.0.1/wp-2.apk", shadowOf(request).getUri().toString());

        // the finished download is opened while the main screen is resumed, not while paused
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The same completion broadcast is sent twice. While the screen is paused nothing may
        // start; after resume it must start a VIEW intent with the APK MIME type.
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        main.pause();
        ctx.sendBroadcast(done);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf((Activity) main.get()).getNextStartedActivity());
        main.resume();
        ctx.sendBroadcast(done);
        Intent install = nextStarted(main.get());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void meChecksOnRequestAndTheAutomaticCheckStaysQuiet() throws Exception {
        MainActivity main = openMain().get();
        // Toasts from the login are dropped, so the null check below sees only what the automatic
        // check produced.
        ShadowToast.reset();
        idleFor(30);
        settle();
        assertNull(ShadowToast.getLatestToast());   // same version: the automatic check says nothing
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        MeActivity me = LoginTest.openMe(main);
        me.findViewById(R.id.item_app_update).performClick();
        // A LoadingDialog shows while the request runs and must be dismissed once the "already
        // latest" toast appears.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Raising the server's version to 3 makes the same row offer an update. The negative
        // button must dismiss it, toast later_update_tip and request no download.
        server.setLatestVersion(3, "3.0", "新功能", "http://127.0.0.1/wp-3.apk");
        me.findViewById(R.id.item_app_update).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 3.0", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(ctx.getString(R.string.later_update_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(downloads).getRequestCount());

        // offline nothing is asked
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the row must toast the not-connected text; the earlier toast is
        // reset so waitFor waits for a new one.
        ShadowToast.reset();
        me.findViewById(R.id.item_app_update).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
    }
}
