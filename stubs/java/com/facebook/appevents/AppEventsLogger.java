// Stand-in for the Facebook SDK's AppEventsLogger: keeps the app id it is given, sends nothing.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    private static String sAppId;

    public static void activateApp(Application application, String appId) {
        sAppId = appId;
    }
}
