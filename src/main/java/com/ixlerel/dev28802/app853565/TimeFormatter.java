/*
 * Formats milliseconds as minutes and seconds; minutes are not capped, so 3600000 gives "60:00".
 */
package com.ixlerel.dev28802.app853565;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss", e.g. 0 gives "0:00" and 754000 gives "12:34".
     */
    static String format(int millis) {
        // Truncates: 59999 gives "0:59".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
