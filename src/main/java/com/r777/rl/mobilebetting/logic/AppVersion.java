/*
 * Supplies the client version string that is reported to the web side, built from fixed pieces,
 * along with build flags and library version labels.
 */
package com.r777.rl.mobilebetting.logic;

public class AppVersion {

	public final static boolean SECOND_WEB_VIEW=true;



    public final static String APPS_FLAYER_VER="4.8.2";
    public final static String GEO_VER="2.2.4.6";
    public final static String UA_VER="8.3.+";

    public final static String APP_VER1="3";
    public final static String APP_VER2="-0-0";


    public static String GetVersionOfClient()
    {
        String versionName = "2.81";


        // Concatenates in order: "MC-0-EN-" + "3" + "111" + "-" + "2.81" + "-0-0" gives
        // "MC-0-EN-3111-2.81-0-0".
        String strVer = AppBrandVersion.BRAND_VERSION +
                APP_VER1 +
                AppBrandVersion.BRAND_VERSION_EX + "-" +
                versionName +
                APP_VER2;

        return strVer;
    }
}
