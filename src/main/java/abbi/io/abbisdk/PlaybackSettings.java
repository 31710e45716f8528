/*
 * Wraps a walkthrough's JSON and hands out each step by index, as raw JSON, as a WalkthroughStep
 * or as a PlaybackTargets. The steps array is looked up again on every call.
 */
package abbi.io.abbisdk;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A walkthrough: its promotion id and its JSON, whose "steps" array holds one object per step.
 */
public class PlaybackSettings {

    private final long promotionId;
    private final JSONObject data;

    public PlaybackSettings(long promotionId, JSONObject data) {
        this.promotionId = promotionId;
        this.data = data == null ? new JSONObject() : data;
    }

    private JSONArray steps() {
        JSONArray steps = data.optJSONArray("steps");
        // A missing "steps" array reads as empty, so the count is 0 and every index gives null.
        return steps == null ? new JSONArray() : steps;
    }

    public long getPromotionId() {
        return promotionId;
    }

    public int getStepCount() {
        return steps().length();
    }

    public JSONObject getStepJson(int index) {
        return steps().optJSONObject(index);
    }

    public WalkthroughStep getStep(int index) {
        return new WalkthroughStep(getStepJson(index));
    }

    public PlaybackTargets getMeta(int index) {
        // Walkthrough steps are always built with the realtime flag set.
        return new PlaybackTargets(promotionId, index, getStepJson(index), true);
    }

    /**
     * The screen the walkthrough starts on.
     */
    public String getView() {
        // Empty when the JSON names no "view".
        return data.optString("view", "");
    }

    public String getStartingScreen() {
        return getView();
    }

    @Override
    public String toString() {
        return "PlaybackSettings{" + promotionId + ", steps=" + getStepCount() + "}";
    }
}
