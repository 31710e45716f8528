/*
 * Brand constants: two version pieces used by AppVersion.GetVersionOfClient, and the key that
 * AppsFlyerObj.startTracking passes to AppsFlyer.
 */
package com.r777.rl.mobilebetting.logic;

public class AppBrandVersion {
	
	public final static String BRAND_VERSION_EX="111";
	public final static String BRAND_VERSION="MC-0-EN-";
	public final static String APPS_FLAYER_KEY="YOUR_APPSFLYER_DEV_KEY";
	

}
