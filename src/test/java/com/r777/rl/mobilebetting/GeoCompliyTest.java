/*
 * Runs the geolocation check that the page starts through the JavaScriptInterface bridge against a
 * local GeoEngineStub, then checks both what the stub received and what the page was given back.
 * Every test gets a fresh stub serving one setting, a device id, a fine-location grant and an
 * enabled GPS test provider; tearDown stops the stub, so the fixed port is free for the next test.
 * start() builds MainActivity and returns its bridge, and page() drains the main looper before it
 * reads the last loaded URL, so answers posted to the main thread are seen. The last test drives
 * VelveTecClient directly, without the activity.
 */
package com.r777.rl.mobilebetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import abbi.io.abbisdk.BackendTestSupport;

import com.r777.rl.R;
import com.r777.rl.mobilebetting.ui.activities.JavaScriptInterface;
import com.r777.rl.mobilebetting.ui.activities.MainActivity;
import com.velvetec.client.Error;
import com.velvetec.client.IVelveTecClient;
import com.velvetec.client.VelveTecClient;
import com.velvetec.client.VelveTecClientListener;
import com.velvetec.core.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import stubs.servers.GeoEngineStub;

@RunWith(RobolectricTestRunner.class)
public class GeoCompliyTest {

    /**
     * The Robolectric application of the running test; permissions and location providers set on
     * it in setUp are the ones the activity built later by start() sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private GeoEngineStub engine;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        engine = new GeoEngineStub(Collections.singletonMap("android_scanning_interval", "5000"));
        // The same port is bound in every test, which is why tearDown must stop the stub; the
        // anUnreachable test stops it early to make the service unreachable.
        engine.start(18901);
        BackendTestSupport.setAndroidId();
        // Granted before start(), so the first check runs with permission; the permission-failure
        // test denies it again later.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager().setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        engine.stop();
    }

    private LocationManager locationManager() {
        return app.getSystemService(LocationManager.class);
    }

    /**
     * Both providers are set on each call, so a test states the whole GPS/network pair it wants
     * before calling start().
     */
    private void setProviders(boolean gps, boolean network) {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    private JavaScriptInterface start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.WebView);
        return (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("JavaScriptInterface");
    }

    /**
     * Idling first lets any loadUrl the app posted to the main looper run; the result is null
     * while nothing has been loaded, which the network-failure test waits on.
     */
    private String page() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * The accuracy of 8 shows up in the engine request as acc="8.0"; the fix carries the current
     * wall-clock time and elapsed realtime.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(8);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void bothFormsScanSendTheRequestToTheEngineAndThePageGetsTheRefusal() throws Exception {
        setProviders(true, true);
        JavaScriptInterface js = start();
        // Events are on and the page time-out is 30 s, so idling 31 s later shows whether the
        // engine's answer cancelled that time-out.
        js.EnablelGtEvents(1);
        js.CheckGeoTimeOut(30);

        js.CheckGeoCompliy("user-7", "login", "LIC-0042", "sess-9", "+15550100");
        BackendTestSupport.await("settings request", () -> engine.received("config").size() == 1);
        // The first check asks for settings once, and that request carries the license as akey.
        assertTrue(engine.received("config").get(0).contains("akey=\"LIC-0042\""));
        // the GPS keeps reporting, as a device does, until the scan has taken a fix
        BackendTestSupport.await("engine request", () -> {
            // The fix is reported again on every poll, because the scan may begin listening only
            // after the first attempt; polling stops once the engine has one request.
            shadowOf(locationManager()).simulateLocation(fix(51.5007, -0.1246));
            return engine.received("engine").size() == 1;
        });
        String request = engine.received("engine").get(0);
        assertTrue(request, request.contains("user_id=\"user-7\"") && request.contains("reason=\"login\"")
                && request.contains("phone=\"+15550100\"") && request.contains("license=\"LIC-0042\""));
        assertTrue(request, request.contains("<session_key>sess-9</session_key>"));
        assertTrue(request, request.contains("<gps acc=\"8.0\"") && request.contains("lat=\"51.5007\" lon=\"-0.1246\""));
        BackendTestSupport.await("refusal on the page", () -> page().startsWith("javascript:onGeolocationFailed"));
        // The stub answers with a refusal, and the page receives it as onGeolocationFailed with
        // the LICENSE_EXPIRED code and a quoted message.
        assertEquals("javascript:onGeolocationFailed(" + Error.LICENSE_EXPIRED.getCode() + ",\"The license is expired.\")", page());
        // the answer ends the page's time-out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // After 31 s, past the 30 s time-out, the last page call is still the refusal, so no
        // time-out call replaced it.
        assertTrue(page().startsWith("javascript:onGeolocationFailed"));

        // the four-argument form carries no phone; the settings are kept, so only the engine is asked
        js.CheckGeoCompliy("user-8", "deposit", "LIC-0042", "sess-10");
        BackendTestSupport.await("second engine request", () -> {
            shadowOf(locationManager()).simulateLocation(fix(40.7128, -74.006));
            return engine.received("engine").size() == 2;
        });
        request = engine.received("engine").get(1);
        assertTrue(request, request.contains("user_id=\"user-8\"") && request.contains("phone=\"\"")
                && request.contains("<session_key>sess-10</session_key>") && request.contains("lat=\"40.7128\""));
        // Still one settings request after the second check: the settings from the first check
        // were reused.
        assertEquals(1, engine.received("config").size());
        BackendTestSupport.await("second refusal on the page", () -> page().contains("onGeolocationFailed"));
    }

