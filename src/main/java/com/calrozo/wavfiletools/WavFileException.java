package com.calrozo.wavfiletools;

/**
 * A file that is not a PCM RIFF/WAVE file, or a read or write past its frames.
 */
public class WavFileException extends Exception {
    /**
     * Carries only a message; stream failures arrive as IOException instead.
     */
    public WavFileException(String message) {
        super(message);
    }
}
