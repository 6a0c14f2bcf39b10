/*
 * Loads a 16-bit mono or stereo WAV at 44100 or 48000 Hz into a two-row int array of per-channel
 * frames, optionally resamples 48000 Hz audio to 44100 Hz stereo by picking source frames, and can
 * write the result as a 44100 Hz WAV. The constructor opens the file, runs the relaxed format
 * check, reads the frames and then converts; saving writes whatever mRawData holds at that point.
 * close releases the open WavFile.
 */
package com.calrozo.videorecorder.wavfile;

import android.util.Log;

import com.calrozo.wavfiletools.WavFile;
import com.calrozo.wavfiletools.WavFileException;

import java.io.File;
import java.io.IOException;

public class RawSampleData {
    /**
     * Rows are channels and columns are frames; two rows are allocated even for mono input.
     */
    public int[][] mRawData;
    /**
     * Status codes returned by saveConverted44100SampleToFile.
     */
    public static int CONVERTED = 1;
    public static int ALREADY_REQUESTED_FORMAT = 0;
    public static int ERROR_CONVERTING = -1;
    private boolean mIsMono = false;
    private float mSampleRate = 44100;
    private boolean mIsOriginalFile44100 = false;
    private boolean mIsOriginalFileMono = false;
    private WavFile mSample;

    /**
     * With justOpen, mRawData is sized but never filled, and convertTo44100 is ignored. Failures
     * are only logged or printed, so construction completes with mRawData possibly null, and
     * getNumFrames would then throw.
     */
    public RawSampleData(String file, boolean justOpen, boolean convertTo44100) {
        try {
            mSample = WavFile.openWavFile(
                    new File(file), true, true);

            // An early return here leaves mRawData null.
            if (!checkFileFormat(file, true)) {
                Log.e("Video recorder", "Error checking file format of " + file);
                return;
            }

            long framesCount = mSample.getNumFrames();
            // Only logs; the later int cast still truncates the count.
            if (framesCount > Integer.MAX_VALUE) {
                Log.e("Video recorder", "EPIC FAIL: Frame count of mSample " + file + " is too big!");
            }

            mSampleRate = mSample.getSampleRate();
            if (mSampleRate == 44100){
                mIsOriginalFile44100 = true;
            }
            // After the relaxed check, any count other than 2 can only be 1.
            if (mSample.getNumChannels() != 2){
                mIsMono = true;
                mIsOriginalFileMono = true;
            }

            mRawData = new int[2][(int) framesCount];

            if (!justOpen) {
                mSample.readFrames(mRawData, (int) framesCount);

                if (convertTo44100) {
                    convertTo44100Stereo();
                }
            }

        } catch (IOException | WavFileException e) {
            e.printStackTrace();
        }
    }

    /**
     * The relaxed check accepts 1 or 2 channels at 44100 or 48000 Hz, while the strict check needs
     * stereo at 44100 Hz; both need 16 valid bits.
     */
    private boolean checkFileFormat(String file, boolean relax) {
        if (mSample == null) {
            return false;
        }

        if (relax) {
            if (mSample.getNumChannels() != 2 && mSample.getNumChannels() != 1) {
                Log.e("PadsPLayer", "Wrong channel count in mSample " + file);
                return false;
            }
        } else {
            if (mSample.getNumChannels() != 2) {
                Log.e("PadsPLayer", "Wrong channel count in mSample " + file);
                return false;
            }
        }

        if (relax) {
            if (mSample.getSampleRate() != 44100 && mSample.getSampleRate() != 48000) {
                Log.e("PadsPLayer", "Wrong sample rate in mSample " + file);
                return false;
            }
        } else {
            if (mSample.getSampleRate() != 44100) {
                Log.e("PadsPLayer", "Wrong sample rate in mSample " + file);
                return false;
            }
        }

        if (mSample.getValidBits() != 16) {
            Log.e("PadsPLayer", "Wrong resolution in mSample " + file);
            return false;
        }

        return true;
    }

    public WavFile getWavFile() {
        return mSample;
    }

    public void close() {
        try {
            if (mSample != null) {
                mSample.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void convertTo44100Stereo() {
        // Only 48000 Hz data is resampled; 44100 Hz data stays as read, including mono.
        if (mSampleRate != 48000) {
            return;
        }

        // For example, 48000 source frames give 44100 output frames.
        int framesCount = (int) (mRawData[0].length * 44100.0f / 48000.0f);
        int[][] newRawData = new int[2][framesCount];
        int srcIndex = 0;

        for (int i = 0; i < framesCount; i++) {
            srcIndex = getIndexIn48000For44100(i);
            newRawData[0][i] = mRawData[0][srcIndex];
            if (mIsMono) {
                // Mono is copied into the right channel so the result is always stereo.
                newRawData[1][i] = newRawData[0][i];
            } else {
                newRawData[1][i] = mRawData[1][srcIndex];
            }
        }

        mRawData = newRawData;
        mSampleRate = 44100;
        // mIsOriginalFileMono keeps the source layout for saving.
        mIsMono = false;
    }

    private int getIndexIn48000For44100(int indexIn44100) {
        // Scales the output index and truncates, e.g. 100 becomes 108.84, then 108; the clamp
        // keeps float rounding from passing the last source frame.
        int index = (int) (indexIn44100 * (48000.0f / 44100.0f));
        if (index >= mRawData[0].length) {
            index = mRawData[0].length - 1;
        }

        return index;
    }

    public int getNumFrames() {
        return mRawData[0].length;
    }

    public int saveConverted44100SampleToFile(String outputSampleFile){
        // 44100 Hz originals are never rewritten.
        if (mIsOriginalFile44100){
            return ALREADY_REQUESTED_FORMAT;
        }

        File file = new File(outputSampleFile);

        int channels = 2;

        // Mono originals are saved as one channel from row 0, even though conversion filled both
        // rows.
        if (mIsOriginalFileMono) {
            channels = 1;
        }

        try {
            WavFile f = WavFile.newWavFile(file, channels, mRawData[0].length, 16, 44100);
            try {
                if (channels == 1) {
                    f.writeFrames(mRawData[0], mRawData[0].length);
                } else {
                    f.writeFrames(mRawData, mRawData[0].length);
                }
            } finally {
                f.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return ERROR_CONVERTING;
        } catch (WavFileException e) {
            e.printStackTrace();
            return ERROR_CONVERTING;
        }

        return CONVERTED;
    }
}
