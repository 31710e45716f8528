/*
 * Serves promotion 61 of type 6, a walkthrough on MainActivity with two steps that target the
 * views with ids spinner and WebView. For each step in order, the test waits for the step's text,
 * checks that the shown view has a background and sends a touch down at (1, 1). It then waits for
 * that text to disappear. After the decider reports that no walkthrough is running, the test
 * checks each step's step_imp and step_clk events, the promo_clk event and the last step's click
 * type.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;


import com.r777.rl.mobilebetting.ui.activities.MainActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

import stubs.servers.AbbiBackendStub;

/**
 * A served walkthrough of two native steps highlights each step's view with its promotion;
 * the step's action moves on, the last one finishes the walkthrough, and each step's impression
 * and click reach the events address.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkthroughNativeStepsTest {

    private static AbbiBackendStub stub;

    @BeforeClass
    public static void startBackend() throws Exception {
        Path data = Files.createTempDirectory("abbi-walkthrough");
        BackendTestSupport.write(data, "apps", "{\"enabled\": true, \"__ctx__\": {\"caps\": {\"max_session_static_imps\": 100}}}");
        BackendTestSupport.write(data, "promotions", "{\"__ctx__\": {\"promotions\": {\"61\": {\"filter\": {\"expression\": \"true\"}}}},"
                + "\"*\": [{\"_id\": 61, \"type\": 6, \"trigger\": 0, \"trigger_type\": 1, \"key\": \"k61\"}]}");
        BackendTestSupport.write(data, "promotions/61/content", "{\"view\": \"MainActivity\", \"steps\": ["
                + "{\"element\": {\"id\": \"spinner\"}, \"cls\": \"WALKTHROUGH\", \"cta_id\": 1, \"cta\": \"abbi://wt/next\", \"widgets\": {\"0\": {\"text\": \"Step one\"}}},"
                + "{\"element\": {\"id\": \"WebView\"}, \"cls\": \"WALKTHROUGH\", \"cta_id\": 2, \"cta\": \"abbi://wt/done\", \"widgets\": {\"0\": {\"text\": \"Step two\"}}}]}");
        stub = BackendTestSupport.start(data);
    }

    @AfterClass
    public static void stopBackend() {
        stub.stop();
    }

    @Test
    public void stepsAreHighlightedOneAtATime() throws Exception {
        BackendTestSupport.setAndroidId();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        for (String text : new String[]{"Step one", "Step two"}) {
            // Only a ACTION_DOWN is sent at (1, 1), and the next step is awaited after the current
            // text disappears, so the two steps are checked one at a time.
            BackendTestSupport.await(text, () -> BackendTestSupport.shownText(activity, text) != null);
            // the overlay leaves the step's view clear
            assertNotNull(BackendTestSupport.shown(activity).getView().getBackground());
            long now = SystemClock.uptimeMillis();
            BackendTestSupport.shown(activity).getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            BackendTestSupport.await(text + " done", () -> BackendTestSupport.shownText(activity, text) == null);
        }
        // Both step texts being gone is not enough, so the walkthrough's own running flag is
        // awaited as well.
        BackendTestSupport.await("finished", () -> !PromotionDecider.getInstance().isWalkthroughRunning());

        // step_idx is read with optString, so a numeric index in the event still matches "0" or
        // "1".
        for (String index : new String[]{"0", "1"}) {
            BackendTestSupport.await("step " + index + " events", () -> find("step_imp", index) != null && find("step_clk", index) != null);
            assertEquals(61, find("step_clk", index).getLong("promotion_id"));
        }
        // each step tap is the walkthrough's promotion click too
        BackendTestSupport.await("promotion click", () -> BackendTestSupport.find(stub, "events", "type", "promo_clk") != null);
        assertEquals(61, BackendTestSupport.find(stub, "events", "type", "promo_clk").getLong("promotion_id"));
        // The last step's clk_type is its cta string.
        assertEquals("abbi://wt/done", find("step_clk", "1").getString("clk_type"));
    }

    /**
     * optString gives an empty string for a missing key, so events without a type or a step_idx
     * never match.
     */
    private static JSONObject find(String type, String stepIndex) {
        return BackendTestSupport.find(stub, "events", json -> type.equals(json.optString("type")) && stepIndex.equals(json.optString("step_idx")));
    }
}
