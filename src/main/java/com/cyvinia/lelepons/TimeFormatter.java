package com.cyvinia.lelepons;

import java.util.Locale;

/**
 * Formats a play position in milliseconds as a clock time: "m:ss", or "h:mm:ss" from one hour.
 */
public final class TimeFormatter {

    public static String format(long millis) {
        // Integer division drops partial seconds: 3725000 ms gives "1:02:05", and 65000 gives
        // "1:05".
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII in every locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
