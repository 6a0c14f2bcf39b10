// Stand-in for the AppLovin SDK: remembers that it was initialized, sends nothing.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    private static Context sContext;

    public static void initializeSdk(Context context) {
        sContext = context.getApplicationContext();
    }
}
