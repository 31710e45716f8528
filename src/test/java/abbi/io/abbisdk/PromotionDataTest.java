/*
 * Loads three dynamic promotions and checks how the SDK files them. ListeningApp registers on the
 * SDK's broadcast hub right after the SDK starts. The test launches MainActivity, waits to hear
 * DATA_FETCHED, and then reads the PromotionCatalog. It expects two dynamic promotions, 13 as the
 * launcher because its content has cls LAUNCHER, 11 parsed with its widgets and promotion_id, and
 * no entry for 12, whose content fetch fails. Finally it polls RealtimeManager's private
 * samplingTimer until it is set.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.r777.rl.mobilebetting.WebWrapperApp;
import com.r777.rl.mobilebetting.ui.activities.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.servers.AbbiBackendStub;

/**
 * The stand-in's promotions and their contents are fetched, parsed and indexed, launchers
 * are told from their content, and the default mode is applied even though the last content fetch fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PromotionDataTest.ListeningApp.class)
public class PromotionDataTest {

    /**
     * The action name is built from the decider's own bus key prefix, so it matches the name under
     * which the fetch is announced.
     */
    static final String DATA_FETCHED = PromotionDecider.BUS_KEY_PREFIX + "DATA_FETCHED";
    /**
     * A copy-on-write list lets the listener add actions while the test thread polls contains.
     */
    static final List<String> heard = new CopyOnWriteArrayList<>();
    // the bus holds listeners weakly
    static final BroadcastHub.BroadcastListener listener = new BroadcastHub.BroadcastListener() {
        @Override
        public void onBroadcastEvent(String action, Bundle data) {
            heard.add(action);
        }
    };

    /**
     * The app, listening on the SDK's bus from right after the SDK starts.
     */
    public static class ListeningApp extends WebWrapperApp {
        @Override
        public void onCreate() {
            super.onCreate();
            // The registered listener is the static field above, so it stays reachable for the
            // whole run even though the bus holds it weakly.
            BroadcastHub.getInstance().register(listener, DATA_FETCHED);
        }
    }

    private static AbbiBackendStub stub;

    @BeforeClass
    public static void startBackend() throws Exception {
        Path data = Files.createTempDirectory("abbi-promotions");
        BackendTestSupport.write(data, "apps", "{\"enabled\": true}");
        // The listing order is 11, 13, 12, so 12's failing fetch is the last reply; 13 names no
        // url, yet its content file is written and is expected to be read.
        BackendTestSupport.write(data, "promotions", "{\"__ctx__\": {}, \"*\": ["
                + "{\"_id\": 11, \"type\": 1, \"trigger\": 1, \"key\": \"k11\", \"url\": \"promotions/11/content\"},"
                + "{\"_id\": 13, \"type\": 1, \"trigger\": 1, \"key\": \"k13\"},"
                + "{\"_id\": 12, \"type\": 1, \"trigger\": 1, \"key\": \"k12\", \"url\": \"promotions/12/content\"}]}");
        // 12 has no content file, so its fetch fails, and it is the last reply
        BackendTestSupport.write(data, "promotions/11/content", "{\"cls\": \"SURVEY\", \"widgets\": {\"0\": {\"type\": \"title\", \"text\": \"Hello\"}}}");
        BackendTestSupport.write(data, "promotions/13/content", "{\"cls\": \"LAUNCHER\", \"widgets\": {\"0\": {\"text\": \"Help\"}}}");
        stub = BackendTestSupport.start(data);
    }

    @AfterClass
    public static void stopBackend() {
        stub.stop();
    }

    @Test
    public void promotionsAreLoadedAndTheDefaultModeApplied() throws Exception {
        BackendTestSupport.setAndroidId();
        Robolectric.buildActivity(MainActivity.class).setup();

        BackendTestSupport.await("DATA_FETCHED", () -> heard.contains(DATA_FETCHED));

        PromotionCatalog data = PromotionManager.getInstance().getPromoData();
        assertEquals(2, data.getDynamicPromos().size());
        // Nothing in 13's listing entry marks it as a launcher; only its content's cls LAUNCHER
        // sets it apart.
        assertEquals(13, ((Promotion) data.getLauncherPromos().get(0)).getId());
        assertEquals("Hello", data.getPromoById(11).getJson().getJSONObject("widgets").getJSONObject("0").getString("text"));
        // The content file holds no promotion_id, so the 11 read here must come from the listing's
        // _id.
        assertEquals(11, data.getPromoById(11).getJson().getLong("promotion_id"));
        assertNull(data.getPromoById(12));

        // samplingTimer is private and is read by reflection; a non-null value after the failed
        // last fetch is what shows sampling has started.
        Field timer = RealtimeManager.class.getDeclaredField("samplingTimer");
        timer.setAccessible(true);
        BackendTestSupport.await("sampling", () -> {
            try {
                return timer.get(RealtimeManager.getInstance()) != null;
            } catch (IllegalAccessException e) {
                // An access failure is rethrown as an AssertionError, so the condition stays a
                // plain boolean and the test fails with the cause attached.
                throw new AssertionError(e);
            }
        });
    }
}
