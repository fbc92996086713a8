/*
 * Helpers that hand back the input unchanged or a clamped result instead of throwing on missing or
 * out-of-range arguments.
 */
package com.mirevo.wp.common;

/** Small string helpers, all safe on null. */
public class StringUtils {

    /** Removes one trailing end from s. */
    public static String deleteEndStr(String s, String end) {
        if (s == null || end == null || end.length() == 0) {
            return s;
        }
        // Only one copy of end goes: deleteEndStr("a,,", ",") gives "a,".
        return s.endsWith(end) ? s.substring(0, s.length() - end.length()) : s;
    }

    /** s.substring(from, to) with both indexes kept inside s. */
    public static String substring(String s, int from, int to) {
        if (s == null) {
            return null;
        }
        // Both ends are clamped: for "hello", from -2 and to 10 give 0 and 5, the whole string;
        // from 4 and to 2 give end 2 and start 2, so "".
        int end = Math.min(Math.max(to, 0), s.length());
        int start = Math.min(Math.max(from, 0), end);
        return s.substring(start, end);
    }

    /** base + sep + add, or add alone when base is empty. */
    public static String append(String base, String add, String sep) {
        if (base == null || base.length() == 0) {
            return add;
        }
        return base + sep + add;
    }

    /** True for a char that is part of an emoji (surrogate halves and the symbol blocks). */
    public static boolean isEmojiCharacter(char c) {
        return Character.isSurrogate(c)
                || (c >= 0x2600 && c <= 0x27BF)
                || (c >= 0x2B00 && c <= 0x2BFF)
                || c == 0x200D || c == 0xFE0F;
    }
}
