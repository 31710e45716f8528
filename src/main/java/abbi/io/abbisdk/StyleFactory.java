package abbi.io.abbisdk;

import org.json.JSONObject;

public class StyleFactory {

    /**
     * Reads "overlay" (default true), "background" (a colour) and "position" (default "middle")
     * from the promotion's style object, which may be null.
     */
    public static PromotionStyle create(JSONObject styleConfig) {
        if (styleConfig == null) {
            return new PromotionStyle(true, null, "middle");
        }
        String background = styleConfig.optString("background", "");
        return new PromotionStyle(styleConfig.optBoolean("overlay", true), background.isEmpty() ? null : background,
                styleConfig.optString("position", "middle"));
    }
}