    @Test
    public void missingPermissionOrDisabledLocationReachThePageAsFailures() throws Exception {
        // With both providers off, the failure reaches the page after one idle, without the
        // settings service being asked.
        setProviders(false, false);
        JavaScriptInterface js = start();
        js.CheckGeoCompliy("user-7", "login", "LIC-0042", "sess-9");
        assertEquals("javascript:onGeolocationFailed(" + Error.LOCATION_SERVICES_DISABLED.getCode() + ","
                + org.json.JSONObject.quote(Resources.LOCATION_PROMPT_WIRELESS_GPS) + ")", page());

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        js.CheckGeoCompliy("user-7", "login", "LIC-0042", "sess-9");
        // Permission is denied after the first check, so the same call now fails with
        // PERMISSIONS_NOT_GRANTED instead.
        assertTrue(page(), page().startsWith("javascript:onGeolocationFailed(" + Error.PERMISSIONS_NOT_GRANTED.getCode() + ","));

        // An empty license ends in UNEXPECTED; across all three failures the settings service
        // received nothing.
        js.CheckGeoCompliy("user-7", "login", "", "sess-9");
        assertTrue(page(), page().startsWith("javascript:onGeolocationFailed(" + Error.UNEXPECTED.getCode() + ","));
        assertEquals(0, engine.received("config").size());
    }

    @Test
    public void anUnreachableSettingsServiceReachesThePageAsANetworkFailure() throws Exception {
        setProviders(true, true);
        // Stopped before the activity starts, so the settings request cannot connect and the page
        // gets NETWORK_CONNECTION with the network error text.
        engine.stop();
        start().CheckGeoCompliy("user-7", "login", "LIC-0042", "sess-9");
        BackendTestSupport.await("answer on the page", () -> page() != null);
        assertEquals("javascript:onGeolocationFailed(" + Error.NETWORK_CONNECTION.getCode() + ","
                + org.json.JSONObject.quote(Resources.NETWORK_ERROR_MESSAGE) + ")", page());
    }

    @Test
    public void theDeviceConfigListenerDecidesWhetherAScanWithoutGpsGoesOn() throws Exception {
        // GPS off, network on: the device-config listener is asked with a set that holds only GPS.
        setProviders(false, true);
        final List<String> failures = new ArrayList<>();
        final List<Set<IVelveTecClient.LocationServiceType>> asked = new ArrayList<>();
        // A one-element array lets the lambda below return a different answer on each request
        // without rebuilding the client.
        final boolean[] goOn = {false};
        VelveTecClient client = new VelveTecClient(app);
        client.setEventListener(new VelveTecClientListener() {
            @Override
            public void onGeolocationAvailable(String data) {
            }

            @Override
            public void onGeolocationFailed(Error error, String message) {
                failures.add(error + ": " + message);
            }
        });
        client.setDeviceConfigEventListener(services -> {
            asked.add(services);
            return goOn[0];
        });
        client.setUserId("user-7");
        client.setGeolocationReason("login");
        client.setLicense("LIC-0042");

        // The listener returns false, so the request ends as LOCATION_SERVICES_DISABLED with the
        // GPS prompt and reaches no server.
        client.requestGeolocation();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singleton(IVelveTecClient.LocationServiceType.GPS), asked.get(0));
        assertEquals("LOCATION_SERVICES_DISABLED: " + Resources.LOCATION_PROMPT_GPS, failures.get(0));

        // Now the listener returns true, so the same request goes on to the settings service; the
        // listener was asked twice but the failure list stays at one.
        goOn[0] = true;
        client.requestGeolocation();
        BackendTestSupport.await("settings request", () -> engine.received("config").size() == 1);
        assertEquals(2, asked.size());
        assertEquals(1, failures.size());
    }
}
