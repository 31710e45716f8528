package abbi.io.abbisdk;

/**
 * An "abbi://safestart/{...}" link: the address to open and the promotion to show afterwards.
 */
public class SafeStartLink {

    private final String action;
    private final String promotionId;

    public SafeStartLink(String action, String promotionId) {
        this.action = action;
        this.promotionId = promotionId;
    }

    public String getAction() {
        return action;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public String getTargetId() {
        return promotionId;
    }
}
