// Stand-in for the Google Play licensing client, which no registry reachable here serves.
// Its licence server always refuses.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks the licence server whether this app is licensed and answers the callback later on the
 * main looper, as the real client answers asynchronously.
 */
public class LicenseChecker {

    private static final int NOT_LICENSED = 1;

    public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey)
    {
    }

    public void checkAccess(final LicenseCheckerCallback callback)
    {
        // Always refuses; the real checker asks Google Play.
        new Handler(Looper.getMainLooper()).post(() -> callback.dontAllow(NOT_LICENSED));
    }
}
