package com.pridetia.quranaudiolengkap30juz;

import java.util.Locale;

/**
 * Formats a time in milliseconds as the player shows it: "m:ss", or "h:mm:ss" from one hour on.
 * For example 65000 gives "1:05" and 3723000 gives "1:02:03". A negative time, such as the -1
 * the service reports for an unknown position, gives "0:00".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(long millis) {
        long totalSeconds = millis > 0 ? millis / 1000 : 0;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
