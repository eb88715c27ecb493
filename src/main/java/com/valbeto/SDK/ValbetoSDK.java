/*
 * Static entry points, taking JSON strings and primitives, wrap one instance that owns the config,
 * the notification manager and the pending license callback. Create stores the activity and Init
 * parses the config; the other calls read m_Config, so both must run first. Notification calls
 * reach LocalNotificationManager only when the config enables notifications. The expansion
 * download runs in three steps. CreateDownloadOBBRequest returns a running download id or an
 * already-present code, or it starts a license check. WaitForLastOBBRequest is polled until that
 * check yields a download id, and GetDownloadStatus then reports that id's progress.
 */
package com.valbeto.SDK;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.gson.Gson;

import java.io.File;

public class ValbetoSDK {
    /**
     * Error list
     */
    private static final float DOWNLOAD_STATUS_NOT_INITIALIZED = -1000;
    private static final float DOWNLOAD_STATUS_FAILED = -1;
    private static final float DOWNLOAD_STATUS_UNKNOWN = -2;
    private static final float DOWNLOAD_STATUS_FINISHED = 1000;

    /**
     * Negative codes CreateDownloadOBBRequest returns in place of a download id.
     */
    private static final long DOWNLOAD_OBB_NOT_INITIALIZED = -9917518;
    private static final long DOWNLOAD_OBB_FILE_ALREADY_EXIST = -9913254;
    private static final long DOWNLOAD_OBB_FILE_REQUESTED = -9331254;

    /**
     * Negative codes WaitForLastOBBRequest returns in place of a download id.
     */
    private static final long DOWNLOAD_WAITING_ERROR = -2942267;
    private static final long DOWNLOAD_WAITING_STATUS_DENIED = -1107358;
    private static final long DOWNLOAD_WAITING_STATUS_ERROR = -5661231;
    private static final long DOWNLOAD_STILL_WAITING = -6412267;

    private Config m_Config;
    private Activity m_MainActivity;
    private LocalNotificationManager m_LocalNotificationManager;
    /**
     * Set by each CreateDownloadOBBRequest that starts a license check, replacing any earlier one.
     * It is cleared once WaitForLastOBBRequest hands out the download id.
     */
    private LicenseCheckerCallback m_LicenceCheckerCallback;

    // Salt for the license policy obfuscator
    private static final byte[] SALT = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private static ValbetoSDK sm_Instance = null;

