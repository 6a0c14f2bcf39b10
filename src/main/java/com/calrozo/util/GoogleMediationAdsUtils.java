/*
 * Keeps one process-wide interstitial ad. init builds the singleton and starts the first load,
 * getInstance hands it out, and onDestroy drops it, so getInstance returns null before init and
 * after onDestroy. isAdLoaded reports readiness and starts a new load when the ad is neither
 * loaded nor loading. showSponsoredAd shows a ready ad, reports to the caller through
 * OnSponsoredAdClosedListener when it closes, and then loads the next one.
 */
package com.calrozo.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.calrozo.data.dto.Preset;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.ui.menuFragments.padsFragment.PadsFragment;

public class GoogleMediationAdsUtils {

    private static GoogleMediationAdsUtils mSingleton = null;

    private InterstitialAd mInterstitialAd;
    /**
     * True from show until the close or failure callback; public, so callers can read and set it.
     */
    public boolean isAdShowing = false;


    private GoogleMediationAdsUtils(Context context) {
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(PadsFragment.GOOGLE_MEDIATION_SPONSORED_UNIT_ID);

        requestNewInterstitial();
    }

    /**
     * Every call replaces the current listener with a logging one, which also removes any listener
     * that showSponsoredAd set.
     */
    public void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("2DF075E60A1B3D82830FF5D72EB70233")
                .build();

        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                Log.d("DP24", "Interstitial loaded");
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("DP24", "Interstitial failed to load with code: " + errorCode);
            }
            @Override
            public void onAdOpened() {
                Log.d("DP24", "Interstitial opened");
            }
            @Override
            public void onAdLeftApplication() {
                Log.d("DP24", "Interstitial left application");
            }
            @Override
            public void onAdClosed() {
                Log.d("DP24", "Interstitial closed");
            }
        });

        mInterstitialAd.loadAd(adRequest);
    }

    public void setAdListener(AdListener listener) {
        mInterstitialAd.setAdListener(listener);
    }

    /**
     * Replaces any existing instance; the ad unit id is read from PadsFragment at this point.
     */
    public static void init(Context context){
        mSingleton = new GoogleMediationAdsUtils(context);
    }

    public static void onDestroy(){
        mSingleton = null;
    }

    public static GoogleMediationAdsUtils getInstance(){
        return mSingleton;
    }

    /**
     * When the ad is neither loaded nor loading, this starts a new request as a side effect, yet
     * still returns false for this call.
     */
    public boolean isAdLoaded(){
        if (mInterstitialAd.isLoaded()) {
            MiscUtils.log("Admob interstitial is loaded", false);
            return true;
        } else if (!mInterstitialAd.isLoading()) {
            Log.e("DP24", "Admob interstitial not loaded. Is loading? "
                    + mInterstitialAd.isLoading()
                    + ", mInterstitialAd.getMediationAdapterClassName(): "
                    + mInterstitialAd.getMediationAdapterClassName());
            requestNewInterstitial();
        }

        return false;
    }

    public interface OnSponsoredAdClosedListener {
        void onError();
        void onSuccess();
        void onAdsInterrupted();
        void onNoAdsLoaded();
    }

    public void showSponsoredAd(final Preset result, final OnSponsoredAdClosedListener onCompleteAction){
        // This log calls isAdLoaded too, so a reload may already have started before the check
        // below.
        Log.d("DP24", "Inside SHOW AD. Is loaded? " + isAdLoaded());

        if(isAdLoaded()){

            // Calls go through getInstance, the current singleton, rather than this instance.
            GoogleMediationAdsUtils.getInstance().mInterstitialAd.show();
            isAdShowing = true;

            // Set after show; on close it reports success, clears itself and reloads, and the
            // reload installs the logging listener again.
            GoogleMediationAdsUtils.getInstance().setAdListener(new AdListener(){
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    isAdShowing = false;
                    Log.d("DP24", "inside onAdClosed of showSponsoredAd");
                    onCompleteAction.onSuccess();
                    GoogleMediationAdsUtils.getInstance().setAdListener(null);
                    GoogleMediationAdsUtils.getInstance().requestNewInterstitial();
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    isAdShowing = false;
                    onCompleteAction.onError();
                    GoogleMediationAdsUtils.getInstance().requestNewInterstitial();
                }
            });
        } else {
            // No ad is ready, so the caller hears onNoAdsLoaded at once and nothing is shown.
            isAdShowing = false;
            onCompleteAction.onNoAdsLoaded();
        }
    }
}
