package com.ixlerel.dev28802.app853565;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this build: it loads no ads and leaves the
 * ad container empty.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout container) {
    }

    static void onActivityRestart() {
    }
}
