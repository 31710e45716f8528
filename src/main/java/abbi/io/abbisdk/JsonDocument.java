package abbi.io.abbisdk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonDocument implements Serializable {
    private JSONObject data = null;

    /**
     * A null or empty string gives an empty object. Any other invalid text throws JSONException.
     */
    public JsonDocument(String jsonString) throws JSONException {
        if (jsonString == null || "".equals(jsonString)) {
            data = new JSONObject();
        }
        else {
            data = new JSONObject(jsonString);
        }
    }

    /**
     * Returns null when the key is missing or does not hold an object.
     */
    public JSONObject getObject(String key) {
        return data.optJSONObject(key);
    }

    public void putObject(String key, JSONObject object) throws JSONException {
        data.put(key, object);

    }

    @Override
    public String toString() {
        return data.toString();
    }
}
