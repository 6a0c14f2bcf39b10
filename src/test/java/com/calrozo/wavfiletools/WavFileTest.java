/*
 * Round-trips a mono 16-bit WAV through WavFile, checking the file size, the header fields and the
 * samples, and checks that a file that starts with RIFF but is not a WAVE is rejected with
 * WavFileException.
 */
package com.calrozo.wavfiletools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WavFileTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void writtenAndReadBack() throws Exception {
        File file = mTemp.newFile("mono.wav");
        // Covers zero, both 16-bit extremes and -1, so sign handling is tested.
        int[] samples = {0, 32767, -32768, -1, 12345};
        WavFile out = WavFile.newWavFile(file, 1, 5, 16, 44100);
        out.writeFrames(samples, 5);
        out.close();
        // A 44-byte header plus 5 frames × 1 channel × 2 bytes gives 54 bytes.
        assertEquals(44 + 10, file.length());

        WavFile in = WavFile.openWavFile(file, true, true);
        assertEquals(5, in.getNumFrames());
        assertEquals(1, in.getNumChannels());
        assertEquals(16, in.getValidBits());
        assertEquals(44100, in.getSampleRate());
        int[][] read = new int[2][5];
        // Asking for 10 frames returns only the 5 in the file; the mono data fills row 0 of the
        // buffer.
        assertEquals(5, in.readFrames(read, 10));
        in.close();
        assertArrayEquals(samples, read[0]);
    }

    @Test(expected = WavFileException.class)
    public void notWavRejected() throws Exception {
        File file = mTemp.newFile("text.wav");
        // The text starts with RIFF but has no valid WAVE header after it.
        Files.write(file.toPath(), "RIFF....not a wave file".getBytes());
        WavFile.openWavFile(file, true, true);
    }
}
