package com.calrozo.ui.view.AdsFlipper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calrozo.myutillibrary.System.MyLog;
import com.calrozo.myutillibrary.System.MyThreadPool;
import com.calrozo.network.HttpFetcher;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Keeps the ads config: the downloaded file when there is one, else the bundled asset.
 */
public class AdsFlipperManager {

    public interface OnAdsFlipperConfigUpdateListener {
        void onAdsFlipperConfigUpdated(AdsFlipperAd[] ads);
    }

    private final String mDefaultAssetsFileName;
    private final String mAdsFilePath;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnAdsFlipperConfigUpdateListener mOnAdsFlipperConfigUpdateListener;

    public AdsFlipperManager(String defaultAssetsFileName, String adsFileAbsolutePath) {
        mDefaultAssetsFileName = defaultAssetsFileName;
        mAdsFilePath = adsFileAbsolutePath;
    }

    public void setOnAdsFlipperConfigUpdateListener(OnAdsFlipperConfigUpdateListener listener) {
        mOnAdsFlipperConfigUpdateListener = listener;
    }

    /**
     * Fetches the ads config into the ads file on a background thread. When the file changed,
     * the listener set at that time gets the new ads on the main thread.
     */
    public void updateAdsConfig(Context context, final String url) {
        // The application context is used so the background task holds no activity.
        final Context appContext = context.getApplicationContext();
        MyThreadPool.addTask(() -> {
            try {
                // The listener is read when the posted runnable runs, so a listener set or cleared
                // in the meantime takes effect.
                if (HttpFetcher.updateFile(url, new File(mAdsFilePath))) {
                    mHandler.post(() -> {
                        if (mOnAdsFlipperConfigUpdateListener != null) {
                            // The file is parsed on the main thread. The listener gets null when
                            // it cannot be read.
                            mOnAdsFlipperConfigUpdateListener.onAdsFlipperConfigUpdated(getAdsConfig(appContext));
                        }
                    });
                }
            } catch (IOException e) {
                MyLog.e("Error updating ads config: " + e);
            }
        }, MyThreadPool.TASK_TYPE_SECONDARY);
    }

    /**
     * The ads by orderBy, highest first, or null when no config can be read.
     */
    public AdsFlipperAd[] getAdsConfig(Context context) {
        try {
            File adsFile = new File(mAdsFilePath);
            // Once a downloaded file exists it is always used. If it fails to parse, the result is
            // null and the bundled asset is not tried.
            InputStream in = adsFile.exists() ? new FileInputStream(adsFile) : context.getAssets().open(mDefaultAssetsFileName);
            AdsFlipperAd[] ads = new ObjectMapper().readValue(in, AdsFlipperAd[].class);
            // Highest orderBy first: orders 3, 1, 2 give 3, 2, 1.
            Arrays.sort(ads, (first, second) -> second.orderBy - first.orderBy);
            return ads;
        } catch (IOException e) {
            MyLog.e("Error reading ads config: " + e);
            return null;
        }
    }
}
