/*
 * Describes one request to show a promotion, holding either the promotion's JSON or only its id,
 * plus the source that asked for it. Every getter that reads promotion fields goes through
 * getJson. getJson prefers the held JSON and otherwise looks the id up in PromotionManager on each
 * call, so answers follow whatever the manager holds at that moment.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * A request to show a promotion: its JSON, or its id to be resolved through PromotionManager, and
 * where the request came from.
 */
public class PromotionKey {

    public enum Callback {
        DEFAULT("default", "Default"),
        APP_CODE("app_code", "App code"),
        PREVIEW("preview", "Preview"),
        SAFE_START("safe_start", "Safe start"),
        LINKED_PROMOTION("linked_promotion", "Linked promotion"),
        SNAPSHOT("snapshot", "Snapshot");

        public final String value;
        public final String label;

        Callback(String value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    private final JSONObject json;
    private final long promoId;
    private final Callback callback;

    public PromotionKey(JSONObject json, Callback callback) {
        this.json = json;
        // The id comes from the JSON's "promotion_id" field; -1 is used when the JSON is null or
        // lacks that field.
        this.promoId = json == null ? -1L : json.optLong("promotion_id", -1L);
        this.callback = callback;
    }

    public PromotionKey(long promoId, Callback callback) {
        this.json = null;
        this.promoId = promoId;
        this.callback = callback;
    }

    public JSONObject getJson() {
        if (json != null) {
            return json;
        }
        // Looked up anew on every call, not kept; an unknown id yields null, which makes isEnabled
        // false and getType null.
        Promotion promotion = PromotionManager.getInstance().getPromotion(promoId);
        return promotion == null ? null : promotion.getJson();
    }

    public boolean isEnabled() {
        return getJson() != null;
    }

    public long getPromoId() {
        return promoId;
    }

    public Callback getCallback() {
        return callback;
    }

    public String getType() {
        JSONObject data = getJson();
        // Null when there is no JSON or no "cls" field, so isPrimary is then false.
        return data == null ? null : data.optString("cls", null);
    }

    /**
     * Launchers stay on screen, so they are the primary promotions.
     */
    public boolean isPrimary() {
        return "LAUNCHER".equals(getType());
    }

    public long getDelayMillis() {
        JSONObject data = getJson();
        return data == null ? 0L : data.optLong("delay", 0L);
    }
}
