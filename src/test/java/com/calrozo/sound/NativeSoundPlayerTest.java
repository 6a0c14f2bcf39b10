/*
 * Runs the native mixer end to end. Each test writes constant-level mono WAV files into a
 * temporary folder and binds them to PadControllers. It then starts the player and recording, and
 * taps pads on a timeline measured from mStart. Finally it stops the recording and reads the
 * record back. setUp resets the static pad and group registries and the global pitch and sidechain
 * settings, because these outlive a single test. tearDown stops the player. Events are timed by
 * wall-clock sleeps, so every assertion reads a window between events and never the instant of
 * one.
 */
package com.calrozo.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calrozo.controller.PadController;
import com.calrozo.data.dto.Pad;
import com.calrozo.util.AudioUtils;
import com.calrozo.wavfiletools.WavFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * Pads tapped through PadController while the mixer records; the record is read back and its
 * left channel checked by time windows (ms from recordStart, 100 ms clear of each change for
 * thread timing).
 * Each sample is a constant level, so a window holds the exact sum of the sounds playing.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeSoundPlayerTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private Context mContext;
    private File mPresetDir;
    private File mRecord;
    private long mStart;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // The pad helper writes every sample here, and the same folder path is handed to each
        // PadController.
        mPresetDir = mTemp.newFolder("1");
        mRecord = new File(mTemp.getRoot(), "record.wav");
        // Pads and groups are static in PadController; without clearing, pads from an earlier test
        // could sound or stop pads of this one.
        PadController.clearPads();
        PadController.clearGroups();
        // Pitch and sidechain settings stay set on the player, so each test starts from neutral
        // values.
        NativeSoundPlayer.setPitch(0);
        NativeSoundPlayer.setSideChainConfig(0, 0, 0);
    }

    @After
    public void tearDown() {
        NativeSoundPlayer.stopPlayer();
    }

    @Test
    public void tappedPadsAreHeardFromTheirTapsAndSilenceElsewhere() throws Exception {
        // Argument order is position, group, loop, playFully, level, length in ms, sidechain
        // target; a and b share no group.
        PadController a = pad(0, 0, 0, 1, 1000, 600, null);
        PadController b = pad(1, 0, 0, 1, 3000, 600, null);
        startRecording();
        tapAt(a, 200);
        tapAt(b, 500);
        int[] rec = stopRecordingAt(1400);

        // a sounds from 200 to 800 ms and b from 500 to 1100 ms. So 300–400 holds a alone (1000),
        // 600–700 holds both (1000 + 3000 = 4000), 900–1000 holds b alone (3000), and from 1200 ms
        // nothing sounds.
        assertLevel(rec, 0, 100, 0);
        assertLevel(rec, 300, 400, 1000);
        assertLevel(rec, 600, 700, 4000);
        assertLevel(rec, 900, 1000, 3000);
        assertLevel(rec, 1200, 1400, 0);
    }

    @Test
    public void groupedPadStopsTheOtherPadOfItsGroup() throws Exception {
        // Both pads are in group 1; a alone would sound from 100 to 1600 ms.
        PadController a = pad(0, 1, 0, 1, 1000, 1500, null);
        PadController b = pad(1, 1, 0, 1, 3000, 300, null);
        startRecording();
        tapAt(a, 100);
        tapAt(b, 500);
        int[] rec = stopRecordingAt(1200);

        // If a kept playing, 600–700 would read 4000. It reads 3000 because b stopped a, and
        // 900–1200 stays silent after b ends at 800 ms, so a does not come back.
        assertLevel(rec, 200, 400, 1000);
        assertLevel(rec, 600, 700, 3000);
        assertLevel(rec, 900, 1200, 0);
    }

    @Test
    public void loopingToggledPadRepeatsUntilTappedAgain() throws Exception {
        // With loop 1 and playFully 2, the two taps below start and then stop the pad, as the
        // assertions show.
        PadController loop = pad(0, 0, 1, 2, 2000, 100, null);
        startRecording();
        tapAt(loop, 100);
        tapAt(loop, 700);
        int[] rec = stopRecordingAt(1000);

        // The 100 ms sample goes on past its length and past the first release.
        assertLevel(rec, 200, 600, 2000);
        // The second tap at 700 ms stops the loop, so from 800 ms the record is silent.
        assertLevel(rec, 800, 1000, 0);
    }

    @Test
    public void pitchUpAnOctaveHalvesTheSampleLength() throws Exception {
        // frames is the frame count of a 500 ms sample at the player rate; one octave up should
        // play it in half as many frames.
        int frames = AudioUtils.AUDIO_SAMPLE_RATE / 2;
        PadController a = pad(0, 0, 0, 1, 1000, 500, null);
        NativeSoundPlayer.setPitch(12);
        startRecording();
        tapAt(a, 100);
        // At double speed the sample ends near 350 ms, so stopping at 800 ms records all of it.
        int[] rec = stopRecordingAt(800);

        // Every non-zero frame must still be exactly 1000, because pitch-shifting a constant level
        // leaves it unchanged. The count of such frames must be exactly frames / 2.
        int heard = 0;
        for (int v : rec) {
            if (v != 0) {
                assertEquals(1000, v);
                heard++;
            }
        }
        assertEquals(frames / 2, heard);
    }

    @Test
    public void sidechainDucksItsTargetByTheLevelAndItRecovers() throws Exception {
        // Ducks by half at once (attack 0 ms), then returns to full volume over 300 ms.
        NativeSoundPlayer.setSideChainConfig(50, 0, 300);
        // The target loops at 10000. The kick's sidechain list holds 1, which is the id that
        // sample gives position 0 (position + 1).
        PadController target = pad(0, 0, 1, 2, 10000, 100, null);
        PadController kick = pad(1, 0, 0, 1, 100, 50, 1);
        // A preset switch rebinds the same controllers, as PadsFragment.completeAttach does.
        File next = mTemp.newFolder("2");
        PadController.clearGroups();
        PadController.clearPads();
        // setSound binds each controller to a Pad read from the new folder. The ducking asserted
        // below shows the sidechain link survives this rebinding.
        target.setSound(mContext, next.getAbsolutePath(), sample(next, 0, 0, 1, 2, 10000, 100, null), 0);
        kick.setSound(mContext, next.getAbsolutePath(), sample(next, 1, 0, 0, 1, 100, 50, 1), 1);
        startRecording();
        tapAt(target, 100);
        tapAt(kick, 500);
        int[] rec = stopRecordingAt(1100);

        assertLevel(rec, 200, 400, 10000);
        int[] after = window(rec, 400, 800);
        // During the kick the target is halved to 5000, and the kick adds its own 100, giving a
        // floor near 5100 within ±50.
        assertEquals(5100, Arrays.stream(after).min().getAsInt(), 50);
        // The kick at 500 ms plus the 300 ms recovery ends by 800 ms, so from 950 ms the target is
        // back at full level.
        assertLevel(rec, 950, 1100, 10000);
    }

    /** A pad at position with a mono sample of constant level lasting ms. */
    private PadController pad(int position, int group, int loop, int playFully, int level, int ms,
                              Integer sidechainTarget) throws Exception {
        // The sample goes into the shared preset folder, and the controller is registered at the
        // same position.
        Pad pad = sample(mPresetDir, position, group, loop, playFully, level, ms, sidechainTarget);
        return new PadController(mContext, mPresetDir.getAbsolutePath(), pad, position);
    }

    /** The Pad for position, its sample written into dir. */
    private static Pad sample(File dir, int position, int group, int loop, int playFully, int level,
                              int ms, Integer sidechainTarget) throws Exception {
        Pad pad = new Pad();
        // id is position + 1, which is what sidechain targets refer to.
        pad.id = position + 1;
        pad.group = group;
        pad.loop = loop;
        pad.playFully = playFully;
        // The name includes the position, so pads in one folder never share a file.
        pad.filename = "1_0" + position + "_Pad_" + position + ".wav";
        pad.sidechain = sidechainTarget == null ? null : Collections.singletonList(sidechainTarget);
        // Integer arithmetic truncates, so the length is rate × ms / 1000 whole frames.
        int frames = AudioUtils.AUDIO_SAMPLE_RATE * ms / 1000;
        int[] samples = new int[frames];
        Arrays.fill(samples, level);
        // Mono, 16-bit and already at the player's rate, so the player gets the file as written.
        WavFile wav = WavFile.newWavFile(new File(dir, pad.filename), 1, frames, 16,
                AudioUtils.AUDIO_SAMPLE_RATE);
        wav.writeFrames(samples, frames);
        wav.close();
        return pad;
    }

    private void startRecording() throws InterruptedException {
        NativeSoundPlayer.startPlayer();
        // The pause gives the player time to start before recording begins, so the record's time
        // zero falls while it runs.
        Thread.sleep(200);
        NativeSoundPlayer.recordStart(mRecord.getAbsolutePath());
        // Taken straight after recordStart, this is time zero for every tapAt and stopRecordingAt.
        mStart = System.nanoTime();
    }

    private void tapAt(PadController pad, int ms) throws InterruptedException {
        sleepUntil(ms);
        // An immediate untap makes a short press; any sound that outlasts the release shows the
        // pad's own play mode.
        pad.tap();
        pad.untap();
    }

    /** Stops recording at ms and returns the record's left channel. */
    private int[] stopRecordingAt(int ms) throws Exception {
        sleepUntil(ms);
        NativeSoundPlayer.recordStop(mRecord.getAbsolutePath());
        WavFile wav = WavFile.openWavFile(mRecord, true, true);
        // The mono samples come back as a stereo record at the player rate, and both channels must
        // match.
        assertEquals(2, wav.getNumChannels());
        assertEquals(AudioUtils.AUDIO_SAMPLE_RATE, wav.getSampleRate());
        int frames = (int) wav.getNumFrames();
        int[][] data = new int[2][frames];
        wav.readFrames(data, frames);
        wav.close();
        // 50 ms of slack allows for the delay between recordStop and the real end of the record.
        assertTrue("record too short: " + frames, frames >= msToFrames(ms - 50));
        assertTrue(Arrays.equals(data[0], data[1]));
        return data[0];
    }

    private void sleepUntil(int ms) throws InterruptedException {
        // ms × 1000000L is computed in long, so large times do not overflow int before the
        // subtraction.
        long wait = mStart + ms * 1000000L - System.nanoTime();
        if (wait > 0) {
            // Thread.sleep takes milliseconds plus the leftover nanoseconds, so the remaining wait
            // is split in two.
            Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
        }
    }

    private static int msToFrames(int ms) {
        // The long cast keeps rate × ms from overflowing int.
        return (int) ((long) AudioUtils.AUDIO_SAMPLE_RATE * ms / 1000);
    }

    private static int[] window(int[] rec, int fromMs, int toMs) {
        // The end is clamped to the record's length, so a window that runs past the end is cut
        // short.
        return Arrays.copyOfRange(rec, msToFrames(fromMs), Math.min(rec.length, msToFrames(toMs)));
    }

    private static void assertLevel(int[] rec, int fromMs, int toMs, int level) {
        int[] samples = window(rec, fromMs, toMs);
        for (int i = 0; i < samples.length; i++) {
            if (samples[i] != level) {
                // Frame i is reported as fromMs + i × 1000 / rate ms, the time of the first wrong
                // sample.
                throw new AssertionError("at " + (fromMs + i * 1000L / AudioUtils.AUDIO_SAMPLE_RATE)
                        + " ms: " + samples[i] + " instead of " + level);
            }
        }
    }
}
