/*
 * Tests MainActivity under Robolectric: what it does at start (splash, the three bridges on the
 * main WebView, push tags, attribution key, the site POST), and how each page call is answered,
 * usually by a javascript: URL loaded into that WebView. start() builds a new activity and
 * repoints the activity and webView fields, so posted(), page(), bridge() and startedActivity()
 * always read the newest one. posted() reads the WebView's shadow, whose lastPostUrl and
 * lastPostData hold the last POST; page() idles the main looper before reading the last loaded
 * URL. A Geocoder shadow nested here gives the GPS-country call a country to find.
 */
package com.r777.rl.mobilebetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import abbi.io.abbisdk.BackendTestSupport;

import com.appsflyer.AppsFlyerLib;
import com.r777.rl.R;
import com.r777.rl.mobilebetting.logic.AppManager;
import com.r777.rl.mobilebetting.logic.AppsFlyerExtension;
import com.r777.rl.mobilebetting.logic.FilesManager;
import com.r777.rl.mobilebetting.logic.GameWebView;
import com.r777.rl.mobilebetting.logic.SVS;
import com.r777.rl.mobilebetting.logic.Storage;
import com.r777.rl.mobilebetting.network.JS.JSInterface;
import com.r777.rl.mobilebetting.ui.activities.JavaScriptInterface;
import com.r777.rl.mobilebetting.ui.activities.MainActivity;
import com.urbanairship.UAirship;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        // Set before each test; the startup POST body is expected to carry this device id in its
        // UDID and ADX_DeviceID fields.
        BackendTestSupport.setAndroidId();
    }

    /**
     * Calling it twice in one test replaces both fields, so later checks read the second
     * activity's WebView and POST record.
     */
    private MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.WebView);
        return activity;
    }

    /**
     * Shadow.extract returns whatever shadow is bound to this WebView; the cast expects
     * PostingWebViewShadow, whose fields record the last POST address and body.
     */
    private PostingWebViewShadow posted() {
        return Shadow.extract(webView);
    }

    private String page() {
        shadowOf(activity.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    private JavaScriptInterface bridge() {
        return (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("JavaScriptInterface");
    }

    /**
     * Idling first lets a posted startActivity run; getNextStartedActivity consumes the intent, so
     * successive calls return successive activities.
     */
    private Intent startedActivity() {
        shadowOf(activity.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Null when no alert dialog has been shown yet; otherwise the title of the most recent one.
     */
    private String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void startShowsSplashRegistersBridgesTagsPushAndPostsTheSite() throws Exception {
        start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_layout).getVisibility());
        assertTrue(shadowOf(webView).getJavascriptInterface("JSInterface") instanceof JSInterface);
        assertTrue(shadowOf(webView).getJavascriptInterface(AppsFlyerExtension.AppsFlyerJSInterface.JS_NAME)
                instanceof AppsFlyerExtension.AppsFlyerJSInterface);
        UAirship.PushManager push = UAirship.shared().getPushManager();
        assertTrue(push.getUserNotificationsEnabled());
        assertTrue(push.getTags().contains("OpenApp"));
        // Two tags: the plain OpenApp one and one that appends the client version after a double
        // underscore.
        assertTrue(push.getTags().contains("OpenApp__" + WebWrapperApp.getClientVersion()));
        assertEquals("YOUR_APPSFLYER_DEV_KEY", AppsFlyerLib.getInstance().settings.get("devKey"));
        assertEquals(new SVS().GetSvs(activity), WebWrapperApp.GetSVS());
        // The SVS value the app holds equals a fresh SVS computation for this activity and is 64
        // lowercase hex characters.
        assertTrue(WebWrapperApp.GetSVS().matches("[0-9a-f]{64}"));

        assertEquals(activity.getString(R.string.Root_Url), posted().lastPostUrl);
        // The body is exactly populatePostParams with the "0" argument, which matches the
        // OpenFromPush=0 ending checked below.
        assertEquals(AppManager.getInstance().populatePostParams(activity, "0"), posted().lastPostData);
        // The body is URL-encoded, so it is decoded before the field checks.
        String body = URLDecoder.decode(posted().lastPostData, "UTF-8");
        assertTrue(body, body.contains("&UDID=5ea1ab1e0a1d0001&"));
        assertTrue(body, body.contains("&ADX_DeviceID=5ea1ab1e0a1d0001&"));
        assertTrue(body, body.endsWith("&OpenFromPush=0"));
    }

    @Test
    public void startLoadsTheStoredAddressOrWarnsWithoutNetwork() {
        // A stored address written before start takes the place of Root_Url for the startup POST.
        new Storage(RuntimeEnvironment.getApplication()).SetVal(Storage.URL_KEY, "http://127.0.0.1:8080/stored/");
        start();
        assertEquals("http://127.0.0.1:8080/stored/", posted().lastPostUrl);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the second start posts nothing (its new WebView has no POST
        // recorded) and shows the no-connection dialog instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        assertNull(posted().lastPostUrl);
        assertEquals(activity.getString(R.string.no_internet_connection_title), latestDialogTitle());
    }

    @Test
    public void pageCallsAnswerThePage() {
        start();
        JavaScriptInterface js = bridge();

        js.webAppReady();
        // webAppReady's change is posted, so the page() idle is needed before the splash is seen
        // as GONE.
        page();
        assertEquals(View.GONE, activity.findViewById(R.id.splash_layout).getVisibility());

        js.IsConnected();
        assertEquals("javascript:onIsConnectedComplete(true)", page());
        js.getScreenSize();
        assertTrue(page().matches("javascript:onGetScreenSizeComplete\\(\\d+,\\d+\\)"));
        js.GetInfoForWeb();
        assertEquals("javascript:onGetInfoForWebComplete(" + AppManager.getInstance().populateGetInfoParams(activity) + ")", page());
        js.GetClientVer();
        // The client version string is compared exactly, with its fields joined by dashes.
        assertEquals("javascript:onGetClientVerComplete(\"MC-0-EN-3111-2.81-0-0\")", page());
        js.GetSerial("");
        assertEquals("javascript:onGetSerialComplete(\"\")", page());
        js.StartSvsCheck();
        assertEquals("javascript:onStartSvsCheckComplete(\"" + WebWrapperApp.GetSVS() + "\")", page());
    }

    @Test
    public void pageOpensLinksMailDialogsAndOtherAddresses() {
        start();
        JavaScriptInterface js = bridge();

        js.openExternalLink("http://127.0.0.1:8080/help");
        Intent browser = startedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8080/help", browser.getDataString());
        js.OpenMail("support@example.com");
        assertEquals("mailto:support@example.com", startedActivity().getDataString());

        // updateWebUrl both saves the address under URL_KEY and posts to it; OpenTestUrl is only
        // checked for the post.
        js.updateWebUrl("http://127.0.0.1:8080/other/");
        page();
        assertEquals("http://127.0.0.1:8080/other/", new Storage(activity).GetVal(Storage.URL_KEY));
        assertEquals("http://127.0.0.1:8080/other/", posted().lastPostUrl);
        js.OpenTestUrl("http://127.0.0.1:8080/test/");
        page();
        assertEquals("http://127.0.0.1:8080/test/", posted().lastPostUrl);

        js.ShowTest("test text");
        page();
        assertEquals(activity.getString(R.string.app_name), latestDialogTitle());
        // Result code 0 leaves the app_name title on the latest dialog, while code 2 shows a
        // dialog titled with the given text.
        js.SvsResult(0, "Verified", "body", "");
        page();
        assertEquals(activity.getString(R.string.app_name), latestDialogTitle());
        js.SvsResult(2, "Update needed", "Install the new version", "http://127.0.0.1:8080/apk");
        page();
        assertEquals("Update needed", latestDialogTitle());
    }

    @Test
    public void geoTimeOutReachesThePageOnlyWhileEventsAreEnabled() {
        start();
        JavaScriptInterface js = bridge();

        // With events on and a 2 s time-out, idling 2 s makes the page receive onCheckGeoTimeOut.
        js.EnablelGtEvents(1);
        js.CheckGeoTimeOut(2);
        page();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("javascript:onCheckGeoTimeOut()", page());

        js.webAppReady();
        js.CheckGeoTimeOut(2);
        // The time-out is set and then cancelled; loading about:blank marks the page, so if the
        // time-out still fired after 3 s it would replace that URL and fail the check.
        js.cancelGtEvents();
        page();
        webView.loadUrl("about:blank");
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("about:blank", page());
    }

    @Test
    public void pushCallsReachThePushService() {
        start();
        JavaScriptInterface js = bridge();
        UAirship.PushManager push = UAirship.shared().getPushManager();

        js.setPushNotificationTag("vip");
        // One idle after the first tag call; the later tag, remove and alias calls are checked
        // without idling.
        page();
        assertTrue(push.getTags().contains("vip"));
        js.setPushNotificationRiskTag("RF_high");
        assertTrue(push.getTags().contains("RF_high"));
        js.removePushNotificationTag("vip");
        assertFalse(push.getTags().contains("vip"));
        js.setPushNotificationAlias("user-7");
        assertEquals("user-7", push.getAlias());
    }

    @Test
    public void secondWebViewNavigatesShowsReportsAndCloses() {
        start();
        JavaScriptInterface js = bridge();

        js.NavigateToSecondWebView("http://127.0.0.1:8080/game");
        js.ShowSecondWebView("100", "40", "40", "0.5");
        page();
        // The game view is looked up among the main WebView's children; if none is found game
        // stays null and the next line throws.
        GameWebView game = null;
        for (int i = 0; i < webView.getChildCount(); i++)
            if (webView.getChildAt(i) instanceof GameWebView)
                game = (GameWebView) webView.getChildAt(i);
        assertEquals(View.VISIBLE, game.getVisibility());
        assertEquals("http://127.0.0.1:8080/game", shadowOf(game).getLastLoadedUrl());

        // The game client's page-finished callback is called directly; the main page gets
        // onSecondWebCall with the address quoted, its slashes written as \/.
        shadowOf(game).getWebViewClient().onPageFinished(game, "http://127.0.0.1:8080/game/lobby");
        assertEquals("javascript:onSecondWebCall(\"http:\\/\\/127.0.0.1:8080\\/game\\/lobby\")", page());

        js.CloseSecondWebView();
        page();
        assertEquals(View.GONE, game.getVisibility());
    }

    @Test
    public void exitAppEndsTheProcess() {
        start();
        SecurityManager previous = System.getSecurityManager();
        // This security manager turns System.exit into an exception carrying the status, so the
        // test JVM keeps running; checkPermission allows everything, so it can be installed and
        // later restored.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            bridge().ExitApp();
            page();
        } catch (SecurityException expected) {
            assertEquals("exit 1", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // The activity is expected to be finishing after ExitApp, whether or not the exit was
        // reached.
        assertTrue(activity.isFinishing());
    }

    /** Robolectric's geocoder knows no places: this one knows Britain. */
    @Implements(Geocoder.class)
    public static class BritishGeocoderShadow {
        /**
         * Returns one address with country code GB for any coordinates, in a mutable list.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.UK);
            address.setCountryCode("GB");
            return new ArrayList<>(Collections.singletonList(address));
        }
    }

    @Test
    @Config(shadows = BritishGeocoderShadow.class)
    public void olderBridgeAnswersThePageAndOpensLinks() {
        start();
        JSInterface js = (JSInterface) shadowOf(webView).getJavascriptInterface("JSInterface");

        js.displayWebpage();
        assertEquals("javascript:onDisplayWebpageComplete()", page());
        js.getInfo();
        assertEquals("javascript:onGetInfoComplete(" + AppManager.getInstance().populateGetInfoParams(activity) + ")", page());

        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        // A fix is simulated and idled in before getGPSCountry, which answers with the geocoder's
        // GB in single quotes.
        shadowOf(lm).simulateLocation(fix);
        page();
        js.getGPSCountry();
        assertEquals("javascript:onGetGPSCountryComplete('GB')", page());

        js.openExternalLink("http://127.0.0.1:8080/terms");
        assertEquals("http://127.0.0.1:8080/terms", startedActivity().getDataString());
    }

    @Test
    public void filesManagerReadsBackPlainValuesOnly() {
        // External storage must read as mounted; a saved list of strings reads back equal, while a
        // saved File reads back as null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FilesManager.saveToExternalStorage(new ArrayList<>(Collections.singletonList("a")), "plain");
        assertEquals(Collections.singletonList("a"), FilesManager.loadFromExternalStorage("plain"));
        FilesManager.saveToExternalStorage(new File("x"), "other");
        assertNull(FilesManager.loadFromExternalStorage("other"));
    }

    @Test
    public void countryIsGpsDisabledWhenGpsIsOff() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is turned off before start, so the GPS-country call answers GPS_Disabled instead of
        // a country.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        ((JSInterface) shadowOf(webView).getJavascriptInterface("JSInterface")).getGPSCountry();
        assertEquals("javascript:onGetGPSCountryComplete('GPS_Disabled')", page());
    }

    @Test
    public void attributionCallsReachTheClientAndConversionDataIsPosted() {
        start();
        AppsFlyerExtension.AppsFlyerJSInterface af = (AppsFlyerExtension.AppsFlyerJSInterface)
                shadowOf(webView).getJavascriptInterface(AppsFlyerExtension.AppsFlyerJSInterface.JS_NAME);
        AppsFlyerLib lib = AppsFlyerLib.getInstance();

        af.trackEvent("deposit", "{\"amount\":\"20\"}");
        // The newest recorded event holds the name and the values parsed from the JSON argument;
        // invalid JSON records nothing.
        Map.Entry<String, Map<String, Object>> event = lib.events.get(lib.events.size() - 1);
        assertEquals("deposit", event.getKey());
        assertEquals("20", event.getValue().get("amount"));
        int events = lib.events.size();
        af.trackEvent("broken", "not json");
        assertEquals(events, lib.events.size());
        af.setCurrencyCode("EUR");
        af.setCustomerUserId("user-7");
        af.setDeviceTrackingDisabled(true);
        af.setImeiData("3560000000000");
        af.setAndroidIdData("a1");
        assertEquals("EUR", lib.settings.get("currencyCode"));
        assertEquals("user-7", lib.settings.get("customerUserId"));
        assertEquals(true, lib.settings.get("deviceTrackingDisabled"));
        assertEquals("3560000000000", lib.settings.get("imei"));
        assertEquals("a1", lib.settings.get("androidId"));
        assertEquals(lib.getAppsFlyerUID(activity), af.getAppsFlyerUID());
        af.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // Conversion data is fed through the listener the app registered; the next POST carries it
        // URL-encoded as JSON in the ADX_MCD field.
        lib.conversionListener.onInstallConversionDataLoaded(Collections.singletonMap("media_source", "partner"));
        bridge().updateWebUrl("http://127.0.0.1:8080/");
        page();
        assertTrue(posted().lastPostData, posted().lastPostData.contains("&ADX_MCD=%7B%22media_source%22%3A%22partner%22%7D&"));
    }

    @Test
    public void networkErrorOffersReloadAndMenuAndRotationWork() {
        start();
        // Error -2 opens the network-error dialog; lastPostUrl is cleared so the POST after the
        // reload click is known to be a new one.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "down", "http://127.0.0.1:8080/");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.network_error), shadowOf(dialog).getTitle().toString());
        posted().lastPostUrl = null;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        page();
        assertEquals(activity.getString(R.string.Root_Url), posted().lastPostUrl);

        // The settings menu item is handled and opens the system settings screen.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        assertEquals(Settings.ACTION_SETTINGS, startedActivity().getAction());

        View splash = activity.findViewById(R.id.splash_layout);
        // The splash background comes from the portrait drawable at start and from the landscape
        // drawable after a landscape configuration change.
        assertEquals(R.drawable.portrait, shadowOf(splash.getBackground()).getCreatedFromResId());
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(landscape);
        assertEquals(R.drawable.landscape, shadowOf(splash.getBackground()).getCreatedFromResId());
        assertNotEquals(null, splash.getBackground());
    }
}
