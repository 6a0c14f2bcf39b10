package com.calrozo.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.calrozo.myutillibrary.System.MyLog;
import com.calrozo.util.AudioUtils;
import com.calrozo.wavfiletools.WavFile;
import com.calrozo.wavfiletools.WavFileException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/**
 * Pad sound engine: one mixer thread sums the playing samples at the current pitch and writes
 * stereo 16-bit buffers to an AudioTrack, optionally capturing them into a WAV record.
 * Samples are 16-bit WAVs already at the engine's rate. All player state is changed under
 * sPlaying's lock, which the mixer holds while mixing one buffer.
 */
public class NativeSoundPlayer extends SoundPlayer {
    /**
     * Length of fadeOut: at 44100 Hz this is 44100 * 50 / 1000 = 2205 frames.
     */
    private static final int FADE_OUT_MS = 50;
    /**
     * recordStop converts the raw capture this many frames at a time, 32768 bytes per chunk.
     */
    private static final int RECORD_CHUNK_FRAMES = 8192;

    private static final List<NativeSoundPlayer> sPlaying = new ArrayList<>();
    private static final Object sRecordLock = new Object();
    private static Thread sMixer;
    private static int sSampleRate;
    private static int sBufferFrames;
    private static double sPitchRatio = 1.0;
    // Preset.sidechainLevel is the duck depth in percent (0-100); sidechainAttack and
    // sidechainRelease are the ms taken to reach that depth and to come back to full volume.
    private static int sSideChainLevel;
    private static int sSideChainAttack;
    private static int sSideChainRelease;
    private static long sFrameClock;     // frames mixed since the class loaded
    private static File sRecordRawFile;  // raw PCM captured while recording
    private static OutputStream sRecordOut;

    private int[][] mData;               // [channel][frame], null when not loaded or removed
    private final boolean mLoop;
    private boolean mLoopNow;
    private double mPosition;
    private boolean mStopAtEnd;
    private int mFadeLeft;               // frames left of a fade out, 0 when not fading
    private long mDuckStart = -1;        // frame clock at the last sidechain, -1 when none

    /**
     * Arguments as SoundPlayer.get receives them from PadController: sample path, pad position,
     * loop flag, engine sample rate and engine buffer size in frames.
     */
    public NativeSoundPlayer(String inSoundPath, int inBeatPosition, boolean loop, int sampleRate, int bufferFrames) {
        super(inSoundPath, inBeatPosition);
        mLoop = loop;
        // Engine settings are static, so the last player built sets the rate and buffer size that
        // startPlayer uses when the mixer is not running yet.
        sSampleRate = sampleRate;
        sBufferFrames = bufferFrames;
        try {
            WavFile wav = WavFile.openWavFile(new File(inSoundPath), true, true);
            int frames = (int) wav.getNumFrames();
            // Always two channel rows. A mono file shares one array for both, so the mixer can
            // read row 1 without checking.
            int[][] data = new int[2][frames];
            wav.readFrames(data, frames);
            if (wav.getNumChannels() == 1) {
                data[1] = data[0];
            }
            wav.close();
            mData = data;
        } catch (IOException | WavFileException e) {
            MyLog.e("Cannot load sample " + inSoundPath + ": " + e.getMessage());
        }
    }

    @Override
    public void play() {
        start(mLoop);
    }

    /** Plays the sound repeating until it is stopped, whatever the pad's loop flag. */
    @Override
    public void loop() {
        start(true);
    }

    private void start(boolean loop) {
        synchronized (sPlaying) {
            if (mData == null) {
                return;
            }
            mLoopNow = loop;
            // Restarting a sound that is already playing rewinds it. The contains check keeps one
            // entry per player, so it never becomes a second voice.
            mPosition = 0;
            mStopAtEnd = false;
            mFadeLeft = 0;
            if (!sPlaying.contains(this)) {
                sPlaying.add(this);
            }
        }
    }

    @Override
    public void sideChain() {
        synchronized (sPlaying) {
            mDuckStart = sFrameClock;
        }
    }

    /** Nothing is queued ahead of the mixer but the rest of the sound, so it is dropped. */
    @Override
    public void flush() {
        stop();
    }

    @Override
    public void stopEnd() {
        synchronized (sPlaying) {
            mStopAtEnd = true;
        }
    }

    @Override
    public void stop() {
        synchronized (sPlaying) {
            sPlaying.remove(this);
        }
    }

    @Override
    public void fadeOut() {
        synchronized (sPlaying) {
            // A fade that is already running is not restarted, so repeated calls don't lengthen
            // it.
            if (mFadeLeft == 0) {
                mFadeLeft = Math.max(1, sSampleRate * FADE_OUT_MS / 1000);
            }
        }
    }

