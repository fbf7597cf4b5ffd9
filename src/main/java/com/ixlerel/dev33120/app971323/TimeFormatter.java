/*
 * Static formatters. formatMillis and formatSeconds build clock-style times, the two size methods
 * drop Formatter.formatFileSize results into caller formats, and toProgressValue scales bytes to
 * kilobytes.
 */
package com.ixlerel.dev33120.app971323;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playback times and download sizes, and byte counts scaled for a ProgressBar.
 */
public class TimeFormatter
{

    /**
     * "m:ss", or "h:mm:ss" from one hour, e.g. 61000 gives "1:01". Negative values count as 0.
     */
    public static String formatMillis(long millis)
    {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        // For 3725000 ms, seconds is 3725: hours 1, minutes 62 % 60 = 2, seconds 5, giving
        // "1:02:05".
        long minutes = (seconds / 60) % 60;
        if (hours > 0)
        {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    public static String formatSeconds(long seconds)
    {
        return formatMillis(seconds * 1000);
    }

    /**
     * Fills a format such as "%1$s of %2$s" with the two sizes in readable units.
     */
    public static String formatProgress(Context context, long progressBytes, long totalBytes, String format)
    {
        // The caller's format must take two string arguments, in the order progress then total.
        return String.format(format, Formatter.formatFileSize(context, progressBytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /**
     * Fills a format such as "%1$s" with the size in readable units.
     */
    public static String formatBytes(Context context, long bytes, String format)
    {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * Bytes as whole kilobytes, so sizes up to 2 TB fit a ProgressBar's int range.
     */
    public static int toProgressValue(long bytes)
    {
        // Truncates, e.g. 1536 bytes gives 1; pass both progress and maximum through this method
        // so their ratio holds.
        return (int) (bytes / 1024);
    }
}
