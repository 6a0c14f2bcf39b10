/*
 * Builds and loads one ad view inside a given container: either a full-width native express ad
 * whose unit id comes from resources, or a smart banner that uses the caller's unit id. Both paths
 * first read the remove-ads preference. If it is set, they add the ad view but hide its parent
 * instead of loading. The container's placeholder text is respaced on every init.
 * hideBannerIfRemoved re-reads the preference later and hides whichever views exist; it never
 * makes them visible again.
 */
package com.calrozo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.calrozo.ui.R;

public class AdBannerUtil {

    public static String ADMOB_UNIT_ID;
    public static boolean USE_NATIVE_ADS = false;

    /**
     * Container given at construction; ad views are added to it, and when ads are removed it is
     * the view that gets hidden.
     */
    FrameLayout mAdParent;
    NativeExpressAdView mNativeAdView;
    AdView mAdView;

    private boolean mAreAdsRemoved = false;

	public AdBannerUtil(FrameLayout adContainer) {
        mAdParent = adContainer;
	}

	public void initBannerInContainer(boolean useNativeAds, Context context, String adUnitId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.pref_item_remove_ads);
        // A missing preference counts as ads not removed.
        mAreAdsRemoved = sharedPreferences.getBoolean(key, false);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // The placeholder TextView is looked up inside the container, not in the activity.
        TextView tv = mAdParent.findViewById(R.id.ad_placeholder_text);

        // Place the placeholder text with spaces between letters
        char[] letters = tv.getText().toString().toCharArray();
        // The text must not be empty, since zero letters gives size -1 and the allocation throws;
        // "AD" gives 3 chars, "A D".
        char[] spacedLetters = new char[letters.length * 2 - 1];

        // i walks the even slots: each letter goes to slot i, and a space goes to i+1 except after
        // the last letter.
        for (int i = 0; i < letters.length * 2; i += 2) {
            spacedLetters[i] = letters[i / 2];
            if (i < letters.length * 2 - 2)
                spacedLetters[i + 1] = ' ';
        }
        String headerString = new String(spacedLetters);

        tv.setText(headerString);


        if(useNativeAds) {
            mNativeAdView = new NativeExpressAdView(context);

            String unitId = context.getResources().getString(R.string.pref_native_ad_id_pads_fragment);
            mNativeAdView.setAdUnitId(unitId);

            Resources r = context.getResources();
            int nativeAdMinHeight = (int) r.getDimension(R.dimen.native_ads_min_size);
            DisplayMetrics displayMetrics = r.getDisplayMetrics();
            // getDimension yields pixels but AdSize takes dp, so the value is divided by density,
            // e.g. 150 px at density 2.0 gives 75; both the cast and the division truncate.
            nativeAdMinHeight = (int) (nativeAdMinHeight / displayMetrics.density);

            // FULL_WIDTH spans the container; only the height is fixed.
            mNativeAdView.setAdSize(new AdSize(AdSize.FULL_WIDTH, nativeAdMinHeight));
            mAdParent.addView(mNativeAdView, params);

            Log.d("DP24", "Adding native ads. Remove ads? " + mAreAdsRemoved);
            // The parent is mAdParent, where the view was just added, so when ads are removed the
            // whole container is hidden and nothing is requested.
            if(!mAreAdsRemoved) {

                AdRequest request = new AdRequest.Builder()
                        .addTestDevice("672A70D6D96EC4B0DFECC9C5F1DAF207")
                        .addTestDevice("A16F32A8797D742B0A074021C0010A2C")
                        .addTestDevice("EB331B418C1C8164145226F2E3083D39").build();
                mNativeAdView.loadAd(request);
            } else {
                ((View) mNativeAdView.getParent()).setVisibility(View.GONE);
            }

        } else {
            mAdView = new AdView(context);
            mAdView.setAdUnitId(adUnitId);
            // SMART_BANNER picks its height from the screen size.
            mAdView.setAdSize(AdSize.SMART_BANNER);
            mAdParent.addView(mAdView, params);

            Log.d("DP24", "Adding regular banner ads. Remove ads? " + mAreAdsRemoved);
            if(!mAreAdsRemoved) {
                AdRequest request = new AdRequest.Builder()
                        .addTestDevice("672A70D6D96EC4B0DFECC9C5F1DAF207")
                        .addTestDevice("A16F32A8797D742B0A074021C0010A2C")
                        .addTestDevice("EB331B418C1C8164145226F2E3083D39").build();
                mAdView.loadAd(request);
            } else {

                ((View) mAdView.getParent()).setVisibility(View.GONE);
            }
        }
    }

    public void hideBannerIfRemoved(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.pref_item_remove_ads);

        mAreAdsRemoved = sharedPreferences.getBoolean(key, false);

        // Returns before touching any view when ads are not removed, so this method can only hide.
        if(!mAreAdsRemoved) return;

        // Each init creates only one of the two views, hence both null checks.
        if(mAdView != null)
            ((View) mAdView.getParent()).setVisibility(View.GONE);
        if(mNativeAdView != null)
            ((View)mNativeAdView.getParent()).setVisibility(View.GONE);
    }
}
