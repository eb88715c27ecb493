/*
 * Posts a notification carried in a broadcast intent: onReceive takes the Notification parcel and
 * the int id from the extras, both keyed by the two constants, and hands them to the system
 * NotificationManager.
 */
package com.valbeto.SDK;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm set by LocalNotificationManager.scheduleNotifications and shows the
 * notification it carries.
 */
public class LocalNotificationPublisher extends BroadcastReceiver {

    public static final String NOTIFICATION_ID = "notification-id";
    public static final String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        // A missing id extra means id 0, and a repeated id replaces the notification already
        // shown.
        notificationManager.notify(intent.getIntExtra(NOTIFICATION_ID, 0), notification);
    }
}
