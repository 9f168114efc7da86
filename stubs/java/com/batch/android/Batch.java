/*
 * Stand-in for the Batch push SDK (com.batch.android), written from the app's calls; not the
 * real library's code. Activity lifecycle calls only keep bookkeeping. Push builds the default
 * notification for a push's extras, passes it through the registered interceptor and posts it.
 */
package com.batch.android;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.concurrent.atomic.AtomicInteger;

public final class Batch {

    /** The started activity, or null once it stops. */
    private static Activity startedActivity;
    /** The last intent handed to onNewIntent. */
    private static Intent lastNewIntent;

    private Batch() {
    }

    public static void onStart(Activity activity) {
        startedActivity = activity;
    }

    public static void onStop(Activity activity) {
        if (startedActivity == activity) {
            startedActivity = null;
        }
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        lastNewIntent = intent;
    }

    public static final class Push {

        private static final String CHANNEL_ID = "batch_default";
        private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

        private static BatchNotificationInterceptor interceptor = new BatchNotificationInterceptor();

        private Push() {
        }

        public static void setNotificationInterceptor(BatchNotificationInterceptor notificationInterceptor) {
            interceptor = notificationInterceptor != null
                    ? notificationInterceptor : new BatchNotificationInterceptor();
        }

        /** A PendingIntent opening the given intent with the push extras added to it. */
        public static PendingIntent makePendingIntent(Context context, Intent intent, Bundle extras) {
            Intent launch = new Intent(intent);
            if (extras != null) {
                launch.putExtras(extras);
            }
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 23) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // A distinct request code per push, so one push's extras do not replace another's.
            return PendingIntent.getActivity(context, NEXT_ID.getAndIncrement(), launch, flags);
        }

        /**
         * Delivers a push as the SDK would: the extras of pushIntent ("title", "msg" and the
         * custom keys) give the default builder, the interceptor may change it, and the result is
         * posted. Returns the notification id, or -1 when the interceptor returned null.
         */
        public static int displayNotification(Context context, Intent pushIntent) {
            Bundle extras = pushIntent.getExtras() != null ? pushIntent.getExtras() : new Bundle();
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            }

            int icon = context.getApplicationInfo().icon;
            String title = extras.getString("title");
            NotificationCompat.Builder defaultBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                    .setContentTitle(title != null ? title
                            : context.getApplicationInfo().loadLabel(context.getPackageManager()))
                    .setContentText(extras.getString("msg"))
                    .setAutoCancel(true);
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                defaultBuilder.setContentIntent(makePendingIntent(context, launch, extras));
            }

            int notificationId = NEXT_ID.getAndIncrement();
            NotificationCompat.Builder builder =
                    interceptor.getPushNotificationCompatBuilder(context, defaultBuilder, extras, notificationId);
            if (builder == null) {
                return -1;
            }
            manager.notify(notificationId, builder.build());
            return notificationId;
        }
    }
}
