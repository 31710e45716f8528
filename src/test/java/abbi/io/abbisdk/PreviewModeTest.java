/*
 * Serves an app definition whose states.preview is a JSON string holding cls SURVEY and a content
 * string with one text widget, together with an empty promotion list. After MainActivity starts,
 * the test waits for the widget text to appear and then expects a "PREVIEW MODE" label to be shown
 * as well.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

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
 * The app definition's preview state shows the preview promotion with its label.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewModeTest {

    private static AbbiBackendStub stub;

    @BeforeClass
    public static void startBackend() throws Exception {
        Path data = Files.createTempDirectory("abbi-preview");
        // content is turned into a string and then nested in preview, which is itself put into
        // states as a string, giving two levels of JSON carried as text.
        String content = new JSONObject().put("widgets", new JSONObject().put("0", new JSONObject().put("text", "Preview offer"))).toString();
        String preview = new JSONObject().put("cls", "SURVEY").put("content", content).toString();
        BackendTestSupport.write(data, "apps", new JSONObject().put("enabled", true)
                .put("__ctx__", new JSONObject().put("states", new JSONObject().put("preview", preview))).toString());
        // With an empty promotion list, any promotion on screen can only come from the preview
        // state.
        BackendTestSupport.write(data, "promotions", "{\"__ctx__\": {}, \"*\": []}");
        stub = BackendTestSupport.start(data);
    }

    @AfterClass
    public static void stopBackend() {
        stub.stop();
    }

    @Test
    public void previewPromotionIsShownWithItsLabel() throws Exception {
        BackendTestSupport.setAndroidId();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        BackendTestSupport.await("preview", () -> BackendTestSupport.shownText(activity, "Preview offer") != null);
        // This is checked only after the offer text is up, so the label is looked for once the
        // preview promotion is on screen.
        assertNotNull(BackendTestSupport.shownText(activity, "PREVIEW MODE"));
    }
}
