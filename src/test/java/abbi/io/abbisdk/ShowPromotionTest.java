/*
 * Serves two promotions whose filters are "true": 21, a survey with a Close button, and 22, a
 * launcher positioned at the bottom. Opening MainActivity must show both over it, and each
 * impression must reach the events stub. Clicking Close then dismisses the survey and leaves its
 * outcome at MAYBE. After the primary-ready flag is cleared and restorePrimary is called, a new
 * activity must still receive the launcher fragment.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import abbi.io.abbisdk.bl.promotions.ABPromotionLoader;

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
 * The decider picks a launcher and a static promotion from the served data and shows them
 * over the current activity; their impressions reach the events address. CLOSE dismisses.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowPromotionTest {

    /**
     * An empty activity that serves as the next screen for the launcher check.
     */
    public static class NextActivity extends Activity {
    }

    private static AbbiBackendStub stub;

    @BeforeClass
    public static void startBackend() throws Exception {
        Path data = Files.createTempDirectory("abbi-show");
        // Sets a cap of 100 static impressions per session through the app context.
        BackendTestSupport.write(data, "apps", "{\"enabled\": true, \"__ctx__\": {\"caps\": {\"max_session_static_imps\": 100}}}");
        // The context maps each promotion id to its filter, and the "*" list holds the promotions
        // themselves; 21 and 22 differ in trigger and trigger_type.
        BackendTestSupport.write(data, "promotions", "{\"__ctx__\": {\"promotions\": {"
                + "\"21\": {\"filter\": {\"expression\": \"true\"}}, \"22\": {\"filter\": {\"expression\": \"true\"}}}},"
                + "\"*\": [{\"_id\": 21, \"type\": 1, \"trigger\": 0, \"trigger_type\": 1, \"key\": \"k21\"},"
                + "{\"_id\": 22, \"type\": 1, \"trigger\": 1, \"key\": \"k22\"}]}");
        BackendTestSupport.write(data, "promotions/21/content", "{\"cls\": \"SURVEY\", \"widgets\": {"
                + "\"0\": {\"type\": \"title\", \"text\": \"Welcome\"}, \"1\": {\"text\": \"Close\", \"cta\": \"CLOSE\"}}}");
        BackendTestSupport.write(data, "promotions/22/content", "{\"cls\": \"LAUNCHER\", \"style\": {\"position\": \"bottom\"}, \"widgets\": {\"0\": {\"text\": \"Help\"}}}");
        stub = BackendTestSupport.start(data);
    }

    @AfterClass
    public static void stopBackend() {
        stub.stop();
    }

    @Test
    public void launcherAndStaticPromotionAreShownAndImpressed() throws Exception {
        BackendTestSupport.setAndroidId();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The launcher is found by its fragment tag, and the survey through the shown helper; both
        // must be present before either is inspected.
        BackendTestSupport.await("both promotions shown", () ->
                activity.getFragmentManager().findFragmentByTag(ABPromotionLoader.WALKME_FRAGMENT_LAUNCHER) != null
                        && BackendTestSupport.shown(activity) != null);
        Fragment promotion = BackendTestSupport.shown(activity);
        assertNotNull(BackendTestSupport.findText(promotion.getView(), "Welcome"));
        // The normal play shows no "SIMULATE MODE" text.
        assertNull(BackendTestSupport.findText(promotion.getView(), "SIMULATE MODE"));
        // the bottom launcher sits at the bottom of the window
        View help = BackendTestSupport.findText(activity.getFragmentManager().findFragmentByTag(ABPromotionLoader.WALKME_FRAGMENT_LAUNCHER).getView(), "Help");
        // The view's top comes from getLocationInWindow. For example, in a window 800 high, a
        // 60-high view at y 740 passes, since 800 <= 800 and 740 > 400.
        int[] at = new int[2];
        help.getLocationInWindow(at);
        int windowHeight = activity.getWindow().getDecorView().getHeight();
        assertTrue(at[1] + help.getHeight() <= windowHeight && at[1] > windowHeight / 2);

        // Events are found by promotion_id and only then checked for their type.
        BackendTestSupport.await("impressions", () -> BackendTestSupport.find(stub, "events", "promotion_id", "21") != null
                && BackendTestSupport.find(stub, "events", "promotion_id", "22") != null);
        assertEquals("promo_imp", BackendTestSupport.find(stub, "events", "promotion_id", "21").getString("type"));
        assertEquals("promo_imp", BackendTestSupport.find(stub, "events", "promotion_id", "22").getString("type"));

        // CLOSE only dismisses
        BackendTestSupport.findText(promotion.getView(), "Close").performClick();
        BackendTestSupport.await("dismissed", () -> BackendTestSupport.shown(activity) == null);
        // After a Close click the stored outcome for 21 is MAYBE.
        assertEquals(Outcome.MAYBE, SdkConstants.getInstance().getOutcome(21));

        // once the launcher was put back (as after a configuration change), the next screen still gets it
        PromotionManager.getInstance().setPrimaryReady(false);
        // This runs with the ready flag already cleared, and the new activity below must then get
        // the launcher under the same tag.
        PromotionManager.getInstance().restorePrimary();
        Activity next = Robolectric.buildActivity(NextActivity.class).setup().get();
        BackendTestSupport.await("launcher on the next screen", () ->
                next.getFragmentManager().findFragmentByTag(ABPromotionLoader.WALKME_FRAGMENT_LAUNCHER) != null);
    }
}
