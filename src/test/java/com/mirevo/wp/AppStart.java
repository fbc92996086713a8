/*
 * Runs the app's start-up path once under Robolectric with native graphics and saves what it
 * shows. The backend is seeded with a demo user and a supplier whose shop holds two items, and the
 * supplier is linked to the demo user. The test then logs in through the launcher screen, opens
 * the tab screen and writes a PNG screenshot of each screen. The login screen must finish before
 * the tab screen is built, and the tab screen is captured only once all three of its tabs exist.
 */
package com.mirevo.wp;

import android.app.Activity;
import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.mirevo.stub.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs the app's launcher under Robolectric against the backend
 * stand-in, logs in with a demo account, and leaves screenshots of what shows in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class, TabShadows.RealTabActivity.class,
        TabShadows.TabContents.class})
public class AppStart {
    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start();
        int demo = server.addUser("13800000000", "123456");
        int supplier = server.addUser("13900000000", "123456");
        server.setShop(supplier, "好货供应", null, null, null);
        server.addItem(supplier, "纯棉T恤 夏季新款", 35, 59, "白色/M", "白色/L");
        server.addItem(supplier, "牛仔短裤", 48, 79, "蓝色/M");
        server.addAgent(supplier, demo, 0);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        screenshot(login.get(), "start-login.png");
        ((EditText) login.get().findViewById(R.id.login_edtAccount)).setText("13800000000");
        ((EditText) login.get().findViewById(R.id.login_edtPassword)).setText("123456");
        login.get().findViewById(R.id.login_btnLogin).performClick();
        // Login finishes some time after the click returns, so the test polls until the login
        // screen closes itself.
        TestSupport.waitFor(() -> login.get().isFinishing());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab screen adds its tabs later, so the screenshot waits until the third tab is
        // there.
        TestSupport.waitFor(() -> ((TabActivity) main).getTabWidget().getTabCount() == 3);
        screenshot(main, "start-main.png");
        server.stop();
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A decor view that has not been laid out can measure 0 by 0, and createBitmap rejects
        // zero sizes, so each side is clamped to at least one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create parent
        // directories.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so compress ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
