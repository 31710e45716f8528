/*
 * Drives the SDK inside a Robolectric app against a local backend server that records every posted
 * body, then polls those bodies for the expected screen transitions, variable resolution and crash
 * log. The server is started once for the class and both tests share it, so each lookup matches a
 * screen name that only its own test produces.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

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
 * Analytics of the running app — screen changes, variables for targeting, crash logs.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * An empty activity; starting it after the main one produces a transition event under its
     * class name.
     */
    public static class OtherActivity extends Activity {
    }

    /**
     * A screen that puts its fragment on the back stack under the fragment's name.
     */
    public static class BetsScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The reported name uses the back-stack entry name, BetsFragment, not the tag "bets";
            // executing the pending transaction makes the entry exist before onCreate returns.
            getFragmentManager().beginTransaction().add(new Fragment(), "bets").addToBackStack("BetsFragment").commit();
            getFragmentManager().executePendingTransactions();
        }
    }

    private static AbbiBackendStub stub;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The data folder is a fresh empty directory; these tests write no response files into it.
        stub = BackendTestSupport.start(Files.createTempDirectory("abbi-analytics"));
    }

    @AfterClass
    public static void stopBackend() {
        stub.stop();
    }

    @Test
    public void transitionsVariablesAndErrorsAreReported() throws Exception {
        // Fixes the device id before any activity starts.
        BackendTestSupport.setAndroidId();
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(OtherActivity.class).setup();

        BackendTestSupport.await("transition to the other screen", () ->
                BackendTestSupport.find(stub, "events", "to_view", "OtherActivity") != null);
        // The matching event must also name the screen that was left.
        assertEquals("MainActivity", BackendTestSupport.find(stub, "events", "to_view", "OtherActivity").getString("from_view"));

        ABBI.setVariable("plan", "gold");
        // The APP(plan) reference is replaced by the stored value in quotes, which gives the
        // string shown.
        assertEquals("'gold' == 'gold'", VariableResolver.parseExpression("APP(plan) == 'gold'", "1", null));

        // The exception escapes this thread uncaught; join makes sure the crash has happened
        // before polling begins.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "crashing");
        crashing.start();
        crashing.join();
        BackendTestSupport.await("error log", () -> BackendTestSupport.find(stub, "logs", "msg_name", "boom") != null);
        JSONObject log = BackendTestSupport.find(stub, "logs", "msg_name", "boom");
        assertEquals("java.lang.IllegalStateException", log.getString("msg_type"));
        // The content must mention this class, to which the throwing lambda belongs.
        assertTrue(log.getString("msg_content").contains("AnalyticsTest"));
        // The crash log must carry the same pdr value as the transition event from the same run.
        assertEquals(BackendTestSupport.find(stub, "events", "to_view", "OtherActivity").getString("pdr"), log.getString("pdr"));
    }

    @Test
    public void aScreenWithABackStackFragmentIsReportedUnderTheFragmentsName() throws Exception {
        BackendTestSupport.setAndroidId();
        Robolectric.buildActivity(BetsScreen.class).setup();

        BackendTestSupport.await("transition to the fragment's screen", () ->
                BackendTestSupport.find(stub, "events", "to_view", "BetsScreen#BetsFragment") != null);
    }
}
