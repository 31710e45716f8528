package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.r777.rl.mobilebetting.ui.activities.MainActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import stubs.servers.AbbiBackendStub;

/**
 * Job: the SDK starts with the app and reports the session start and the first screen.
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

        BackendTestSupport.await("session start and view transition", () ->
                BackendTestSupport.find(stub, "events", "type", "session_started") != null
                        && BackendTestSupport.find(stub, "events", "to_view", "MainActivity") != null);

        JSONObject start = BackendTestSupport.find(stub, "events", "type", "session_started");
        JSONObject transition = BackendTestSupport.find(stub, "events", "to_view", "MainActivity");
        assertEquals("view_transition", transition.getString("type"));
        assertEquals("AB_START", transition.getString("from_view"));

        JSONObject common = SessionInfo.getInstance().buildPayload();
        for (String key : new String[]{"uid", "device_model", "system_name", "appvid", "appn", "sdk_ver", "api_ver", "locale"}) {
            assertEquals(key, common.opt(key), start.opt(key));
            assertEquals(key, common.opt(key), transition.opt(key));
        }
        assertEquals("Android", start.getString("system_name"));
        assertEquals(SessionInfo.getInstance().getSessionId(), transition.getString("session_id"));
        assertNotNull(start.getString("session_id"));
    }
}
