/*
 * Coordinates realtime promotion decisions through one process-wide instance. Records of
 * interactions, impressions and clicks update a shared SamplingState and stored promotion
 * outcomes. sample() posts a single PromotionDecider decision to the serial "ABRealtimeData"
 * worker. startSampling() sets up a Timer that asks for a decision every second. stopSampling(),
 * posted to the same worker, cancels that timer and clears the timestamps. lastScrollTime and the
 * per-promotion counts are not cleared.
 */
package abbi.io.abbisdk;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RealtimeManager {
    /**
     * 12 hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000, which fits in the int product
     * before it is widened to long.
     */
    public static long DEFAULT_WINDOW_MS = 12 * 60 * 60 * 1000;
    /**
     * Carries single decisions as well as the sampling start and stop tasks, in the order they are
     * posted.
     */
    private final SerialWorker realtimeDataQueue = new SerialWorker("ABRealtimeData");
    private final SamplingState state = new SamplingState();
    private boolean realtimeEnabled;
    /**
     * Null until startWalkthrough or startSampling sets it. sample() checks for null before
     * scheduling a decision.
     */
    private PromotionDecider promotionDecider;
    /**
     * Non-null only while repeating sampling is active. The null check in scheduleSampling keeps a
     * second start from creating a second timer.
     */
    private Timer samplingTimer;
    private boolean bypassed;

    private static final RealtimeManager INSTANCE = new RealtimeManager();

    public static synchronized RealtimeManager getInstance() {
        return INSTANCE;
    }

    /**
     * count grows with every impression, while counts keeps a tally per promotion in a raw map
     * keyed by boxed long. Two impressions of promotion 7 leave count at 2 and counts at {7=2}.
     */
    private void incrementCount(long promoId) {
        state.count++;

        int count = 0;
        if (state.getCounts().containsKey(promoId)) {
            count = (int) state.getCounts().get(promoId);
        }
        state.getCounts().put(promoId, ++count);
    }

    /**
     * With doRepeat, a timer calls decideAsync right away and then every 1000 ms at a fixed rate
     * until stopSampling cancels it. Without it, one decision is posted to the data queue.
     */
    private synchronized void scheduleSampling(boolean doRepeat) {
        if (doRepeat) {
            if (samplingTimer != null) {
                return;
            }

            samplingTimer = new Timer();
            // java.util.Timer runs this task on its own background thread, not on the data queue.
            samplingTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    promotionDecider.decideAsync();
                }
            }, new Date(), 1000);
        } else {
            getDataQueue().post(new Runnable() {
                @Override
                public void run() {
                    promotionDecider.decideAsync();
                }
            });
        }
    }

    /**
     * Scans the current promotion data in order. Any exception, including missing data, yields
     * false.
     */
    private boolean containsPromotion(long promoId) {
        boolean containPromo = false;
        try {
            List<Promotion> promotions = PromotionManager.getInstance().getPromoData().getPromotions();
            if (!promotions.isEmpty()) {
                for (int i = 0; i < promotions.size(); i++) {
                    Promotion p = promotions.get(i);
                    if (p.getId() == promoId) {
                        containPromo = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        return containPromo;
    }

    /**
     * Sample app state and try to make a decision.
     */
    private synchronized void sample() {
        if (promotionDecider == null) {
            Logger.debug("sample() couldn't call PromotionDecider because it isn't initialized.");
        } else {
            scheduleSampling(false);
        }
    }

    public void recordInteraction(long timestamp_delta) {
        // The delta shifts the recorded time, so a negative delta back-dates the interaction. Each
        // recorded interaction then asks for one decision through sample().
        state.lastInteractionTimestamp = ViewUtils.now() + timestamp_delta;

        Logger.debug("updateLastInteractionTimestamp() delta: %s. new timestamp: %s", timestamp_delta,
                state.lastInteractionTimestamp);

        sample();
    }

    public void recordImpression(long promoId, long timestamp_delta) {
        // Unlike an interaction, an impression does not trigger a sample.
        state.lastImpressionTimestamp = ViewUtils.now() + timestamp_delta;

        Logger.debug("updateLastImpressionTimestamp() delta: %s. new timestamp: %s", timestamp_delta,
                state.lastImpressionTimestamp);


        incrementCount(promoId);
        
    }

    /**
     * Records a promotion shown without a fragment of its own (a linked walkthrough): it counts
     * as impressed at once.
     */
    public void recordPromotion(long promoId, PromotionKey.Callback callback) {
        // Marked in ViewTracker first, then counted like any other impression with no time shift.
        ViewTracker.getInstance().markPromotionImpressed(promoId, callback);
        recordImpression(promoId, 0L);
    }

    /**
     * Outcomes are recorded only while deciding is enabled and the promotion is in the current
     * promotion data.
     */
    public void recordClick(CtaPojo cta) {
        try {

            if (PromotionDecider.decideEnabled) {


                if (containsPromotion(cta.getPromotionId())) {

                    // "maybe", "CLOSE", "ERROR_601" and "DISMISS_602" record MAYBE, "never"
                    // records NEVER, and "OK" or any action containing "//" records OK. Other
                    // actions record nothing. Matching is case-sensitive, so "ok" falls to the
                    // default branch and records nothing.
                    switch (cta.getAction()) {
                        case "maybe":
                        case "CLOSE":
                        case "ERROR_601":
                        case "DISMISS_602":
                            SdkConstants.getInstance().setPromotionOutcome(Long.valueOf(cta.getPromotionId()), Outcome.MAYBE);
                            break;
                        case "never":
                            SdkConstants.getInstance().setPromotionOutcome(Long.valueOf(cta.getPromotionId()), Outcome.NEVER);
                            break;
                        case "OK":
                            SdkConstants.getInstance().setPromotionOutcome(Long.valueOf(cta.getPromotionId()), Outcome.OK);
                            break;
                        default:
                            if (cta.getAction().contains("//")) {
                                SdkConstants.getInstance().setPromotionOutcome(Long.valueOf(cta.getPromotionId()), Outcome.OK);
                            }
                            break;
                    }
                    // After a recorded click, realtime is switched back on unless a walkthrough is
                    // running. Any NullPointerException in this block is logged by the first
                    // catch.
                    if (!promotionDecider.isWalkthroughRunning())
                        setRealtimeEnabled(true);
                }
            }
        } catch (NullPointerException npe) {
            Logger.error("Click type is NULL", new Object[0]);
        } catch (Exception ex) {
            Logger.error("Click type Event update FAILED , err %s", new Object[]{ex.getLocalizedMessage()});
        }

    }

    /**
     * Creates a fresh PromotionDecider only if none is set. Whichever decider is set first, here
     * or in startSampling, is kept.
     */
    public synchronized void startWalkthrough(JSONObject walkthrough, PromotionKey.Callback callback) {
        try {
            // PlaybackSettings gets 0L as its first value and the walkthrough JSON as its second.
            PlaybackSettings holder = new PlaybackSettings(0l, walkthrough);

            if (promotionDecider == null) {
                Logger.info("doWalkthrough() ");
                promotionDecider = new PromotionDecider();
            }

            promotionDecider.showWalkthrough(holder, callback);

        } catch (Exception e) {
            Logger.error("doWalkthrough() error: " + e.getMessage());
        }
    }

    public void setRealtimeEnabled(boolean realtimeEnabled) {
        this.realtimeEnabled = realtimeEnabled;
    }

    public SerialWorker getDataQueue() {
        return realtimeDataQueue;
    }

    /**
     * Define realtime sampling state
     */
    public static class SamplingState {
        /**
         * Changes only in incrementCount, once per recorded impression.
         */
        private int count;
        private long lastImpressionTimestamp;
        private long lastInteractionTimestamp;
        private long lastSampleTimestamp;
        long lastScrollTime;

        /**
         * Raw map from promotion id (boxed Long) to impression count (Integer).
         */
        private Map counts = new HashMap();

        private SamplingState() {
        }

        public Map getCounts() {
            return counts;
        }

        public int getCount() {
            return count;
        }

        public long getLastImpressionTimestamp() {
            return lastImpressionTimestamp;
        }

        public long getLastInteractionTimestamp() {
            return lastInteractionTimestamp;
        }

        public long getLastSampleTimestamp() {
            return lastSampleTimestamp;
        }

        /**
         * Every impression recorded in this process bumps count, so the two are the same number.
         */
        public long getSessionImpressions() {
            return count;
        }

        public long getLastScrollTime() {
            return lastScrollTime;
        }
    }

    public SamplingState getState() {
        return state;
    }

    public void startSampling() {
        getDataQueue().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the data queue and keeps any decider that startWalkthrough has
                    // already set.
                    if (promotionDecider == null) {

                        promotionDecider = PromotionDecider.getInstance();
                    }
                    Logger.info("startSampling() called.");

                    scheduleSampling(true);

                } catch (Exception e) {
                    Logger.info("startSampling#run() error: " + e.getMessage());
                }
            }
        });
    }

    public void stopSampling() {
        getDataQueue().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (promotionDecider != null) {
                        promotionDecider.triggerDecisionTimer();

                        Logger.info("stopSampling() called. Stopping PromotionDecider.");
                    } else {

                        Logger.info("stopSampling() called. Couldn't stop PromotionDecider because it wasn't initialized.");
                    }

                    // Reset timestamps state for sampling
                    state.lastInteractionTimestamp = 0;
                    state.lastSampleTimestamp = 0;
                    state.lastImpressionTimestamp = 0;

                    // Runs after a start task posted before it, so the timer that task made is
                    // cancelled too. Clearing the field lets a later scheduleSampling(true) start a
                    // new timer.
                    if (samplingTimer != null) {
                        samplingTimer.cancel();
                        samplingTimer = null;
                    }
                } catch (Exception e) {
                    Logger.error("stopSampling#run() error: " + e.getMessage());
                }
            }
        });

    }

    public void bypassRealtimeAlgo() {
        // Once set, this flag stays true for the life of the process, because nothing here clears
        // it.
        bypassed = true;
        Logger.warn("bypassRealtimeAlgo TRUE");

    }

    public void markInteraction() {
        recordInteraction(0);
    }

    public void updateSampleTimestamp() {
        // Only stamps the time; no decision is made here.
        state.lastSampleTimestamp = ViewUtils.now();
    }


    public boolean isBypassed() {
        return bypassed;
    }
}
