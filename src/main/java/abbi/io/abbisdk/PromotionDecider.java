/*
 * Decides, on a worker queue taken from RealtimeManager, which promotion or walkthrough to put on
 * screen next. Broadcast events and decideAsync post work to that queue, and most events end in
 * decide. decide refreshes the launcher promotion first, then tries a running walkthrough, a
 * pending promotion, static promotions and finally the current dynamic promotion, stopping at the
 * first that is shown. Flags such as dataNotFetched, screenStatic, configurationChanged and
 * mIsInProcessOfDrawingPromotion are set by events and read by decide to block or allow a round,
 * while session limits read from the session configuration gate the non-launcher steps.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.bl.promotions.ABPromotionLoader;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the gate queried by its own WalkthroughDecider, as a BroadcastHub listener and as a
 * TouchMapper listener; the shared instance comes from getInstance.
 */
public class PromotionDecider implements WalkthroughDecider.WalkthroughGate, BroadcastHub.BroadcastListener, TouchMapper.TouchListener {

    /**
     * Prefix of the event-bus keys (the keys registered in registerBroadcastListeners).
     */
    static final String BUS_KEY_PREFIX = "walkme.sdk.";
    /**
     * Assigned only by getInstance under the class lock; the constructor does not set it, so
     * building an instance directly leaves getInstance to create another one later.
     */
    private static PromotionDecider instance = null;
    /**
     * Static but assigned in every constructor call, so the newest instance's timer replaces the
     * previous one; it stays null until the first instance exists, hence the null checks in
     * pauseDecider, resumeDecider and triggerDecisionTimer.
     */
    private static DecisionTimer decisionTimer;
    /**
     * JSON for a promotion waiting to be shown, read through its "id" and "source" keys; decide
     * sets it back to null only after tryPresentingPendingCampaigns reports success.
     */
    public static JSONObject pendingPromotionData;
    /**
     * When true, both session-limit checks return true at once, so no limit refuses a display.
     */
    public static boolean promotionsDisabled = false;
    public static boolean decideEnabled = true;
    public static boolean previewMode = false;
    private final WalkthroughDecider walkthroughPresenter;

    /**
     * Cleared by the safe-start URL event and set again by the finished-transition event; while
     * false, a round does nothing beyond the launcher step.
     */
    private boolean screenStatic = true;
    /**
     * Set by the configuration-changed event and reset by whichever comes first: decide after
     * restoring PromotionManager, or canProceed called with runOnceRequirement true.
     */
    private boolean configurationChanged = false;
    private boolean mIsKeyboardVisible = false;
    /**
     * True while PromotionManager holds no promotion data; decide returns at once while it is set,
     * and only the data-fetched and preview-mode events clear it.
     */
    private boolean dataNotFetched = false;
    /**
     * decideAsync and every broadcast event post their work here instead of running on the
     * caller's thread; decide is also synchronized, so two rounds never run at the same time on
     * this instance.
     */
    private final SerialWorker executor = RealtimeManager.getInstance().getDataQueue();
    /**
     * Id of the launcher last shown by the launcher step; while a launcher fragment is present
     * this id is evaluated again each round and its removal is requested once evaluation fails.
     */
    private long launcherPromotionId;
    /**
     * Recomputed from the fragment manager at the start of every launcher step, so values set
     * elsewhere only last until the next round.
     */
    private boolean launcherOnScreen = false; // assume launcher isn't on screen on app launch
    // launcher promotion ids whose impression was already sent
    private HashMap launcherImpressions = new HashMap();
    /**
     * Set just before a static promotion is loaded and cleared by the promotion-dismissed event;
     * while it is true the static step returns false without showing anything.
     */
    public boolean mIsInProcessOfDrawingPromotion = false;
    private ArrayList pendingPromotions = new ArrayList();


    public PromotionDecider() {
        registerBroadcastListeners();
        // Starts unblocked only when PromotionManager already holds promotion data; otherwise
        // rounds wait for the data-fetched or preview-mode event.
        dataNotFetched = PromotionManager.getInstance().getPromoData() == null;
        walkthroughPresenter = new WalkthroughDecider(this);
        decisionTimer = new DecisionTimer();
    }

    /**
     * Lazily builds the single instance under the class lock, which also creates the decision
     * timer and registers the broadcast keys.
     */
    public static synchronized PromotionDecider getInstance() {
        if (instance == null) {
            instance = new PromotionDecider();
        }

        return instance;
    }

