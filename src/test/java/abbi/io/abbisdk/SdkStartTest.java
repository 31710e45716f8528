/*
 * Checks what the SDK reports when the app starts, against a stub that serves nothing and only
 * collects events. Building MainActivity must produce a session_started event and a
 * view_transition from AB_START to MainActivity, and both must carry the same common fields as
 * SessionInfo's payload. A second test swaps in a host application that sets a literal label and
 * an ANDROID_ID before the app's own onCreate runs. Its session start must carry that label, the
 * OS release and that id.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Build;
import android.provider.Settings;

import com.r777.rl.mobilebetting.WebWrapperApp;
import com.r777.rl.mobilebetting.ui.activities.MainActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;

import stubs.servers.AbbiBackendStub;

/**
 * The SDK starts with the app and reports the session start and the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    private static AbbiBackendStub stub;

    @BeforeClass
    public static void startBackend() throws Exception {
        stub = BackendTestSupport.start(Files.createTempDirectory("abbi-start"));
    }

    @AfterClass
    public static void stopBackend() {
        stub.stop();
    }

    @Test
    public void sessionStartAndMainScreenReachTheBackend() throws Exception {
        BackendTestSupport.setAndroidId();
        Robolectric.buildActivity(MainActivity.class).setup();

        // Both events are awaited before they are read, since find returns null while they are
        // still on their way.
        BackendTestSupport.await("session start and view transition", () ->
                BackendTestSupport.find(stub, "events", "type", "session_started") != null
                        && BackendTestSupport.find(stub, "events", "to_view", "MainActivity") != null);

        JSONObject start = BackendTestSupport.find(stub, "events", "type", "session_started");
        JSONObject transition = BackendTestSupport.find(stub, "events", "to_view", "MainActivity");
        assertEquals("view_transition", transition.getString("type"));
        assertEquals("AB_START", transition.getString("from_view"));

        // Each of the eight keys is compared with opt, so a key missing from both the payload and
        // an event compares as null against null and passes.
        JSONObject common = SessionInfo.getInstance().buildPayload();
        for (String key : new String[]{"uid", "device_model", "system_name", "appvid", "appn", "sdk_ver", "api_ver", "locale"}) {
            assertEquals(key, common.opt(key), start.opt(key));
            assertEquals(key, common.opt(key), transition.opt(key));
        }
        assertEquals("Android", start.getString("system_name"));
        // Ties the transition to the session that is current now.
        assertEquals(SessionInfo.getInstance().getSessionId(), transition.getString("session_id"));
        assertNotNull(start.getString("session_id"));
    }

    /**
     * The app as a host that gives its label as a literal string, not a string resource.
     */
    public static class LiteralLabelApp extends WebWrapperApp {
        @Override
        public void onCreate() {
            // labelRes is cleared and nonLocalizedLabel set, so the app's label comes from the
            // literal string rather than a resource.
            getApplicationInfo().labelRes = 0;
            getApplicationInfo().nonLocalizedLabel = "Bet Wrapper";
            // Written before super.onCreate so that the id is in place when the app's own start-up
            // runs.
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5ea1ab1e0a1d0001");
            super.onCreate();
        }
    }

    @Test
    @Config(application = LiteralLabelApp.class)
    public void sessionStartCarriesTheLiteralLabelOsVersionAndDeviceId() throws Exception {
        // No activity is built here, so this session start comes from the application alone; it is
        // found by its appn value.
        BackendTestSupport.await("session start", () -> BackendTestSupport.find(stub, "events", "appn", "Bet Wrapper") != null);

        JSONObject start = BackendTestSupport.find(stub, "events", "appn", "Bet Wrapper");
        assertEquals("session_started", start.getString("type"));
        assertEquals(Build.VERSION.RELEASE, start.getString("osid"));
        // Must equal the ANDROID_ID written in LiteralLabelApp.onCreate.
        assertEquals("5ea1ab1e0a1d0001", start.getString("did"));
    }
}
