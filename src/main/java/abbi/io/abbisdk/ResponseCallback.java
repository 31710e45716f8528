package abbi.io.abbisdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * Answer of one HTTP call. A failure is answered with onFailure, which hands it on to onError, so
 * a callback may override either.
 */
public abstract class ResponseCallback {

    public abstract void onSuccess(JSONObject response, Map headers);

    public void onFailure(JSONObject errorResponse) {
        onError(errorResponse);
    }

    public void onError(JSONObject errorResponse) {
    }
}
