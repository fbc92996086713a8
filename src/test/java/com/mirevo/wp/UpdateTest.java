package com.mirevo.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Toast;

import com.mirevo.service.autoupdate.AppUpdate;
import com.mirevo.service.autoupdate.AppUpdateService;
import com.mirevo.stub.backend.BackendServer;
import com.mirevo.wp.task.CheckUpdateTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check: "already newest" only when asked, a newer version is offered and downloaded. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private BackendServer server;
    private Activity screen;
    private AppUpdate update;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        update = AppUpdateService.getAppUpdate(screen);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void check(boolean asked) throws Exception {
        final CheckUpdateTask task = new CheckUpdateTask(screen, update, asked, asked);
        task.execute();
        TestSupport.waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    @Test
    public void currentVersionIsNewestOnlyToldWhenAsked() throws Exception {
        check(false);
        assertNull(ShadowToast.getLatestToast());
        check(true);
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void newerVersionIsOfferedAndDownloaded() throws Exception {
        server.setLatestVersion(2, "2.0", "更快了", "http://127.0.0.1/wp-2.apk");
        check(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 2.0", shadowOf(dialog).getTitle().toString());
        assertEquals("更快了", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager dm = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(2, update.getLatestVersion().getVersionCode());
    }
}
