package abbi.io.abbisdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * Answer of one HTTP call. A failure has one path under two names: calling either onFailure or
 * onError reaches whichever of the two the callback overrides.
 */
public abstract class ResponseCallback {

    private boolean failing;

    public abstract void onSuccess(JSONObject response, Map headers);

    public void onFailure(JSONObject errorResponse) {
        if (!failing) {
            failing = true;
            try {
                onError(errorResponse);
            } finally {
                failing = false;
            }
        }
    }

    public void onError(JSONObject errorResponse) {
        if (!failing) {
            failing = true;
            try {
                onFailure(errorResponse);
            } finally {
                failing = false;
            }
        }
    }
}
