package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;


import com.r777.rl.R;
import com.r777.rl.mobilebetting.PostingWebViewShadow;
import com.r777.rl.mobilebetting.logic.GameWebView;
import com.r777.rl.mobilebetting.ui.activities.JavaScriptInterface;
import com.r777.rl.mobilebetting.ui.activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import stubs.servers.AbbiBackendStub;

/**
 * The app's registered WebView is tracked: a URL change sends a web view transition, and the
 * presence of a served element filter's element, answered by the page, is what the targeting
 * expressions read (a promotion shown while the element is); the second web view's taps still call
 * the page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTrackingTest {

    private static final String BET = "{\"selector\":\"#bet\"}";
    private static AbbiBackendStub stub;

    @BeforeClass
    public static void startBackend() throws Exception {
        Path data = Files.createTempDirectory("abbi-web-tracking");
        BackendTestSupport.write(data, "apps", "{\"enabled\": true, \"__ctx__\": {\"caps\": {\"max_session_static_imps\": 100}}}");
        JSONObject filter = new JSONObject().put("expression", "ELEMENT_CURRENTLY_SHOWN(" + BET + ")");
        JSONObject context = new JSONObject().put("element_filters", new JSONObject().put("bet", BET))
                .put("promotions", new JSONObject().put("81", new JSONObject().put("filter", filter)));
        BackendTestSupport.write(data, "promotions", new JSONObject().put("__ctx__", context).put("*", new JSONArray()
                .put(new JSONObject("{\"_id\": 81, \"type\": 1, \"trigger\": 0, \"trigger_type\": 1, \"key\": \"k81\"}"))).toString());
        BackendTestSupport.write(data, "promotions/81/content", "{\"cls\": \"SURVEY\", \"widgets\": {\"0\": {\"text\": \"Bet offer\"}, \"1\": {\"text\": \"Close\", \"cta\": \"CLOSE\"}}}");
        stub = BackendTestSupport.start(data);
    }

    @AfterClass
    public static void stopBackend() {
        stub.stop();
    }

    @Test
    public void urlChangesAndElementsAreTracked() throws Exception {
        BackendTestSupport.setAndroidId();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.WebView);
        ShadowWebView page = shadowOf(web);

        web.loadUrl("http://127.0.0.1:8080/bets");
        BackendTestSupport.await("web view transition", () -> BackendTestSupport.find(stub, "events", "to_view", "MainActivity#127.0.0.1/bets") != null);

        // the page, asked whether the filter's element is there, says it is
        BackendTestSupport.await("element asked for", () -> page.getLastEvaluatedJavascriptCallback() != null);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("{}");
        assertTrue(page.getLastEvaluatedJavascript().contains("var list = [" + BET + "];"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(new JSONObject().put(BET, "true").toString());
        assertTrue(ViewTracker.getInstance().getCurrentlyShown().get(BET));
        BackendTestSupport.await("promotion for the shown element", () -> BackendTestSupport.shown(activity) != null);
        BackendTestSupport.shownText(activity, "Close").performClick();
        BackendTestSupport.await("closed", () -> BackendTestSupport.shown(activity) == null);
    }

    @Test
    public void elementsAreTrackedOnAPageWithoutTheSdkScripts() throws Exception {
        BackendTestSupport.setAndroidId();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.WebView));

        // the page has none of the SDK's scripts yet; given them with the check, it says the element is there
        BackendTestSupport.await("element asked for", () -> page.getLastEvaluatedJavascriptCallback() != null);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(page.getLastEvaluatedJavascript().contains("var list = [" + BET + "];"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(new JSONObject().put(BET, "true").toString());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("{}");
        assertEquals(Boolean.TRUE, ViewTracker.getInstance().getCurrentlyShown().get(BET));
    }

    @Test
    public void secondWebViewTapStillCallsThePage() throws Exception {
        BackendTestSupport.setAndroidId();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.WebView);
        ((JavaScriptInterface) shadowOf(web).getJavascriptInterface("JavaScriptInterface")).ShowSecondWebView("100", "40", "40", "0.5");

        // a second round of element sampling has asked the main web view, so the first went to every web view
        PostingWebViewShadow page = Shadow.extract(web);
        BackendTestSupport.await("element sampling", () -> page.evaluatedCallbacks.size() > 2);
        View game = null;
        for (int i = 0; i < web.getChildCount(); i++)
            if (web.getChildAt(i) instanceof GameWebView)
                game = web.getChildAt(i);
        // the second web view's page answers what it was asked, as a page with the SDK's scripts would
        for (ValueCallback<String> asked : new ArrayList<>(((PostingWebViewShadow) Shadow.extract(game)).evaluatedCallbacks)) {
            asked.onReceiveValue("{}");
        }
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("javascript:onSecondWebCall(\"tapAction\")", page.getLastLoadedUrl());
    }
}
