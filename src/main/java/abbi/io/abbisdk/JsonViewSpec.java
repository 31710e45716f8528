package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * Description of a native view: its id name ("id"), class ("class") and text ("text").
 */
public class JsonViewSpec {

    private final JSONObject json;

    public JsonViewSpec(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public String getId() {
        return json.optString("id", "");
    }

    public String getClassName() {
        return json.optString("class", "");
    }

    public String getText() {
        return json.optString("text", "");
    }
}
