/*
 * Tests that RawSampleData resamples WAV input to 44100 Hz and turns mono into stereo. makeWav
 * writes a 16-bit file whose channel 0 holds the ramp 0, 1, 2 and channel 1 holds its negation, so
 * a resampled frame can be matched to its source time by value. The converted data is then saved
 * and read back with WavFile, and a file already at 44100 Hz must not be converted.
 */
package com.calrozo.videorecorder.wavfile;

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

    private String makeWav(int channels, int frames, long rate) throws Exception {
        int[][] data = new int[2][frames];
        for (int i = 0; i < frames; i++) {
            data[0][i] = i;
            data[1][i] = -i;
        }
        File file = mTemp.newFile();
        WavFile wav = WavFile.newWavFile(file, channels, frames, 16, rate);
        wav.writeFrames(data, frames);
        wav.close();
        return file.getAbsolutePath();
    }

    @Test
    public void converts48000To44100() throws Exception {
        // 4800 frames at 48000 Hz last 0.1 s, which is 4410 frames at 44100 Hz.
        RawSampleData data = new RawSampleData(makeWav(2, 4800, 48000), false, true);
        assertEquals(4410, data.getNumFrames());
        // Frame 441 at 44100 Hz is 0.01 s, the same instant as source frame 480 at 48000 Hz, whose
        // ramp value is 480.
        assertEquals(480, data.mRawData[0][441]);
        assertEquals(-480, data.mRawData[1][441]);
        File out = new File(mTemp.getRoot(), "out.wav");
        assertEquals(RawSampleData.CONVERTED, data.saveConverted44100SampleToFile(out.getAbsolutePath()));
        WavFile result = WavFile.openWavFile(out, true, true);
        assertEquals(44100, result.getSampleRate());
        assertEquals(4410, result.getNumFrames());
        assertEquals(2, result.getNumChannels());
        result.close();

        RawSampleData original = new RawSampleData(makeWav(2, 10, 44100), false, true);
        // Input that is already 44100 Hz gives ALREADY_REQUESTED_FORMAT.
        assertEquals(RawSampleData.ALREADY_REQUESTED_FORMAT, original.saveConverted44100SampleToFile(out.getAbsolutePath()));
    }

    @Test
    public void monoBecomesStereo() throws Exception {
        RawSampleData data = new RawSampleData(makeWav(1, 480, 48000), false, true);
        // 480 frames at 48000 Hz are 0.01 s, that is, 441 frames at 44100 Hz, and both channels
        // carry the same samples.
        assertEquals(441, data.getNumFrames());
        assertArrayEquals(data.mRawData[0], data.mRawData[1]);
    }
}
