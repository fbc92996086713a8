/*
 * Two independent helpers: encoding a bitmap as PNG bytes and concatenating two int arrays.
 */
package com.mirevo.wp.common;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Utils {

    /** The bitmap as PNG bytes; recycle frees the bitmap afterwards. */
    public static byte[] bitmapToByteArray(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle) {
            // The bytes are already in out, so recycling before toByteArray loses nothing; the
            // caller must not draw the bitmap afterwards.
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /** a followed by b. */
    public static int[] joinArr(int[] a, int[] b) {
        int[] r = new int[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
