package abbi.io.abbisdk;

/**
 * Ends a promotion after its call to action ran. The bus tells the shown fragment to close; a
 * final dismissal also reports the click, records its outcome and drops the promotion from the
 * data. Target-bound handlers (spotlight, text field) report their clicks themselves and keep the
 * promotion.
 */
public class DismissManager {

    private static final DismissManager INSTANCE = new DismissManager();

    public static DismissManager getInstance() {
        return INSTANCE;
    }

    public void dismissPromotion(CtaPojo cta, boolean removePromotion) {
        if (!removePromotion) {
            return;
        }
        ViewTracker.getInstance().sendPromotionClick(cta);
        RealtimeManager.getInstance().recordClick(cta);
        PromotionManager.getInstance().removePromotion(cta.getPromotionId());
    }
}
