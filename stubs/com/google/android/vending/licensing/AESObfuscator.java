// Stand-in for the Google Play licensing client, which no registry reachable here serves.
package com.google.android.vending.licensing;

/**
 * Obfuscates the policy data that a client stores. The stand-in's APKExpansionPolicy stores
 * nothing, so there is nothing to obfuscate.
 */
public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
    }
}
