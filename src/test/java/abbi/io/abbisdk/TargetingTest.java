/*
 * Serves three survey promotions with filter expressions and checks that only the one whose filter
 * holds is shown. 51 combines the app variable plan, the sessions count from the context, the
 * current and visited views, a shown "Offers" text and 52 not having been shown. 52 needs plan
 * silver, and 53 uses "AND", which the evaluator cannot read. The test sets plan to gold, opens
 * MainActivity and then OffersActivity, and waits for 51's text. It then checks that no event
 * names 52 or 53, and closes the shown promotion.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.r777.rl.mobilebetting.ui.activities.MainActivity;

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
 * Each promotion's filter expression is resolved against the app and evaluated; the one whose
 * filter is false is passed over, the one whose filter holds is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetingTest {

    /**
     * Shows a single "Offers" TextView, which is the element the ELEMENT_CURRENTLY_SHOWN clause
     * looks for while VIEW(OffersActivity) holds.
     */
    public static class OffersActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView text = new TextView(this);
            text.setText("Offers");
            setContentView(text);
        }
    }

    private static AbbiBackendStub stub;

    @BeforeClass
    public static void startBackend() throws Exception {
        Path data = Files.createTempDirectory("abbi-targeting");
        // Each \\\" in the Java source is \" in the JSON text, so the expression itself reads
        // ELEMENT_CURRENTLY_SHOWN({"text": "Offers"}).
        String holds = "APP(plan) == 'gold' && ABBI(sessions_cnt) == 3 && VIEW(OffersActivity) && !VISITED_VIEW(Nowhere)"
                + " && VISITED_VIEW(MainActivity) && ELEMENT_CURRENTLY_SHOWN({\\\"text\\\": \\\"Offers\\\"})"
                + " && CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION(52)";
        BackendTestSupport.write(data, "apps", "{\"enabled\": true, \"__ctx__\": {\"caps\": {\"max_session_static_imps\": 100}}}");
        // sessions_cnt is served as the string "3", which ABBI(sessions_cnt) == 3 must match. 51
        // is listed after 52 and 53.
        BackendTestSupport.write(data, "promotions", "{\"__ctx__\": {\"sessions_cnt\": \"3\", \"promotions\": {"
                + "\"51\": {\"filter\": {\"expression\": \"" + holds + "\"}},"
                + "\"52\": {\"filter\": {\"expression\": \"APP(plan) == 'silver'\"}},"
                // text the evaluator can't read fails the filter
                + "\"53\": {\"filter\": {\"expression\": \"APP(plan) == 'gold' AND APP(plan) == 'silver'\"}}}},"
                + "\"*\": [{\"_id\": 52, \"type\": 1, \"trigger\": 0, \"trigger_type\": 1, \"key\": \"k52\"},"
                + "{\"_id\": 53, \"type\": 1, \"trigger\": 0, \"trigger_type\": 1, \"key\": \"k53\"},"
                + "{\"_id\": 51, \"type\": 1, \"trigger\": 0, \"trigger_type\": 1, \"key\": \"k51\"}]}");
        // Every promotion gets its own "Promotion <id>" text and a Close button, so the shown one
        // can be told apart by its text.
        for (String id : new String[]{"51", "52", "53"}) {
            BackendTestSupport.write(data, "promotions/" + id + "/content", "{\"cls\": \"SURVEY\", \"widgets\": {"
                    + "\"0\": {\"text\": \"Promotion " + id + "\"}, \"1\": {\"text\": \"Close\", \"cta\": \"CLOSE\"}}}");
        }
        stub = BackendTestSupport.start(data);
    }

    @AfterClass
    public static void stopBackend() {
        stub.stop();
    }

    @Test
    public void onlyThePromotionWhoseFilterHoldsIsShown() throws Exception {
        BackendTestSupport.setAndroidId();
        // Set before any activity is built, so APP(plan) reads gold when the filters are
        // evaluated.
        ABBI.setVariable("plan", "gold");
        // MainActivity is opened first so that VISITED_VIEW(MainActivity) holds once
        // OffersActivity is current.
        Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = Robolectric.buildActivity(OffersActivity.class).setup().get();

        BackendTestSupport.await("promotion 51", () -> BackendTestSupport.shownText(activity, "Promotion 51") != null);
        // No event names 52 or 53, which also keeps CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION(52) true for
        // 51.
        assertNull(BackendTestSupport.find(stub, "events", "promotion_id", "52"));
        assertNull(BackendTestSupport.find(stub, "events", "promotion_id", "53"));

        BackendTestSupport.shownText(activity, "Close").performClick();
        BackendTestSupport.await("dismissed", () -> BackendTestSupport.shown(activity) == null);
    }
}
