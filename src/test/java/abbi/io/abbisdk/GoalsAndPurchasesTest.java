/*
 * Drives ViewTracker and SessionInfo directly after MainActivity starts, then checks the JSON that
 * reaches the backend's events and users addresses. The test records two in-app billing results,
 * one with RESPONSE_CODE 0 and purchase data and one with code 1, then a goal with a plan
 * attribute and a tier user attribute, and then opens ShopActivity. It polls the recorded requests
 * with BackendTestSupport.find until all four entries exist, and only then asserts their fields.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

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

import java.nio.file.Files;

import stubs.servers.AbbiBackendStub;

/**
 * Purchase results, goals and user attributes reach the events and users addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class GoalsAndPurchasesTest {

    /**
     * An empty activity whose launch is expected to yield a users entry with to_view ShopActivity,
     * the field the last lookup matches on.
     */
    public static class ShopActivity extends Activity {
    }

    private static AbbiBackendStub stub;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The data directory is left empty, with no apps or promotions files written.
        stub = BackendTestSupport.start(Files.createTempDirectory("abbi-goals"));
    }

    @AfterClass
    public static void stopBackend() {
        stub.stop();
    }

    @Test
    public void purchasesGoalsAndAttributesAreSent() throws Exception {
        BackendTestSupport.setAndroidId();
        Robolectric.buildActivity(MainActivity.class).setup();
        ViewTracker tracker = ViewTracker.getInstance();

        // Code 0 with purchase data and a signature is expected as status Purchased, with the
        // productId "gold" copied into product_id.
        tracker.sendClickEvent(ABBIEventType.IN_APP_BILLING.getValue(), new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\": \"gold\"}").putExtra("INAPP_DATA_SIGNATURE", "sig"));
        // Code 1 alone is expected with status_code "1" and the status text "1:User Canceled".
        tracker.sendClickEvent(ABBIEventType.IN_APP_BILLING.getValue(), new Intent().putExtra("RESPONSE_CODE", 1));
        tracker.sendGoalEvent(ABBIEventType.GOAL.getValue(), "signup", new JSONObject().put("plan", "gold"));
        SessionInfo.getInstance().getUserAttributes().setAttribute("tier", "vip");
        // Opened after the attribute is set, so the users entry found by to_view ShopActivity is
        // expected to carry tier vip.
        Robolectric.buildActivity(ShopActivity.class).setup();

        // All four lookups sit in one condition, so the asserts below run only once every expected
        // entry has arrived, whatever order they were sent in.
        BackendTestSupport.await("events", () -> BackendTestSupport.find(stub, "events", "status", "Purchased") != null
                && BackendTestSupport.find(stub, "events", "status_code", "1") != null
                && BackendTestSupport.find(stub, "events", "goal_id", "signup") != null
                && BackendTestSupport.find(stub, "users", "to_view", "ShopActivity") != null);
        assertEquals("gold", BackendTestSupport.find(stub, "events", "status", "Purchased").getString("product_id"));
        assertEquals("1:User Canceled", BackendTestSupport.find(stub, "events", "status_code", "1").getString("status"));
        JSONObject goal = BackendTestSupport.find(stub, "events", "goal_id", "signup");
        assertEquals("goal", goal.getString("type"));
        assertEquals("gold", goal.getJSONObject("__attributes__").getString("plan"));
        assertEquals("signup", goal.getString("goals"));
        JSONObject users = BackendTestSupport.find(stub, "users", "to_view", "ShopActivity");
        assertEquals("users", users.getString("type"));
        assertEquals("vip", users.getJSONObject("__attributes__").getString("tier"));
    }
}
