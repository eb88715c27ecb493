/*
 * Shows local notifications immediately, or schedules them for a set time, and cancels the
 * scheduled ones. Scheduling gives each notification an RTC_WAKEUP alarm whose broadcast targets
 * LocalNotificationPublisher. The built notification and its id travel as extras, and the id is
 * recorded in shared preferences. Cancelling reads that id set back, rebuilds a matching
 * PendingIntent per id to cancel its alarm, then clears the set. So only alarms whose ids were
 * recorded here get cancelled. Every Android service is reached through the SDK's main activity.
 */
package com.valbeto.SDK;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class LocalNotificationManager {

    // Ids of the scheduled notifications, kept so that a later run can still cancel their alarms.
    private static final String PREFERENCES = "com.valbeto.SDK.LocalNotifications";
    private static final String SCHEDULED_IDS = "scheduledIds";

    public void cancelAllNotifications(ValbetoSDK sdk)
    {
        Log.e("DRDUnity","Cancel notifications start");

        AlarmManager alarmManager = (AlarmManager) sdk.getMainActivity().getSystemService(Context.ALARM_SERVICE);
        SharedPreferences preferences = sdk.getMainActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // With no stored set, the empty default makes this a no-op. Ids were stored with
        // String.valueOf of an int, so parseInt reads them back.
        for (String id : preferences.getStringSet(SCHEDULED_IDS, new HashSet<String>()))
        {
            Intent notificationIntent = new Intent(sdk.getMainActivity(), LocalNotificationPublisher.class);
            // Same request code (the notification id) and target component as used when scheduling,
            // so this matches that pending alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(sdk.getMainActivity().getApplicationContext(), Integer.parseInt(id), notificationIntent, 0);

            alarmManager.cancel(pendingIntent);
            // Also discards the PendingIntent itself, so a later getBroadcast with the same
            // request code builds a new one.
            pendingIntent.cancel();
        }
        // Cleared only after the loop, so a failure midway leaves the remaining ids stored for
        // another attempt.
        preferences.edit().remove(SCHEDULED_IDS).apply();

        Log.e("DRDUnity","Cancel notifications done");
    }
    public void showNotification(ValbetoSDK sdk, LocalNotification notification)
    {
        Log.e("DRDUnity","Show notifications " + notification.id + ", " + notification.title + ", " + notification.text);

        NotificationManager notificationManager = (NotificationManager) sdk.getMainActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already shown replaces that notification instead of adding another.
        notificationManager.notify(notification.id, createNotification(sdk, notification));

        Log.e("DRDUnity","Show notifications done");
    }
    public void scheduleNotifications(ValbetoSDK sdk, LocalNotification[] notifications)
    {
        Log.e("DRDUnity", "shedule notifications start");

        SharedPreferences preferences = sdk.getMainActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Copied because the set returned by getStringSet must not be modified in place.
        Set<String> scheduledIds = new HashSet<String>(preferences.getStringSet(SCHEDULED_IDS, new HashSet<String>()));

        for (LocalNotification notification : notifications)
        {
            Log.e("DRDUnity","Plan notification " + notification.id + ", " + notification.title + ", " + notification.text);

            Intent notificationIntent = new Intent(sdk.getMainActivity(), LocalNotificationPublisher.class);
            notificationIntent.putExtra(LocalNotificationPublisher.NOTIFICATION_ID, notification.id);
            notificationIntent.putExtra(LocalNotificationPublisher.NOTIFICATION, createNotification(sdk, notification));
            // The intent filter ignores extras, so the notification id as request code gives each
            // notification its own alarm; a later plan with the same id replaces it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(sdk.getMainActivity(), notification.id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager)sdk.getMainActivity().getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. A time already past
            // fires at once.
            alarmManager.set(AlarmManager.RTC_WAKEUP, notification.unixTimeStamp,  pendingIntent);
            scheduledIds.add(String.valueOf(notification.id));
            // Saved on each iteration, so ids scheduled before an exception in a later entry are
            // still recorded for cancelling.
            preferences.edit().putStringSet(SCHEDULED_IDS, scheduledIds).apply();
        }

        Log.e("DRDUnity", "shedule notifications done");
    }

    /**
     * Built when scheduled, not when the alarm fires, and carried in the intent as a parcelable
     * extra.
     */
    private Notification createNotification(ValbetoSDK sdk, LocalNotification notification)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(sdk.getMainActivity());
        builder.setContentTitle(notification.title);
        builder.setContentText(notification.text);
        builder.setSmallIcon(R.drawable.ic_stat_notification);

        return builder.build();
    }
}
