/*
 * Checks the SDK's static entry points under Robolectric, one feature per test: lifecycle order,
 * immediate and alarm-scheduled notifications, the background service, obb paths, download
 * requests with and without a licence check, and download status. Each test calls start to create
 * and initialise the SDK on a fresh activity, and tearDown releases it so the static instance does
 * not carry into the next test. Where the public calls give no hook, a test reaches the SDK's
 * private instance, its licence callback and that callback's policy through reflection, and
 * answers the licence check itself.
 */
package com.valbeto.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.google.android.vending.licensing.APKExpansionPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotification;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ValbetoSDKTest {

    /**
     * Turns on local notifications and supplies a public key; configs that lack the key or the
     * notification flag take other paths in the tests below.
     */
    private static final String CONFIG = "{\"appName\":\"Tanks\",\"AppStoreBase64PublicKey\":\"key\",\"useLocalNotification\":true}";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Release returns false when nothing is created, so calling it here also works after a
        // test that already released.
        ValbetoSDK.Release();
    }

    private void start(String config) {
        assertTrue(ValbetoSDK.Create(activity));
        assertTrue(ValbetoSDK.Init(config));
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private DownloadManager downloads() {
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Mounts external storage and makes the app's obb folder, as a device does. */
    private File obbFolder() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.valbeto.SDK");
        // mkdirs returns false when the folder already exists, so calling this twice in one test
        // fails the assertion.
        assertTrue(folder.mkdirs());
        return folder;
    }

    /**
     * Reads a private field by reflection; owner is null for a static field.
     */
    private Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void lifecycle() {
        // Init fails before Create, a second Create fails while an instance exists, and after
        // Release the app name is null and another Release fails.
        assertFalse(ValbetoSDK.Init(CONFIG));
        start(CONFIG);
        assertFalse(ValbetoSDK.Create(activity));
        assertEquals("Tanks", ValbetoSDK.GetAppName());
        assertTrue(ValbetoSDK.Release());
        assertNull(ValbetoSDK.GetAppName());
        assertFalse(ValbetoSDK.Release());
    }

    @Test
    public void showNotification() {
        start(CONFIG);
        assertTrue(ValbetoSDK.ShowNotification("{\"id\":7,\"title\":\"Energy\",\"text\":\"Full again\"}"));
        ShadowNotification shown = shadowOf(shadowOf(notifications()).getNotification(7));
        assertEquals("Energy", shown.getContentTitle());
        assertEquals("Full again", shown.getContentText());

        // Malformed JSON is refused without posting anything, so only the id 7 notification
        // remains.
        assertFalse(ValbetoSDK.ShowNotification("{\"id\":"));
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void notificationsOffShowNothing() {
        // A config without useLocalNotification makes every notification call return false and
        // post nothing.
        start("{\"appName\":\"Tanks\"}");
        assertFalse(ValbetoSDK.ShowNotification("{\"id\":7,\"title\":\"Energy\",\"text\":\"Full again\"}"));
        assertFalse(ValbetoSDK.ScheduleNotifications("[{\"id\":1,\"unixTimeStamp\":1000}]"));
        assertFalse(ValbetoSDK.CancelAllNotifications());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void scheduledNotificationShowsWhenTheAlarmFires() {
        start(CONFIG);
        assertTrue(ValbetoSDK.ScheduleNotifications("[{\"id\":1,\"title\":\"Early\",\"text\":\"a\",\"unixTimeStamp\":1000},"
                + "{\"id\":2,\"title\":\"Late\",\"text\":\"b\",\"unixTimeStamp\":2000}]"));
        // The first alarm is the 1000 entry, and its unixTimeStamp is used unchanged as an
        // RTC_WAKEUP trigger in milliseconds.
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertEquals(1000, scheduled.get(0).getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());

        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled)
            alarms().fireAlarm(alarm);
        // Firing only queues each broadcast; idling the main looper delivers it to the receiver
        // that posts the notification.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Early", shadowOf(shadowOf(notifications()).getNotification(1)).getContentTitle());
        assertEquals("Late", shadowOf(shadowOf(notifications()).getNotification(2)).getContentTitle());
    }

    @Test
    public void cancelAllNotificationsRemovesTheAlarm() {
        start(CONFIG);
        assertTrue(ValbetoSDK.ScheduleNotifications("[{\"id\":1,\"title\":\"Early\",\"text\":\"a\",\"unixTimeStamp\":1000},"
                + "{\"id\":2,\"title\":\"Late\",\"text\":\"b\",\"unixTimeStamp\":2000}]"));
        // The game's next run cancels them.
        ValbetoSDK.Release();
        // The cancel runs from a new instance, so it must reach the alarms set by the released
        // one.
        start(CONFIG);
        assertTrue(ValbetoSDK.CancelAllNotifications());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void backgroundServiceStartsWhenAsked() {
        start("{\"useBackgroundService\":false}");
        // With the flag false no service is started. With true, Init starts
        // ValbetoBackgroundService, which must also resolve through the package manager.
        assertNull(shadowOf(activity).getNextStartedService());
        ValbetoSDK.Release();

        start("{\"useBackgroundService\":true}");
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ValbetoBackgroundService.class.getName(), started.getComponent().getClassName());
        assertNotNull(activity.getPackageManager().resolveService(started, 0));
        Robolectric.buildService(ValbetoBackgroundService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void obbFilePaths() {
        start(CONFIG);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted but no obb folder, the path is empty.
        assertEquals("", ValbetoSDK.GetOBBFilePatch(true, 3));
        File folder = obbFolder();
        // The path is the folder, then main or patch, the version and the package name, ending in
        // .obb; version 0 gives an empty string.
        assertEquals(folder + "/main.3.com.valbeto.SDK.obb", ValbetoSDK.GetOBBFilePatch(true, 3));
        assertEquals(folder + "/patch.4.com.valbeto.SDK.obb", ValbetoSDK.GetOBBFilePatch(false, 4));
        assertEquals("", ValbetoSDK.GetOBBFilePatch(true, 0));
    }

    @Test
    public void downloadRequestWithoutKeyOrWithTheFileNeedsNoLicence() throws Exception {
        start("{\"appName\":\"Tanks\"}");
        // Without a public key, the request ends at once with a fixed negative code.
        assertEquals(-9917518, ValbetoSDK.CreateDownloadOBBRequest("Tanks", "Data", true, 3));
        ValbetoSDK.Release();

        start(CONFIG);
        File folder = obbFolder();
        // When the main file already exists, the request returns another fixed negative code.
        assertTrue(new File(folder, "main.3.com.valbeto.SDK.obb").createNewFile());
        assertEquals(-9913254, ValbetoSDK.CreateDownloadOBBRequest("Tanks", "Data", true, 3));

        String patch = ValbetoSDK.GetOBBFilePatch(false, 3);
        // A download already queued to the patch path is found, and its id is returned instead of
        // a new request.
        long pending = downloads().enqueue(new DownloadManager.Request(Uri.parse("http://localhost/patch"))
                .setDestinationUri(Uri.fromFile(new File(patch))));
        assertEquals(pending, ValbetoSDK.CreateDownloadOBBRequest("Tanks", "Data", false, 3));
    }

    @Test
    public void licenceServerRefusesTheDownload() {
        start(CONFIG);
        obbFolder();
        // With no request made, the wait returns one code; right after a request, before the
        // licence answer is delivered, it returns another.
        assertEquals(-2942267, ValbetoSDK.WaitForLastOBBRequest());
        assertEquals(-9331254, ValbetoSDK.CreateDownloadOBBRequest("Tanks", "Data", true, 3));
        assertEquals(-6412267, ValbetoSDK.WaitForLastOBBRequest());
        // Idling delivers the checker's dontAllow answer, and from then on every wait returns the
        // same refusal code.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1107358, ValbetoSDK.WaitForLastOBBRequest());
        assertEquals(-1107358, ValbetoSDK.WaitForLastOBBRequest());
    }

    @Test
    public void allowedLicenceEnqueuesTheMatchingFile() throws Exception {
        start(CONFIG);
        obbFolder();
        assertEquals(-9331254, ValbetoSDK.CreateDownloadOBBRequest("Tanks", "Data", true, 3));
        // The checker on the classpath only ever answers dontAllow, so the test takes the callback
        // and policy the SDK holds and calls allow itself.
        Object sdk = field(null, ValbetoSDK.class, "sm_Instance");
        LicenseCheckerCallback callback = (LicenseCheckerCallback) field(sdk, ValbetoSDK.class, "m_LicenceCheckerCallback");
        APKExpansionPolicy policy = (APKExpansionPolicy) field(callback, LicenseCheckerCallback.class, "m_Aep");

        // A response that lists only the patch file gives no download for a main request, and the
        // wait returns a negative code.
        policy.addExpansionFile("patch.3.com.valbeto.SDK.obb", "http://localhost/patch", 10);
        callback.allow(0);
        assertEquals(-5661231, ValbetoSDK.WaitForLastOBBRequest());

        // Once the main file is listed, allow enqueues it with the given title and description,
        // its URL and the path GetOBBFilePatch reports.
        policy.addExpansionFile("main.3.com.valbeto.SDK.obb", "http://localhost/main", 20);
        callback.allow(0);
        long id = ValbetoSDK.WaitForLastOBBRequest();
        DownloadManager.Request request = shadowOf(downloads()).getRequest(id);
        assertEquals("Tanks", shadowOf(request).getTitle());
        assertEquals("Data", shadowOf(request).getDescription());
        assertEquals(Uri.parse("http://localhost/main"), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(new File(ValbetoSDK.GetOBBFilePatch(true, 3))), shadowOf(request).getDestination());
        // After the download id has been returned once, the next wait gives the same code as
        // before any request.
        assertEquals(-2942267, ValbetoSDK.WaitForLastOBBRequest());
    }

    @Test
    public void downloadStatus() {
        start(CONFIG);
        DownloadManager.Request finished = new DownloadManager.Request(Uri.parse("http://localhost/a"));
        DownloadManager.Request failed = new DownloadManager.Request(Uri.parse("http://localhost/b"));
        DownloadManager.Request pending = new DownloadManager.Request(Uri.parse("http://localhost/c"));
        DownloadManager.Request running = new DownloadManager.Request(Uri.parse("http://localhost/d"));
        long finishedId = downloads().enqueue(finished);
        long failedId = downloads().enqueue(failed);
        long pendingId = downloads().enqueue(pending);
        long runningId = downloads().enqueue(running);
        shadowOf(finished).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(failed).setStatus(DownloadManager.STATUS_FAILED);
        shadowOf(pending).setStatus(DownloadManager.STATUS_PENDING);
        shadowOf(running).setStatus(DownloadManager.STATUS_RUNNING);

        // Each queued download is set to one status: success maps to 1000, failure to -1 and
        // pending to 0, and an id the manager does not know gives -2.
        assertEquals(1000f, ValbetoSDK.GetDownloadStatus(finishedId), 0);
        assertEquals(-1f, ValbetoSDK.GetDownloadStatus(failedId), 0);
        assertEquals(0f, ValbetoSDK.GetDownloadStatus(pendingId), 0);
        // Running with its total size not yet known.
        assertEquals(0f, ValbetoSDK.GetDownloadStatus(runningId), 0);
        assertEquals(-2f, ValbetoSDK.GetDownloadStatus(99), 0);
    }
}
