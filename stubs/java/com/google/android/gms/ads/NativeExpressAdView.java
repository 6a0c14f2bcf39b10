// Stand-in for Google Mobile Ads' NativeExpressAdView: an empty ad view that keeps its unit, size and request.
package com.google.android.gms.ads;

import android.content.Context;

public class NativeExpressAdView extends AdView {

    public NativeExpressAdView(Context context) {
        super(context);
    }
}
