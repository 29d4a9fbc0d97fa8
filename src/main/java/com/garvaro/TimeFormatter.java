package com.garvaro;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @return "m:ss", or "h:mm:ss" from an hour on (negative times count as 0)
     */
    static String format(int ms) {
        // 3,725,400 ms is 3725 s, giving "1:02:05". 65,000 ms gives "1:05", with minutes unpadded
        // below an hour.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
