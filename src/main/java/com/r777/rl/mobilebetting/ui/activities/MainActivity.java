/*
 * Hosts the site in a WebView and acts as the native side of its JavaScript bridges. onCreate
 * shows the splash, sets up the WebView, registers three bridge objects that post messages to
 * _handler, starts attribution tracking and a location lookup, then loads the site if online.
 * _handler runs on the main thread, so OnJsMessage handles each bridge request there, chosen by
 * the code in arg1 with the payload in obj. Answers go back through CallPage, which calls a named
 * page function by a javascript: URL. The geo timeout is a delayed message the activity sends
 * itself, cancelled when a geolocation result arrives.
 */
package com.r777.rl.mobilebetting.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.appsflyer.AppsFlyerConversionListener;
import com.r777.rl.R;
import com.r777.rl.mobilebetting.WebWrapperApp;
import com.r777.rl.mobilebetting.logic.AppManager;
import com.r777.rl.mobilebetting.logic.AppVersion;
import com.r777.rl.mobilebetting.logic.AppsFlyerObj;
import com.r777.rl.mobilebetting.logic.AppsFlyerExtension;
import com.r777.rl.mobilebetting.logic.Brand;
import com.r777.rl.mobilebetting.logic.Defines;
import com.r777.rl.mobilebetting.logic.GameWebView;
import com.r777.rl.mobilebetting.logic.GeoCompliyObj;
import com.r777.rl.mobilebetting.logic.MyWebView;
import com.r777.rl.mobilebetting.logic.ReleaseMode;
import com.r777.rl.mobilebetting.logic.Storage;
import com.r777.rl.mobilebetting.network.JS.JSInterface;
import com.r777.rl.mobilebetting.ui.utils.DialogUtils;
import com.urbanairship.UAirship;
import com.velvetec.client.VelveTecClientException;

import abbi.io.abbisdk.WebViewsManager;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * The launcher screen: a splash over the site's WebView, the page's JavaScript bridges, and the Handler
 * that carries out what the bridges ask for.
 */
public class MainActivity extends Activity
{
    public MyWebView            _webView            = null;
    /**
     * Stays null unless AppVersion.SECOND_WEB_VIEW is set.
     */
    private GameWebView         _gameWebView        = null;
    private GeoCompliyObj       _geoCompliy         = null;
    private View                _splashLayout       = null;
    /**
     * Starts unknown; the location callback replaces it with a country code, or GPS_DISABLED when
     * GPS is off, and getCountryCode returns it.
     */
    private String              _countryCode        = Defines.UNKNOWN_COUNTRY;
    /**
     * Gates the page's geo timeout call; ON_ENABLE_GT_EVENTS sets it, with any value other than
     * "0" enabling.
     */
    private boolean             _bGtEventsEnabled   = false;

