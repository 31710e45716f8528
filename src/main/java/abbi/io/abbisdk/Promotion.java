/*
 * Holds a promotion's id, its payload entry and, once fetched, its content. getJson returns the
 * content after applyJson has set it. Type, trigger, priority, key, url, limit, weight and filter
 * view are always read from the payload entry, even after content arrives.
 */
package abbi.io.abbisdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One promotion: its entry in the promotions payload, then the content fetched from its url.
 */
public class Promotion {

    private final long id;
    private final JSONObject meta;
    private JSONObject content;
    private boolean cancelled;

    public Promotion(JSONObject json) throws JSONException {
        // The id comes from "_id" when present, else from "promotion_id"; with neither, getLong
        // throws JSONException.
        this(json.has("_id") ? json.getLong("_id") : json.getLong("promotion_id"), json);
    }

    public Promotion(long id, JSONObject json) {
        this.id = id;
        this.meta = json;
    }

    public long getId() {
        return id;
    }

    public long getPromotionId() {
        return id;
    }

    /**
     * The fetched content once applied, else the payload entry.
     */
    public JSONObject getJson() {
        return content != null ? content : meta;
    }

    public JSONObject getData() {
        return getJson();
    }

    public void applyJson(JSONObject json) {
        content = json;
    }

    public int getType() {
        // getType, getTrigger and getTriggerType read a missing field as -1.
        return meta.optInt("type", -1);
    }

    public int getTrigger() {
        return meta.optInt("trigger", -1);
    }

    public int getTriggerType() {
        return meta.optInt("trigger_type", -1);
    }

    public int getPriority() {
        return meta.optInt("priority", 0);
    }

    public String getKey() {
        return meta.optString("key", "");
    }

    /**
     * The content address; a relative one is taken from the config address.
     */
    public String getUrl() {
        // For id 42 with no "url" the path is "promotions/42/content". Any url without "://" is
        // appended to the config url as it stands, with no separator added.
        String url = meta.optString("url", "promotions/" + id + "/content");
        if (!url.contains("://")) {
            url = ViewTracker.getInstance().getApiClient().getConfigUrl() + url;
        }
        return url;
    }

    public void cancel() {
        // The flag changes only what toString prints.
        cancelled = true;
    }

    /**
     * 0, the default, sets no limit.
     */
    public int getMaxImpressions() {
        return meta.optInt("max_imps", 0);
    }

    public boolean isDynamic() {
        return getTrigger() == 1;
    }

    public double getWeight() {
        return meta.optDouble("weight", 1.0);
    }

    public String getFilterView() {
        return meta.optString("filter_view", "");
    }

    @Override
    public String toString() {
        return "Promotion{" + id + ", type=" + getType() + ", trigger=" + getTrigger() + (cancelled ? ", cancelled" : "") + "}";
    }
}
