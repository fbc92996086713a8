/*
 * Turns face keys into drawn faces: KEY matches "[qq_N]" with N from 0 to 99 and no leading zero,
 * containsKey tests a whole string against it, and getSmiledText scans text with it and lays an
 * ImageSpan of the drawable qq_N over each match.
 */
package com.mirevo.wp.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Faces in text. A face is written as its key "[qq_N]" (N from 0 to 99, the faces the
 * picker offers) and drawn with the drawable qq_N.
 */
public class SmileUtils {
    private static final Pattern KEY = Pattern.compile("\\[qq_([1-9]?\\d)\\]");

    /** The key that stands for the face drawable named res ("qq_3" gives "[qq_3]"). */
    public static String getSmailStr(String res, Context ctx) {
        return "[" + res + "]";
    }

    /** Whether key is exactly the key of a face. */
    public static boolean containsKey(String key) {
        Matcher m = KEY.matcher(key);
        return m.matches();
    }

    /** The text with each face key drawn as its face. */
    public static Spannable getSmiledText(Context ctx, CharSequence text) {
        Spannable spannable = new SpannableString(text);
        // All faces get the same square bounds, size by size pixels, taken from
        // Const.getQQFaceWidth.
        int size = Const.getQQFaceWidth(ctx);
        Matcher m = KEY.matcher(text);
        while (m.find()) {
            // The drawable is looked up by name at run time, so "[qq_7]" resolves to the resource
            // qq_7 in this package.
            int id = ctx.getResources().getIdentifier("qq_" + m.group(1), "drawable", ctx.getPackageName());
            Drawable face = ctx.getResources().getDrawable(id);
            face.setBounds(0, 0, size, size);
            spannable.setSpan(new ImageSpan(face), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
