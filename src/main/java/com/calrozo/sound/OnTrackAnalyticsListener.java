package com.calrozo.sound;

/**
 * Receives the log lines and the outcome of converting a preset's samples.
 */
public interface OnTrackAnalyticsListener {
    void crashlyticsLog(String message, boolean isError);

    void crashlyticsLogThrowable(String message);

    void onTrackAnalytics(String presetName, String formatDescription, boolean success);
}
