/*
 * Writes a 2-channel 16-bit WAV of three frames, appends preset id 42 with
 * Util.addPresetIdToWavFile, and checks the file at byte level and through WavFile. The RIFF size
 * at offset 4 must equal the file length minus 8, the last four bytes must hold 42, and all frames
 * and the sample rate must still read back unchanged.
 */
package com.calrozo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calrozo.wavfiletools.WavFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void presetIdKeepsWavReadable() throws Exception {
        File file = mTemp.newFile("rec.wav");
        // Mixed signs and the 16-bit minimum -32768 check that the samples survive with their
        // sign.
        int[][] frames = {{1, -2, 300}, {-4, 5, -32768}};
        WavFile out = WavFile.newWavFile(file, 2, 3, 16, 48000);
        out.writeFrames(frames, 3);
        out.close();

        Util.addPresetIdToWavFile(file.getAbsolutePath(), 42);

        try (RandomAccessFile raw = new RandomAccessFile(file, "r")) {
            raw.seek(4);
            // readInt reads big-endian while WAV stores little-endian, so reverseBytes recovers
            // the value; the RIFF size counts every byte after its 8-byte header.
            assertEquals(raw.length() - 8, Integer.reverseBytes(raw.readInt()));
            raw.seek(raw.length() - 4);
            // The preset id is the last four bytes of the file.
            assertEquals(42, Integer.reverseBytes(raw.readInt()));
        }
        WavFile in = WavFile.openWavFile(file, true, true);
        int[][] read = new int[2][3];
        assertEquals(3, in.readFrames(read, 3));
        in.close();
        assertEquals(48000, in.getSampleRate());
        assertArrayEquals(frames[0], read[0]);
        assertArrayEquals(frames[1], read[1]);
    }
}
