/*
 * Shared constants: log tags, file and path names, the OS label, and integer codes that identify
 * actions passed between components.
 */
package com.r777.rl.mobilebetting.logic;

public class Defines {
	
	public static final String TEST="Test";
	
	public static final String RISK_TAG_PREFIX="RF_";
	
	public static final String TAG_FILENAME="HybridTags";
	
	public static final String GPS_DISABLED="GPS_Disabled";
	public static final String UNKNOWN_COUNTRY="Unknown_Country";
	
	/**
	 * Its value 0 equals ON_OPEN_EXTERNAL_LINK, so these two must not be compared against the same
	 * variable.
	 */
	public final static int NOT_PUSH_SOURCE=0;
	public final static String GEO_FUNC="GeoFunc";
	
	public final static String NET_TAG="NetworkRequet";
	public final static String FILE_TAG="FileManager";
	public final static String JS_TAG="JavaScriptInterface";
	public final static String JS_MSG="JsMessage";
	public final static String APPS_FLAYER = "AppsFlayer";
	
	public final static String PUSH_TAG="UrbanPush";
	
	public final static String LOCATION_TAG="LocationService";

	public static final String SD_SAVE_PATH="Hybrid/";
	
	public final static String OS="Android";
	
	/**
	 * Action codes run from 0 to 23 with no gaps, and ON_TEST_GEO_COMPLIY sits apart at 111; a new
	 * code needs a value none of them uses, so that dispatch stays unambiguous.
	 */
	public final static int ON_OPEN_EXTERNAL_LINK=0;
	
	public final static int ON_WEB_APP_READY=1;
	public final static int ON_CHECK_GEO_TIMEOUT=2;
	public final static int ON_SVS_RESULT=3;
	public final static int ON_ENABLE_GT_EVENTS=4;
	public final static int ON_START_SVS_CHECK=5;
	public static final int ON_CLOSE_APP = 6;
	public static final int ON_CHECK_GEO_COMPLIY = 7;
	public static final int ON_Is_CONNECTED = 8;
	public static final int ON_GET_SCREEN_SIZE = 9;
	public static final int ON_CHECK_GEO_COMPLIY_TIME = 10;
	public static final int ON_CHECK_GEO_COMPLIY_OLD = 11;
	public static final int ON_OPEN_TEST_URL = 12;
	public static final int ON_DISPLAY_CHOOSE_PAGE =13;
	public static final int ON_GET_INFO_FOR_WEB =14;
	public static final int ON_OPEN_MAIL=15;
    public static final int ON_SET_PUSH_N_TAG=16;
    public static final int ON_UPDATE_WEB_URL=17;
    public static final int ON_GET_SERIAL=18;
    public static final int ON_GET_CLIENT_VER=19;
    public static final int ON_SHOW_TEST=20;

    public static final int ON_2_WEBVIEW_NAVIGATE=21;
    public static final int ON_2_WEBVIEW_SHOW=22;
    public static final int ON_2_WEBVIEW_CLOSE=23;


	
	/**
	 * Evaluates to 10000; the unit depends on where it is used.
	 */
	public static final int TIMEOUT = 10*1000;
	public static final int ON_TEST_GEO_COMPLIY = 111;
	
	
	


}
