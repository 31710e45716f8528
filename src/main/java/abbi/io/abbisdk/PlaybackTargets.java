package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * The target of one promotion or walkthrough step: the promotion id, the step index, the step's
 * call to action and, once found on screen, the target view.
 */
public class PlaybackTargets {

    private final long promotionId;
    private final int stepIndex;
    private final JSONObject json;
    private final boolean realtime;
    private HighlightOverlay viewContext;

    public PlaybackTargets(long promotionId, int stepIndex, JSONObject json, boolean realtime) {
        this.promotionId = promotionId;
        this.stepIndex = stepIndex;
        this.json = json == null ? new JSONObject() : json;
        this.realtime = realtime;
    }

    public long getPromotionId() {
        return promotionId;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public boolean isRealtime() {
        return realtime;
    }

    public CtaPojo getCta() {
        return new CtaPojo(json, promotionId, PromotionKey.Callback.DEFAULT);
    }

    public String getTrigger() {
        return json.optString("trigger", PromotionKey.Callback.DEFAULT.value);
    }

    /**
     * The number of on-screen targets; 0 until the target view is known.
     */
    public int getCount() {
        return viewContext == null ? 0 : 1;
    }

    public HighlightOverlay getViewContext() {
        return viewContext;
    }

    public void setViewContext(HighlightOverlay viewContext) {
        this.viewContext = viewContext;
    }

    @Override
    public String toString() {
        return "PlaybackTargets{" + promotionId + ", step=" + stepIndex + "}";
    }
}
