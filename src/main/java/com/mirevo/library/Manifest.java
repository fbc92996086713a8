/*
 * Exposes the manifest permission name as a compile-time String constant, nested under a
 * permission holder class.
 */
package com.mirevo.library;

public final class Manifest {
    public static final class permission {
        public static final String ACCESS_DOWNLOAD_MANAGER = "android.permission.ACCESS_DOWNLOAD_MANAGER";
    }
}
