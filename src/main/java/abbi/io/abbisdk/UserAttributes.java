/*
 * Keeps each set attribute in two maps and merges them into event payloads. The background map
 * accumulates and is attached to every "app_entered_bg" event. The interaction map is attached
 * once, to the next "view_transition" or "interaction" event, and then emptied. attachAttributes
 * returns a new object with "__attributes__" added and "type" set to "users", or null for other
 * types or when the matching map is empty. type must not be null. The setters also persist
 * attributes to SDK storage.
 */
package abbi.io.abbisdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAttributes {

    private final Map backgroundAttributes = new HashMap();
    private final Map interactionAttributes = new HashMap();

    public JSONObject attachAttributes(String type, JSONObject payload) throws JSONException {
        JSONObject result = null;
        if (type.equals("app_entered_bg")) {
            if (!backgroundAttributes.isEmpty()) {
                // Copied through its text, so the caller's payload is left unchanged.
                result = new JSONObject(payload.toString());
                result.put("__attributes__", new JSONObject(backgroundAttributes));
                result.put("type", "users");
            }
        } else if (type.equals("view_transition") || type.equals("interaction")) {
            if (!interactionAttributes.isEmpty()) {

                result = new JSONObject(payload.toString());
                result.put("__attributes__", new JSONObject(interactionAttributes));

                interactionAttributes.clear();
                result.put("type", "users");
            }
        }
        return result;
    }

    public void setAttribute(String key, String value) {
        // interaction should be auto cleared after it got included in an event
        backgroundAttributes.put(key, value);
        interactionAttributes.put(key, value);

        SdkConstants.getStorage().putAttribute("WalkMeUser", key, value);
    }

    public void setAttributes(Map map){
        // interaction should be auto cleared after it got included in an event
        backgroundAttributes.putAll(map);
        interactionAttributes.putAll(map);
        SdkConstants.getStorage().putAttributes("WalkMeUser",map);
    }
}
