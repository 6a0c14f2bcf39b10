package com.calrozo.util;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Util {
    /** RIFF chunk holding the preset id as a 32-bit little-endian int; players skip unknown chunks. */
    private static final byte[] PRESET_ID_CHUNK_ID = {'p', 'r', 'i', 'd'};

    /**
     * Appends the preset id to a WAV file in its own RIFF chunk and mends the RIFF size, so the
     * file stays playable.
     */
    public static void addPresetIdToWavFile(String path, int presetId) {
        // The new chunk goes after whatever the file already ends with, so each call adds another
        // chunk.
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            long length = file.length();
            file.seek(length);
            // Chunks start at even offsets.
            if (length % 2 != 0) {
                file.write(0);
                length++;
            }
            file.write(PRESET_ID_CHUNK_ID);
            // Chunk size: the 4 bytes of the id that follow.
            file.write(littleEndian(4));
            file.write(littleEndian(presetId));
            file.seek(4);
            // The RIFF size counts everything after its own 8-byte header. Example: a 1000-byte
            // file grows by 12, so 1004 is written.
            file.write(littleEndian((int) (length + 12 - 8)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Least significant byte first, e.g. 4 becomes 04 00 00 00.
     */
    private static byte[] littleEndian(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