    @Override
    public void removeSound() {
        synchronized (sPlaying) {
            sPlaying.remove(this);
            // The player leaves sPlaying under the same lock before its data goes, and start
            // refuses null data, so the mixer never reads the null array.
            mData = null;
        }
    }

    /** Adds one buffer of this sound to sum; returns false once the sound has ended. */
    private boolean mixInto(int[] sum, int frames, double ratio) {
        int length = mData[0].length;
        // Same formula as fadeOut, so the gain starts at 1 and falls to 0 as mFadeLeft counts
        // down.
        float fadeFrames = Math.max(1, sSampleRate * FADE_OUT_MS / 1000);
        for (int i = 0; i < frames; i++) {
            if (mPosition >= length) {
                // The length check keeps an empty sample from looping forever.
                if (!mLoopNow || mStopAtEnd || length == 0) {
                    return false;
                }
                // Subtracting, rather than resetting to 0, keeps the fractional part, so the loop
                // seam stays smooth at non-integer pitch.
                mPosition -= length;
            }
            float gain = duckGain(sFrameClock + i);
            if (mFadeLeft > 0) {
                gain *= mFadeLeft / fadeFrames;
                // Ending before this frame is written finishes the fade on silence. The caller
                // then removes the sound.
                if (--mFadeLeft == 0) {
                    return false;
                }
            }
            int j = (int) mPosition;
            // Linear interpolation: at position 10.25, the output is 75% of frame 10 plus 25% of
            // frame 11. k is clamped so the last frame interpolates with itself.
            int k = Math.min(j + 1, length - 1);
            double f = mPosition - j;
            sum[2 * i] += (int) ((mData[0][j] + (mData[0][k] - mData[0][j]) * f) * gain);
            sum[2 * i + 1] += (int) ((mData[1][j] + (mData[1][k] - mData[1][j]) * f) * gain);
            mPosition += ratio;
        }
        return true;
    }

    /** Drops by the sidechain level over the attack, then comes back over the release. */
    private float duckGain(long frame) {
        if (mDuckStart < 0 || frame < mDuckStart) {
            return 1f;
        }
        float depth = sSideChainLevel / 100f;
        long t = frame - mDuckStart;
        // Milliseconds become frames: 10 ms at 44100 Hz is 441 frames. A zero attack or release
        // skips its branch, so neither divides by zero.
        long attack = (long) sSideChainAttack * sSampleRate / 1000;
        long release = (long) sSideChainRelease * sSampleRate / 1000;
        if (t < attack) {
            // With level 60, halfway through the attack the gain is 1 - 0.6 * 0.5 = 0.7.
            return 1f - depth * t / attack;
        }
        if (t < attack + release) {
            return 1f - depth * (attack + release - t) / release;
        }
        return 1f;
    }

