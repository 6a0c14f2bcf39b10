package com.calrozo.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * The device's native output format, which the sound engine and the preset files follow.
 */
public class AudioUtils {
    private static final int DEFAULT_SAMPLE_RATE = 44100;
    private static final int DEFAULT_BUFFER_SIZE = 512;

    /** 44100 or 48000: presets are only made at these two rates. */
    public static int AUDIO_SAMPLE_RATE = DEFAULT_SAMPLE_RATE;
    /** Frames per output buffer. */
    public static int AUDIO_BUFFER_SIZE = DEFAULT_BUFFER_SIZE;

    /**
     * Until this runs, the fields hold 44100 and 512.
     */
    public static void initDeviceAudioData(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int sampleRate = parseProperty(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE), DEFAULT_SAMPLE_RATE);
        // Any other reported rate, for example 96000, falls back to 44100, because presets exist
        // at only two rates.
        AUDIO_SAMPLE_RATE = sampleRate == 48000 ? 48000 : DEFAULT_SAMPLE_RATE;
        AUDIO_BUFFER_SIZE = parseProperty(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER), DEFAULT_BUFFER_SIZE);
    }

    private static int parseProperty(String value, int defaultValue) {
        // A null property makes parseInt throw NumberFormatException, so a missing property also
        // gets the default.
        try {
            int result = Integer.parseInt(value);
            // Zero or negative counts as unusable.
            return result > 0 ? result : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
