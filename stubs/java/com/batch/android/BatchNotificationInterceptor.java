/*
 * Stand-in for the Batch push SDK's BatchNotificationInterceptor, written from the app's calls;
 * not the real library's code. The base returns the default builder unchanged; returning null
 * means the push is not shown.
 */
package com.batch.android;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class BatchNotificationInterceptor {

    public NotificationCompat.Builder getPushNotificationCompatBuilder(Context context,
            NotificationCompat.Builder defaultBuilder, Bundle pushIntentExtras, int notificationId) {
        return defaultBuilder;
    }
}