    public static synchronized void startPlayer() {
        if (sMixer != null) {
            return;
        }
        if (sSampleRate <= 0 || sBufferFrames <= 0) {
            sSampleRate = AudioUtils.AUDIO_SAMPLE_RATE;
            sBufferFrames = AudioUtils.AUDIO_BUFFER_SIZE;
        }
        // The mixer keeps these values, so later constructor arguments don't change a running
        // mixer.
        int rate = sSampleRate;
        int frames = sBufferFrames;
        // At least one mix buffer (4 bytes per stereo 16-bit frame), and never below the platform
        // minimum.
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(frames * 4, AudioTrack.getMinBufferSize(rate,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)), AudioTrack.MODE_STREAM);
        track.play();
        sMixer = new Thread(() -> mix(track, rate, frames), "NativeSoundPlayer");
        sMixer.start();
    }

    /** Ends the mixer thread and silences every sound. */
    public static void stopPlayer() {
        Thread mixer;
        synchronized (NativeSoundPlayer.class) {
            // Clearing sMixer is the stop signal. The thread checks isMixer once per buffer, then
            // stops and releases the track itself.
            mixer = sMixer;
            sMixer = null;
        }
        if (mixer != null) {
            try {
                // The join happens outside the class lock because the mixer needs that lock in
                // isMixer. Holding it here would deadlock.
                mixer.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (sPlaying) {
            sPlaying.clear();
        }
    }

    private static synchronized boolean isMixer(Thread thread) {
        return sMixer == thread;
    }

    private static void mix(AudioTrack track, int sampleRate, int frames) {
        int bytes = frames * 4;
        int[] sum = new int[frames * 2];
        byte[] out = new byte[bytes];
        // Wall-clock length of one buffer: 512 frames at 48000 Hz is 10666666 ns.
        long bufferNanos = frames * 1000000000L / sampleRate;
        long next = System.nanoTime();
        while (isMixer(Thread.currentThread())) {
            Arrays.fill(sum, 0);
            synchronized (sPlaying) {
                for (Iterator<NativeSoundPlayer> it = sPlaying.iterator(); it.hasNext(); ) {
                    if (!it.next().mixInto(sum, frames, sPitchRatio)) {
                        it.remove();
                    }
                }
                // The clock moves once per buffer under the lock, so sideChain stamps the start of
                // the next buffer.
                sFrameClock += frames;
            }
            for (int i = 0; i < sum.length; i++) {
                // Clamp to the 16-bit range so loud mixes clip instead of wrapping around.
                int v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum[i]));
                // Low byte first, as 16-bit PCM for AudioTrack expects.
                out[2 * i] = (byte) v;
                out[2 * i + 1] = (byte) (v >> 8);
            }
            track.write(out, 0, bytes);
            // Capture runs outside the sPlaying lock, so file writes don't block callers changing
            // sounds.
            synchronized (sRecordLock) {
                if (sRecordOut != null) {
                    try {
                        sRecordOut.write(out);
                    } catch (IOException e) {
                        MyLog.e("Recording failed: " + e.getMessage());
                        // A failed write stops capture. What was already written stays for
                        // recordStop.
                        closeRecordOut();
                    }
                }
            }
            // Deadlines advance by a fixed step, so timing error doesn't build up. parkNanos may
            // return early, hence the loop.
            next += bufferNanos;
            for (long wait; (wait = next - System.nanoTime()) > 0; ) {
                LockSupport.parkNanos(wait);
            }
        }
        track.stop();
        track.release();
    }

    /** Pitch in semitones: the playback speed is 2^(semitones/12). */
    public static void setPitch(int semitones) {
        synchronized (sPlaying) {
            // 7 semitones gives a speed of about 1.498, and -12 gives 0.5.
            sPitchRatio = Math.pow(2, semitones / 12.0);
        }
    }

    public static void setSideChainConfig(int level, int attack, int release) {
        synchronized (sPlaying) {
            sSideChainLevel = level;
            sSideChainAttack = attack;
            sSideChainRelease = release;
        }
    }

    /** From the next buffer on, the mixer output is also captured for recordStop. */
    public static void recordStart(String path) {
        synchronized (sRecordLock) {
            closeRecordOut();
            // The raw PCM sits next to the target path. recordStop turns it into the WAV and
            // deletes it.
            sRecordRawFile = new File(path + ".pcm");
            try {
                sRecordOut = new BufferedOutputStream(new FileOutputStream(sRecordRawFile));
            } catch (IOException e) {
                MyLog.e("Cannot start recording " + path + ": " + e.getMessage());
            }
        }
    }

    /** Writes what was captured since recordStart as a 16-bit stereo WAV at path. */
    public static void recordStop(String path) {
        File raw;
        synchronized (sRecordLock) {
            closeRecordOut();
            raw = sRecordRawFile;
            sRecordRawFile = null;
        }
        if (raw == null) {
            return;
        }
        // 4 bytes per stereo frame. A trailing partial frame is dropped.
        long frames = raw.length() / 4;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(raw)))) {
            WavFile wav = WavFile.newWavFile(new File(path), 2, frames, 16, sSampleRate);
            byte[] bytes = new byte[RECORD_CHUNK_FRAMES * 4];
            int[][] buf = new int[2][RECORD_CHUNK_FRAMES];
            for (long left = frames; left > 0; ) {
                int n = (int) Math.min(RECORD_CHUNK_FRAMES, left);
                in.readFully(bytes, 0, n * 4);
                for (int i = 0; i < n; i++) {
                    // Rebuild each little-endian sample. Masking the low byte stops its sign from
                    // spreading into the high byte.
                    buf[0][i] = (short) ((bytes[4 * i] & 0xff) | (bytes[4 * i + 1] << 8));
                    buf[1][i] = (short) ((bytes[4 * i + 2] & 0xff) | (bytes[4 * i + 3] << 8));
                }
                wav.writeFrames(buf, n);
                left -= n;
            }
            wav.close();
        } catch (IOException | WavFileException e) {
            MyLog.e("Cannot write record " + path + ": " + e.getMessage());
        }
        raw.delete();
    }

    private static void closeRecordOut() {
        if (sRecordOut != null) {
            try {
                sRecordOut.close();
            } catch (IOException e) {
                MyLog.e("Cannot close recording: " + e.getMessage());
            }
            sRecordOut = null;
        }
    }
}
