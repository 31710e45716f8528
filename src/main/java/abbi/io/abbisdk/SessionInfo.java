/*
 * Holds one process-wide record of device, app and session facts. The constructor reads them from
 * Android services, shared preferences and SDK storage, refresh reads the changeable ones again,
 * and buildPayload turns them into a JSON object. A user counts as new when a preferences file
 * named after the device's Android ID has no first-session id; that file also stores the user
 * creation time. App credentials are read from SDK storage at start and written back by
 * storeCredentials. restart discards the record, so the next getInstance builds a new one.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class SessionInfo {
    private static SessionInfo instance;

    // these values can be changed
    private volatile String userPdr = "NA";
    private double scale;
    private String sdkVersion = "-1";
    private String userClass = "-1";
    private Boolean gotFacebook = false;
    private Boolean gotTwitter = false;
    private String newUser = "false";
    private String pushEnabled = "false";
    private String timezone = "-1";
    private String network = "NA";
    private String ssid = JsonEscaper.escape("NA");
    private String segment = "NA";
    private String locationLat = "-1";
    private String locationLong = "-1";
    private String appKey = "-1";
    private String appSecret = "-1";
    /**
     * Holds an unparsed definition until setSessionConfig replaces it.
     */
    private AppDefinition sessionConfig = new AppDefinition();
    private String carrier;

    private String deviceId;
    private String deviceModel;
    private final String osVersion;
    private String appVersion;
    private String appName;
    private String locale;
    private String orientation;

    private final UserAttributes userAttributes = new UserAttributes();
    private long sessionStartMs = System.currentTimeMillis();
    private String sessionId;

    private long userCreatedMs;

    /**
     * A seconds value that callers supply through setViewStartSec; session resets and refresh set
     * it back to 0.
     */
    private int viewStartSec = 0;

    private SessionInfo(Context context) {
        deviceId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // The file name includes the Android ID, so the first-session record is kept per device
        // ID.
        SharedPreferences preferences = context.getSharedPreferences("abbi.io.app." + deviceId, Context.MODE_PRIVATE);

        sessionId = UUID.randomUUID().toString();
        // A fresh UUID never equals the fallback "blat", so the test amounts to the key being
        // absent; only the first start stores the id and the creation time.
        if (!preferences.contains("first_session_id") &&
                !sessionId.equals(preferences.getString("first_session_id", "blat"))) {
            // this is a new user
            newUser = "true";
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("first_session_id", sessionId);
            // These keys are read back by this exact text, here and in refreshSessionId, so
            // renaming one loses the stored value.
            edit.putLong("user_createion_ts", sessionStartMs);
            edit.apply();
            ABBI.setVariable(SdkConstants.STORAGE_PREFIX + ".user.creation_ts", sessionStartMs);
        }
        sdkVersion = "1.1.13";
        // apply updates the in-memory preferences at once, so a first start reads back its own
        // sessionStartMs.
        userCreatedMs = preferences.getLong("user_createion_ts", sessionStartMs);
        deviceModel = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        timezone = java.util.TimeZone.getDefault().getID();

        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception e) {
            // A failed package lookup sets this literal instead of leaving the version null.
            appVersion = "NO VERSION";
        }
        // The application label may be a string resource or a literal string.
        appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        locale = Locale.getDefault().toString();
        // Portrait maps to "PRT_REG"; landscape and undefined orientations both map to "LSL".
        orientation = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? "PRT_REG" : "LSL";

        // Without the network-state permission, network stays "NA" and ssid stays the escaped
        // "NA".
        refreshNetwork(context);
        pushEnabled = checkPushEnabled(context);

        loadAppCredentials();

        Logger.log("===== ABBI Start [" + sdkVersion +"] ===========", getClass().getName(), Log.INFO);
    }

    /**
     * Drops the session state, so the next getInstance reads it anew from ABBI's application.
     */
    static void restart() {
        instance = null;
    }

    public static SessionInfo getInstance() {
        if (instance == null) {
            // Built on the first call from ABBI's application context, and built again after
            // restart.
            instance = new SessionInfo(ABBI.getApp().getApplicationContext());
        }
        return instance;
    }

    private void refreshNetwork(Context context){
        if(DialogFactory.hasPermission(context,"android.permission.ACCESS_NETWORK_STATE")){
            readNetworkInfo(context);
        }
    }

    @SuppressLint("MissingPermission")
    private void readNetworkInfo(Context context) {
        try {
            ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connect.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    network = "WIFI";
                    String activeNetworkInfoExtraInfo = activeNetwork.getExtraInfo();
                    if (activeNetworkInfoExtraInfo != null) {
                        // The surrounding double quotes of the reported WiFi name are stripped and
                        // the rest is JSON-escaped; ssid is written only on WiFi and otherwise
                        // keeps its last value.
                        ssid = activeNetworkInfoExtraInfo.replaceAll("\"", "");
                        if (!TextUtils.isEmpty(ssid)) {
                            ssid = JsonEscaper.escape(ssid);
                        }
                    }

                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // Every mobile connection is labelled "3G"; other connection types leave
                    // network at its previous value.
                    network = "3G";
                }
            } else
                network = "NA";
        }
        catch(Exception e){
            Logger.log("Failed to Update Network State", SessionInfo.class.getName(), Log.ERROR);
        }
    }

    private String checkPushEnabled(Context context){
         // Returns one of three strings: "true" or "false" from NotificationUtils on API 19 and
         // above, and "unknown" below that.
         return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? (NotificationUtils.isPushEnabled(context) ? "true" : "false")  : "unknown";
    }

    private void loadAppCredentials() {
        Logger.log("initAppCredentials", getClass().getName(), Log.INFO);

        try {
            String appCredentialsKey = SdkConstants.STORAGE_PREFIX + ".app.credentials";
            Object object = SdkConstants.getStorage().getObject(appCredentialsKey);
            // The stored value is JSON text written by storeCredentials, so it is parsed from its
            // string form; a missing value fails on toString, and the catch leaves key and secret
            // at "-1".
            JSONObject appCredentials = new JSONObject(object.toString());
            if (appCredentials != null) {
                Logger.log("initAppCredentials - credentials found", getClass().getName(), Log.INFO);
                appKey = appCredentials.optString("key", "-1");
                appSecret = appCredentials.optString("secret", "-1");
            }
        } catch(Exception e){
            Logger.log("===== ABBI Start [" + sdkVersion +"] ===========", getClass().getName(), Log.INFO);
        }
    }
    // returns the session id, regenerating it when resetSession is set
    public String refreshSessionId(Context context, boolean resetSession) {

        SharedPreferences preferences = context.getSharedPreferences("abbi.io.app." + deviceId, Context.MODE_PRIVATE);

        // A reset also restarts the session-duration clock and the current view's start.
        if(resetSession) {

            sessionId = UUID.randomUUID().toString();
            sessionStartMs = System.currentTimeMillis();
            viewStartSec = 0;
        }

        // Same new-user test as in the constructor. A reset id does not make an existing user new,
        // because the stored key is already present. Unlike the constructor, this does not copy
        // the creation time through ABBI.setVariable.
        if (!preferences.contains("first_session_id") &&
                !sessionId.equals(preferences.getString("first_session_id", "blat"))) {
            // this is a new user
            newUser = "true";
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("first_session_id", sessionId);
            edit.putLong("user_createion_ts", sessionStartMs);
            edit.apply();
        }

        return sessionId;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public void setViewStartSec(int viewStartSec) {
        this.viewStartSec = viewStartSec;
    }

    public void setSessionConfig(AppDefinition sessionConfig) {
        this.sessionConfig = sessionConfig;
    }

    public void setUserClass(String userClass) {
        this.userClass = userClass;
    }

    public void storeCredentials(String appKey, String appSecret){
        // The fields are set before persisting, so they hold the new values even when the store
        // below fails.
        this.appKey = appKey;
        this.appSecret = appSecret;

        try {
            JSONObject appCredentials = new JSONObject();
            appCredentials.put("key", this.appKey);
            appCredentials.put("secret", this.appSecret);
            // Stored as JSON text under the key that loadAppCredentials reads on the next start.
            ABBI.setVariable(SdkConstants.STORAGE_PREFIX + ".app.credentials", appCredentials.toString());
        }
        catch(Exception e) {
            Logger.log("Failed to store credential", SessionInfo.class.getName(), Log.INFO);
        }
    }

    public UserAttributes getUserAttributes() {
        return userAttributes;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public JSONObject buildPayload(){
        JSONObject payload = new JSONObject();
        try {
            // uid and did both carry the Android ID.
            payload.put("uid", deviceId);
            payload.put("device_model", deviceModel);
            payload.put("system_name", "Android");
            payload.put("osid", osVersion);
            payload.put("did", deviceId);
            payload.put("appvid", appVersion);
            payload.put("appn", appName);
            payload.put("got_fb", gotFacebook);
            payload.put("got_twtr", gotTwitter);
            payload.put("dorien", orientation);
            payload.put("locale", locale);
            payload.put("sdk_ver", sdkVersion);
            payload.put("user_cls", userClass);
            payload.put("session_id", sessionId);
            payload.put("is_new_user", newUser);
            payload.put("is_push_enabled", pushEnabled);
            payload.put("user_creation_ts", ""+userCreatedMs);
            payload.put("api_ver",ApiConstants.API_VERSION);
            // Seconds as a decimal string, for example "12.5" at 12.5 s after the session started.
            payload.put("session_duration", String.valueOf(getSessionDurationSec()));

            payload.put("network", network);
            payload.put("ssid", getSsid());
            payload.put("timezone", timezone);

            payload.put("user_pdr", userPdr);

            payload.put("location_lat", locationLat);
            payload.put("location_long", locationLong);

        } catch (Exception e) {
            Logger.debug("parsing error. message: %s", e.getMessage());
            // Any failing put returns null instead of a partial payload, so callers must handle
            // null.
            payload = null;
        }
        return payload;
    }

    public void setUserPdr(String userPdr){
        this.userPdr = userPdr;
    }

    public double getSessionDurationSec(){
        // Divides by 1000.0 to keep fractions: a session started at 1000 ms and read at 13500 ms
        // gives 12.5.
        return (System.currentTimeMillis() - sessionStartMs) / 1000.0;
    }

    public int getViewStartSec(){
        return viewStartSec;
    }

    public long getUserAgeMs(){
        // Measured from the stored creation time, or from this process's session start when none
        // was stored.
        return System.currentTimeMillis() - userCreatedMs;
    }

    /**
     * Restarts the session and view clocks but keeps the current session id. Device state is
     * read again.
     */
    public void refresh(){
        Context context = ABBI.getApp().getApplicationContext();
        // appVersion, appName, credentials and newUser are not read again here.
        sessionStartMs = System.currentTimeMillis();
        viewStartSec = 0;
        locale = Locale.getDefault().toString();

        refreshNetwork(context);
        pushEnabled = checkPushEnabled(context);

        timezone = java.util.TimeZone.getDefault().getID();
        orientation = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? "PRT_REG" : "LSL";
    }

    public String getQuotedUserPdr(){
        // Wraps the value in single quotes, so the default gives 'NA'.
        return "'" + userPdr + "'";
    }

    public double getScale() {
        return scale;
    }

    public String getAppName() {
        return appName;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getNewUser() {
        return newUser;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getNetwork() {
        return network;
    }

    public String getSsid() {
        return ssid;
    }

    public String getQuotedSegment(){
        return "'" + segment + "'";
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public AppDefinition getSessionConfig(){
        return sessionConfig;
    }

    public long getSessionStartMs(){
        return sessionStartMs;
    }
}
