/*
 * Formats playing times given in milliseconds as clock text, using Locale.US so the digits are
 * always ASCII.
 */
package com.dev.app.fadl.chakir;

import java.util.Locale;

/** Playing times as the player shows them. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        // E.g. 65000 gives "1:05" and 3725000 gives "1:02:05"; negative input counts as 0.
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
