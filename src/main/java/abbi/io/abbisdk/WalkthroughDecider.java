/*
 * Plays a walkthrough one step at a time. start loads the PlaybackSettings and calls decide, which
 * checks its guards, marks itself showing, and may sleep. decide then applies a pending restart
 * and rewinds to an unfinished step when the gate allows. It stops if the walkthrough is finished,
 * retries are used up, or a promotion fragment is on screen. Otherwise it builds the current
 * step's view and shows it as an overlay or on a WebView through ABPromotionLoader, or retries
 * when the view is not visible. The loader calls onShown to advance stepIndex, and finishIfLast
 * records the finished index. Callers store decide's result in showing, which gates the next
 * attempt.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.bl.promotions.ABPromotionLoader;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class WalkthroughDecider implements ABPromotionLoader.PromotionCallback {

    /**
     * True while a decide is running or a step has been handed off for display; while true,
     * isBlocked refuses new decides.
     */
    private volatile boolean showing;
    /**
     * Counts passes through tryNextStep that found an activity; more than 9 ends the walkthrough
     * and clears holder.
     */
    private volatile int retryCount;
    /**
     * Index of the last step recorded as finished, -1 before any.
     */
    private int lastFinishedIndex;
    /**
     * Index of the step to show next; a value of stepCount or more means the walkthrough is
     * finished.
     */
    private volatile int stepIndex;
    /**
     * Tries of the current step while its view is not visible. It caps the recursive retries and
     * picks the sleep length in waitIfNeeded.
     */
    private volatile int attempts;
    private volatile int stepCount;
    /**
     * Once set by the first decide that passes isBlocked, the starting-screen check is no longer
     * applied.
     */
    private boolean started;

    private final WalkthroughGate gate;
    /**
     * When set, the next decide moves stepIndex to stepCount, which makes isFinished true.
     */
    private boolean restartPending = false;
    /**
     * Forces the next WebView step to play even if its index was the last one shown.
     */
    private boolean repeatPending = false;
    private boolean active = false;

    private PlaybackSettings holder;
    /**
     * Index last passed to WebViewsManager.play, or -1 if none; it is written on the main thread
     * inside the posted task.
     */
    private int lastShownIndex = -1;

    public WalkthroughDecider(WalkthroughGate gate) {
        this.gate = gate;
    }

    /**
     * State 0 is visible and 1 is invisible; any other value is logged as not existing.
     */
    private void logViewState(JsonViewBuilder jsonToView) {
        String viewState = "JsonToView.ViewState.DOESNT_EXIST";

        switch (jsonToView.getState()) {
            case 0:

                viewState = "JsonToView.ViewState.VISIBLE_IN_SCREEN";
                break;

            case 1:

                viewState = "JsonToView.ViewState.INVISIBLE_IN_SCREEN";
                break;
        }

        Logger.debug("decide() JsonToView state was = " + viewState);
    }

    /**
     * The WebView path is taken only when the step has a selector and its view is a WebView;
     * everything else becomes an overlay.
     */
    private void showView(Activity activity, JsonViewBuilder jsonToView) {

        final View view = jsonToView.getView();
        final String selector = holder.getStep(stepIndex).getSelector();

        if (selector != null && view instanceof WebView) {
            showOnWebView(activity, (WebView) view, selector);
        } else {
            showOverlay(activity, view);
        }
    }

    /**
     * Wraps the view in a HighlightOverlay and passes this decider as the callback, so a
     * successful display reaches onShown.
     */
    private void showOverlay(Activity activity, View v) {
        final JSONObject stepJson = holder.getStepJson(stepIndex);
        final PromotionKey key = new PromotionKey(stepJson, PromotionKey.Callback.DEFAULT);
        final PlaybackTargets meta = holder.getMeta(stepIndex);
        meta.setViewContext(new HighlightOverlay(activity, v));

        ABPromotionLoader.loadPromotionIfPossible(activity, key, holder, meta, this, true);
    }

    private void showOnWebView(final Activity activity, final WebView v, final String selector) {
        if (stepIndex != lastShownIndex || repeatPending) { // show a step only once unless a repeat is pending
            // The flag is captured and then cleared, so only this play is forced.
            final boolean forcePlay = repeatPending;
            repeatPending = false;

            final JSONObject stepJson = holder.getStepJson(stepIndex);
            final PromotionKey key = new PromotionKey(stepJson, PromotionKey.Callback.DEFAULT);
            final PlaybackTargets meta = holder.getMeta(stepIndex);

            // The play call and lastShownIndex update run later on the main looper, not on the
            // thread that called decide.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    lastShownIndex = stepIndex;

                    WebViewsManager.getInstance().play(forcePlay, lastShownIndex, v, selector, holder, key,
                            meta, new ElementFinder.PlayCallback() {
                                @Override
                                public void onFailed() {
                                    WebViewsManager.getInstance().holdPlay();
                                    Logger.warn("decide() stopped. Couldn't find element.");
                                }

                                @Override
                                public void onPlay(int x, int y, int width,
                                                   int height, PlaybackSettings holder, PromotionKey key, PlaybackTargets meta) {

                                    // Proceeds only when no promotion fragment is showing. It then
                                    // stops WebView playback and shows the step as an overlay at
                                    // the bounds reported for the element.
                                    final boolean isRunning = PromotionFragment.isPromotionShowing();
                                    if (!isRunning) {
                                        WebViewsManager.getInstance().stopPlayback();
                                        Logger.warn("decide() stopped. %s is set to true.", "ABPromotionFragment.isRunning()");

                                        meta.setViewContext(new HighlightOverlay(activity, v, x, y, width, height));

                                        ABPromotionLoader.loadPromotionIfPossible(activity, key, holder, meta, WalkthroughDecider.this, true);
                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * JsonViewBuilder state 0 means the step's view is visible, and only then is it shown and true
     * returned. Any other state calls retryStep, which re-enters decide.
     */
    private boolean showStep(Activity activity) throws JSONException {

        boolean didDecide = false;

        final WalkthroughStep step = holder.getStep(stepIndex);
        Logger.debug("decide() WalkthroughStepPojo step created was = " + step.toString());

        final JsonViewBuilder jsonToView = new JsonViewBuilder(activity, step.getJson());
        Logger.debug("decide() JsonToView created was = " + jsonToView.toString());

        logViewState(jsonToView);

        if (jsonToView.getState() == 0) {
            showView(activity, jsonToView);
            didDecide = true;
        } else {
            retryStep();
        }

        return didDecide;
    }

    /**
     * Callers assign the result to showing, so the true set by markStarted is replaced by false
     * whenever no step was handed off. applyRestart runs before the finish check so a pending
     * restart ends the walk in this same call. Any exception is logged and gives false.
     */
    private synchronized boolean decide(boolean shouldWait) {
        boolean didDecide = false;
        try {
            if (isBlocked()) {
                return false;
            }

            markStarted();
            waitIfNeeded(shouldWait);
            applyRestart();
            repeatIfNeeded();

            if (isFinished() || retriesExceeded() || isPromotionRunning()) {
                return false;
            }

            didDecide = tryNextStep();

        } catch (JSONException e) {
            Logger.log("decide() json error: %s", e.getMessage());
        } catch (Exception e) {
            Logger.log("decide() general error: %s", e.getMessage());
        }
        return didDecide;
    }

    /**
     * Sleeps on the calling thread: 1000 ms when attempts is 7, 8 or 9, otherwise 400 ms. An
     * interrupt clears showing.
     */
    private void waitIfNeeded(boolean shouldWait) {
        if (shouldWait) {
            try {
                Logger.debug("decide() shouldWait in Walkthrough decide was true");

                if (attempts == 7 || attempts == 8 || attempts == 9) {
                    Thread.sleep(1000);
                } else {
                    Thread.sleep(400);
                }

            } catch (InterruptedException e) {
                Logger.log("decide() wait error: " + e.getMessage(), new Object[0]);
                showing = false;
            }
        }
    }

    /**
     * Both conditions are checked, so both messages can be logged. Before the first start, only
     * the starting screen can unblock.
     */
    private boolean isBlocked() {
        boolean blocked = false;
        if (showing) {
            Logger.info("decide() already showing walkthrough step.");
            blocked = true;
        }
        if (!started && !isOnStartingScreen()) {
            Logger.info("decide() not on walkthru starting screen.");
            blocked = true;
        }
        return blocked;
    }

    private boolean isOnStartingScreen() {
        final String viewPath = ViewTracker.getInstance().setGeneralCurrViewPath(true, false);
        final String startsAt = holder.getStartingScreen();

        Logger.warn("decide() isInCorrectScreen: currentView =  %s :: walkthruStartingScreen = %s ", viewPath, startsAt);
        // A null view path never matches.
        return viewPath != null && (viewPath.contains(startsAt) || viewPath.equals(startsAt));
    }

    private void markStarted() {
        started = true;
        showing = true;
    }

    /**
     * For example, with stepCount 4, stepIndex becomes 4 and lastFinishedIndex 3, so isFinished
     * then returns true.
     */
    private void applyRestart() {
        if (restartPending) {
            stepIndex = stepCount;
            lastFinishedIndex = stepCount - 1;
            restartPending = false;
        }
    }

    private void repeatIfNeeded() { // this will only repeat the last notfinished step.
        // After onShown and finishIfLast, lastFinishedIndex equals stepIndex - 1. A mismatch here
        // means a shown step was not finished; for example lastFinishedIndex 1 and stepIndex 3
        // rewind stepIndex to 2.
        if (gate.canProceed(true) && lastFinishedIndex != stepIndex) {
            repeatLastStep();
        }
    }

    private boolean isPromotionRunning() {
        if (PromotionFragment.isPromotionShowing()) {
            Logger.warn("decide() stopped. %s is set to true.", "ABPromotionFragment.isRunning()");
            return true;
        }
        return false;
    }

    private boolean isFinished() {
        if (stepIndex > stepCount - 1) {
            Logger.debug("decide() lastIndex: %s, steps: %s", stepIndex, stepCount - 1);
            Logger.log("walkthrough finished all steps");
            return true;
        }
        return false;
    }

    /**
     * Clearing holder makes later onUiUpdate calls log that there is nothing to render.
     */
    private boolean retriesExceeded() {
        if (retryCount > 9) {
            Logger.debug("decide() exceeded max retry attempts.");
            Logger.log("walkthrough max retries reached");
            holder = null;
            return true;
        }
        return false;
    }

    /**
     * Any exception from the activity lookup counts as no activity. retryCount rises before
     * showStep, so each pass with an activity uses one retry.
     */
    private boolean tryNextStep() throws JSONException {
        Activity currentActivity = null;
        boolean didDecide = false;
        boolean isActivityPresent = false;

        try {
            currentActivity = ActivityTracker.getInstance().getCurrentActivity();

            if (currentActivity == null) {
                Logger.debug("decide() no activity found.");
                Logger.log("walkthrough no activity found");
            } else {
                Logger.debug("Activity found was = " + currentActivity.toString());
                isActivityPresent = true;
            }
        } catch (Exception e) {
            Logger.debug("decide() no activity found.");
            Logger.log("walkthrough no activity found");
        }

        if (isActivityPresent) {
            retryCount++;
            didDecide = showStep(currentActivity);
        }

        return didDecide;
    }

    /**
     * Clears showing so the nested decide is not blocked. It recurses while attempts is at most
     * 10, that is at most 11 times from zero. Intrinsic locks are reentrant, so the synchronized
     * decide can call itself on the same thread. retryCount also rises each pass, so
     * retriesExceeded can end the chain first.
     */
    private void retryStep() {
        if (attempts <= 10) {
            showing = false;

            attempts++;
            decide(true);
        }
    }

    private void repeatLastStep() {
        Logger.warn("decide() repeatLastNotFinishedStep: step: " + lastFinishedIndex + 1);
        // When the last finished step is the final one, the rewound stepIndex equals stepCount, so
        // decide then finds the walkthrough finished.
        if (lastFinishedIndex == (stepCount - 1)) {
            showing = true;
        }
        retryCount = 0;
        attempts = 0;

        stepIndex = lastFinishedIndex + 1;
        repeatPending = true;
    }

    private boolean isOnLastStep() {
        return stepIndex + 1 == stepCount;
    }

    /**
     * Stops WebView playback as a side effect, so every isActive call after the final step is
     * finished also stops playback.
     */
    private boolean isPastLastStep() {
        if (lastFinishedIndex >= (stepCount - 1)) {
            WebViewsManager.getInstance().stopPlayback();
            return true;
        }
        return false;
    }

    /**
     * Called by ABPromotionLoader once a step is displayed. On the final step retryCount is set
     * past the limit of 9; otherwise both counters reset so the next step gets a full set of
     * tries.
     */
    @Override
    public void onShown() {
        if (isOnLastStep()) {
            Logger.warn("decide() showing walkthrough step %s from %s. walkthrough finished.", stepIndex, stepCount);
            retryCount = 1000;
        } else {
            Logger.warn("decide() showing walkthrough step %s from %s. restarting number of attempts.", stepIndex, stepCount);
            retryCount = 0;
            attempts = 0;
        }
        stepIndex++;
    }

    /**
     * Acts only when the current walkthrough belongs to promotionId. Moving stepIndex to stepCount
     * makes the next decide see it as finished.
     */
    public void stopForPromotion(long promotionId) {
        try {
            if (holder != null && holder.getPromotionId() == promotionId) {
                Logger.warn("called stop for id %s. stopping");
                stepIndex = stepCount;
            }
        } catch (Exception e) {
            Logger.log("promotionId: %s. error: %s.\nholder value: %s",
                    promotionId, e.getMessage(), holder != null ? holder.toString() : "null");
        }
    }

    /**
     * walkthrough must be non-null. started and lastShownIndex are not reset here. The first
     * decide does not wait.
     */
    public void start(PlaybackSettings walkthrough, PromotionKey.Callback displayMode) {
        this.holder = walkthrough;
        this.stepCount = walkthrough.getStepCount();
        stepIndex = 0;
        lastFinishedIndex = -1;
        retryCount = 0;

        attempts = 0;
        active = true;
        // The first decide's result becomes showing, so showing stays true only if step 0 was
        // handed off.
        this.showing = decide(false);
    }

    /**
     * Passing false immediately runs a waited decide on the caller's thread, including its sleep.
     */
    public void setShowing(boolean showing) {
        this.showing = showing;
        if (!showing) {
            Logger.warn("setIsShowingWalkthrough() is false. trying to show another step.");
            this.showing = decide(true);
        }
    }

    public boolean isActive() {
        return this.active && !isPastLastStep();
    }

    /**
     * Process next step if it exists
     */
    public synchronized void onUiUpdate() {
        if (holder == null) {
            Logger.warn("onUIUpdate() called , no walkthroughs to render");
        } else {
            Logger.warn("onUIUpdate() called");
            // Both counters reset, so each UI update starts with a full retry budget for the
            // current step.
            retryCount = 0;
            attempts = 0;
            this.showing = decide(true);
        }
    }

    /**
     * Marks the previous step as finished; deactivates the walkthrough once the last step is done.
     */
    void finishIfLast() {
        // For example, after onShown moved stepIndex from 2 to 3, lastFinishedIndex becomes 2.
        lastFinishedIndex = stepIndex - 1;
        if (isPastLastStep()) {
            showing = false;
            active = false;
        }
    }

    /**
     * Only sets the flag; it takes effect at the next decide that gets past isBlocked.
     */
    void requestRestart() {
        restartPending = true;
    }

    void restartAndStop() {
        restartPending = true;
        // Applies the restart at once unless isBlocked returns first, in which case the flag stays
        // set for a later decide.
        decide(false);
        WebViewsManager.getInstance().stopPlayback();
    }

    interface WalkthroughGate {
        /**
         * Consulted with true before rewinding to an unfinished step; false skips the rewind.
         */
        boolean canProceed(boolean isShowing);
    }

}
