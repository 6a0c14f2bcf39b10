/*
 * Loads a 16-bit mono or stereo WAV sample into memory as int frames and resamples it between
 * 44100 and 48000 Hz by picking the nearest earlier source frame, without interpolation. It can
 * write the resampled frames as a new WAV file. tryConvertPresetToNativeFormat runs this for every
 * sample in a preset folder. It reads each header to skip samples already at the target rate,
 * fully loads and writes the others into a temp folder, and swaps that folder in for the preset
 * only when every sample was converted without error. All diagnostics go to the Android log and,
 * when one is given, to an OnTrackAnalyticsListener.
 */
package com.calrozo.sound;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.calrozo.wavfiletools.WavFile;
import com.calrozo.wavfiletools.WavFileException;

import java.io.File;
import java.io.IOException;

public class RawSampleData {
    /**
     * Result codes returned by saveConvertedFrequencySampleToFile.
     */
    public static int CONVERTED = 1;
    public static int ALREADY_REQUESTED_FORMAT = 0;
    public static int ERROR_CONVERTING = -1;

    /**
     * Rate of the data currently in mRawData. It is read from the header, and a conversion updates
     * it.
     */
    private float mSampleRate = 44100f;
    /**
     * Rate of the file on disk. Conversion never changes it, so it decides whether a write is
     * needed.
     */
    private boolean mIsOriginalFile44100 = false;
    /**
     * Indexed as [channel][frame]. After either conversion, channel 1 holds a copy of channel 0
     * for mono input.
     */
    public int[][] mRawData;
    private WavFile mSample;
    private boolean mIsMono = false;
    /**
     * Keeps the file's channel count after conversion clears mIsMono, so the output file is
     * written with the same number of channels.
     */
    private boolean mIsOriginalFileMono = false;
    private OnTrackAnalyticsListener mAnalyticsListener = null;

    /**
     * All loading happens here. With infoOnly, or when loading fails, mRawData stays null and only
     * the header fields are filled.
     */
    public RawSampleData(String path, boolean infoOnly, boolean convertTo44100, OnTrackAnalyticsListener analyticsListener) {
        mAnalyticsListener = analyticsListener;
        initRawSampleData(path, infoOnly, convertTo44100);
    }

    private void initRawSampleData(String path, boolean infoOnly, boolean convertTo44100) {
        try {
            // The WavFile stays open after loading, and callers release it with close().
            mSample = WavFile.openWavFile(new File(path), true, true);

            if (!checkFileFormat(path, true)) {
                logToCrashlytics("Error checking file format of " + path, true);
                return;
            }

            long frameCount = mSample.getNumFrames();
            // Frames are read into int-indexed arrays, so the frame count must fit in an int.
            if (frameCount > Integer.MAX_VALUE) {
                logToCrashlytics("EPIC FAIL: Frame count of mSample " + path + " is too big!", true);
                return;
            }

            mSampleRate = mSample.getSampleRate();
            if (mSampleRate == 44100f) {
                mIsOriginalFile44100 = true;
            }

            int numFrames = (int) frameCount;
            // Any channel count other than 2 counts as mono. The relaxed check above has already
            // limited it to 1 or 2.
            if (mSample.getNumChannels() != 2) {
                mIsMono = true;
                mIsOriginalFileMono = true;
            }

            if (!infoOnly) {
                mRawData = new int[2][numFrames];
                mSample.readFrames(mRawData, numFrames);

                // Only one conversion is tried, and each returns early unless the data is at its
                // source rate. A 44100 file asked for 44100 therefore stays as read, and stays
                // mono if it was mono.
                if (convertTo44100) {
                    convertTo44100Stereo();
                } else {
                    convertTo48000Stereo();
                }
            }
        } catch (IOException | WavFileException e) {
            e.printStackTrace();
            logToCrashlytics("Exception while converting preset samplerate " + e.getMessage(), true);
        }
    }

