/*
 * Sets a promotion view's background from the colour string in its style config; when the colour
 * cannot be parsed, it logs a warning with the promotion id instead of failing.
 */
package abbi.io.abbisdk;

import android.graphics.Color;

public class PromotionTheme {

    /**
     * Paints the promotion view with its style's background colour.
     */
    public static void apply(PromotionView view, PromotionKey promotionConfig, boolean hasOverlay, PlaybackTargets targets) {
        try {
            String background = StyleFactory.create(view.getDataPojo().getStyleConfig()).getBackground();
            if (background != null) {
                view.setBackgroundColor(Color.parseColor(background));
            }
        } catch (IllegalArgumentException e) {
            Logger.warn("bad background colour in promotion %s", promotionConfig.getPromoId());
        }
    }
}
