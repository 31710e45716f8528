package abbi.io.abbisdk;

import static org.junit.Assert.assertTrue;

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
 * The served statistics of dynamic promotions on the current view path weigh their draws: a
 * high click rate makes a promotion likelier, and a promotion whose median time is not reached yet
 * is drawn only now and then.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionWeightsTest {

    private static AbbiBackendStub stub;

    @BeforeClass
    public static void startBackend() throws Exception {
        Path data = Files.createTempDirectory("abbi-weights");
        BackendTestSupport.write(data, "apps", "{\"enabled\": true}");
        BackendTestSupport.write(data, "promotions", "{\"__ctx__\": {}, \"*\": ["
                + "{\"_id\": 320, \"type\": 4, \"trigger\": 1, \"key\": \"k320\", \"priority\": 2},"
                + "{\"_id\": 321, \"type\": 4, \"trigger\": 1, \"key\": \"k321\", \"priority\": 1}],"
                + "\"320\": {\"AB_START|MainActivity\": {\"ctr\": 0.5}},"
                + "\"321\": {\"AB_START|MainActivity\": {\"ctr\": 0.1, \"median\": 1000000}}}");
        stub = BackendTestSupport.start(data);
    }

    @AfterClass
    public static void stopBackend() {
        stub.stop();
    }

    @Test
    public void viewPathStatisticsWeighTheDraws() throws Exception {
        BackendTestSupport.setAndroidId();
        Robolectric.buildActivity(MainActivity.class).setup();
        BackendTestSupport.await("promotions", () -> PromotionManager.getInstance().getPromoData() != null
                && PromotionManager.getInstance().getPromoData().getUriWeights().size() > 0);

        // a pool of 320 five times (ctr 0.5) and 321 once, drawn on MainActivity's path
        PromotionSelector selector = new PromotionSelector();
        selector.setPromotionData(PromotionManager.getInstance().getPromoData());
        int[] draws = new int[2];
        for (int i = 0; i < 3000; i++) {
            Promotion drawn = selector.selectPromotion();
            if (drawn != null) {
                draws[(int) drawn.getId() - 320]++;
            }
        }
        // 321 yields one draw in 11 of its own while its median time is ahead
        assertTrue(draws[0] + " / " + draws[1], draws[0] > 2200 && draws[1] > 0 && draws[1] < 150);
    }
}
