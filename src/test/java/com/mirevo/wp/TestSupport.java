/*
 * Helpers for tests that wait on background threads whose results arrive as main-looper messages,
 * plus a generated PNG for picture loading.
 */
package com.mirevo.wp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Waits for work that the app does on background threads and posts back to the main thread; test pictures. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time because the awaited work runs on real threads; this loop
        // itself never advances the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after every idle and before the deadline test, so it is
            // always tried at least once; an exception it throws ends the wait.
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // A short real sleep gives background threads time to post before the next idle.
            Thread.sleep(20);
        }
    }

    /** A black PNG picture of the given size. */
    public static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image has every pixel zero, which is why the picture is black.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Waits until the view shows a loaded picture that is width wide (Picasso hands them over on the clock). */
    public static void waitForPicture(ImageView view, int width) throws Exception {
        waitFor(() -> {
            // Each try advances the looper's simulated clock by 200 ms, so delayed posts come due
            // while real time runs toward the ten-second limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Drawable d = view.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width;
        });
    }
}
