/*
 * Wraps the AppsFlyer SDK behind one lazily created, lock-guarded instance that keeps the
 * application context. Each Java method forwards to AppsFlyerLib.getInstance(). startTracking
 * first feeds the SDK the device's ANDROID_ID and telephony ID when they are available, then
 * starts it with the given key. The inner AppsFlyerJSInterface exposes a subset of these calls to
 * page JavaScript, turning a JSON string of event values into a map before tracking and showing
 * toasts with the stored context.
 */
package com.r777.rl.mobilebetting.logic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extension class for AppsFlyer SDK.
 * implements singleton pattern.
 */
public class AppsFlyerExtension {

    private static final String LOG_TAG = "[Native][AF]";
    /**
     * Always the application context, because getInstance converts whatever it receives; this
     * keeps the singleton from holding on to an activity.
     */
    private final Context mAppContext;

    private static final Object mLock = new Object();
    private static AppsFlyerExtension mInstance = null;

    private AppsFlyerExtension(Context appContext) {
        this.mAppContext = appContext;
    }

    public static AppsFlyerExtension getInstance(Context appContext) {
        // The lock makes concurrent first calls build a single instance; the context passed on any
        // later call is ignored.
        synchronized (mLock) {
            if (mInstance == null) {
                mInstance = new AppsFlyerExtension(appContext.getApplicationContext());
            }
            return mInstance;
        }
    }

    public class AppsFlyerJSInterface {
        /**
         * Native object name - ref by JS
         */
        public static final String JS_NAME = "AppsFlyerExt";

        @JavascriptInterface
        public void trackEvent(String eventName, String eventValues) {

            Map<String, Object> eventValuesMap = new HashMap<String, Object>();

            try {
                // eventValues must be a JSON object, and every value is read with getString, so
                // {"amount":5} becomes amount -> "5" and a nested object becomes its JSON text.
                JSONObject jObject = new JSONObject(eventValues);
                Iterator<?> keys = jObject.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = jObject.getString(key);
                    eventValuesMap.put(key, value);
                }
                // Tracking happens only after the whole object has parsed; malformed JSON is
                // logged and the event is dropped.
                AppsFlyerExtension.this.trackEvent(eventName, eventValuesMap);

            } catch (JSONException e) {
                Log.e(LOG_TAG, " trackEvent - JSON Parser - Error parsing data " + e.toString());
            }
        }

        @JavascriptInterface
        public void setCurrencyCode(String currencyCode) {
            AppsFlyerExtension.this.setCurrencyCode(currencyCode);
        }

        @JavascriptInterface
        public String getAppsFlyerUID() {
            return AppsFlyerExtension.this.getAppsFlyerUID();
        }

        @JavascriptInterface
        public void setCustomerUserId(String id) {
            AppsFlyerExtension.this.setCustomerUserId(id);
        }

        @JavascriptInterface
        public void setDeviceTrackingDisabled(boolean isDisabled) {
            AppsFlyerExtension.this.setDeviceTrackingDisabled(isDisabled);
        }

        @JavascriptInterface
        public void setImeiData(String aImei) {
            AppsFlyerExtension.this.setImeiData(aImei);
        }

        @JavascriptInterface
        public void setAndroidIdData(String aAndroidId) {
            AppsFlyerExtension.this.setAndroidIdData(aAndroidId);
        }



        @JavascriptInterface
        public void showToast(String toastMessage) {
            // Uses the stored application context because this interface has no activity; the
            // toast shows for the long duration.
            Toast.makeText(mAppContext, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    private AppsFlyerJSInterface mJSInterface;

    public static final String JS_API_ON_INSTALL_CONVERSION_DATA_LOADED = "onInstallConversionDataLoaded";
    public static final String JS_API_ON_INSTALL_CONVERSION_FAILURE = "onInstallConversionFailure";
    public static final String JS_API_ON_APP_OPEN_ATTRIBUTION = "onAppOpenAttribution";
    public static final String JS_API_ON_ATTRIBUTION_FAILURE = "onAttributionFailure";


    public void setCollectIMEI(boolean isCollect) {
        AppsFlyerLib.getInstance().setCollectIMEI(isCollect);
    }

    public void setCollectAndroidID(boolean isCollect) {
        AppsFlyerLib.getInstance().setCollectAndroidID(isCollect);
    }

    public void startTracking(Application application, String devKey) {


        // Both IDs are handed to the SDK before startTracking, so they are already set when
        // tracking begins; each is skipped when null.
        String deviceAndroidId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceImei = telephonyManager.getDeviceId();
        if (deviceAndroidId != null) {
            setAndroidIdData(deviceAndroidId);
        }
        if (deviceImei != null) {
            setImeiData(deviceImei);
        }




        AppsFlyerLib.getInstance().startTracking(application, devKey);
    }

    public void trackEvent(String eventName, Map<String, Object> eventValues) {
        // Events are always reported against the stored application context, whichever component
        // calls in.
        AppsFlyerLib.getInstance().trackEvent(mAppContext, eventName, eventValues);
    }

    public void setCurrencyCode(String currencyCode) {
        AppsFlyerLib.getInstance().setCurrencyCode(currencyCode);
    }

    public String getAppsFlyerUID() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(mAppContext);
    }


    public void setCustomerUserId(String id) {
        AppsFlyerLib.getInstance().setCustomerUserId(id);
    }

    public void setDeviceTrackingDisabled(boolean isDisabled) {
        AppsFlyerLib.getInstance().setDeviceTrackingDisabled(isDisabled);
    }

    public void setGCMProjectNumber(String id) {
        AppsFlyerLib.getInstance().setGCMProjectNumber(id);
    }


    public void setImeiData(String aImei) {
        AppsFlyerLib.getInstance().setImeiData(aImei);
    }

    public void setAndroidIdData(String aAndroidId) {
        AppsFlyerLib.getInstance().setAndroidIdData(aAndroidId);
    }

    public void sendDeepLinkData(Activity activity) {
        AppsFlyerLib.getInstance().sendDeepLinkData(activity);
    }



    public void registerConversionListener(Context context, AppsFlyerConversionListener conversionDataListener) {
        AppsFlyerLib.getInstance().registerConversionListener(context, conversionDataListener);
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener validationListener) {
        AppsFlyerLib.getInstance().registerValidatorListener(context, validationListener);
    }

}
