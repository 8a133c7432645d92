/*
 * Stateless static helpers; no instances are made.
 */
package com.mivorio.dev473014.app741298;

import java.util.Locale;

/**
 * Text formatting helpers.
 */
final class StringUtils {

    private StringUtils() {
    }

    /**
     * A time in milliseconds as minutes and seconds, "m:ss" (65000 gives "1:05"). A negative
     * (unknown) time gives "0:00".
     */
    static String formatTime(final int millis) {
        if (millis < 0) {
            return "0:00";
        }
        // Integer division drops leftover milliseconds, so 65999 gives 65 s, "1:05".
        final int seconds = millis / 1000;
        // Minutes are not wrapped into hours, so 3725000 gives "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
