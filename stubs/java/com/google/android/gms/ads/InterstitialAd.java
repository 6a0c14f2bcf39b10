// Stand-in for Google Mobile Ads' InterstitialAd: loads when asked; show() plays it to the end and closes it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mIsLoading = false;
    private boolean mIsLoaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        mIsLoading = true;
        // Always loads, with no network or failure, unlike the SDK.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsLoading = false;
                mIsLoaded = true;
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public String getMediationAdapterClassName() {
        return mIsLoaded ? InterstitialAd.class.getName() : null;
    }

    /**
     * An ad is shown once. Its events go to the listener set when they happen, i.e. also to one
     * set right after this call.
     */
    public void show() {
        if (!mIsLoaded) return;
        mIsLoaded = false;
        // Shows nothing, unlike the SDK's full-screen ad.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdOpened();
                }
                // The user watches the ad to its end and closes it.
                if (mAdListener != null) {
                    mAdListener.onAdClosed();
                }
            }
        });
    }
}
