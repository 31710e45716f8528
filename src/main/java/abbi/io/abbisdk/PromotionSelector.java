package abbi.io.abbisdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Picks a promotion at random from a pool in which each promotion appears once per unit of its
 * weight.
 */
public class PromotionSelector {

    private PromotionCatalog promotionData;

    private ArrayList<Promotion> weightedPool = new ArrayList<>();

    private ViewTracker userProfile = ViewTracker.getInstance();


    /**
     * Returns null when the pool is empty, when the draw lands past the pool, when a matching
     * view-path weight's gauge misses, or on any exception.
     */
    public Promotion selectPromotion() {
        Promotion selectedPromo = null;

        try {
            double sessionDuration = SessionInfo.getInstance().getSessionDurationSec();

            double scale = SessionInfo.getInstance().getScale();

            if (weightedPool.size() > 0) {
                int poolLastIndex = weightedPool.size() - 1;

                int max = poolLastIndex;

                long delta = 0;
                int index = 0;

                if ((weightedPool != null) && (weightedPool.size() > 0)) {

                    // While the session is shorter than the scale, widen the random range beyond the pool
                    if (scale > 0.0 && sessionDuration < scale) {
                        // Pool of 11 (last index 10), scale 100 and 25 s of session give b = 0.75,
                        // delta = 7 and max = 17. Draws of 11 to 17 then select nothing.
                        double b = (1.0 - (sessionDuration / scale));

                        delta = (long) (b * max);
                    }
                    //Once we have the delta, we have the new upper limit where we can select a random promotions
                    max += delta;
                    //Next select random promotion
                    Random mRandom = new Random();
                    index = mRandom.nextInt((int) max + 1);

                    if (index > poolLastIndex) {
                        //We hit some None space here
                        return selectedPromo;
                    } else {
                        //But if the random index falls within the pool we proceed as usual

                        long pId = weightedPool.get(index)
                                .getId();

                        String pathKey = userProfile.getViewPathKey();

                        //Next make sure this season stage has a promotion weight for this promo.
                        List<PromotionWeight> promoWeights = (List<PromotionWeight>) promotionData.getUriWeights()
                                .get(new Long(pId));


                        if (promoWeights != null) {

                            for (PromotionWeight stageWeight : promoWeights) {

                                // A weight matching the current view path decides the result on its own
                                if (stageWeight.getViewPath()
                                        .contentEquals(pathKey)
                                        && sessionDuration < stageWeight.getScaleThreshold()) {

                                    // Threshold 60 and session 30 give factor 0.5, so cases =
                                    // (int)(5 + 1) = 6.
                                    double factor = 1.0 - (sessionDuration / stageWeight.getScaleThreshold());
                                    int cases = (int) (10 * factor + 1.0);
                                    Random mGaugeRandom = new Random();
                                    int t_index = mGaugeRandom.nextInt(cases);
                                    // One draw in cases yields the drawn promotion, so the younger the session the rarer
                                    if (t_index == cases - 1) {
                                        selectedPromo = weightedPool.get(index);

                                    }

                                    return selectedPromo;
                                }
                            }
                        }


                        // With no matching view-path weight, the drawn pool entry is the result.
                        selectedPromo = weightedPool.get(index);


                    }


                }
            }
        } catch (Exception e) {
            Logger.log("===ERR getCurrentDynamicPromotion " + e.getLocalizedMessage(),
                    RealtimeManager.class.getName(), Log.VERBOSE);
        }
        return selectedPromo;
    }


    /**
     * A null argument keeps the previous data. Otherwise the pool is built anew from the given
     * data, so each call replaces the entries of earlier ones.
     */
    public void setPromotionData(PromotionCatalog data) {
        Logger.log("setDynamicPromotionsList   ", RealtimeManager.class.getName(), Log.VERBOSE);
        try {
            if (data == null) {
                Logger.log("===ERR setDynamicPromotionsList  , data is null", RealtimeManager.class.getName(),
                        Log.VERBOSE);
                return;
            }

            promotionData = data;
            weightedPool.clear();

            int defaultWeights = 1;
            int tWeight = defaultWeights;

            String pathKey = userProfile.getViewPathKey();


            List<Promotion> di_promotions = promotionData.getPromotions();
            for (Promotion promo : di_promotions) {

                // Only dynamic promotions with maxImpressions below 1 enter the pool.
                if (promo.getMaxImpressions() < 1 && promo.isDynamic()) {

                    //Balance probability of each promotion by its weights for the current view path

                    List<PromotionWeight> promotionWeights = (List<PromotionWeight>) promotionData.getUriWeights()
                            .get(new Long(promo.getId()));

                    tWeight = defaultWeights;

                    if (promotionWeights != null) {
                        for (PromotionWeight pw : promotionWeights) {


                            if (pathKey.contentEquals(pw.getViewPath())) {

                                //Minus default weight (the active path is already counted for when initializing)
                                int delta = (int) ((pw.getWeight() - 0.1) * 10);
                                if (delta > 0) {


                                    tWeight += delta;
                                }
                            }
                        }
                    }

                    //Regardless, multiply by the promotion weight so in cases where this promotion was created
                    //  with higher importance, we can also acknowledge that.
                    tWeight *= promo.getWeight();

                    //Next create the resulting from of the above into the pool
                    for (int t = 0; t < tWeight; t++) {
                        weightedPool.add(promo);

                    }
                }
            }
        } catch (Exception e) {
            Logger.log("===ERR setDynamicPromotionsList " + e.getLocalizedMessage(), RealtimeManager.class.getName(),
                    Log.VERBOSE);

        }

    }


}
