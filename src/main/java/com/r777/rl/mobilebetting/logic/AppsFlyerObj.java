/*
 * Holds the AppsFlyer state that AppManager sends to the server: a single lazily created instance
 * keeps the application context, the last ANDROID_ID and a serial string taken from a JSON object.
 * startTracking must run before the ID setters, because they read the Application it stores. It
 * records ANDROID_ID, passes it and the telephony ID to the SDK, then starts tracking with
 * AppBrandVersion.APPS_FLAYER_KEY. GetAppsFlyerNameChannel joins the app's unique-name resource
 * with an optional CHANNEL manifest value.
 */
package com.r777.rl.mobilebetting.logic;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.r777.rl.utility.RWrapper;

import org.json.JSONObject;

public class AppsFlyerObj {

    private final Context mAppContext;

    private static final Object mLock = new Object();
    private static AppsFlyerObj mInstance = null;

    private  Application _app=null;

    /**
     * AppManager sends these as ADX_MCD and ADX_DeviceID, so they stay empty strings until
     * SetSerial and startTracking fill them.
     */
    private  String _serial = "";
    private  String _android_id = "";

    private AppsFlyerObj(Context appContext) {
        this.mAppContext = appContext;

    }

    public static AppsFlyerObj getInstance(Context appContext) {
        synchronized (mLock) {
            if (mInstance == null) {
                mInstance = new AppsFlyerObj(appContext.getApplicationContext());
            }
            return mInstance;
        }
    }


    public void startTracking(Application app) {
        _app=app;
        setAndroidIdData();
        setImeiData();

        AppsFlyerLib.getInstance().startTracking(_app, AppBrandVersion.APPS_FLAYER_KEY);
    }


    private void setAndroidIdData() {

        // Needs _app from startTracking; while that field is still null, this line throws.
        String aAndroidId = Settings.Secure.getString(_app.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (aAndroidId != null) {
            SetAndroidId(aAndroidId);
            AppsFlyerLib.getInstance().setAndroidIdData(aAndroidId);
        }
    }

    public void setImeiData() {
        TelephonyManager telephonyManager = (TelephonyManager) _app.getSystemService(Context.TELEPHONY_SERVICE);
        String aImei = telephonyManager.getDeviceId();
        if (aImei != null) {
            AppsFlyerLib.getInstance().setImeiData(aImei);
        }
    }


    public void registerConversionListener(Context context, AppsFlyerConversionListener conversionDataListener) {
        AppsFlyerLib.getInstance().registerConversionListener(context, conversionDataListener);
    }

    public void SetSerial(JSONObject cdJson)
    {

        // Stores the entire JSON text, e.g. {"k":"v"}, rather than any single field.
        _serial = cdJson.toString();
    }

    public String GetSerial()
    {
        return _serial;
    }

    public String getAppsFlyerUID()
    {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(this.mAppContext.getApplicationContext());
    }



    public void SetAndroidId(String strId)
    {
        _android_id = strId;

    }

    public String GetDeviceId()
    {
        return  _android_id;
    }

    public String GetAppsFlyerNameChannel()
    {
        String strAppsFlyerChannel=null;

        try {
            ApplicationInfo ai = mAppContext.getPackageManager()
                    .getApplicationInfo(mAppContext.getPackageName(), PackageManager.GET_META_DATA);
            // CHANNEL is read from the application's manifest meta-data; when it is absent,
            // getString returns null and no suffix is added.
            strAppsFlyerChannel = ai.metaData.getString("CHANNEL");


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String strName = mAppContext.getString(RWrapper.string.App_Unique_NAme());
        if(strAppsFlyerChannel!=null) {
            // Name "Abc" with channel "store1" gives "Abc-store1"; if the package lookup fails,
            // the error is logged and the bare name is returned.
            strName = strName + "-" +  strAppsFlyerChannel;
        }
        return strName;


    }

}
