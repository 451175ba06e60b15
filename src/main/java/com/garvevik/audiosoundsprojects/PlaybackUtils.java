/*
 * Converts between millisecond positions, whole-second percentages and clock-style text for
 * playback displays.
 */
package com.garvevik.audiosoundsprojects;

public class PlaybackUtils {

    public static int percentOf(long progressMillis, long duration) {
        // Both values are truncated to whole seconds first; e.g. 90500 of 181000 gives 90 / 181 *
        // 100 = 49.7, returned as 49.
        return Double.valueOf((double) (int) (progressMillis / 1000) / (int) (duration / 1000) * 100).intValue();
    }

    public static String formatDuration(long progress) {
        int hours = (int) (progress / (60 * 60 * 1000));
        progress %= (60 * 60 * 1000);
        int minutes = (int) (progress / (60 * 1000));
        progress -= minutes * (60 * 1000);
        int seconds = (int) (progress / 1000);
        // Minutes are not zero-padded, so 3725000 gives "1:2:05".
        return (hours > 0 ? hours + ":" : "")
                + minutes + ":" + (seconds < 10 ? "0" + seconds : seconds + "");
    }

    public static int scaleByPercent(int seekBarProgress, int durationMillis) {
        double durationSeconds = durationMillis / 1000;
        return (int) (durationSeconds * (seekBarProgress / 100.00)) * 1000;
    }
}
