/*
 * Runs the SDK through a game's order of calls under Robolectric and prints each result instead of
 * asserting it. The SDK keeps state between these static calls, so Create comes first and Release
 * comes last. The alarms that the scheduling call sets are fired by hand and the shown
 * notifications are listed, and the obb calls follow. Each input falls back to built-in JSON when
 * its system property is unset.
 */
package com.valbeto.SDK;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Plays the game engine's part: builds its Android activity and calls the SDK's static entry
 * points in a game's order, printing what each returns. Inputs: -Dconfig, -Dnotification, -Dplan.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        // The default config turns on local notifications and the background service. Without
        // useLocalNotification, the notification calls below return false, as ValbetoSDKTest
        // shows.
        String config = System.getProperty("config",
                "{\"appName\":\"Example Game\",\"AppStoreBase64PublicKey\":\"ExamplePublicKey\",\"useLocalNotification\":true,\"useBackgroundService\":true}");
        String notification = System.getProperty("notification", "{\"id\":1,\"title\":\"Hello\",\"text\":\"Come back and play\"}");
        // ValbetoSDKTest shows each unixTimeStamp becoming the alarm's trigger time in
        // milliseconds unchanged, so the 1000 entry is set for 1000 ms.
        String plan = System.getProperty("plan",
                "[{\"id\":2,\"title\":\"Energy\",\"text\":\"Energy is full\",\"unixTimeStamp\":1000},"
                + "{\"id\":3,\"title\":\"Reward\",\"text\":\"Your daily reward waits\",\"unixTimeStamp\":2000}]");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The obb path comes out empty unless external storage is mounted and the app's obb folder
        // exists, so both are set up here as on a device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Environment.getExternalStorageDirectory(), "Android/obb/" + activity.getPackageName()).mkdirs();

        System.out.println("Create: " + ValbetoSDK.Create(activity));
        System.out.println("Init: " + ValbetoSDK.Init(config));
        System.out.println("GetAppName: " + ValbetoSDK.GetAppName());
        System.out.println("ShowNotification: " + ValbetoSDK.ShowNotification(notification));
        System.out.println("ScheduleNotifications: " + ValbetoSDK.ScheduleNotifications(plan));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Robolectric does not fire alarms as time passes, so each one is fired by hand, and the
        // broadcast reaches LocalNotificationPublisher only once the main looper is idled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            System.out.println("alarm set at " + alarm.getTriggerAtMs() + " ms; the device fires it");
            alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : notifications.getActiveNotifications())
            System.out.println("  shown: " + shown.getId() + ", " + shown.getNotification().extras.get(Notification.EXTRA_TITLE)
                    + ", " + shown.getNotification().extras.get(Notification.EXTRA_TEXT));

        System.out.println("CancelAllNotifications: " + ValbetoSDK.CancelAllNotifications());
        System.out.println("  alarm left: " + (alarms.peekNextScheduledAlarm() != null));
        System.out.println("GetOBBFilePatch(main, 1): " + ValbetoSDK.GetOBBFilePatch(true, 1));
        System.out.println("CreateDownloadOBBRequest: " + ValbetoSDK.CreateDownloadOBBRequest("Example Game", "Game data", true, 1));
        // The licence answer is posted to the main looper, so this wait runs before that answer
        // and the wait after idling sees it.
        System.out.println("WaitForLastOBBRequest: " + ValbetoSDK.WaitForLastOBBRequest());
        shadowOf(Looper.getMainLooper()).idle();
        long download = ValbetoSDK.WaitForLastOBBRequest();
        System.out.println("WaitForLastOBBRequest after the licence answer: " + download);
        System.out.println("GetDownloadStatus(" + download + "): " + ValbetoSDK.GetDownloadStatus(download));
        System.out.println("Release: " + ValbetoSDK.Release());
    }
}
