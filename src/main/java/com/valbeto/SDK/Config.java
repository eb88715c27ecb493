package com.valbeto.SDK;

/**
 * Filled by Gson from the JSON passed to ValbetoSDK.Init; absent fields stay null or false.
 */
public class Config {
	
	public String appName;
	public String AppStoreBase64PublicKey;
	
	public boolean useLocalNotification;
	public boolean useBackgroundService;
}
