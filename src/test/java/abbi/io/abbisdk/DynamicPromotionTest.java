package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import stubs.servers.AbbiBackendStub;

/**
 * With only dynamic promotions served, the user's touches and scrolls on the app's screen are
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

    @Test
    public void samplingStopsAndStartsAgainInTheOrderAsked() throws Exception {
        BackendTestSupport.setAndroidId();
        Robolectric.buildActivity(MainActivity.class).setup();
        BackendTestSupport.await("sampling started", () -> logged("startSampling() called.") > 0);
        int starts = logged("startSampling() called.");

        // a stop asked while the start before it still waits in the queue stops that start's sampling
        CountDownLatch busy = hold(new CountDownLatch(1));
        RealtimeManager.getInstance().startSampling();
        RealtimeManager.getInstance().stopSampling();
        busy.countDown();
        BackendTestSupport.await("sampling stopped", () -> logged("stopSampling() called. Stopping PromotionDecider.") == 1);
        Thread.sleep(500);
        int decisions = logged("=======decide========");
        Thread.sleep(2500);
        assertEquals(decisions, logged("=======decide========"));

        // a start asked while the queue still finishes the work asked before the stop runs too
        busy = hold(new CountDownLatch(1));
        RealtimeManager.getInstance().stopSampling();
        CountDownLatch finishing = new CountDownLatch(1);
        CountDownLatch finish = hold(finishing);
        busy.countDown();
        finishing.await();
        RealtimeManager.getInstance().startSampling();
        finish.countDown();
        BackendTestSupport.await("sampling started again", () -> logged("startSampling() called.") == starts + 2);
    }

    /**
     * Keeps the realtime queue busy from when the task starts (counting down running) until the
     * returned latch is counted down.
     */
    private static CountDownLatch hold(CountDownLatch running) {
        CountDownLatch release = new CountDownLatch(1);
        RealtimeManager.getInstance().getDataQueue().post(() -> {
            running.countDown();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        return release;
    }

    private static int logged(String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ABBI")) {
            count += message.equals(item.msg) ? 1 : 0;
        }
        return count;
    }
}
