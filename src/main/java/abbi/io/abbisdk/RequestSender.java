/*
 * Performs HTTP calls that send and expect JSON. sendGet and sendPost build the URL or body and
 * queue the call on one background thread. There, exchange opens the connection, writes any body,
 * reads the answer and reports to a ResponseCallback. exchange can also be called directly, with
 * extra headers, to run a call on the current thread.
 */
package abbi.io.abbisdk;

import android.net.Uri;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends JSON requests one at a time on a background thread: a GET carries the data as query
 * parameters, a POST as its JSON body. The JSON answer goes to the callback on that thread.
 */
public class RequestSender {

    /**
     * A single worker runs queued calls one after another, in the order they were sent, so a slow
     * call delays the ones behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void sendGet(URL url, JSONObject data, ResponseCallback callback) {
        Uri.Builder builder = Uri.parse(url.toString()).buildUpon();
        if (data != null) {
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each value is turned into text with optString and encoded by the builder; a
                // nested object goes in as its JSON text.
                builder.appendQueryParameter(key, data.optString(key));
            }
        }
        send("GET", builder.build().toString(), null, callback);
    }

    public void sendPost(URL url, JSONObject data, ResponseCallback callback) {
        // A null data object still becomes an empty one, so every POST writes a JSON body with a
        // JSON content type.
        send("POST", url.toString(), data == null ? new JSONObject() : data, callback);
    }

    private void send(final String method, final String url, final JSONObject body, final ResponseCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                exchange(method, url, body, null, callback);
            }
        });
    }

    /**
     * Makes one call on the calling thread and answers the callback there. A body, when given, is
     * sent as JSON; the extra headers, when given, go with the request.
     */
    static void exchange(String method, String url, JSONObject body, Map<String, String> extraHeaders, ResponseCallback callback) {
        JSONObject answer = null;
        Map headers = null;
        boolean ok = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            if (extraHeaders != null) {
                for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            headers = connection.getHeaderFields();
            // Codes below 400 read the normal stream and the rest read the error stream, so a
            // server's error JSON still reaches onFailure.
            String text = ApiClient.read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (text != null && !text.trim().isEmpty()) {
                answer = new JSONObject(text);
            }
            // Only 2xx counts as success; any other code, or any exception including an unparsable
            // answer, leaves ok false. For example, a 204 with an empty body gives onSuccess with
            // an empty object, and a 404 with a JSON body gives onFailure with that JSON.
            ok = code >= 200 && code < 300;
        } catch (Exception e) {
            Logger.error("%s %s failed: %s", method, url, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The callback runs after the connection is closed and outside the try, so an exception it
        // throws is not caught here.
        if (ok) {
            callback.onSuccess(answer == null ? new JSONObject() : answer, headers);
        } else {
            callback.onFailure(answer);
        }
    }
}
