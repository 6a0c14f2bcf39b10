/*
 * Checks RawSampleData's resampling between 44100 and 48000 Hz and its handling of mono, using
 * ramp WAV files written into a temporary folder. A 44100 Hz file loaded with both flags false
 * becomes 48000 Hz frames in memory. saveConvertedFrequencySampleToFile writes the data under the
 * same file name into a given folder. A 48000 Hz file loaded with the third argument true converts
 * back to 44100 Hz.
 */
package com.calrozo.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calrozo.wavfiletools.WavFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RawSampleDataTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** A ramp: frame i holds i on the left, -i on the right. */
    private File makeWav(String name, int channels, int frames, long rate) throws Exception {
        // Both rows are filled even for a mono file; the ramp makes each frame's value equal to
        // its index, which makes resampled positions easy to check.
        int[][] data = new int[2][frames];
        for (int i = 0; i < frames; i++) {
            data[0][i] = i;
            data[1][i] = -i;
        }
        File file = new File(mTemp.getRoot(), name);
        WavFile wav = WavFile.newWavFile(file, channels, frames, 16, rate);
        wav.writeFrames(data, frames);
        wav.close();
        return file;
    }

    @Test
    public void converts44100To48000AndBack() throws Exception {
        String path = makeWav("s.wav", 2, 4410, 44100).getAbsolutePath();
        File dir48 = mTemp.newFolder("48");
        RawSampleData data = new RawSampleData(path, false, false, null);
        // 4410 frames at 44100 Hz is 100 ms, which is 4800 frames at 48000 Hz. Frame 480 is 10 ms
        // in, matching source frame 441, so it holds 441 on the left and -441 on the right.
        assertEquals(4800, data.getNumFrames());
        assertEquals(441, data.mRawData[0][480]);
        assertEquals(-441, data.mRawData[1][480]);
        assertEquals(RawSampleData.CONVERTED, data.saveConvertedFrequencySampleToFile(path, dir48, false));
        // A second save with the last argument true returns ALREADY_REQUESTED_FORMAT instead of
        // CONVERTED.
        assertEquals(RawSampleData.ALREADY_REQUESTED_FORMAT, data.saveConvertedFrequencySampleToFile(path, dir48, true));

        String path48 = new File(dir48, "s.wav").getAbsolutePath();
        RawSampleData back = new RawSampleData(path48, false, true, null);
        assertEquals(48000, back.getWavFile().getSampleRate());
        // Read from the 48000 Hz file with the third argument true, the 4800 frames become 4410
        // again, and frame 441 holds 441.
        assertEquals(4410, back.getNumFrames());
        assertEquals(441, back.mRawData[0][441]);
        // The file saved to folder 44 must come back at 44100 Hz with 4410 frames.
        assertEquals(RawSampleData.CONVERTED, back.saveConvertedFrequencySampleToFile(path48, mTemp.newFolder("44"), true));
        WavFile result = WavFile.openWavFile(new File(mTemp.getRoot(), "44/s.wav"), true, true);
        assertEquals(44100, result.getSampleRate());
        assertEquals(4410, result.getNumFrames());
        result.close();
    }

    @Test
    public void monoBecomesStereoAndIsSavedMono() throws Exception {
        String path = makeWav("m.wav", 1, 441, 44100).getAbsolutePath();
        RawSampleData data = new RawSampleData(path, false, false, null);
        // 441 mono frames (10 ms) become 480 frames, and both channels carry the same data.
        assertEquals(480, data.getNumFrames());
        assertArrayEquals(data.mRawData[0], data.mRawData[1]);
        data.saveConvertedFrequencySampleToFile(path, mTemp.newFolder("out"), false);
        WavFile result = WavFile.openWavFile(new File(mTemp.getRoot(), "out/m.wav"), true, true);
        // Although the data is stereo in memory, the saved file keeps the source's single channel
        // at 48000 Hz.
        assertEquals(1, result.getNumChannels());
        assertEquals(48000, result.getSampleRate());
        result.close();
    }
}
