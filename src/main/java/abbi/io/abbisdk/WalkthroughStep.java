package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * One walkthrough step: the description of its target ("element") and, for a web element, its
 * selector.
 */
public class WalkthroughStep {

    private final JSONObject json;

    public WalkthroughStep(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public String getSelector() {
        return json.optString("selector", null);
    }

    public JSONObject getJson() {
        JSONObject element = json.optJSONObject("element");
        return element == null ? json : element;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
