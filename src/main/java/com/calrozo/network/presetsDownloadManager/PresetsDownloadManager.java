/*
 * Downloads and unpacks preset sample packs. download puts a Download in mDownloads and queues it
 * on the pool, where it fetches the pack's zip into the cache dir, unpacks it into files/<preset
 * id>/ and posts the result to the main thread. The map entry is the token of a live job:
 * cancelDownload removes it, and the running job then sees it is no longer the mapped one and
 * stops. Completion or failure is reported only by a job that still owns its entry.
 */
package com.calrozo.network.presetsDownloadManager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calrozo.data.dto.Preset;
import com.calrozo.myutillibrary.Files.FileUtils;
import com.calrozo.myutillibrary.System.MyLog;
import com.calrozo.myutillibrary.System.MyThreadPool;
import com.calrozo.network.HttpFetcher;
import com.calrozo.ui.R;
import com.calrozo.util.AudioUtils;
import com.calrozo.util.PreferenceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads sample packs one at a time, in the order asked, and unpacks each into
 * files/<preset id>/. Listeners are told on the main thread, after the preset's state is back
 * to none.
 */
public class PresetsDownloadManager {

    /**
     * STATE_NONE is answered for any preset without a map entry; the other states come from the
     * entry's Download.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_QUEUED = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_UNPACKING = 3;

    public interface OnPresetDownloadEventListener {
        void onPresetDownloadCompleted(int presetId);

        void onPresetDownloadFailed(int presetId, String errorMessage);
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Concurrent because the worker checks and removes entries while the main thread adds, cancels
     * and reads them.
     */
    private final Map<Integer, Download> mDownloads = new ConcurrentHashMap<>();
    /**
     * A plain list, copied before each notification so that a listener may remove itself while
     * being called.
     */
    private final List<OnPresetDownloadEventListener> mListeners = new ArrayList<>();
    /**
     * Percent of the running download's bytes; it stays at 100 while unpacking.
     */
    private volatile int mDownloadProgress = 0;

    public PresetsDownloadManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public int getDownloadState(int presetId) {
        Download download = mDownloads.get(presetId);
        return download == null ? STATE_NONE : download.mState;
    }

    public int getDownloadProgress() {
        return mDownloadProgress;
    }

    /**
     * Does nothing while the preset is already queued or downloading.
     */
    public void download(Preset preset) {
        // The check covers every live state (queued, downloading and unpacking), so a repeated
        // call cannot queue the same preset twice.
        if (mDownloads.containsKey(preset.id)) {
            return;
        }
        Download download = new Download(preset);
        mDownloads.put(preset.id, download);
        // mDownloadProgress is a single field shared by all jobs, so it describes whichever job
        // last wrote it.
        MyThreadPool.addTask(download, MyThreadPool.TASK_TYPE_SEQUENTIAL);
    }

    /**
     * For a sponsored preset whose ad was watched: the preset is granted for ads and downloaded.
     */
    public void downloadSponsoredPresetWithNoAds(Preset preset) {
        PreferenceUtil.setAccessForAdsPresetId(mContext, preset.id);
        download(preset);
    }

    public void cancelDownload(int presetId) {
        // Removing the entry is the cancellation itself: a queued job returns at its first check,
        // and a running one at its next buffer or after unpacking.
        if (mDownloads.remove(presetId) != null) {
            String errorMessage = mContext.getString(R.string.error_downloading_presets);
            // Listeners learn of a cancel as a failure, with the plain download error rather than
            // the try-again one, and it is posted to the main thread like the other callbacks.
            mHandler.post(() -> notifyFailed(presetId, errorMessage));
        }
    }

    public void addOnPresetDownloadListener(OnPresetDownloadEventListener listener) {
        mListeners.add(listener);
    }

    public void removeOnPresetDownloadListener(OnPresetDownloadEventListener listener) {
        mListeners.remove(listener);
    }

    private void notifyFailed(int presetId, String errorMessage) {
        for (OnPresetDownloadEventListener listener : new ArrayList<>(mListeners)) {
            listener.onPresetDownloadFailed(presetId, errorMessage);
        }
    }

    private class Download implements Runnable {
        final Preset mPreset;
        /**
         * Volatile because the worker writes it while getDownloadState reads it from other
         * threads.
         */
        volatile int mState = STATE_QUEUED;

        Download(Preset preset) {
            mPreset = preset;
        }

        /**
         * Compares identity, not just presence: after a cancel followed by a new download of the
         * same preset, the old job finds a different Download mapped and still counts as
         * cancelled.
         */
        boolean isCanceled() {
            return mDownloads.get(mPreset.id) != this;
        }

        @Override
        public void run() {
            if (isCanceled()) {
                return;
            }
            File presetDir = new File(mContext.getFilesDir(), String.valueOf(mPreset.id));
            File zipFile = new File(mContext.getCacheDir(), mPreset.id + ".zip");
            try {
                // Reset per job so a new download does not start at the previous pack's 100.
                mDownloadProgress = 0;
                mState = STATE_DOWNLOADING;
                // A cancelled fetch returns without a callback, because cancelDownload has already
                // reported the failure; the finally block below deletes the partial zip.
                if (!fetch(zipFile)) {
                    return;
                }
                mState = STATE_UNPACKING;
                // The FileInputStream is closed by unzip.
                PresetFilesUtils.unzip(new FileInputStream(zipFile), presetDir);
                // A cancel during unpacking throws away the freshly written folder, so
                // isPresetDownloaded does not see the preset as present.
                if (isCanceled()) {
                    FileUtils.deleteDirectory(presetDir);
                    return;
                }
                mHandler.post(() -> {
                    // The two-argument remove succeeds only if this job is still mapped, so a
                    // cancel that arrived after unpacking suppresses the completion.
                    if (mDownloads.remove(mPreset.id, this)) {
                        for (OnPresetDownloadEventListener listener : new ArrayList<>(mListeners)) {
                            listener.onPresetDownloadCompleted(mPreset.id);
                        }
                    }
                });
            } catch (IOException e) {
                MyLog.e("Error downloading preset " + mPreset.id + ": " + e);
                // Any partial folder is deleted so that isPresetDownloaded cannot see a
                // half-unpacked preset.
                FileUtils.deleteDirectory(presetDir);
                mHandler.post(() -> {
                    if (mDownloads.remove(mPreset.id, this)) {
                        notifyFailed(mPreset.id, mContext.getString(R.string.error_downloading_presets_try_again));
                    }
                });
            } finally {
                // The cached zip is deleted on every path through the try: success, cancel or
                // error.
                zipFile.delete();
            }
        }

        /**
         * Answers false when the download was cancelled on the way.
         */
        private boolean fetch(File zipFile) throws IOException {
            // The zip's URL comes from the preset, chosen for the app's audio sample rate.
            HttpURLConnection connection = HttpFetcher.open(mPreset.getPath(AudioUtils.AUDIO_SAMPLE_RATE));
            try {
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(zipFile);
                try {
                    int length = connection.getContentLength();
                    long done = 0;
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        // Cancellation is checked once per buffer of up to 8192 bytes, before that
                        // buffer is written.
                        if (isCanceled()) {
                            return false;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        if (length > 0) {
                            // Long arithmetic keeps done * 100 from overflowing; for example,
                            // 3,000,000 of 12,000,000 bytes gives 25. When the length is unknown
                            // (-1), progress stays at 0.
                            mDownloadProgress = (int) (done * 100 / length);
                        }
                    }
                } finally {
                    in.close();
                    out.close();
                }
            } finally {
                connection.disconnect();
            }
            return true;
        }
    }
}
