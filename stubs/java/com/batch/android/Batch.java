// Stand-in for Batch push's Batch: keeps the configuration it is given, receives and sends nothing.
package com.batch.android;

import android.graphics.Bitmap;

import java.util.EnumSet;

public final class Batch {

    private static Config sConfig;

    private Batch() {
    }

    public static void setConfig(Config config) {
        sConfig = config;
    }

    public static final class Push {

        private static String sGCMSenderId;
        private static int sSmallIconResourceId;
        private static Bitmap sLargeIcon;
        private static EnumSet<PushNotificationType> sNotificationsType;

        private Push() {
        }

        public static void setGCMSenderId(String senderId) {
            sGCMSenderId = senderId;
        }

        public static void setSmallIconResourceId(int resourceId) {
            sSmallIconResourceId = resourceId;
        }

        public static void setLargeIcon(Bitmap largeIcon) {
            sLargeIcon = largeIcon;
        }

        public static void setNotificationsType(EnumSet<PushNotificationType> types) {
            sNotificationsType = types;
        }
    }
}
