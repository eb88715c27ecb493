package com.valbeto.SDK;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by ValbetoSDK.Init when the config sets useBackgroundService; it keeps running once
 * started and binds nothing.
 */
public class ValbetoBackgroundService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY has the system restart the service after killing it, passing a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
