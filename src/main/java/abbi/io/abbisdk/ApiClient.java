/*
 * Queues each request as a task on one worker thread and remembers the newest task, which flush
 * waits on. Each task sends the session's app key and secret as headers. answer then runs the
 * callback on the main thread and logs any exception it throws. The base addresses are read from
 * the manifest again on every getConfigUrl or getEventsUrl call.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * HTTP client of the SDK's backend. The base addresses come from the app manifest's application
 * meta-data "abbi.io.CONFIG_URL" and "abbi.io.EVENTS_URL". Every call POSTs its JSON payload on a
 * background thread, in order, and answers the callback on the main thread.
 */
public class ApiClient {

    public static final String CONFIG_URL_KEY = "abbi.io.CONFIG_URL";
    public static final String EVENTS_URL_KEY = "abbi.io.EVENTS_URL";

    /**
     * One worker thread: a slow request delays every request queued behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The most recently submitted task, set by post and read by flush.
     */
    private Future<?> last;

    private static String readSetting(String name) {
        try {
            Context context = AppContextProvider.getContext();
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            String value = metaData == null ? null : metaData.getString(name);
            // Adds a trailing slash so paths can be appended: a value "v1" becomes "v1/", and one
            // already ending in "/" is kept.
            if (value != null && !value.endsWith("/")) {
                value = value + "/";
            }
            return value;
        } catch (Exception e) {
            Logger.error("missing setting %s: %s", name, e.getMessage());
            return null;
        }
    }

    public String getConfigUrl() {
        return readSetting(CONFIG_URL_KEY);
    }

    public String getEventsUrl() {
        return readSetting(EVENTS_URL_KEY);
    }

    /**
     * send and fetch do the same thing: both only queue a POST with the callback.
     */
    public void send(JSONObject payload, String url, ResponseCallback callback) {
        post(payload, url, callback);
    }

    public void fetch(JSONObject payload, String url, ResponseCallback callback) {
        post(payload, url, callback);
    }

    public void sendCapture(JSONObject payload, String role, ResponseCallback callback) {
        // The role is appended after "captures/" on the config base, so role "qa" posts to the
        // config base followed by "captures/qa".
        post(payload, getConfigUrl() + "captures/" + role, callback);
    }

    /**
     * Waits up to the given time for the calls queued so far.
     */
    void flush(long timeoutMs) {
        // The single worker runs tasks in order, so once the newest task finishes, every earlier
        // one has too; calls queued after this read are not waited for, and a timeout, failure or
        // interruption just returns.
        Future<?> pending = last;
        if (pending != null) {
            try {
                pending.get(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Synchronized so that when two threads post at once, last ends up holding the later submitted
     * task.
     */
    private synchronized void post(final JSONObject payload, final String url, final ResponseCallback callback) {
        last = executor.submit(new Runnable() {
            @Override
            public void run() {
                call(payload, url, callback);
            }
        });
    }

    private void call(JSONObject payload, final String url, final ResponseCallback callback) {
        SessionInfo session = SessionInfo.getInstance();
        Map<String, String> keys = new HashMap<>();
        keys.put("x-app-key", session.getAppKey());
        keys.put("x-app-secret", session.getAppSecret());
        // A null payload goes out as an empty JSON object; both outcomes are relayed to the
        // caller's callback through answer.
        RequestSender.exchange("POST", url, payload == null ? new JSONObject() : payload, keys, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, Map headers) {
                answer(url, callback, true, response, headers);
            }

            @Override
            public void onFailure(JSONObject errorResponse) {
                answer(url, callback, false, errorResponse, null);
            }
        });
    }

    // The SDK's managers lock one another from the main thread, so answers are handed on there.
    private void answer(final String url, final ResponseCallback callback, final boolean success, final JSONObject answer, final Map headers) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (success) {
                        callback.onSuccess(answer, headers);
                    } else {
                        callback.onFailure(answer);
                    }
                } catch (Exception e) {
                    // An exception from the caller's callback is logged, not rethrown, so it
                    // cannot escape into the main loop.
                    Logger.error("callback of %s failed: %s", url, e.getMessage());
                }
            }
        });
    }

    /**
     * Reads the whole stream in 4096-byte chunks, closes it and decodes the bytes as UTF-8; a null
     * stream gives null.
     */
    static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
