package com.galrivio.aldowaysri;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Times and sizes as the screens show them.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatTime(int millis) {
        return formatDuration(Math.max(millis, 0) / 1000);
    }

    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** Bytes in the kilobytes of a progress bar. */
    public static int formatBytes(long bytes) {
        return (int) (bytes / 1024);
    }

    /** The format with the bytes done, as "1.2 MB". */
    public static String formatDownloadBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** The format with the bytes done and the whole size. */
    public static String formatDownloadProgress(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, total));
    }
}