    /**
     * Writes the id into the promotion's data, builds a JSON extra with the cta and ssp of
     * widgets.data, the current activity's class name and the id, and delivers it through
     * LocalBroadcastManager.sendBroadcastSync, so receivers run before the impression is recorded
     * with 0 as its second argument.
     */
    private void sendHappyMoment(final Promotion promotion, final Activity currentActivity) throws JSONException {
        promotion.getData().put("promotion_id", promotion.getId());

        JSONObject intentJson = new JSONObject();
        JSONObject widgets = promotion.getData().optJSONObject("widgets");

        intentJson.put("action", "abbi.io.intent.ABBI_ADS_INTENT_HAPPY_MOMENT");
        intentJson.put("cta", widgets.optJSONObject("data").optString("cta"));
        intentJson.put("ssp", widgets.optJSONObject("data").optString("ssp"));
        intentJson.put("activity", currentActivity.getClass().getName());
        intentJson.put("promotion_id", promotion.getId());

        Intent intent = new Intent("abbi.io.intent.ABBI_ADS_INTENT_HAPPY_MOMENT");
        intent.putExtra("abbi.intent.data", intentJson.toString());

        LocalBroadcastManager.getInstance(ABBI.getApp()).sendBroadcastSync(intent);

        RealtimeManager.getInstance().recordImpression(promotion.getId(), 0L);
    }

    /**
     * Writes the id into the promotion's own data, then loads it in SNAPSHOT mode when
     * PromotionManager reports non-empty snapshot data and in DEFAULT mode otherwise;
     * isPositionUnique goes to the loader unchanged, and the launcher step passes its impression
     * flag in this slot.
     */
    private void showPromotion(final Promotion promotion, final boolean isPositionUnique) throws JSONException {
        promotion.getData().put("promotion_id", promotion.getId());

        PromotionKey.Callback mode;
        String hostAppName = PromotionManager.getInstance().getSnapshotData();

        if (hostAppName == null || hostAppName.isEmpty()) {
            mode = PromotionKey.Callback.DEFAULT;
        } else {
            mode = PromotionKey.Callback.SNAPSHOT;
        }

        ABPromotionLoader.loadPromotion(promotion, mode, isPositionUnique);
    }

    /**
     * Runs one decision round under the instance lock; uiChanged is true only for events that
     * reach the default branch of onBroadcastEvent, and stats supplies the counts and timestamps
     * used by the limit checks. The launcher step runs before every other gate, so launchers are
     * added or removed even while a walkthrough runs or the screen is in transition.
     */
    @WorkerThread
    private synchronized void decide(boolean uiChanged, RealtimeManager.SamplingState stats) {
        Logger.info("=======decide========");

        if (dataNotFetched) {
            Logger.info("decide() stopped. data wasn't fetched yet.");
            return;
        }

        tryPresentingLauncherCampaigns();

        // A running walkthrough takes the whole round: it is only told about UI updates, and no
        // pending, static or dynamic promotion is tried.
        if (walkthroughPresenter.isActive()) {
            Logger.info("decide() stopped. walkthrough running.");

            if (uiChanged) {
                Logger.info("decide() in PromotionPresenterDecider was triggered by UI");
                walkthroughPresenter.onUiUpdate();
            }

        } else if (!screenStatic) {
            Logger.info("decide() stopped. screen is not static.");

        } else if (hasPendingPromotion() && tryPresentingPendingCampaigns()) {// checks if a pending promotion was presented
            Logger.info("Safe start pending promotion shown");
            pendingPromotionData = null;

        } else {
            // Restoring happens once per configuration change because the flag is cleared right
            // after; if canProceed cleared it first, no restore takes place here.
            if (configurationChanged) {
                PromotionManager.getInstance().restoreIfNeeded();
                configurationChanged = false;
            }

            // Preview data blocks only the static and dynamic steps; the launcher step above has
            // already run in this round.
            if (PromotionManager.getInstance().hasPreviewData()) {
                Logger.info("Preview Mode , skip decide");

            } else {

                // Dynamic promotions are tried only when the static step returned false, which
                // also means no walkthrough was reported as found there.
                if (tryPresentingStaticCampaigns()) { // checks if static promotion need to draw
                    Logger.info("Static promotion shown");

                } else if (tryPresentingDynamicCampaigns(stats)) { // checks if dynamic promotions need to draw
                    Logger.info("Dynamic promotion shown");
                }
            }
        }
    }