    /**
     *
     * Create SDK instance
     *
     */
    public static boolean Create(Activity activity)
    {
        // A second Create keeps the first instance and its activity.
        if (sm_Instance!=null)
            return false;
        else
        {
            sm_Instance = new ValbetoSDK(activity);
            return true;
        }
    }
    /**
     *
     * Destroy SDK instance
     *
     */
    public static boolean Release()
    {
        if (sm_Instance==null)
            return false;
        else
        {
            // Only drops the reference. Alarms, downloads and any service started by init are left
            // running.
            sm_Instance = null;
            return true;
        }
    }
    /**
     *
     * Init Valbeto SDK
     *
     */
    public static boolean Init(String configJSON)
    {
        if (sm_Instance==null)
            return false;
        // Repeating Init re-parses the config, creates a new notification manager and starts the
        // service again.
        sm_Instance.init(configJSON);
        return true;
    }
    /**
     *
     * Constructor
     *
     */
    private ValbetoSDK(Activity activity)
    {
        m_MainActivity = activity;
    }
    /**
     *
     * Init instance
     *
     */
    private void init(String configJSON)
    {
        Gson gson = new Gson();
        // Later code dereferences m_Config, so configJSON must hold a JSON object.
        m_Config= gson.fromJson(configJSON, Config.class);

        // Stays null otherwise. Each notification entry point checks the same flag before touching
        // it.
        if (m_Config.useLocalNotification)
            m_LocalNotificationManager = new LocalNotificationManager();

        if (m_Config.useBackgroundService)
        {
            Intent intent = new Intent(getMainActivity(), ValbetoBackgroundService.class);
            getMainActivity().startService(intent);
        }
    }
    /**
     *
     * get current activity
     *
     */
    public Activity getMainActivity() {
        return m_MainActivity;
    }
    /**
     *
     * Get application name
     *
     */
    public static String GetAppName()
    {
        // Gives null both when there is no instance and when the JSON had no appName.
        return (sm_Instance == null) ? null :
               sm_Instance.m_Config.appName;
    }
    /**
     *
     * Shows a local notification
     *
     */
    public static boolean ShowNotification(String notificationJSON)
    {
        boolean val = false;

        // Returns false when there is no instance, when notifications are disabled, or when
        // parsing or showing throws.
        if (sm_Instance!=null &&
            sm_Instance.m_Config.useLocalNotification)
        {
            try
            {
                Gson gson = new Gson();
                LocalNotification notification = gson.fromJson(notificationJSON, LocalNotification.class);

                sm_Instance.m_LocalNotificationManager.showNotification(sm_Instance, notification);

                val = true;
            }
            catch (Exception ex)
            {
                Log.e("DRDUnity", "ShowNotification: " + ex.toString());
                ex.printStackTrace();
            }
        }

        return val;
    }
    /**
     *
     * Schedules local notifications
     *
     */
    public static boolean ScheduleNotifications(String notificationPlanJSON)
    {
        boolean val = false;

        if (sm_Instance!=null &&
            sm_Instance.m_Config.useLocalNotification)
        {
            try
            {
                Gson gson = new Gson();
                // Expects a JSON array of notification objects. Empty input yields null, the loop
                // then throws, and the catch returns false.
                LocalNotification[] notifications = gson.fromJson(notificationPlanJSON, LocalNotification[].class);

                sm_Instance.m_LocalNotificationManager.scheduleNotifications(sm_Instance, notifications);

                val = true;
            }
            catch (Exception ex)
            {
                Log.e("DRDUnity", "ScheduleNotifications: " + ex.toString());
                ex.printStackTrace();

            }
        }

        return val;
    }
    /**
     *
     * Remove all prescheduled local notifications
     *
     */
    public static boolean CancelAllNotifications()
    {
        boolean val = false;

        if (sm_Instance!=null &&
            sm_Instance.m_Config.useLocalNotification)
        {
            try
            {
                sm_Instance.m_LocalNotificationManager.cancelAllNotifications(sm_Instance);

                val = true;
            }
            catch (Exception ex)
            {
                Log.e("DRDUnity", "CancelAllNotifications: " + ex.toString());
                ex.printStackTrace();
            }
        }

        return val;
    }
    /**
     *
     * Get OBB file path
     *
     */
    public static String GetOBBFilePatch(boolean isMain, int fileVersion)
    {
        // Needs Create to have run, since the instance is not checked here.
        String packageName = ValbetoSDK.sm_Instance.getMainActivity().getPackageName();
        // Returns an empty string when storage is not mounted, the package's obb folder is
        // missing, or fileVersion is not above 0. For example, main with version 3 for
        // com.example.game gives
        // <storage>/Android/obb/com.example.game/main.3.com.example.game.obb.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            File root = Environment.getExternalStorageDirectory();
            File expPath = new File(root.toString() + "/Android/obb/" + packageName);
            if (expPath.exists() && fileVersion>0)
                return expPath + File.separator + (isMain ? "main." : "patch.") + fileVersion + "." + packageName + ".obb";
        }
        return "";
    }
    /**
     *
     * Create new OBB file download request
     *
     */
    public static long CreateDownloadOBBRequest(String downloadTitle, String downloadDescription, boolean isMain, int fileVersion)
    {
        long operationID = DOWNLOAD_OBB_NOT_INITIALIZED;

        if (ValbetoSDK.sm_Instance==null ||
            ValbetoSDK.sm_Instance.m_Config.AppStoreBase64PublicKey==null ||
            ValbetoSDK.sm_Instance.m_Config.AppStoreBase64PublicKey.isEmpty())
            return operationID;

        String filename = GetOBBFilePatch(isMain, fileVersion);

        DownloadManager downloadManager = (DownloadManager) ValbetoSDK.sm_Instance.getMainActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        // Only unfinished downloads are searched. A finished one is detected below as a file on
        // disk.
        query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst())
        {
            do
            {
                String file = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (file!=null && !file.isEmpty() &&
                    file.compareToIgnoreCase("file://" + filename)==0)
                {
                    operationID = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    cursor.close();

                    return operationID;
                }
            }
            while (cursor.moveToNext());
        }
        cursor.close();

        // check for existance
        File obbFile = new File(filename);
        if (obbFile.exists() && obbFile.isFile())
        {
            operationID = DOWNLOAD_OBB_FILE_ALREADY_EXIST;
        }
        else
        {
            // request download OBB file
            String deviceId = Settings.Secure.getString(ValbetoSDK.sm_Instance.getMainActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            APKExpansionPolicy aep = new APKExpansionPolicy(ValbetoSDK.sm_Instance.getMainActivity(),
                    new AESObfuscator(SALT, ValbetoSDK.sm_Instance.getMainActivity().getPackageName(), deviceId));
            // Clears the policy's stored values so that the expansion list comes from this check.
            aep.resetPolicy();
            LicenseChecker checker = new LicenseChecker(ValbetoSDK.sm_Instance.getMainActivity(), aep, ValbetoSDK.sm_Instance.m_Config.AppStoreBase64PublicKey);

            ValbetoSDK.sm_Instance.m_LicenceCheckerCallback  = new LicenseCheckerCallback(ValbetoSDK.sm_Instance, aep, downloadTitle,
                    downloadDescription, isMain, fileVersion, filename);

            // Returns at once. The answer arrives later on the callback, which is why this method
            // reports FILE_REQUESTED and the caller must poll.
            checker.checkAccess(ValbetoSDK.sm_Instance.m_LicenceCheckerCallback);

            operationID = DOWNLOAD_OBB_FILE_REQUESTED;
        }

        return operationID;
    }
    /**
     *
     * Wait for new OBB file download request creation
     *
     */
    public static long WaitForLastOBBRequest()
    {
        // This code is also returned after a REQUESTED result was consumed, because the callback
        // is then null.
        long operationID = DOWNLOAD_WAITING_ERROR;

        if (ValbetoSDK.sm_Instance==null ||
        ValbetoSDK.sm_Instance.m_Config.AppStoreBase64PublicKey==null ||
        ValbetoSDK.sm_Instance.m_Config.AppStoreBase64PublicKey.isEmpty() ||
        ValbetoSDK.sm_Instance.m_LicenceCheckerCallback==null)
        return operationID;

        // Wait for negotiation
        switch (ValbetoSDK.sm_Instance.m_LicenceCheckerCallback.getStatus())
        {
            case WAITING:
                operationID = DOWNLOAD_STILL_WAITING;
                break;
            case REQUESTED:
                operationID = ValbetoSDK.sm_Instance.m_LicenceCheckerCallback.getDownloadID();
                // The id is handed out once. DENIED and ERROR keep the callback, so repeated polls
                // return the same code.
                ValbetoSDK.sm_Instance.m_LicenceCheckerCallback = null;
                break;
            case DENIED:
                operationID = DOWNLOAD_WAITING_STATUS_DENIED;
                break;
            case ERROR:
                operationID = DOWNLOAD_WAITING_STATUS_ERROR;
                break;
        }

        return operationID;
    }
    /**
     *
     * Retrieve download status
     *
     */
    public static float GetDownloadStatus(long operationId)
    {
        if (ValbetoSDK.sm_Instance==null ||
            ValbetoSDK.sm_Instance.m_Config.AppStoreBase64PublicKey==null ||
            ValbetoSDK.sm_Instance.m_Config.AppStoreBase64PublicKey.isEmpty())
            return DOWNLOAD_STATUS_NOT_INITIALIZED;

        DownloadManager downloadManager = (DownloadManager) ValbetoSDK.sm_Instance.getMainActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Query query = new DownloadManager.Query();
        // Any id can be passed. A sentinel code or an unknown id finds no row and yields UNKNOWN.
        query.setFilterById(operationId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst())
        {
            // Status
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // getInt truncates sizes above 2 GiB. The total is -1 until it is known.
            float total_size = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            float bytes_so_far = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

            cursor.close();

            // PENDING reports 0, like a download that has not started. FINISHED, at 1000, lies
            // above any progress fraction.
            switch (status)
            {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_RUNNING:
                    // Example: 50 MB of 200 MB gives 0.25. An unknown or zero total gives 0.
                    return total_size > 0 ? bytes_so_far / total_size : 0.f;
                case DownloadManager.STATUS_SUCCESSFUL:
                    return DOWNLOAD_STATUS_FINISHED;
                case DownloadManager.STATUS_FAILED:
                    return DOWNLOAD_STATUS_FAILED;
                case DownloadManager.STATUS_PENDING:
                    return 0.f;
            }
        }
        // The cursor is already closed when a row was read but its status matched no case.
        // Otherwise it still has to be closed here.
        if (!cursor.isClosed())
            cursor.close();

        return DOWNLOAD_STATUS_UNKNOWN;
    }

}
