// Stand-in for Batch push's PushNotificationType: the ways a push notification may alert the user.
package com.batch.android;

public enum PushNotificationType {
    ALERT,
    SOUND,
    VIBRATE,
    LIGHTS
}
