package com.calrozo.freshApps;

import android.os.Handler;
import android.os.Looper;

import com.calrozo.myutillibrary.System.MyLog;
import com.calrozo.myutillibrary.System.MyThreadPool;
import com.calrozo.network.HttpFetcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a text file on a background thread and runs the given runnable on the main thread.
 */
public class TextFileDownloader {

    /**
     * Bound to the main looper, so the result and the callback always run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mDownloadedString;
    /**
     * Stands for the running request; recycle() drops it, so its result is never delivered.
     */
    private Object mRequest;

    public void downloadTextFile(final Runnable onDownloaded, final String url) {
        // A new token per call; a later call or recycle() replaces it, and this result is then
        // dropped.
        final Object request = new Object();
        mRequest = request;
        MyThreadPool.addTask(() -> {
            // Stays null on an IOException; the callback still runs and the string is then null.
            String text = null;
            try {
                text = new String(HttpFetcher.get(url), StandardCharsets.UTF_8);
            } catch (IOException e) {
                MyLog.e("Error downloading " + url + ": " + e);
            }
            final String result = text;
            mHandler.post(() -> {
                if (mRequest == request) {
                    mRequest = null;
                    mDownloadedString = result;
                    onDownloaded.run();
                }
            });
        }, MyThreadPool.TASK_TYPE_SECONDARY);
    }

    /**
     * Null until a download finished, and after a failed one.
     */
    public String getDownloadedString() {
        return mDownloadedString;
    }

    public void recycle() {
        mRequest = null;
        mDownloadedString = null;
    }
}
