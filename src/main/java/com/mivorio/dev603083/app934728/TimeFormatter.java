package com.mivorio.dev603083.app934728;

import java.util.Locale;

/**
 * Formats a time in milliseconds for the player controls.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss" below one hour and "h:mm:ss" from one hour on, for example 65000 gives "1:05" and
     * 3723000 gives "1:02:03". A negative time (unknown position) gives "0:00".
     */
    static String format(int ms) {
        if (ms < 0) {
            return "0:00";
        }
        // Integer division drops the milliseconds, so 59999 shows "0:59". Locale.US keeps ASCII
        // digits whatever the device locale.
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
