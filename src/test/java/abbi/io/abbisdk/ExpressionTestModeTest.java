/*
 * Checks the variables test screen that the SDK opens when the app definition carries an
 * expression_test state. The backend serves an app definition whose states.expression_test is a
 * JSON array string of two VIEW(...) variables, one naming MainActivity and one naming a class
 * that does not exist, along with an empty promotion list. The test launches MainActivity, waits
 * for a VariablesTestFragment that has a view, and expects one line ending in " : OK" and one
 * ending in " : FAILED".
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Fragment;

import com.r777.rl.mobilebetting.ui.activities.MainActivity;

import org.json.JSONArray;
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
 * With the app definition's expression-test state, the variables test screen lists each of
 * its variables with OK or FAILED.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpressionTestModeTest {

    private static AbbiBackendStub stub;

    @BeforeClass
    public static void startBackend() throws Exception {
        Path data = Files.createTempDirectory("abbi-expression-test");
        // The array goes in as its toString() text, so expression_test is a string value inside
        // states, not a nested JSON array.
        String variables = new JSONArray().put("VIEW(" + MainActivity.class.getName() + ")").put("VIEW(no.Such)").toString();
        BackendTestSupport.write(data, "apps", new JSONObject().put("enabled", true)
                .put("__ctx__", new JSONObject().put("states", new JSONObject().put("expression_test", variables))).toString());
        BackendTestSupport.write(data, "promotions", "{\"__ctx__\": {}, \"*\": []}");
        stub = BackendTestSupport.start(data);
    }

    @AfterClass
    public static void stopBackend() {
        stub.stop();
    }

    @Test
    public void variablesTestScreenListsEachVariable() throws Exception {
        BackendTestSupport.setAndroidId();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The fragment can be attached before its view exists, so both must be non-null before
        // findText searches the view.
        BackendTestSupport.await("variables test screen", () -> screen(activity) != null && screen(activity).getView() != null);
        assertNotNull(BackendTestSupport.findText(screen(activity).getView(), "VIEW(" + MainActivity.class.getName() + ") : OK"));
        assertNotNull(BackendTestSupport.findText(screen(activity).getView(), "VIEW(no.Such) : FAILED"));
    }

    /**
     * The variables test screen, looked for among all the activity's fragments.
     */
    private static Fragment screen(Activity activity) {
        // Returns the first VariablesTestFragment that the framework fragment manager holds, or
        // null when there is none, which keeps the await above polling.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof VariablesTestFragment) {
                return fragment;
            }
        }
        return null;
    }
}
