package com.ixlerel.dev28802.app853565;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;

final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The resource a theme attribute points to, 0 when the theme does not set it.
     */
    static int getAttributeResourceId(Context context, int attrRes) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attrRes});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getPrimaryTextColor(Context themed) {
        return getAttributeColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    static int getSecondaryColor(Context themed, int fallbackColor) {
        return getAttributeColor(themed, android.R.attr.textColorSecondary, fallbackColor);
    }

    static int getAttributeColor(Context context, int attrRes) {
        return getAttributeColor(context, attrRes, Color.BLACK);
    }

    private static int getAttributeColor(Context context, int attrRes, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attrRes});
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }

    /**
     * Columns are adapted in landscape, where a list is wider than the portrait reference.
     */
    static boolean shouldAdaptColumns(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The width in pixels that the column counts are chosen for: the short side of the display,
     * its width in portrait.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
