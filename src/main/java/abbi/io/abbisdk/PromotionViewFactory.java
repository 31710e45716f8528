package abbi.io.abbisdk;

import android.app.Activity;

public class PromotionViewFactory {

    /**
     * A walkthrough step (class WALKTHROUGH) or a survey (SURVEY) gets its own view; any other
     * promotion is a tooltip when it has a target, else plain content.
     */
    public static PromotionView create(Activity activity, PromotionData data, PromotionStyle style) {
        String cls = data.getPromotionConfig().getType();
        if ("WALKTHROUGH".equals(cls)) {
            return new WalkthroughView(activity, data, style);
        }
        if ("SURVEY".equals(cls)) {
            return new SurveyView(activity, data, style);
        }
        if (data.getPlaybackTargets() != null) {
            return new TooltipView(activity, data, style);
        }
        return new ContentView(activity, data, style);
    }
}
