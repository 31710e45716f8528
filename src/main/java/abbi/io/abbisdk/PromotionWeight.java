/*
 * Immutable value holding a per-view-path weight and threshold for one promotion, compared by
 * value.
 */
package abbi.io.abbisdk;

/**
 * Historical statistic of a promotion on one view path: click rate and median.
 */
public class PromotionWeight {

    private final String viewPath;
    private final double weight;
    private final double scaleThreshold;
    private final long promotionId;

    public PromotionWeight(String viewPath, double weight, double scaleThreshold, long promotionId) {
        this.viewPath = viewPath;
        this.weight = weight;
        this.scaleThreshold = scaleThreshold;
        this.promotionId = promotionId;
    }

    /**
     * The id of the promotion the statistic belongs to.
     */
    public long getKey() {
        return promotionId;
    }

    public String getViewPath() {
        return viewPath;
    }

    public double getWeight() {
        return weight;
    }

    public double getScaleThreshold() {
        return scaleThreshold;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PromotionWeight)) {
            return false;
        }
        PromotionWeight other = (PromotionWeight) o;
        // All four fields must match; the doubles go through Double.compare, so two NaN weights
        // count as equal while 0.0 and -0.0 differ.
        return viewPath.equals(other.viewPath) && promotionId == other.promotionId
                && Double.compare(weight, other.weight) == 0 && Double.compare(scaleThreshold, other.scaleThreshold) == 0;
    }

    @Override
    public int hashCode() {
        // Only the path and the id feed the hash, and objects equal under equals share both, so
        // hashes stay consistent. Entries that differ only in weight or threshold land in the same
        // bucket.
        return viewPath.hashCode() * 31 + Long.hashCode(promotionId);
    }
}