    /**
     * Returns false only when the id is stored with the value true. The launcher step stores true
     * after each display and removes the id when it asks for the launcher to be taken down, so the
     * first display after a removal reports true again.
     */
    private boolean shouldSendLauncherImpression(final long promotionId) {
        boolean shouldSendLauncherImpression;

        // Keys are boxed Long values, matching the ids stored in tryPresentingLauncherCampaigns.
        if (launcherImpressions.containsKey(promotionId) && (Boolean) launcherImpressions.get(promotionId)) {
            Logger.debug("isLauncherImpressionShouldBeSentToServer = false %d", promotionId);
            shouldSendLauncherImpression = false;
        } else {
            Logger.debug("isLauncherImpressionShouldBeSentToServer = true %d", promotionId);
            shouldSendLauncherImpression = true;
        }

        return shouldSendLauncherImpression;
    }

    /**
     * True only when both timestamps are non-zero and both lie at least 1.5 ViewUtils.now units
     * before now. Example: with now 100, a scroll at 98 and a touch at 99, the touch gap of 1 is
     * below 1.5, so the result is false; a touch at 98 makes it true.
     */
    private boolean hadNoActivityAtAll(final long lastTouchTime, final long lastScrollTime) {
        final long now = ViewUtils.now();
        final double nowMinusLastActionSecs = 1.5;

        return lastTouchTime != 0L && lastScrollTime != 0L
                && now - lastScrollTime >= nowMinusLastActionSecs &&
                now - lastTouchTime >= nowMinusLastActionSecs;
    }

    /**
     * Returns true when the session limits let the promotion be shown. stats.getCount() is
     * compared with a total limit, and this promotion's entry in stats.getCounts() with a
     * per-position limit; a type other than 1, 4 or 6 keeps the initial false and is refused.
     */
    private boolean isLessThanMaxPromotionsInSession(Promotion promotion, RealtimeManager.SamplingState stats, PromotionKey.Callback displayMode) {
        boolean isPolicyAllow = false;

        if (promotionsDisabled) {
            return true;
        }

        try {
            final long totalDecides = stats.getCount();
            // A promotion with no entry in the counts map counts as decided zero times.
            final int maxDecidesForCurrent = stats.getCounts().containsKey(promotion.getId()) ? (Integer) stats.getCounts().get(promotion.getId()) : 0;// 0 or # of displayed per promotion
            final JSONObject configuration = ActivityTracker.getInstance().getSessionConfig().getCapabilities();

            // Example: DEFAULT mode with trigger type 1 gives a total limit of 3 (the
            // max_session_static_imps default) and a per-position limit of 1, so getCount 2 with
            // no entry passes, while getCount 3 refuses. APP_CODE mode uses max_session_api_imps,
            // default 100000, for both limits.
            if (promotion.getType() == 1 || promotion.getType() == 6) {
                final long MAX_DECISIONS_FOR_CURRENT_POSITION = displayMode == PromotionKey.Callback.APP_CODE ? configuration.optInt("max_session_api_imps", 100_000) : 1;
                final long MAX_DECISIONS = displayMode == PromotionKey.Callback.APP_CODE ? MAX_DECISIONS_FOR_CURRENT_POSITION : (promotion.getTriggerType() == 1 ? configuration.optLong("max_session_static_imps", 3) : configuration.optInt("max_session_happy_moment_imps", 1));

                // Both checks are strict, so with a limit of 1 a position already decided once is
                // refused.
                isPolicyAllow = totalDecides < MAX_DECISIONS && maxDecidesForCurrent < MAX_DECISIONS_FOR_CURRENT_POSITION;

            } else if (promotion.getType() == 4) {
                // Type 4 ignores displayMode and the per-id count and passes the session
                // impressions and getCount to the shared session check.
                isPolicyAllow = isWithinMaxSessionImpressions(stats.getSessionImpressions(), stats.getCount());
            }

        } catch (Exception e) {
            // a failure while reading the limits allows the promotion instead of blocking it
            Logger.error("error for promotion type: %s. error: %s", promotion.getType(), e.getMessage());
            isPolicyAllow = true;
        }

        return isPolicyAllow;
    }

