package com.ixlerel.dev28802.app853565;

import android.os.Environment;

/**
 * Cache settings of this app. The cache lives on external storage.
 */
public final class CachePrefs {
    private CachePrefs() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    // Queued downloads are restarted.
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    public static boolean isCacheAvailable() {
        return isCacheEnabled() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
