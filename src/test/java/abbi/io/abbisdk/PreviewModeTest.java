package abbi.io.abbisdk;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import abbi.io.abbisdk.bl.promotions.ABPromotionLoader;

import com.r777.rl.mobilebetting.WebWrapperApp;
import com.r777.rl.mobilebetting.ui.activities.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.servers.AbbiBackendStub;

/**
 * Job: the app definition's preview state shows the preview promotion with its label.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PreviewModeTest.HeldApp.class)
public class PreviewModeTest {

    /**
     * The app, with the SDK's backend calls held until the test has started the activity, as on a
     * device, where the first activity is up before the backend answers.
     */
    public static class HeldApp extends WebWrapperApp {
        static CountDownLatch held;

        @Override
        public void onCreate() {
            held = new CountDownLatch(1);
            super.onCreate();
            ViewTracker.getInstance().getApiClient().send(null, "http://127.0.0.1:" + BackendTestSupport.PORT + "/api/logs", new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response, Map headers) {
                    try {
                        held.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
            });
        }
    }

    private static AbbiBackendStub stub;

    @BeforeClass
    public static void startBackend() throws Exception {
        Path data = Files.createTempDirectory("abbi-preview");
        String content = new JSONObject().put("widgets", new JSONObject().put("0", new JSONObject().put("text", "Preview offer"))).toString();
        String preview = new JSONObject().put("cls", "SURVEY").put("content", content).toString();
        BackendTestSupport.write(data, "apps", new JSONObject().put("enabled", true)
                .put("__ctx__", new JSONObject().put("states", new JSONObject().put("preview", preview))).toString());
        BackendTestSupport.write(data, "promotions", "{\"__ctx__\": {}, \"*\": []}");
        stub = BackendTestSupport.start(data);
    }

    @AfterClass
    public static void stopBackend() {
        stub.stop();
    }

    @After
    public void leaveModes() {
        PromotionManager.getInstance().setPreviewData("");
        AppContextProvider.setPreviewMode(false);
    }

    @Test
    public void previewPromotionIsShownWithItsLabel() throws Exception {
        BackendTestSupport.setAndroidId();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HeldApp.held.countDown();
        String tag = ABPromotionLoader.WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH;

        BackendTestSupport.await("preview", () -> activity.getFragmentManager().findFragmentByTag(tag) != null
                && BackendTestSupport.findText(activity.getFragmentManager().findFragmentByTag(tag).getView(), "Preview offer") != null);
        assertNotNull(BackendTestSupport.findText(activity.getFragmentManager().findFragmentByTag(tag).getView(), "PREVIEW MODE"));
    }
}
