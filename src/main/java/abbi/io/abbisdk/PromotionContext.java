/*
 * Wraps a promotions context JSON object, substituting an empty object when given null, and reads
 * optional fields from it: a scale, element filters, per-promotion context objects keyed by
 * promotion id, and a sessions count string. getElementJson parses the most recently set element
 * expression on each call, falling back to an empty object when parsing yields null, and
 * getActivityName reads "activity" from that result.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * The "__ctx__" context of the promotions payload. While an expression is parsed it also holds
 * the element expression currently being evaluated.
 */
public class PromotionContext {

    private final JSONObject json;
    private String elementExpression;

    public PromotionContext(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public Double getScale() {
        // The has check makes a missing "scale" return null instead of the NaN that optDouble
        // gives by default.
        return json.has("scale") ? json.optDouble("scale") : null;
    }

    public JSONObject getElementFilters() {
        return json.optJSONObject("element_filters");
    }

    public JSONObject getContextJson(String promoId) {
        JSONObject promotions = json.optJSONObject("promotions");
        return promotions == null ? null : promotions.optJSONObject(promoId);
    }

    public String getSource() {
        return json.optString("sessions_cnt", "0");
    }

    public void setElementExpression(String elementExpression) {
        this.elementExpression = elementExpression;
    }

    public JSONObject getElementJson() {
        JSONObject element = DialogFactory.parseJson(elementExpression);
        return element == null ? new JSONObject() : element;
    }

    public String getActivityName() {
        return getElementJson().optString("activity", null);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