    /**
     * Tries the promotion PromotionManager marks as current, through gates in this order: no
     * promotion or walkthrough fragment on screen, session limits in DEFAULT mode, idle touch and
     * scroll, at most one view root, a successful evaluation, then enough time in app or the
     * bypass. Any exception, including one thrown by showPromotion before the flag is set, is
     * logged and yields false.
     */
    private boolean tryPresentingDynamicCampaigns(RealtimeManager.SamplingState stats) {
        boolean isSuccessful = false;

        try {
            if (isPromotionOrWalkthroughShown()) {
                Logger.debug("decide() stopped. %s is set to true.", "ABPromotionFragment.isRunning()");

            } else {
                final Promotion promotion = PromotionManager.getInstance().getCurrentPromotion();

                if (promotion == null) {
                    Logger.info("Dynamic-Campaigns: stopped. current promotion is null.");

                } else if (!isLessThanMaxPromotionsInSession(promotion, stats, PromotionKey.Callback.DEFAULT)) {
                    Logger.info("tryPresentingDynamicCampaigns() stopped. isLessThenMaxPromotionsAllowedInSession()='false'. pass conditions but exceeded position decide limit.");

                } else {
                    final boolean hadNoActivityAtAll = hadNoActivityAtAll(stats.getLastInteractionTimestamp(), stats.getLastScrollTime());

                    if (!hadNoActivityAtAll) {
                        Logger.info("tryPresentingDynamicCampaigns() stopped. hadNoActivityAtAll=%s.", hadNoActivityAtAll);

                    } else {
                        // check # of modal views
                        final int viewRootCount = ActivityTracker.getInstance().getViewRootCount();
                        // Zero or one view root passes; two or more stop this step.
                        final int maxNumberOfViewsAllowed = 1;

                        if (viewRootCount > maxNumberOfViewsAllowed) {
                            Logger.info("tryPresentingDynamicCampaigns() stopped. viewRootCount=%s. max allowed is %s", viewRootCount, maxNumberOfViewsAllowed);

                        } else {
                            Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();

                            if (currentActivity != null) {
                                Logger.warn("onMappedViewTouch() current activity returned null.");
                                // Touch registration happens before evaluation, so it takes place
                                // even when the promotion is refused further down.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                    TouchMapper.register(currentActivity, this);
                            }

                            final boolean isEvaluated = PromotionEvaluator.getInstance().evalPromotion(String.valueOf(promotion.getId()));

                            if (!isEvaluated) {
                                Logger.info("tryPresentingDynamicCampaigns() stopped. unsuccessful result.");

                            } else {
                                // Dynamic promotions wait until time in app exceeds
                                // RealtimeManager.DEFAULT_WINDOW_MS, unless the algorithm bypass is
                                // set.
                                final boolean didUserSpentEnoughTimeInApp = SessionInfo.getInstance().getUserAgeMs() > RealtimeManager.DEFAULT_WINDOW_MS;
                                final boolean shouldBypassAlgo = RealtimeManager.getInstance().isBypassed();

                                if ((!didUserSpentEnoughTimeInApp && !shouldBypassAlgo)) {
                                    Logger.debug("startSampling() stopped before sampling. didUserSpentEnoughTimeInApp='false' && mShouldBypassAlgo='false'.");

                                } else {
                                    // A first display in the session, with the keyboard hidden, is
                                    // always treated as position-unique. Otherwise only type 4 is
                                    // still shown, with uniqueness taken from ViewTracker,
                                    // including when the keyboard is visible; other types end with
                                    // false.
                                    if (stats.getSessionImpressions() == 0L && !mIsKeyboardVisible) {
                                        showPromotion(promotion, true);
                                        isSuccessful = true;

                                    } else if (promotion.getType() == 4) {
                                        final boolean isPromotionUnique = ViewTracker.getInstance().isPositionUnique();

                                        showPromotion(promotion, isPromotionUnique);
                                        isSuccessful = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.error("tryPresentingDynamicCampaigns() error: " + e.getMessage());
        }

        return isSuccessful;
    }

    /**
     * Only the presence of a fragment under the launcher tag matters to callers; its cast type is
     * not used further.
     */
    private boolean isLauncherFragmentShown(Activity currentActivity) {
        PromotionFragment fragment = (PromotionFragment) currentActivity.getFragmentManager().findFragmentByTag(ABPromotionLoader.WALKME_FRAGMENT_LAUNCHER);

        return fragment != null;
    }

    /**
     * Refuses when the total of position decides has reached max_session_imps (default 10), or
     * when imps_per_interactions is at least 1 and session impressions reach imps_per_interactions
     * * 2 / max_session_imps in integer division. Example: with imps_per_interactions 5 and the
     * default 10, the bound is 10 / 10 = 1, so one session impression refuses; with 4, the bound
     * is 8 / 10 = 0, so every call is refused.
     */
    private boolean isWithinMaxSessionImpressions(long sessionImpressions, long totalPositionDecides) {
        boolean ret = true;

        if (promotionsDisabled) {
            return true;
        }

        final AppDefinition sessionConfig = ActivityTracker.getInstance().getSessionConfig();
        final long maxSessionImpressions = sessionConfig.getCapabilities().optLong("max_session_imps", 10);
        final long interactionsPerImpressions = sessionConfig.getCapabilities().optLong("imps_per_interactions", 0);

        if (interactionsPerImpressions >= 1L && sessionImpressions >= (interactionsPerImpressions * 2 / maxSessionImpressions)) {
            ret = false;
        }

        if (totalPositionDecides >= maxSessionImpressions) {
            ret = false;
        }

        return ret;
    }

    public static boolean hasPendingPromotion() {
        return pendingPromotionData != null;
    }

    /**
     * Both static timer controls do nothing until the first instance exists, because only the
     * constructor creates the timer.
     */
    public static void pauseDecider() {
        if (decisionTimer != null) {
            decisionTimer.pause();
        }
    }

    public static void resumeDecider() {
        if (decisionTimer != null) {
            decisionTimer.resume();
        }
    }

    /**
     * Every key here reaches onBroadcastEvent; FRAGMENTS_CHANGED has no case of its own there, so
     * it runs a decide round just as UI_CHANGED does.
     */
    private void registerBroadcastListeners() {
        BroadcastHub.getInstance().register(this,
                "walkme.sdk.PREVIEW_MODE",
                "walkme.sdk.UI_CHANGED",
                "walkme.sdk.FRAGMENTS_CHANGED",
                "walkme.sdk.WALKTHROUGH_CALL_DISMISS",
                "walkme.sdk.DATA_FETCHED",
                "walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED",
                "walkme.sdk.BUS_KEY_FINISHED_TRANSITION",
                "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED",
                "walkme.sdk.PROMOTION_CALL_DISMISS",
                "walkme.sdk.PROMOTION_CALL_DISMISSED",
                "walkme.sdk.ACTIVITY_PAUSED"
        );
    }

    /**
     * Returns true when the pending promotion was handed on: type 6 starts a walkthrough through
     * RealtimeManager without any limit check, and other types load in APP_CODE mode as
     * position-unique. Only a source equal to the APP_CODE value is checked against the APP_CODE
     * limits; any other source skips them.
     */
    private boolean tryPresentingPendingCampaigns() {
        boolean isSuccessful = false;

        try {
            if (pendingPromotionData != null) {
                // optLong gives 0 when "id" is missing; an exception from the lookup or the type
                // read is caught below and returns false, so the pending data stays for a later
                // round.
                final Promotion promotion = PromotionManager.getInstance().getPromotion(pendingPromotionData.optLong("id"));

                if (promotion.getType() == 6) {
                    RealtimeManager.getInstance().startWalkthrough(promotion.getData(), PromotionKey.Callback.DEFAULT);

                } else {
                    final boolean fromSDK = PromotionKey.Callback.APP_CODE.value.equals(pendingPromotionData.get("source"));

                    if (fromSDK && !isLessThanMaxPromotionsInSession(promotion, RealtimeManager.getInstance().getState(), PromotionKey.Callback.APP_CODE)) {
                        Logger.info("tryPresentingPendingCampaigns() stopped. isLessThenMaxPromotionsAllowedInSession()='false'. pass conditions but exceeded position decide limit.");
                        return isSuccessful;
                    }

                    // Set before loading, although the next launcher step overwrites it from the
                    // fragment manager.
                    launcherOnScreen = true;
                    ABPromotionLoader.loadPromotion(promotion, PromotionKey.Callback.APP_CODE, true);
                }

                isSuccessful = true;
            }
        } catch (Exception e1) {
            Logger.error("Error: " + e1.getMessage(), new Object[]{});
        }

        return isSuccessful;
    }

    /**
     * Walks the static promotions in list order and shows the first that passes its limit and
     * evaluation, returning true at once. A limit refusal or failed evaluation moves on to the
     * next entry, while a promotion or walkthrough already on screen, a visible keyboard or a draw
     * in progress ends the whole step with false.
     */
    private boolean tryPresentingStaticCampaigns() {
        Logger.info("=======tryPresentingStaticCampaigns()========");

        try {
            List promotions = PromotionManager.getInstance().getPromoData().getStaticPromos();

            if (promotions.isEmpty()) {
                Logger.info("Static-Campaigns: no promotions found.");
                return false;
            }

            final int campaignSize = promotions.size();

            if (campaignSize > 0) {
                Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();

                if (currentActivity != null) {
                    Logger.warn("onMappedViewTouch() current activity returned null.");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        TouchMapper.register(currentActivity, this);
                }
            }

            for (int i = 0; i < campaignSize; i++) {
                final Promotion promotion = (Promotion) promotions.get(i);

                if (!isLessThanMaxPromotionsInSession(promotion, RealtimeManager.getInstance().getState(), PromotionKey.Callback.DEFAULT)) {
                    Logger.info("tryPresentingStaticCampaigns() skip promotion. isLessThenMaxPromotionsAllowedInSession()='false'. pass conditions but exceeded position decide limit.");
                    continue;
                }

                final boolean isSuccessful = PromotionEvaluator.getInstance().evalPromotion(String.valueOf(promotion.getId()));

                if (!isSuccessful) {
                    Logger.debug("tryPresentingStaticCampaigns() stopped. unsuccessful result.");

                } else if (isPromotionOrWalkthroughShown() || mIsKeyboardVisible || mIsInProcessOfDrawingPromotion) {
                    Logger.debug("decide() stopped. %s is set to true.", "ABPromotionFragment.isRunning() || mIsKeyboardVisible = " + mIsKeyboardVisible + " || mIsInProcessOfDrawingPromotion = " + mIsInProcessOfDrawingPromotion);
                    return false;

                } else if (promotion.getType() == 6 && promotion.getData().has("steps")) {
                    // Built from the promotion's id and data; the walkthrough starts only when it
                    // has at least one step and its view equals ViewTracker's current view.
                    PlaybackSettings settings = new PlaybackSettings(promotion.getId(), promotion.getData());

                    final boolean isDrawnFromCorrectView = settings.getView().equals(ViewTracker.getInstance().getCurrentView());

                    if (settings.getStepCount() > 0 && isDrawnFromCorrectView) {
                        walkthroughPresenter.start(settings, PromotionKey.Callback.DEFAULT);
                        // Removal at index i happens right before returning, so the shifted
                        // indices are never read by this loop.
                        promotions.remove(i);
                        return true;

                    } else {
                        Logger.debug("tryPresentingStaticCampaigns() walkthrough found but stopped. currentView: %s / filterView: %s / number of steps: %s / meta: %s", ViewTracker.getInstance().getCurrentView(), promotion.getFilterView(), settings.getStepCount(), promotion);
                        // Returns true although nothing was started, so decide skips dynamic
                        // campaigns for this round.
                        return true;
                    }

                } else {
                    // Set before loading so that a later round, even one that runs before the
                    // dismissed event, stops at the gate above instead of drawing a second
                    // promotion.
                    mIsInProcessOfDrawingPromotion = true;
                    showPromotion(promotion, true);
                    promotions.remove(i);
                    return true;
                }
            }

            if (promotions.isEmpty())
                TouchMapper.unregister(this);

        } catch (Exception e1) {
            Logger.error("tryPresentingStaticCampaigns() error: " + e1.getMessage());
        }

        return false;
    }

    /**
     * Keeps at most one launcher promotion on screen. With no launcher fragment present, it loads
     * a pending preview launcher when PromotionManager has one, and otherwise shows the first
     * launcher that evaluates true. With one present, it evaluates the stored id again and asks
     * for removal on failure; exceptions are logged and leave the rest of decide unaffected.
     */
    private void tryPresentingLauncherCampaigns() {
        try {
            List promotions = PromotionManager.getInstance().getPromoData().getLauncherPromos();

            Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();
            launcherOnScreen = isLauncherFragmentShown(currentActivity);

            if (!launcherOnScreen) {
                if (PromotionManager.getInstance().hasPendingLauncher()) {
                    ABPromotionLoader.loadPromotionIfPossible(currentActivity, PromotionManager.getInstance().getPreviewPromo(), false);

                } else if (!promotions.isEmpty()) {
                    final int promotionSize = promotions.size();

                    for (int i = 0; i < promotionSize; i++) {
                        final Promotion promotion = (Promotion) promotions.get(i);

                        Logger.debug("tryPresentingLauncherCampaigns() i = %d, launcher id = %d", i, promotion.getId());

                        final boolean isSuccessful = PromotionEvaluator.getInstance().evalPromotion(String.valueOf(promotion.getId()));

                        if (isSuccessful) {
                            Logger.debug("decide() isSuccessful. promotion id = " + promotion.getId());

                            launcherPromotionId = promotion.getId();
                            // The impression flag is computed before the id is stored below.
                            // Example: the first display of id 7 finds no entry and passes true,
                            // then stores 7; a later display of 7 passes false unless the removal
                            // branch has dropped the id in between.
                            showPromotion(promotion, shouldSendLauncherImpression(launcherPromotionId));
                            launcherOnScreen = true;
                            launcherImpressions.put(launcherPromotionId, true);

                            Logger.debug("tryPresentingLauncherCampaigns() Eval on launcher %d = true : draw launcher", promotion.getId());
                            break;
                        }
                    }
                } else {
                    Logger.info("tryPresentingLauncherCampaigns() no promotion of type launcher found.");
                }
            } else {
                if (!PromotionManager.getInstance().hasPendingLauncher()) {
                    final boolean isSuccessful = PromotionEvaluator.getInstance().evalPromotion(String.valueOf(launcherPromotionId));
                    Logger.info("Launcher-Campaigns : Launcher is on screen %d", launcherPromotionId);

                    if (!isSuccessful) {
                        launcherOnScreen = false;
                        PromotionManager.getInstance().setPreviewSkipped(true);
                        // Dropping the id lets the next display of this launcher report its
                        // impression again.
                        launcherImpressions.remove(launcherPromotionId);

                        Bundle bundle = new Bundle();
                        bundle.putLong("PROMOTION_ID", launcherPromotionId);

                        // Removal is requested through the event bus with the id in the bundle
                        // under "PROMOTION_ID"; this class does not detach the fragment itself.
                        BroadcastHub.getInstance().broadcast("walkme.sdk.DESTROY_LAUNCHER_PROMOTION", bundle);

                        Logger.debug("tryPresentingLauncherCampaigns() Eval on launcher %d = false : remove from screen: %s ", launcherPromotionId, currentActivity.getClass().getSimpleName());
                    }
                }
            }
        } catch (Exception e1) {
            Logger.error("tryPresentingLauncherCampaigns() error: " + e1.getMessage());
        }
    }

    /**
     * Checks the current activity for the shared promotion-or-walkthrough tag. With no current
     * activity the call throws, and both callers here sit inside a try that turns this into a
     * false result for their step.
     */
    private boolean isPromotionOrWalkthroughShown() {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        boolean ret = false;

        Object walkmePromotionFragmentObject = activity.getFragmentManager().findFragmentByTag(ABPromotionLoader.WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH);
        if (walkmePromotionFragmentObject != null) {
            ret = true;
            Logger.debug("isPromotionOrWalkthroughShown = true");

        } else {
            Logger.debug("isPromotionOrWalkthroughShown = false");
        }

        return ret;
    }

    /**
     * Starts the walkthrough directly, without any of the gates or limits that decide applies.
     */
    public void showWalkthrough(PlaybackSettings walkthroughSettings, PromotionKey.Callback displayMode) {
        walkthroughPresenter.start(walkthroughSettings, displayMode);
    }

    /**
     * Reports whether a configuration change is still unhandled, and with runOnceRequirement true
     * also clears it. Example: after one change, canProceed(false) returns true twice,
     * canProceed(true) returns true, and a following canProceed(false) returns false, as does the
     * restore check in decide.
     */
    @Override
    public boolean canProceed(boolean runOnceRequirement) {
        boolean retVal;
        if (!runOnceRequirement) {
            // do not change the value, just return the current one.
            retVal = configurationChanged;
        } else {
            // return the current one, but reset the value after.
            retVal = configurationChanged;
            configurationChanged = false;
        }
        return retVal;
    }

    /**
     * Queues a round with uiChanged false, so a running walkthrough gets no UI update from it.
     */
    public void decideAsync() {
        executor.post(new Runnable() {
            @Override
            public void run() {
                decide(false, RealtimeManager.getInstance().getState());
            }
        });
    }

    /**
     * Read by the static and dynamic steps: a visible keyboard ends the static step and blocks a
     * first-in-session dynamic display.
     */
    @Override
    public void setKeyboardVisible(boolean mIsKeyboardVisible) {
        this.mIsKeyboardVisible = mIsKeyboardVisible;
    }

    /**
     * Same effect as resumeDecider, reached through the instance.
     */
    public void triggerDecisionTimer() {
        if (decisionTimer != null) {
            decisionTimer.resume();
        }
    }

    public boolean isWalkthroughRunning() {
        return walkthroughPresenter.isActive();
    }

    @Override
    public void onBroadcastEvent(final String key, final Bundle args) {
        // Runs on the executor so all "decide()" entry points share a single lane.
        executor.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug("onBroadcastEvent() called with key: %s", key);

                // Only UI_CHANGED, FRAGMENTS_CHANGED and any key without a case run a round here;
                // the other cases only change state and wait for a later round.
                switch (key) {
                    // Preview mode clears the data gate just as a fetch does, without starting a
                    // round.
                    case "walkme.sdk.PREVIEW_MODE":
                    case "walkme.sdk.DATA_FETCHED":
                        dataNotFetched = false;
                        break;

                    case "walkme.sdk.PROMOTION_CALL_DISMISS":// handled differently for a running walkthrough and for a campaign
                        Logger.debug("onBroadcastEvent() called with event: Events.BUS_KEY_PROMOTION_CALL_DISMISS");
                        // A missing flag counts as an action performed.
                        boolean isActionPerformed = args.getBoolean("walkme.sdk.IS_ACTION_PERFORMED", true);

                        // With a walkthrough running the dismiss drives the walkthrough; otherwise
                        // it marks the promotion dismissed in PromotionManager.
                        if (walkthroughPresenter.isActive()) {
                            if (isActionPerformed) {
                                walkthroughPresenter.finishIfLast();
                            } else {
                                walkthroughPresenter.requestRestart();
                            }

                        } else {
                            PromotionManager.getInstance().setSkipFetch(true);
                        }

                        break;

                    case "walkme.sdk.PROMOTION_CALL_DISMISSED":
                        Logger.debug("onBroadcastEvent() called with event: Events.BUS_KEY_PROMOTION_CALL_DISMISSED");

                        if (walkthroughPresenter.isActive()) {
                            walkthroughPresenter.setShowing(false);
                        }

                        // Clearing this lets the static step draw again after a shown promotion is
                        // dismissed.
                        mIsInProcessOfDrawingPromotion = false;
                        break;

                    case "walkme.sdk.WALKTHROUGH_CALL_DISMISS":
                        Logger.debug("onBroadcastEvent() called with event: Events.BUS_KEY_WALKTHROUGH_CALL_DISMISS");

                        // The promotion id is a long stored under the event's own key; the
                        // walkthrough is stopped for it before restartAndStop runs.
                        walkthroughPresenter.stopForPromotion(args.getLong("walkme.sdk.WALKTHROUGH_CALL_DISMISS"));
                        walkthroughPresenter.restartAndStop();
                        break;

                    case "walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED":
                        Logger.debug("onBroadcastEvent() called with event: Events.BUS_KEY_SAFE_START_URL_EXECUTED");
                        // Blocks every non-launcher step until a finished-transition event
                        // arrives.
                        screenStatic = false;

                        break;

                    case "walkme.sdk.BUS_KEY_FINISHED_TRANSITION":
                        Logger.debug("onBroadcastEvent() called with event: Events.BUS_KEY_FINISHED_TRANSITION");
                        screenStatic = true;
                        if (decisionTimer != null) {
                            decisionTimer.resume();
                        }
                        break;

                    case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                        Logger.debug("onBroadcastEvent() called with event: Events.BUS_KEY_CONFIGURATION_CHANGE");
                        configurationChanged = true;

                        if (walkthroughPresenter.isActive()) {
                            walkthroughPresenter.setShowing(false);
                        } else {
                            // PromotionManager is notified only when no walkthrough runs; a running
                            // walkthrough is stopped instead.
                            PromotionManager.getInstance().resetModes();
                        }
                        break;

                    case "walkme.sdk.ACTIVITY_PAUSED":
                        Logger.debug("onBroadcastEvent() called with event: Events.BUS_KEY_ACTIVITY_PAUSED");
                        launcherOnScreen = false;
                        break;

                    // There is no break here, so UI_CHANGED falls into default and, like any
                    // unlisted key, runs decide with uiChanged true.
                    case "walkme.sdk.UI_CHANGED":
                        Logger.debug("onBroadcastEvent() called with event: Events.BUS_KEY_UI_CHANGED");
                    default:
                        Logger.debug("onBroadcastEvent() called with event: Events.DEFAULT");
                        decide(true, RealtimeManager.getInstance().getState());
                        break;
                }
            }
        });
    }
}
