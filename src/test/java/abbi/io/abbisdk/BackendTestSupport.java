package abbi.io.abbisdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import abbi.io.abbisdk.bl.promotions.ABPromotionLoader;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.servers.AbbiBackendStub;

/**
 * The backend stand-in on the port the manifest names, with a data folder written by the test.
 * It is started before Robolectric makes the app, so the SDK's first calls reach it.
 */
public class BackendTestSupport {

    static final int PORT = 18902;

    static AbbiBackendStub start(Path dataDir) throws IOException {
        AbbiBackendStub stub = new AbbiBackendStub(dataDir);
        stub.start(PORT);
        return stub;
    }

    static void write(Path dataDir, String name, String json) throws IOException {
        Path file = dataDir.resolve(name + ".json");
        Files.createDirectories(file.getParent());
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
    }

    public static void setAndroidId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5ea1ab1e0a1d0001");
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 s.
     */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * The first body posted to the kind ("events", "users", "logs") whose key has the value.
     */
    static JSONObject find(AbbiBackendStub stub, String kind, String key, String value) {
        return find(stub, kind, json -> value.equals(json.optString(key)));
    }

    /**
     * The first body posted to the kind that matches.
     */
    static JSONObject find(AbbiBackendStub stub, String kind, Predicate<JSONObject> match) {
        for (String body : stub.received(kind)) {
            try {
                JSONObject json = new JSONObject(body);
                if (match.test(json)) {
                    return json;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * The first text view under the view showing the text, or null.
     */
    static TextView findText(View view, String text) {
        return findView(view, TextView.class, found -> text.equals(found.getText().toString()));
    }

    /**
     * The first view of the type under the view (or the view itself) that matches, or null.
     */
    static <T extends View> T findView(View view, Class<T> type, Predicate<T> match) {
        if (type.isInstance(view) && match.test(type.cast(view))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findView(((ViewGroup) view).getChildAt(i), type, match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The promotion or walkthrough step the activity shows, or null.
     */
    static Fragment shown(Activity activity) {
        return activity.getFragmentManager().findFragmentByTag(ABPromotionLoader.WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH);
    }

    /**
     * The text view showing the text in the promotion the activity shows, or null.
     */
    static TextView shownText(Activity activity, String text) {
        Fragment fragment = shown(activity);
        return fragment == null ? null : findText(fragment.getView(), text);
    }
}