    /**
     * The relaxed check accepts 1 or 2 channels at 44100 or 48000 Hz. The strict check needs
     * stereo at 44100. Both require 16 valid bits, and both return false when no file was opened.
     */
    private boolean checkFileFormat(String path, boolean relax) {
        if (mSample == null) {
            logToCrashlytics("Check file format failed - sample == null", true);
            return false;
        }

        if (relax) {
            if (mSample.getNumChannels() != 2 && mSample.getNumChannels() != 1) {
                logToCrashlytics("Check file format failed - wrong channel count in mSample " + path, true);
                return false;
            }
        } else {
            if (mSample.getNumChannels() != 2) {
                Log.e("PadsPLayer", "Wrong channel count in mSample " + path);
                return false;
            }
        }

        if (relax) {
            if (mSample.getSampleRate() != 44100 && mSample.getSampleRate() != 48000) {
                logToCrashlytics("Check file format failed - wrong sample rate in mSample " + path, true);
                return false;
            }
        } else {
            if (mSample.getSampleRate() != 44100) {
                logToCrashlytics("Check file format failed - wrong sample rate in mSample " + path, true);
                return false;
            }
        }

        if (mSample.getValidBits() != 16) {
            logToCrashlytics("Check file format failed - wrong resolution in mSample " + path, true);
            return false;
        }

        return true;
    }

