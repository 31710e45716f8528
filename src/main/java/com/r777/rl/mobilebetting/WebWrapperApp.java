/*
 * Application subclass that sets up process-wide state at startup and serves it through static
 * getters. At startup it stores itself in a static instance, clears the push parameters, computes
 * the SVS string once, hands itself to ABBI and, while push is enabled, starts the Urban Airship
 * SDK. The takeoff callback sets a flag that SetMainActivity later checks before tagging the
 * device through the main activity, so tags are applied only if takeoff finished first. Every
 * static accessor dereferences the stored instance, so none may run before onCreate has assigned
 * it.
 */
package com.r777.rl.mobilebetting;

import abbi.io.abbisdk.ABBI;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.util.Log;

import com.r777.rl.R;
import com.r777.rl.mobilebetting.logic.AppVersion;
import com.r777.rl.mobilebetting.logic.SVS;
import com.r777.rl.mobilebetting.ui.activities.MainActivity;
import com.urbanairship.UAirship;

public class WebWrapperApp extends Application {

    public static final String PUSH_OPEN_APP="OpenApp";

    public static final String LOG_TAG="SampleWebWrapper";

    private static WebWrapperApp _instance;

    private static String _APID="" ;

    private static String _strSvs = "";


    private Boolean _bEnablePush=true;
    private boolean _bUAirshiptakeOff=false;


    private MainActivity _mainActivity=null;
	
	private String _strPushParams = ""; 
	
	@Override
	public void onCreate() {
		super.onCreate();
        // Must come first: SetPushParams and the other static helpers reach fields through
        // _instance and would throw while it is still null.
        _instance = this;

        SetPushParams("") ;

        InitSvs();

        ABBI.setApp(this);

        if(_bEnablePush) {
            try {
                // An exception thrown while push setup starts is swallowed, so startup carries on
                // without push.
                InitPushNew();
            }catch (Exception ex){

            }
        }
	}

    private void InitPushNew() {
        UAirship.takeOff(this, new UAirship.OnReadyCallback() {
            @Override
            public void onAirshipReady(UAirship airship) {

                UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
                // Set from the SDK callback once takeoff completes; InitPushTags reads it to
                // decide whether tagging can proceed.
                _bUAirshiptakeOff=true;

            }
        });


    }

	
	public static String GetPushParams()
	{
		return _instance._strPushParams;
	}
	
	public static void SetPushParams(String strPush)
	{
		_instance._strPushParams = strPush;
	}

    private  void InitPushTags() {

        // If takeoff has not finished when the activity registers, no tags are set, and nothing in
        // this class tries again.
        if (_instance._bUAirshiptakeOff) {

            String strVer = getClientVersion();
            // With the current AppVersion values this gives "OpenApp__MC-0-EN-3111-2.81-0-0".
            String strTagVer = PUSH_OPEN_APP + "__" + strVer;

            _instance._mainActivity.setPushNotificationTag(PUSH_OPEN_APP);
            _instance._mainActivity.setPushNotificationTag(strTagVer);

        }
    }
	
	public static void SetMainActivity(MainActivity mainActivity)
	{
		// The activity is stored before InitPushTags runs, because that method calls into it.
		_instance._mainActivity = mainActivity;

        _instance.InitPushTags();
	}

    public String GetAppName() {
        String appName=getString(R.string.app_name);
        return  appName;
    }

    public static String GetStaticAppName() {
        return _instance.GetAppName();
    }

    public int GetIconAppId() {
        return R.drawable.ic_app;
    }

    public static int GetStaticIconAppId() {
        return _instance.GetIconAppId();
    }

	@Override
	public void onTerminate() {
        Log.i("UrbanPush","Landed");
		super.onTerminate();
        Log.i(LOG_TAG, "Application terminated");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    public static Context getContext() {
        return _instance;
    }

    public void InitSvs()
    {
        SVS svs = new SVS();
        try {
            // On any failure the value falls back to "0"; GetSVS returns whatever was stored here.
            _strSvs =svs.GetSvs(getContext());
        }catch (Exception ex)
        {
            _strSvs ="0";
        }
    }

    public  static String GetSVS()
    {
        return _strSvs;
    }

    public static String getClientVersion() {
        String retVal = AppVersion.GetVersionOfClient();
        return retVal;
    }


    public static String getVersionNumber(){
        return getClientVersion();
    }

    public static boolean isDebug() {
        // Masks the application flags with FLAG_DEBUGGABLE; a non-zero result means the build is
        // marked debuggable.
        return ( 0 != ( getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
    }


	
	

}
