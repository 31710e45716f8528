/*
 * Wraps a JSONObject so it can be stored with Java serialization. writeObject writes the JSON text
 * and readObject parses it back, so only JSON-representable content survives a round trip.
 */
package abbi.io.abbisdk;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonDocument implements Serializable {
    // JSONObject is not Serializable, so the object is written as its text.
    private transient JSONObject data = null;

    public JsonDocument(String jsonString) throws JSONException {
        // Null and empty text both give an empty object, and any other invalid text throws
        // JSONException.
        if (jsonString == null || "".equals(jsonString)) {
            data = new JSONObject();
        }
        else {
            data = new JSONObject(jsonString);
        }
    }

    public JSONObject getObject(String key) {
        return data.optJSONObject(key);
    }

    public void putObject(String key, JSONObject object) throws JSONException {
        data.put(key, object);

    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(data.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            data = new JSONObject((String) in.readObject());
        } catch (JSONException e) {
            // Malformed stored text becomes an InvalidObjectException, so it fails as an ordinary
            // deserialization error.
            throw new InvalidObjectException(e.getMessage());
        }
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
