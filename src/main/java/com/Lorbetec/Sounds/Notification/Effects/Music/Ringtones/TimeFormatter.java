package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", for example 75000 gives "1:15". Negative times give "0:00".
     */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