    /**
     * Bound to the main looper because JavaScript interface methods run on a WebView background
     * thread, while the WebView itself must be touched on the UI thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Dispatches on arg1, not msg.what; a null obj becomes the empty string so every case
            // can call string methods on it.
            OnJsMessage(msg.arg1, msg.obj == null ? "" : msg.obj.toString());
        }
    };

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Looked up before ShowSplash, which sets its background.
        _splashLayout = findViewById(R.id.splash_layout);
        ShowSplash(getResources().getConfiguration());

        _webView = findViewById(R.id.WebView);
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setDomStorageEnabled(true);
        _webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                Log.i(Defines.NET_TAG, "error " + errorCode + " " + failingUrl);
                // Any load error shows a retry alert whose button reloads the whole site, POST
                // data included.
                DialogUtils.buildNetworkErrorAlert(MainActivity.this, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        LoadSite();
                    }
                }).show();
            }
        });
        // All three bridges share _handler, so their requests meet in OnJsMessage; the page
        // reaches them under these names.
        _webView.addJavascriptInterface(new JavaScriptInterface(_handler), Defines.JS_TAG);
        _webView.addJavascriptInterface(new JSInterface(this, _handler), "JSInterface");
        _webView.addJavascriptInterface(AppsFlyerExtension.getInstance(this).new AppsFlyerJSInterface(),
                AppsFlyerExtension.AppsFlyerJSInterface.JS_NAME);
        // The activity is passed in a WeakReference, so the manager's hold alone does not keep it
        // alive.
        WebViewsManager.getInstance().registerWebView(new WeakReference(this), _webView);
        if (AppVersion.SECOND_WEB_VIEW)
            _gameWebView = new GameWebView(this);

        AppsFlyerObj appsFlyer = AppsFlyerObj.getInstance(this);
        // startTracking needs the application and hands the device ids over before tracking
        // starts.
        appsFlyer.startTracking(getApplication());
        appsFlyer.registerConversionListener(this, new AppsFlyerConversionListener()
        {
            public void onInstallConversionDataLoaded(Map<String, String> conversionData)
            {
                // Stored as JSON text; the page reads it later through ON_GET_SERIAL, which
                // returns an empty string if no data has arrived yet.
                AppsFlyerObj.getInstance(MainActivity.this).SetSerial(new JSONObject(conversionData));
            }

            public void onInstallConversionFailure(String errorMessage)
            {
                Log.i(Defines.APPS_FLAYER, errorMessage);
            }

            public void onAppOpenAttribution(Map<String, String> attributionData)
            {
            }

            public void onAttributionFailure(String errorMessage)
            {
                Log.i(Defines.APPS_FLAYER, errorMessage);
            }
        });
        WebWrapperApp.SetMainActivity(this);

        AppManager.getInstance().getLocation(this, new AppManager.LocationCallback()
        {
            public void gotLocation(Location location)
            {
                String code = AppManager.getInstance().getCountryCodeFromLocation(MainActivity.this, location);
                // A null code falls back to UNKNOWN_COUNTRY.
                _countryCode = code == null ? Defines.UNKNOWN_COUNTRY : code;
            }

            public void GPSoffline()
            {
                _countryCode = Defines.GPS_DISABLED;
            }
        });

        // Offline, nothing is loaded and only an alert is shown.
        if (AppManager.getInstance().isNetworkConnected(this))
            LoadSite();
        else
            DialogUtils.buildAlertMessageNoInternet(this).show();
    }

    private void LoadSite()
    {
        // A URL saved by ON_UPDATE_WEB_URL takes precedence; an empty value means none is saved,
        // so the built-in root for the release mode is used.
        String url = new Storage(this).GetVal(Storage.URL_KEY);
        if (url.length() == 0)
            url = getString(ReleaseMode.IsReleaseModeGib() ? R.string.Root_Url_Gib : R.string.Root_Url);
        LoadUrl(url);
    }

    private void LoadUrl(String url)
    {
        String push = WebWrapperApp.GetPushParams();
        // Empty push params mean the launch did not come from a push, so NOT_PUSH_SOURCE is sent
        // in their place.
        if (push.length() == 0)
            push = Integer.toString(Defines.NOT_PUSH_SOURCE);
        String postData = AppManager.getInstance().populatePostParams(this, push);
        // postUrl loads the page by POST with the populated parameters as the body; getBytes uses
        // the platform charset, UTF-8 on Android.
        _webView.postUrl(url, postData.getBytes());
    }

    private void CallPage(String function, String args)
    {
        // args must already be valid JavaScript, which is why string answers go through
        // JSONObject.quote, e.g. CallPage("onIsConnectedComplete", "true") runs
        // onIsConnectedComplete(true).
        _webView.loadUrl("javascript:" + function + "(" + args + ")");
    }

    private void OnJsMessage(int code, String value)
    {
        Log.i(Defines.JS_MSG, "message " + code);
        switch (code)
        {
            case Defines.ON_OPEN_EXTERNAL_LINK:
                // JSInterface sends its page answers under this code too.
                if (value.startsWith("javascript:"))
                    _webView.loadUrl(value);
                else
                    DialogUtils.OpenExternalLink(this, value);
                break;
            case Defines.ON_WEB_APP_READY:
                _splashLayout.setVisibility(View.GONE);
                break;
            case Defines.ON_CHECK_GEO_TIMEOUT:
                // Removing the pending message first keeps a single timer. The value is seconds,
                // so "30" schedules it 30000 ms later, and a non-numeric value throws
                // NumberFormatException. Both what and arg1 are set, because removeMessages
                // matches what while handleMessage reads arg1.
                _handler.removeMessages(Defines.ON_CHECK_GEO_COMPLIY_TIME);
                Message timeout = _handler.obtainMessage(Defines.ON_CHECK_GEO_COMPLIY_TIME);
                timeout.arg1 = Defines.ON_CHECK_GEO_COMPLIY_TIME;
                _handler.sendMessageDelayed(timeout, Integer.parseInt(value) * 1000L);
                break;
            case Defines.ON_CHECK_GEO_COMPLIY_TIME:
                // The timer can fire while events are disabled only if it was armed earlier; then
                // it is ignored.
                if (_bGtEventsEnabled)
                    CallPage("onCheckGeoTimeOut", "");
                break;
            case Defines.ON_SVS_RESULT:
            {
                // The -1 limit keeps trailing empty fields so the indexes stay fixed; "0" in the
                // first field means pass and shows nothing, otherwise fields 1 to 3 fill the
                // popup.
                String[] data = value.split(JavaScriptInterface.DEL, -1);
                if (!"0".equals(data[0]))
                    DialogUtils.buildAlertPopUp(this, data[1], data[2], data[3]).show();
                break;
            }
            case Defines.ON_ENABLE_GT_EVENTS:
                _bGtEventsEnabled = !"0".equals(value);
                // Disabling also cancels any pending timeout.
                if (!_bGtEventsEnabled)
                    _handler.removeMessages(Defines.ON_CHECK_GEO_COMPLIY_TIME);
                break;
            case Defines.ON_START_SVS_CHECK:
                // quote turns the digest into a JavaScript string literal.
                CallPage("onStartSvsCheckComplete", JSONObject.quote(WebWrapperApp.GetSVS()));
                break;
            case Defines.ON_CLOSE_APP:
                // The activity is finished before AppManager is asked to exit the app.
                finish();
                AppManager.getInstance().exitApp();
                break;
            case Defines.ON_Is_CONNECTED:
                CallPage("onIsConnectedComplete", Boolean.toString(AppManager.getInstance().isNetworkConnected(this)));
                break;
            case Defines.ON_GET_SCREEN_SIZE:
            {
                // Sends two numeric arguments, e.g. onGetScreenSizeComplete(1080,1920), from the
                // resources' display metrics rather than the real metrics that
                // ViewUtils.getScreenSize uses.
                DisplayMetrics dm = getResources().getDisplayMetrics();
                CallPage("onGetScreenSizeComplete", dm.widthPixels + "," + dm.heightPixels);
                break;
            }
            case Defines.ON_OPEN_TEST_URL:
                // A test URL is loaded, with the same POST data, only when
                // Brand.IsTestEnable(true) allows it.
                if (Brand.IsTestEnable(true))
                    LoadUrl(value);
                break;
            case Defines.ON_GET_INFO_FOR_WEB:
                CallPage("onGetInfoForWebComplete", AppManager.getInstance().populateGetInfoParams(this));
                break;
            case Defines.ON_OPEN_MAIL:
                // The value is the bare address; the mailto scheme is added here.
                DialogUtils.OpenExternalLink(this, "mailto:" + value);
                break;
            case Defines.ON_SET_PUSH_N_TAG:
                setPushNotificationTag(value);
                break;
            case Defines.ON_CHECK_GEO_COMPLIY:
            case Defines.ON_CHECK_GEO_COMPLIY_OLD:
            {
                // userId, reason, license, sessionKey and, for ON_CHECK_GEO_COMPLIY, the phone number.
                String[] data = value.split(JavaScriptInterface.DEL, -1);
                // Created on the first check and reused afterwards.
                if (_geoCompliy == null)
                    _geoCompliy = new GeoCompliyObj(this);
                try
                {
                    // Arguments go in a different order from the payload: license, userId, phone
                    // or null, reason, sessionKey; a four-field ON_CHECK_GEO_COMPLIY_OLD payload
                    // passes a null phone.
                    _geoCompliy.triggerGeolocation(this, data[2], data[0], data.length > 4 ? data[4] : null, data[1], data[3]);
                }
                catch (VelveTecClientException e)
                {
                    // A failure thrown at once is reported the same way as a later one, which also
                    // cancels the timeout.
                    onGeolocationFailed(e.getCode(), e.getMessage());
                }
                break;
            }
            case Defines.ON_UPDATE_WEB_URL:
                // Saved before reloading, so LoadSite and later launches use the new URL.
                new Storage(this).SetVal(Storage.URL_KEY, value);
                LoadSite();
                break;
            case Defines.ON_GET_SERIAL:
                CallPage("onGetSerialComplete", JSONObject.quote(AppsFlyerObj.getInstance(this).GetSerial()));
                break;
            case Defines.ON_GET_CLIENT_VER:
                CallPage("onGetClientVerComplete", JSONObject.quote(WebWrapperApp.getClientVersion()));
                break;
            case Defines.ON_SHOW_TEST:
                if (Brand.IsTestEnable(true))
                    DialogUtils.buildAlertPopUpTest(this, getString(R.string.app_name), value).show();
                break;
            case Defines.ON_2_WEBVIEW_NAVIGATE:
                // Forwards the URL to the second web view.
                _gameWebView.Navigate(value);
                break;
            case Defines.ON_2_WEBVIEW_SHOW:
            {
                String[] data = value.split(JavaScriptInterface.DEL, -1);
                // Fields parse as three integers and a float, e.g. 10, 20, 300 and 0.5; a
                // malformed field throws.
                _gameWebView.Show(Integer.parseInt(data[0]), Integer.parseInt(data[1]), Integer.parseInt(data[2]),
                        Float.parseFloat(data[3]));
                break;
            }
            case Defines.ON_2_WEBVIEW_CLOSE:
                _gameWebView.Close();
                break;
        }
    }

    public void setPushNotificationTag(String tag)
    {
        // Adds the tag to the existing push tags; apply commits the edit.
        UAirship.shared().getPushManager().editTags().addTag(tag).apply();
    }

    public void onGeolocationAvailable(String data)
    {
        // Cancels the pending timeout so the page does not also get onCheckGeoTimeOut.
        _handler.removeMessages(Defines.ON_CHECK_GEO_COMPLIY_TIME);
        CallPage("onGeolocationAvailable", JSONObject.quote(data));
    }

    public void onGeolocationFailed(com.velvetec.client.Error error, String message)
    {
        _handler.removeMessages(Defines.ON_CHECK_GEO_COMPLIY_TIME);
        // The page gets the code as a number and the message as a quoted string, e.g.
        // onGeolocationFailed(3,"text").
        CallPage("onGeolocationFailed", error.getCode() + "," + JSONObject.quote(message));
    }

    public void Vibrate(long milliseconds)
    {
        // Vibrates only when the brand enables it.
        if (Brand.VIBRATE_ENABLE)
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
    }

    public String getCountryCode()
    {
        return _countryCode;
    }

    public void OnSecondWebCall(String url)
    {
        // The URL is quoted into a JavaScript string argument.
        CallPage("onSecondWebCall", JSONObject.quote(url));
    }

    private void ShowSplash(Configuration config)
    {
        // Any orientation other than landscape, including undefined, counts as portrait.
        boolean portrait = config.orientation != Configuration.ORIENTATION_LANDSCAPE;
        _splashLayout.setBackgroundResource(portrait ? R.drawable.portrait : R.drawable.landscape);
        // In onCreate this runs before _gameWebView is built, so the null check skips it there.
        if (_gameWebView != null)
            _gameWebView.OnControlOrientation(portrait);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Picks the splash image for the new orientation and passes it on to the second web view.
        ShowSplash(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_settings)
        {
            // Opens the device's system settings screen.
            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
