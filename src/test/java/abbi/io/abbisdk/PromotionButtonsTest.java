package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.r777.rl.mobilebetting.ui.activities.MainActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;

import stubs.servers.AbbiBackendStub;

/**
 * A promotion's buttons run their calls to action: a linked promotion (fetched by its id) is
 * shown, a safe start opens its address and shows its promotion on return, a web address opens the
 * browser; the clicks reach the events address and the outcome is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionButtonsTest {

    private static AbbiBackendStub stub;

    @BeforeClass
    public static void startBackend() throws Exception {
        Path data = Files.createTempDirectory("abbi-buttons");
        BackendTestSupport.write(data, "apps", "{\"enabled\": true, \"__ctx__\": {\"caps\": {\"max_session_static_imps\": 100}}}");
        // 41's filter expression is "true", and with trigger 0 it must appear with no touch at
        // all, since the test only launches the activity before waiting for it.
        BackendTestSupport.write(data, "promotions", "{\"__ctx__\": {\"promotions\": {\"41\": {\"filter\": {\"expression\": \"true\"}}}},"
                + "\"*\": [{\"_id\": 41, \"type\": 1, \"trigger\": 0, \"trigger_type\": 1, \"key\": \"k41\"}]}");
        BackendTestSupport.write(data, "promotions/41/content", "{\"cls\": \"SURVEY\", \"widgets\": {"
                + "\"0\": {\"text\": \"More\", \"cta_id\": 1, \"cta\": \"abbi://promotion/42\"}}}");
        // The safestart link embeds escaped JSON with the address to open and promotion_id "43" as
        // a string; 42 and 43 are written under promotions/<id>, not promotions/<id>/content,
        // because linked promotions are fetched by id.
        BackendTestSupport.write(data, "promotions/42", "{\"cls\": \"SURVEY\", \"widgets\": {\"0\": {\"text\": \"Offer\", \"cta_id\": 2,"
                + " \"cta\": \"abbi://safestart/{\\\"url\\\": \\\"http://127.0.0.1:8080/offer\\\", \\\"promotion_id\\\": \\\"43\\\"}\"}}}");
        BackendTestSupport.write(data, "promotions/43", "{\"cls\": \"SURVEY\", \"widgets\": {"
                + "\"0\": {\"text\": \"Site\", \"cta_id\": 3, \"cta\": \"http://127.0.0.1:8080/site\"}}}");
        stub = BackendTestSupport.start(data);
    }

    @AfterClass
    public static void stopBackend() {
        stub.stop();
    }

    @Test
    public void linkedPromotionAndWebAddress() throws Exception {
        BackendTestSupport.setAndroidId();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();

        BackendTestSupport.await("promotion 41", () -> BackendTestSupport.shownText(activity, "More") != null);
        BackendTestSupport.shownText(activity, "More").performClick();

        BackendTestSupport.await("linked promotion 42", () -> BackendTestSupport.shownText(activity, "Offer") != null);
        BackendTestSupport.shownText(activity, "Offer").performClick();
        // The offer address is expected as the data of the next started activity, and reading it
        // consumes that intent.
        assertEquals("http://127.0.0.1:8080/offer", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // back from the browser, the safe start's promotion is shown
        controller.pause().resume();
        BackendTestSupport.await("safe start promotion 43", () -> BackendTestSupport.shownText(activity, "Site") != null);
        BackendTestSupport.shownText(activity, "Site").performClick();
        // The offer intent was already taken above, so this intent is the one from 43's button.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8080/site", browser.getDataString());
        // The wait also requires the click whose clk_type is the site address, so the asserts run
        // only after the last click has been recorded.
        BackendTestSupport.await("clicks", () -> BackendTestSupport.find(stub, "events", "type", "promo_clk") != null
                && BackendTestSupport.find(stub, "events", "clk_type", "http://127.0.0.1:8080/site") != null);
        // The record matched by type promo_clk is expected to be 41's click: its clk_type is the
        // link it followed and cta_id 1 is its widget's id.
        JSONObject click = BackendTestSupport.find(stub, "events", "type", "promo_clk");
        assertEquals("abbi://promotion/42", click.getString("clk_type"));
        assertEquals(41, click.getLong("promotion_id"));
        assertEquals(1, click.getLong("cta_id"));
        // The outcome is read for 41, the promotion whose button started the chain.
        assertEquals(Outcome.OK, SdkConstants.getInstance().getOutcome(41));
    }
}
