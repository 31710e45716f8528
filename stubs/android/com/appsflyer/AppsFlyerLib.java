// Stand-in for the AppsFlyer attribution client (not available here): only the members the app calls.
// It keeps what it is given (key, ids, events, settings, listeners) so that it can be read back, and sends
// nothing anywhere. The device's attribution id is made once, as the client makes its own.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public final Map<String, Object> settings = new HashMap<>();
    public final List<Map.Entry<String, Map<String, Object>>> events = new ArrayList<>();
    public AppsFlyerConversionListener conversionListener;
    public AppsFlyerInAppPurchaseValidatorListener validatorListener;
    private String appsFlyerUID;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /**
     * Only the key is kept and the application is ignored, while the real AppsFlyer client uses
     * the application to begin tracking the app's launches.
     */
    public void startTracking(Application application, String devKey) {
        settings.put("devKey", devKey);
    }

    public void setAndroidIdData(String androidId) {
        settings.put("androidId", androidId);
    }

    public void setImeiData(String imei) {
        settings.put("imei", imei);
    }

    public void setCollectIMEI(boolean collect) {
        settings.put("collectIMEI", collect);
    }

    public void setCollectAndroidID(boolean collect) {
        settings.put("collectAndroidID", collect);
    }

    public void setCurrencyCode(String currencyCode) {
        settings.put("currencyCode", currencyCode);
    }

    public void setCustomerUserId(String id) {
        settings.put("customerUserId", id);
    }

    public void setDeviceTrackingDisabled(boolean disabled) {
        settings.put("deviceTrackingDisabled", disabled);
    }

    public void setGCMProjectNumber(String id) {
        settings.put("gcmProjectNumber", id);
    }

    public void sendDeepLinkData(Activity activity) {
        settings.put("deepLinkData", activity.getIntent().getDataString());
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new HashMap.SimpleEntry<>(eventName, eventValues));
    }

    public synchronized String getAppsFlyerUID(Context context) {
        if (appsFlyerUID == null) {
            appsFlyerUID = System.currentTimeMillis() + "-" + UUID.randomUUID().getMostSignificantBits();
        }
        return appsFlyerUID;
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        validatorListener = listener;
    }
}