    /**
     * Public overload for callers without a path. The placeholder text only shows up in log
     * messages.
     */
    public boolean checkFileFormat(boolean relax) {
        return checkFileFormat("default call", relax);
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

    /**
     * Drops frames to go from 48000 to 44100 Hz. 48000 frames become 44100, and output frame 100
     * takes source frame 108, since 100 × 1.0884 rounds down to 108.
     */
    private void convertTo44100Stereo() {
        if (mSampleRate != 48000f) {
            return;
        }

        int newCount = (int) (mRawData[0].length * 44100f / 48000f);
        int[][] newRawData = new int[2][newCount];

        for (int i = 0; i < newCount; i++) {
            int srcIndex = getIndexIn48000For44100(i);
            newRawData[0][i] = mRawData[0][srcIndex];

            if (mIsMono) {
                newRawData[1][i] = newRawData[0][i];
            } else {
                newRawData[1][i] = mRawData[1][srcIndex];
            }
        }
        mRawData = newRawData;

        mSampleRate = 44100f;
        mIsMono = false;
    }

    private int getIndexIn48000For44100(int indexIn44100) {
        int srcIndex = (int) (indexIn44100 * (48000f / 44100f));
        // Clamps to the last frame in case float rounding at the end produces an index one past
        // the array.
        if (srcIndex >= mRawData[0].length) {
            srcIndex = mRawData[0].length - 1;
        }
        return srcIndex;
    }

    /**
     * Repeats frames to go from 44100 to 48000 Hz. 44100 frames become 48000, and output frame 100
     * takes source frame 91, since 100 × 0.91875 rounds down to 91.
     */
    private void convertTo48000Stereo() {
        if (mSampleRate != 44100f) {
            Log.e("TAG", "Sample rate is not 44100, exiting");
            return;
        }

        Log.e("TAG", "Sample rate is 44100, converting");

        int newCount = (int) (mRawData[0].length * 48000f / 44100f);
        int[][] newRawData = new int[2][newCount];

        for (int i = 0; i < newCount; i++) {
            int srcIndex = getIndexIn44100For48000(i);
            newRawData[0][i] = mRawData[0][srcIndex];

            if (mIsMono) {
                newRawData[1][i] = newRawData[0][i];
            } else {
                newRawData[1][i] = mRawData[1][srcIndex];
            }
        }
        mRawData = newRawData;

        mSampleRate = 48000f;
        mIsMono = false;
    }

    private int getIndexIn44100For48000(int indexIn48000) {
        int srcIndex = (int) (indexIn48000 * (44100f / 48000f));
        if (srcIndex >= mRawData[0].length) {
            srcIndex = mRawData[0].length - 1;
        }
        return srcIndex;
    }

    /**
     * Valid only after a full load, because mRawData is null after a header-only read.
     */
    public int getNumFrames() {
        return mRawData[0].length;
    }

    /**
     * The file is written into tempFolder under the sample's own file name, with the original
     * channel count and the target rate. A mono original writes only channel 0. Whether to write
     * depends on the original file rate, not on mSampleRate.
     */
    public int saveConvertedFrequencySampleToFile(String samplePath, File tempFolder, boolean convertTo44100) {
        logToCrashlytics("inside saveConverted48000SampleToFile." +
                " SamplePath: " + samplePath + ", tempDir: " + tempFolder.getAbsolutePath() + ", is format 44100: " + mIsOriginalFile44100, false);
        if (mRawData == null) {
            logToCrashlytics("mRawData == null, returning", true);
            return ERROR_CONVERTING;
        }

        String formatDescription = "";

        if (convertTo44100) {
            formatDescription = "44100";
        } else {
            formatDescription = "48000";
        }

        // Because && binds tighter than ||, this reads as (44100 wanted and the file is 44100) or
        // (48000 wanted and the file is not 44100). The relaxed check admits only those two rates.
        if (convertTo44100 && mIsOriginalFile44100 || !convertTo44100 && !mIsOriginalFile44100) {
            logToCrashlytics("Not converting sample: already " + formatDescription, false);
            return ALREADY_REQUESTED_FORMAT;
        }

        File newSampleFile = new File(tempFolder, new File(samplePath).getName());
        int numChans = 2;
        if (mIsOriginalFileMono) {
            numChans = 1;
        }

        logToCrashlytics("Converting " + samplePath + " to " + formatDescription + "hz, channels: " + numChans, false);
        try {
            WavFile newSample = WavFile.newWavFile(newSampleFile, numChans, mRawData[0].length, 16,
                    convertTo44100 ? 44100L : 48000L);
            try {
                if (numChans == 1) {
                    newSample.writeFrames(mRawData[0], mRawData[0].length);
                } else {
                    newSample.writeFrames(mRawData, mRawData[0].length);
                }
            } finally {
                // The finally block closes the new file even when writing throws.
                newSample.close();
            }
        } catch (IOException e) {
            logToCrashlytics("Error converting file! " + e.getMessage(), true);
            e.printStackTrace();
            return ERROR_CONVERTING;
        } catch (WavFileException e) {
            logToCrashlytics("Error converting file! " + e.getMessage(), true);
            e.printStackTrace();
            return ERROR_CONVERTING;
        }

        return CONVERTED;
    }

    private void logToCrashlytics(String message, boolean isError) {
        Log.w("DP24", message);
        if (mAnalyticsListener == null) return;
        mAnalyticsListener.crashlyticsLog(message, isError);
    }

    /**
     * Deletes children depth-first, recursing into subdirectories, and then the path itself. The
     * boolean reflects only the final delete of the path.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return path.delete();
    }

    /**
     * A Toast is posted through runOnUiThread, so this can run off the UI thread. The preset
     * folder is replaced only when at least one sample was converted, none failed and none was
     * already at the target rate. In every other case the temp folder is thrown away and the
     * preset is left as it was.
     */
    public static void tryConvertPresetToNativeFormat(final Activity context, String presetPath,
                                                      final String presetName,
                                                      String[] samplesList,
                                                      boolean convertTo44100,
                                                      OnTrackAnalyticsListener analyticsListener,
                                                      final String errorConvertingMessage) {
        String formatDescription = "";
        String tempFolderName = "";

        if (convertTo44100) {
            formatDescription = "44100";
            tempFolderName = "temp_convert_44100";
        } else {
            formatDescription = "48000";
            tempFolderName = "temp_convert_48000";
        }

        if (analyticsListener != null) {
            analyticsListener.crashlyticsLog("Starting to convert preset to " + formatDescription + ": " + presetPath, false);
        }

        File presetFolder = new File(presetPath);
        File parentFolder = presetFolder.getParentFile();

        if (parentFolder == null) {
            if (analyticsListener != null) {
                analyticsListener.crashlyticsLog("File: " + presetPath + " has null parent", true);
            }
        }
        // With a null parent, the File(File, String) constructor treats the temp folder name as a
        // relative path.
        File tempFolder = new File(parentFolder, tempFolderName);

        if (tempFolder.exists()) {
            if (analyticsListener != null) {
                analyticsListener.crashlyticsLog("Deleting existing temp dir", false);
            }
            // Removes a temp folder left over from an earlier run, so no stale files end up in the
            // swapped-in preset.
            deleteDirectory(tempFolder);
        }

        if (!tempFolder.mkdirs()) {
            if (analyticsListener != null) {
                analyticsListener.crashlyticsLog("Can't create new temp dir", true);
            }
            // Failure is only logged, and the sample loop still runs.
            Log.wtf("DP24", "Couldn't create tempDir: " + tempFolder.getAbsolutePath());
        }

        boolean isConvertedSuccessful = false;
        boolean isSomeErrors = false;
        boolean isAlreadyFormatTriggered = false;

        for (int j = 0; j < samplesList.length; j++) {
            String samplePath = presetPath + "/" + samplesList[j];
            // The header-only read is enough to know the original rate and skip a sample without
            // loading its frames. A sample whose header fails the check goes on to the full read,
            // which reports it as an error.
            RawSampleData sampleData = new RawSampleData(samplePath, true, convertTo44100, analyticsListener);
            sampleData.close();

            // A sample is skipped only if it passes the relaxed check and is already at the target
            // rate.
            if (sampleData.checkFileFormat(true)
                    && (sampleData.mIsOriginalFile44100 && convertTo44100 || !sampleData.mIsOriginalFile44100 && !convertTo44100)) {
                if (analyticsListener != null) {
                    analyticsListener.crashlyticsLog("Sample " + samplePath + " is already " + formatDescription + "!", true);
                }
                isAlreadyFormatTriggered = true;
                continue;
            }

            // The frames are already in memory when close() runs, so saving afterwards still
            // works.
            sampleData = new RawSampleData(samplePath, false, convertTo44100, analyticsListener);
            sampleData.close();
            int result = sampleData.saveConvertedFrequencySampleToFile(samplePath, tempFolder, convertTo44100);

            if (result == RawSampleData.CONVERTED) {
                if (analyticsListener != null) {
                    analyticsListener.crashlyticsLog("Sample " + samplePath + " was converted", false);
                }
                isConvertedSuccessful = true;
            }

            if (result == RawSampleData.ERROR_CONVERTING) {
                if (analyticsListener != null) {
                    analyticsListener.crashlyticsLog("Sample " + samplePath + " has failed to convert!", true);
                }
                isSomeErrors = true;
            }

            if (result == RawSampleData.ALREADY_REQUESTED_FORMAT) {
                if (analyticsListener != null) {
                    analyticsListener.crashlyticsLog("Sample " + samplePath + " is already " + formatDescription + "!", true);
                }
                isAlreadyFormatTriggered = true;
            }
        }

        if (isConvertedSuccessful && !isSomeErrors && !isAlreadyFormatTriggered) {
            File oldPresetFolder = new File(presetPath);
            // The original folder is moved aside and deleted only once the converted one has taken
            // its place; if that fails, it is moved back.
            File originalFolder = new File(parentFolder, tempFolderName + "_original");
            // Clears any leftover backup from an earlier run so the rename below can succeed.
            deleteDirectory(originalFolder);
            final boolean isOriginalMoved = oldPresetFolder.renameTo(originalFolder);
            // Short-circuit evaluation means the temp folder is renamed only after the original
            // has been moved aside.
            final boolean presetSaved = isOriginalMoved && tempFolder.renameTo(oldPresetFolder);
            if (!presetSaved) {
                if (isOriginalMoved) {
                    originalFolder.renameTo(oldPresetFolder);
                }
                if (analyticsListener != null) {
                    analyticsListener.crashlyticsLog("Can't rename " + tempFolder.getAbsolutePath() + " to " +
                            oldPresetFolder.getAbsolutePath(), true);
                }
                isSomeErrors = true;
            } else {
                deleteDirectory(originalFolder);
                if (analyticsListener != null) {
                    analyticsListener.crashlyticsLog("Preset converted OK: " + presetName, false);
                    analyticsListener.onTrackAnalytics(presetName, formatDescription, true);
                }
            }
        } else {
            // This also covers a preset where every sample was already at the target rate, which
            // leaves only an empty temp folder.
            deleteDirectory(tempFolder);
        }

        if (isSomeErrors) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, errorConvertingMessage, Toast.LENGTH_LONG).show();
                }
            });
            if (analyticsListener != null) {
                analyticsListener.onTrackAnalytics(presetName, formatDescription, false);
                analyticsListener.crashlyticsLogThrowable("Preset failed to convert to " + formatDescription + ": " + presetName);
            }
        }

        // Mixed preset example: with target 44100, two 48000 samples and one 44100 sample, two
        // files are converted but the third sets the flag. No swap happens, the temp folder is
        // deleted, and the preset is reported as failed.
        if (isConvertedSuccessful && isAlreadyFormatTriggered) {
            if (analyticsListener != null) {
                analyticsListener.onTrackAnalytics(presetName, formatDescription, false);
                analyticsListener.crashlyticsLogThrowable("Preset failed to convert to " + formatDescription + ": " + presetName +
                        " because some files in it has wrong format");
            }
        }
    }
}
