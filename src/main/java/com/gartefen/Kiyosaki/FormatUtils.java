/*
 * Formats playback times as clock text and byte counts as system-formatted sizes, and scales bytes
 * down to whole KiB for progress bars, truncating so anything under 1024 bytes gives 0.
 */
package com.gartefen.Kiyosaki;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Texts for playback times and download sizes.
 */
public class FormatUtils {

    /* Summary A position in milliseconds as m:ss, or h:mm:ss from an hour on */
    static String formatPosition(final int ms) {
        // Whole seconds only: 1999 ms shows as 0:01.
        return formatDuration(ms / 1000);
    }

    /* Summary A duration in seconds as m:ss, or h:mm:ss from an hour on */
    static String formatDuration(final int s) {
        // 3725 s gives 1:02:05; 125 s gives 2:05, with minutes unpadded when there are no hours.
        final int hours = s / 3600;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, (s / 60) % 60, s % 60);
        }
        return String.format("%d:%02d", s / 60, s % 60);
    }

    /* Summary Fill format with the two byte sizes, e.g. "Downloading 1.2 MB of 3.4 MB" */
    static String formatByteProgress(final Context context, final long done, final long total, final String format) {
        // format needs two %s slots, filled in order with done, then total.
        return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    /* Summary Fill format with one byte size */
    static String formatByteCount(final Context context, final long count, final String format) {
        return String.format(format, Formatter.formatFileSize(context, count));
    }

    /* Summary A byte count in progress bar units (KiB) */
    static int toProgressUnits(final long bytes) {
        // The bytes read and the total are converted in separate calls, so both use the same fixed
        // scale: their ratio is kept and files up to 2 TiB fit in an int.
        return (int) (bytes / 1024L);
    }
}
