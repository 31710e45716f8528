package abbi.io.abbisdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;

import com.r777.rl.mobilebetting.ui.activities.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.servers.AbbiBackendStub;

/**
 * Job: with only dynamic promotions served, the user's touches and scrolls on the app's screen are
 * recorded, and once the user stays still the decider shows the dynamic promotion.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicPromotionTest {

    private static AbbiBackendStub stub;

    @BeforeClass
    public static void startBackend() throws Exception {
        Path data = Files.createTempDirectory("abbi-dynamic");
        BackendTestSupport.write(data, "apps", "{\"enabled\": true, \"__ctx__\": {\"caps\": {\"max_session_static_imps\": 100}}}");
        BackendTestSupport.write(data, "promotions", "{\"__ctx__\": {\"promotions\": {\"81\": {\"filter\": {\"expression\": \"true\"}}}},"
                + "\"*\": [{\"_id\": 81, \"type\": 1, \"trigger\": 1, \"trigger_type\": 1, \"key\": \"k81\"}]}");
        BackendTestSupport.write(data, "promotions/81/content", "{\"cls\": \"SURVEY\", \"widgets\": {"
                + "\"0\": {\"text\": \"Still there?\"}, \"1\": {\"text\": \"Close\", \"cta\": \"CLOSE\"}}}");
        stub = BackendTestSupport.start(data);
    }

    @AfterClass
    public static void stopBackend() {
        stub.stop();
    }

    @Test
    public void theDynamicPromotionIsShownOnceTheUserStaysStill() throws Exception {
        BackendTestSupport.setAndroidId();
        // a user of the app for longer than the decider waits for
        RealtimeManager.DEFAULT_WINDOW_MS = 0;
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        activity.findViewById(com.r777.rl.R.id.WebView).scrollBy(0, 10);
        // the host draws no frames, so the notice a frame gives of the scroll is given here
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        scrolled.invoke(activity.getWindow().getDecorView().getViewTreeObserver());

        BackendTestSupport.await("dynamic promotion", () -> BackendTestSupport.shownText(activity, "Still there?") != null);

        BackendTestSupport.shownText(activity, "Close").performClick();
        BackendTestSupport.await("dismissed", () -> BackendTestSupport.shown(activity) == null);
    }
}
