package com.ixlerel.dev28802.app853565;

import android.content.Context;

final class AppInfo {

    private AppInfo() {
    }

    /**
     * The app theme of the manifest.
     */
    static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * The app label; it is the same in every theme.
     */
    static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
