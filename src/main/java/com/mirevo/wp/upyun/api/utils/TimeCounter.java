/*
 * Reports wall-clock milliseconds since construction; end() can be read repeatedly, always from
 * the same start.
 */
package com.mirevo.wp.upyun.api.utils;

/** Measures elapsed time from its creation. */
public class TimeCounter {
    private final long mStart = System.currentTimeMillis();

    /** Milliseconds since this counter was made. */
    public long end() {
        return System.currentTimeMillis() - mStart;
    }
}
