// Stand-in for Google Mobile Ads' NativeExpressAdView: an empty ad view that keeps its unit, size and request.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeExpressAdView extends FrameLayout {

    private String mAdUnitId;
    private AdSize mAdSize;
    private AdRequest mAdRequest;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void loadAd(AdRequest adRequest) {
        mAdRequest = adRequest;
    }
}
