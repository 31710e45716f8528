package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import abbi.io.abbisdk.bl.promotions.ABPromotionLoader;

import com.r777.rl.R;
import com.r777.rl.mobilebetting.ui.activities.MainActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.servers.AbbiBackendStub;

/**
 * A walkthrough's web step is looked for in the app's registered WebView; the element's
 * rectangle the page answers comes back through the play callback and the step is shown with it as
 * its target. A step that could not be shown then (a promotion was up) plays again when repeated.
 * Robolectric's WebView runs no JavaScript, so the test answers the scripts as the page would.
 */
@RunWith(RobolectricTestRunner.class)
// the walkthrough plays once a process: the page without the SDK's scripts is played after it
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkthroughWebStepTest {

    private static AbbiBackendStub stub;

    @BeforeClass
    public static void startBackend() throws Exception {
        Path data = Files.createTempDirectory("abbi-web-step");
        BackendTestSupport.write(data, "apps", "{\"enabled\": true, \"__ctx__\": {\"caps\": {\"max_session_static_imps\": 100}}}");
        BackendTestSupport.write(data, "promotions", "{\"__ctx__\": {\"promotions\": {\"71\": {\"filter\": {\"expression\": \"true\"}}}},"
                + "\"*\": [{\"_id\": 71, \"type\": 6, \"trigger\": 0, \"trigger_type\": 1, \"key\": \"k71\"}]}");
        BackendTestSupport.write(data, "promotions/71/content", "{\"view\": \"MainActivity\", \"steps\": [{\"element\": {\"id\": \"WebView\"},"
                + " \"selector\": {\"selector\": \"#bet\"}, \"cls\": \"WALKTHROUGH\", \"cta_id\": 7, \"cta\": \"CLOSE\", \"widgets\": {\"0\": {\"text\": \"Place a bet\"}}}]}");
        stub = BackendTestSupport.start(data);
    }

    @AfterClass
    public static void stopBackend() {
        stub.stop();
    }

    @Test
    public void webStepIsPlayedInItsWebView() throws Exception {
        BackendTestSupport.setAndroidId();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.WebView));
        BackendTestSupport.await("the step looked for", () -> page.getLastEvaluatedJavascriptCallback() != null);

        // a promotion comes up before the page answers: the element is found (twice, as the SDK
        // first scrolls to it in Robolectric's sizeless WebView) but the step is not shown over it
        ABPromotionLoader.loadPromotionIfPossible(activity, new PromotionKey(new JSONObject(
                "{\"cls\": \"SURVEY\", \"widgets\": {\"0\": {\"text\": \"Offer\", \"cta\": \"CLOSE\"}}}"), PromotionKey.Callback.PREVIEW), false);
        BackendTestSupport.await("offer", () -> BackendTestSupport.shownText(activity, "Offer") != null);
        int[] found = new int[1];
        answer(page, "element found twice", () -> found[0] == 2, found);
        BackendTestSupport.shownText(activity, "Offer").performClick();
        BackendTestSupport.await("offer closed", () -> BackendTestSupport.shown(activity) == null);

        // a configuration change repeats the step: it is played again and shown over the element,
        // which the SDK scrolled to the WebView's top left
        RuntimeEnvironment.getApplication().onConfigurationChanged(activity.getResources().getConfiguration());
        answer(page, "step", () -> BackendTestSupport.shownText(activity, "Place a bet") != null, found);
        touch(BackendTestSupport.shown(activity).getView(), 105, 45);
        touch(BackendTestSupport.shown(activity).getView(), 95, 35);
        BackendTestSupport.await("step click", () -> BackendTestSupport.find(stub, "events", "type", "step_clk") != null);
        assertEquals(71, BackendTestSupport.find(stub, "events", "type", "step_clk").getLong("promotion_id"));
        assertEquals(1, stub.received("events").stream().filter(body -> body.contains("step_clk")).count());
        BackendTestSupport.await("step done", () -> BackendTestSupport.shown(activity) == null);
    }

    @Test
    public void webStepIsPlayedOnAPageMissingTheSdkScripts() throws Exception {
        BackendTestSupport.setAndroidId();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.WebView);
        ShadowWebView page = shadowOf(web);
        List<String> played = new ArrayList<>();
        WebViewsManager.getInstance().play(true, 0, web, "{\"selector\":\"#bet\"}", null, null, null, new ElementFinder.PlayCallback() {
            @Override
            public void onPlay(int x, int y, int w, int h, PlaybackSettings holder, PromotionKey key, PlaybackTargets meta) {
                played.add(w + "x" + h);
            }

            @Override
            public void onFailed() {
                played.add("failed");
            }
        });

        // the page has none of the SDK's scripts yet; given them with the element's script, it answers the
        // element's rectangle, which is played
        BackendTestSupport.await("the element looked for", () -> page.getLastEvaluatedJavascriptCallback() != null);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"10,20,100,40\"");
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("{}");
        answer(page, "element played", () -> !played.isEmpty(), new int[1]);
        assertEquals("[" + ViewUtils.dpToPx(100) + "x" + ViewUtils.dpToPx(40) + "]", played.toString());
    }

    /**
     * Answers each script the page is given, as a page holding the element at 10, 20 (100 x 40)
     * would, until the condition holds; found counts the element's answers.
     */
    private static void answer(ShadowWebView page, String what, BooleanSupplier condition, int[] found) throws InterruptedException {
        List<ValueCallback<String>> answered = new ArrayList<>();
        BackendTestSupport.await(what, () -> {
            ValueCallback<String> callback = page.getLastEvaluatedJavascriptCallback();
            if (callback != null && !answered.contains(callback)) {
                answered.add(callback);
                boolean element = page.getLastEvaluatedJavascript().contains("findElement({\"selector\":\"#bet\"}, null, scoreOut)");
                found[0] += element ? 1 : 0;
                callback.onReceiveValue(element ? "\"10,20,100,40\"" : "{}");
            }
            return condition.getAsBoolean();
        });
    }

    private static void touch(View view, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }
}
