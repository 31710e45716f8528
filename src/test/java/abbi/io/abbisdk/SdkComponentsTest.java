/*
 * Drives three of the SDK's Android components through one test against a local backend stub that
 * is started once for the class and stopped after it. A value is written and read back through the
 * multiprocess preferences reader. An explicit broadcast to the events receiver is then awaited
 * until the stub has recorded the relayed impression. Last, the bound HTTP service sends a GET and
 * a POST, and the call helper turns the service's callback into a blocking result.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import abbi.io.abbisdk.http.ABHttpService;
import abbi.io.abbisdk.intents.AbbiEventsIntentsReciver;
import abbi.io.abbisdk.providers.MultiprocessPerferencesProvider;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.servers.AbbiBackendStub;

/**
 * The SDK's manifest components as Android reaches them: values through the preferences
 * provider, an outside component's promotion event relayed to the events address, and a request
 * sent through the bound HTTP service.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkComponentsTest {

    private static AbbiBackendStub stub;

    @BeforeClass
    public static void startBackend() throws Exception {
        Path data = Files.createTempDirectory("abbi-components");
        // Served with enabled false so that the GET through the service can be checked against
        // exactly this value.
        BackendTestSupport.write(data, "apps", "{\"enabled\": false}");
        stub = BackendTestSupport.start(data);
    }

    @AfterClass
    public static void stopBackend() {
        stub.stop();
    }

    @Test
    public void providerReceiverAndHttpServiceWork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MultiprocessPerferencesProvider.getReader(app).edit().putString("favourite", "tennis").apply();
        assertEquals("tennis", MultiprocessPerferencesProvider.getReader(app).getString("favourite", null));

        // The intent names the receiver class directly, and its payload is a JSON string under the
        // "abbi.intent.data" extra.
        Intent event = new Intent().setComponent(new ComponentName(app, AbbiEventsIntentsReciver.class))
                .putExtra("abbi.intent.data", "{\"type\": \"promo_imp\", \"promotion_id\": \"77\"}");
        app.sendBroadcast(event);
        // The relay is polled for rather than asserted right after sendBroadcast; find is null
        // until the stub holds an events body with type promo_imp.
        BackendTestSupport.await("relayed impression", () -> BackendTestSupport.find(stub, "events", "type", "promo_imp") != null);
        assertEquals("77", BackendTestSupport.find(stub, "events", "type", "promo_imp").getString("promotion_id"));

        // onBind hands back a LocalBinder, which gives the service instance itself, so its methods
        // are called in-process.
        ABHttpService service = ((ABHttpService.LocalBinder) Robolectric.setupService(ABHttpService.class).onBind(new Intent())).getService();
        assertEquals(false, call(service, "GET", "/config/apps", new JSONObject().put("v", "1 2")).getBoolean("enabled"));
        // The stub must answer status "ok" and also keep the logs body, which the next line looks
        // up by its via field.
        assertEquals("ok", call(service, "POST", "/api/logs", new JSONObject().put("via", "service")).getString("status"));
        assertNotNull(BackendTestSupport.find(stub, "logs", "via", "service"));
    }

    /**
     * The URL is built on the stub's port; "GET" goes through sendGet and any other method through
     * sendPost. Only onSuccess completes the future, so a request that never succeeds ends in a
     * TimeoutException after 10 seconds.
     */
    private static JSONObject call(ABHttpService service, String method, String path, JSONObject data) throws Exception {
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, Map headers) {
                answer.complete(response);
            }
        };
        URL url = new URL("http://127.0.0.1:" + BackendTestSupport.PORT + path);
        if (method.equals("GET")) {
            service.sendGet(url, data, callback);
        } else {
            service.sendPost(url, data, callback);
        }
        return answer.get(10, TimeUnit.SECONDS);
    }
}
