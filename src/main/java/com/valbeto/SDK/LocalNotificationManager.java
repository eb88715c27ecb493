package com.valbeto.SDK;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class LocalNotificationManager {

    public void cancelAllNotifications(ValbetoSDK sdk)
    {
        Log.e("DRDUnity","Cancel notifications start");

        AlarmManager alarmManager = (AlarmManager) sdk.getMainActivity().getSystemService(Context.ALARM_SERVICE);
        Intent updateServiceIntent  = new Intent(sdk.getMainActivity(), LocalNotificationPublisher.class);
        // Same request code 0 and target component as used when scheduling, so this matches the
        // pending alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(sdk.getMainActivity().getApplicationContext(), 0, updateServiceIntent, 0);

        alarmManager.cancel(pendingIntent);
        // Only one alarm exists at a time because all schedules share one PendingIntent.
        pendingIntent.cancel();

        Log.e("DRDUnity","Cancel notifications done");
    }
    public void showNotification(ValbetoSDK sdk, LocalNotification notification)
    {
        Log.e("DRDUnity","Show notifications " + notification.id + ", " + notification.title + ", " + notification.text);

        NotificationManager notificationManager = (NotificationManager) sdk.getMainActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with the same id replaces the one already shown.
        notificationManager.notify(notification.id, createNotification(sdk, notification));

        Log.e("DRDUnity","Show notifications done");
    }
    public void scheduleNotifications(ValbetoSDK sdk, LocalNotification[] notifications)
    {
        Log.e("DRDUnity", "shedule notifications start");

        for (LocalNotification notification : notifications)
        {
            Log.e("DRDUnity","Plan notification " + notification.id + ", " + notification.title + ", " + notification.text);

            Intent notificationIntent = new Intent(sdk.getMainActivity(), LocalNotificationPublisher.class);
            notificationIntent.putExtra(LocalNotificationPublisher.NOTIFICATION_ID, notification.id);
            notificationIntent.putExtra(LocalNotificationPublisher.NOTIFICATION, createNotification(sdk, notification));
            // Every notification shares request code 0 and the intent filter ignores extras, so
            // each loop iteration overwrites the previous alarm and only the last entry fires.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(sdk.getMainActivity(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager)sdk.getMainActivity().getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, notification.unixTimeStamp,  pendingIntent);
        }

        Log.e("DRDUnity", "shedule notifications done");
    }

    private Notification createNotification(ValbetoSDK sdk, LocalNotification notification)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(sdk.getMainActivity());
        builder.setContentTitle(notification.title);
        builder.setContentText(notification.text);
        builder.setSmallIcon(R.drawable.ic_stat_notification);

        return builder.build();
    }
}
