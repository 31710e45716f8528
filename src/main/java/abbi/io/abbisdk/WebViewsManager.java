/*
 * Drives page tracking for registered web views through timer ticks. registerWebView adds an
 * ElementFinder to a map keyed by hash code, and each timer walks that map on its own Timer
 * thread. Two epoch-millisecond deadlines link the timers: dispatching playback or capturing a
 * page pushes idleUntil five seconds ahead, markActivity sets it one second ahead, and holdPlay
 * sets playHoldUntil one second ahead. setElementFilters must follow registration, because it
 * attaches callbacks only to trackers already in the map; those callbacks update ViewTracker's
 * visibility maps. Timer starts are posted to two SerialWorkers, and the stop methods cancel
 * timers directly.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Singleton that keeps one ElementFinder per registered web view and runs four timers: playback
 * every 100 ms, element sampling every 1 s (paused until idleUntil), page capture every 100 ms,
 * and URL-state sampling every 100 ms.
 */
public class WebViewsManager implements BroadcastHub.BroadcastListener{

    private static final WebViewsManager INSTANCE = new WebViewsManager();

    private int playAttempts = 0;

    private Timer playbackTimer;
    private Timer idleTimer;
    private Timer pageTimer;
    private Timer stateTimer;

    /**
     * Epoch-millisecond deadlines: a tick does its work only once the current time is past the
     * matching value, and 0 lets it run at once.
     */
    private long playHoldUntil = 0;
    private long idleUntil = 0;

    /**
     * Maps the web view's hashCode as a decimal string to its ElementFinder. Views with equal
     * hash codes share one slot, and the first one registered keeps it.
     */
    private Map webViews = new ConcurrentHashMap();
    /**
     * Replaced wholesale by setElementFilters and handed to each tracker on every element tick.
     */
    private List elementFilters = new LinkedList();
    private PlaybackSession currentSession = null;
    /**
     * ElementCallbacks passed to every capture; addListener keeps one entry per equal callback.
     */
    private List listeners = new LinkedList();

    /**
     * playbackWorker starts the playback and page timers and runs broadcast handling;
     * elementWorker starts only the element timer.
     */
    private SerialWorker playbackWorker = new SerialWorker("ABWebViewsManager");
    private SerialWorker elementWorker =  new SerialWorker("ABWebViewsManagerElements");

    private void setIdleDeadline(long millis){
        // For example, a call at 10,000 ms with 5000 sets 15,000 ms, and element ticks before then
        // are skipped.
        this.idleUntil = System.currentTimeMillis()+ millis;
    }

    public static WebViewsManager getInstance(){
        return INSTANCE;
    }

    private WebViewsManager(){
        registerBusKeys();
    }

    /**
     * Synchronized and null-checked so only one playback timer exists until stopPlayback clears
     * it. The callback is fixed when the timer is created. Each tick re-reads currentSession, so
     * sessions swapped in by play() are picked up.
     */
    private synchronized void startPlaybackTimer(final ElementFinder.PlayCallback callback) {
        if (this.playbackTimer == null) {
            this.playbackTimer = new Timer();
            this.playbackTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    try {
                        // After holdPlay, the roughly ten ticks within its one second are skipped.
                        if (System.currentTimeMillis() > playHoldUntil) {
                            WebViewsManager.getInstance().dispatchPlayback(currentSession, callback);
                        }
                    } catch (Exception e) {
                        Logger.debug("startPlaybackTimer#run() error: " + e.getMessage());
                    }
                }
            }, new Date(), 100);
        }
    }

    private void dispatchPlayback(PlaybackSession playedItem, ElementFinder.PlayCallback callback) {
        ElementFinder tracker = null;

        // Looked up by the same hash-code key as in registerWebView. An unregistered view, or one
        // whose scripts have not loaded, is retried on the next tick 100 ms later.
        if (webViews.get("" + playedItem.getWebView().hashCode()) != null) {
            tracker = (ElementFinder) webViews.get("" + playedItem.getWebView().hashCode());
        }

        if (tracker != null  && tracker.hasLoadedScripts()) {
            // Playback pushes element sampling back five seconds from this tick.
            setIdleDeadline(5000);
            tracker.startPlaying(playedItem, callback);
        }
    }

    private void registerBusKeys(){
        // Runs during construction, so registration happens once, when the singleton is created;
        // every key here reaches onBroadcastEvent, which only logs it.
        BroadcastHub.getInstance().register(this, "walkme.sdk.PREVIEW_MODE",
                "walkme.sdk.UI_CHANGED",
                "walkme.sdk.FRAGMENTS_CHANGED",
                "walkme.sdk.WALKTHROUGH_CALL_DISMISS",
                "walkme.sdk.DATA_FETCHED",
                "walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED",
                "walkme.sdk.BUS_KEY_FINISHED_TRANSITION",
                "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED",
                "walkme.sdk.PROMOTION_CALL_DISMISS",
                "walkme.sdk.PROMOTION_CALL_DISMISSED"
        );
    }

    private void startStateSampling() {
        // Started from registerWebView. The null check keeps one timer, and a tick that finds no
        // web views cancels it, so the next registration starts a new one.
        if(this.stateTimer == null) {
            this.stateTimer = new Timer();
            this.stateTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    if(webViews.isEmpty()) {
                        stopStateSampling();
                    } else {
                        sampleWebViewStates();
                    }
                }
            }, new Date(), 100);
        }
    }

    private void stopStateSampling() {
        if(this.stateTimer != null) {
            this.stateTimer.cancel();
            this.stateTimer = null;
            Logger.debug("stopStateSampling web view state due to empty webviews count");
        }
    }

    private synchronized void sampleWebViewStates() {
        // Each tick posts to the main looper because WebView calls must run on the UI thread;
        // synchronized covers only the posting, not the posted work.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Object elementTracker : webViews.values()) {
                        ElementFinder tracker = (ElementFinder) elementTracker;
                        if (tracker.hasLoadedScripts() && tracker.isUrlChanged()) {
                            String urlChange = tracker.refreshUrl();
                            WebView webView = tracker.getWebView();
                            ViewTracker.getInstance().sendWebViewTransition(webView, true);
                            Logger.debug("sampleState: webview " +webView+ " did changed url " + urlChange);
                        }
                    }
                } catch (Exception e) {
                    Logger.debug("startStateSampling#run() error: " + e.getMessage());
                }

            }
        });
    }

    private synchronized void startElementTimer() {
        if (this.idleTimer == null) {
            this.idleTimer = new Timer();
            this.idleTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    try {
                        // Element sampling runs at most once a second and only after idleUntil.
                        // While page sampling runs with a loaded tracker, it keeps that deadline
                        // five seconds ahead, so element sampling waits until page sampling stops.
                        if (System.currentTimeMillis() > idleUntil) {
                            WebViewsManager.getInstance().sampleAllWebViews();
                        }
                    } catch (Exception e) {
                        Logger.debug("startElementTimer#run() error: " + e.getMessage());
                    }
                }
            }, new Date(), 1000);
        }
    }

    private void sampleAllWebViews() {
        // While a promotion is showing, each tick only moves idleUntil one second ahead, so
        // sampling stays paused until the promotion is gone.
        if (!PromotionFragment.isPromotionShowing()) {
            for (Object webview : webViews.values()) {
                ElementFinder tracker = (ElementFinder) webview;
                if (tracker.hasLoadedScripts()) {
                    // Filters are applied again on each tick, so a later setElementFilters reaches
                    // the trackers. Capture mode 1 here differs from mode 0 in samplePages, and
                    // each step runs only if its callback list is non-empty.
                    tracker.setElementDescs(elementFilters);
                    if(tracker.elementCallbacks!= null && tracker.elementCallbacks.size() > 0)
                        tracker.startCapture(WebViewsManager.getInstance().listeners, 1);
                    if(tracker.existsCallbacks != null && tracker.existsCallbacks.size() > 0)
                        tracker.startExistsCheck();
                }
            }
        } else {
            markActivity();
        }
    }

    private synchronized void startPageTimer() {
        if (this.pageTimer == null) {
            this.pageTimer = new Timer();
            this.pageTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    try {
                        WebViewsManager.getInstance().samplePages();
                    } catch (Exception e) {
                        Logger.debug("startPageTimer#run() error: " + e.getMessage());
                    }
                }
            }, new Date(), 100);
        }
    }

    private void samplePages() {
        for (Object webview : this.webViews.values()) {
            ElementFinder tracker = (ElementFinder) webview;
            if (tracker.hasLoadedScripts()) {
                // Called on every 100 ms tick for each loaded tracker, which keeps idleUntil about
                // five seconds ahead of now.
                setIdleDeadline(5000);
                tracker.startCapture(WebViewsManager.getInstance().listeners, 0);
            }
        }
    }

    public void addListener(ElementFinder.ElementCallback callback) {
        // Uses equals on the callback, so adding the same instance twice has no effect.
        if (!this.listeners.contains(callback)) {
            this.listeners.add(callback);
        }
    }

    public void registerWebView(WeakReference weak, View view) {
        // A tracker is created even for a view that is already registered; the existing entry is
        // kept and the new tracker is dropped.
        ElementFinder tracker = ElementFinder.create(weak, view);
        if (!this.webViews.containsKey("" + view.hashCode())) {
            this.webViews.put("" + view.hashCode(), tracker);
        }
        // The map always holds at least this view here, so state sampling starts on every
        // registration; this does nothing if its timer is already running.
        if(!this.webViews.isEmpty()) {
            startStateSampling();
        }
    }

    public void setElementFilters(List elementFilters) {
        this.elementFilters = elementFilters;
        // Each call attaches another exists callback and element callback to every tracker
        // registered now; trackers registered later get none until the next call.
        for(Object tracker : webViews.values()){
            final ElementFinder elementTracker = (ElementFinder)tracker;
            elementTracker.addExistsCallback(new ElementFinder.ExistsCallback() {
                @Override
                public void onNoMatch() {
                    ViewTracker viewTracker = ViewTracker.getInstance();
                    HashMap visibleMap = viewTracker.getCurrentlyShown();
                    HashMap interactionMap = viewTracker.getWasShown();
                    WebViewsManager.getInstance().markActivity();

                    if(!visibleMap.isEmpty()) {
                        Set<String> keySet = visibleMap.keySet();
                        for (String visibleKey : keySet) {
                            Logger.debug("Element Is Currently Visible :  %s", visibleKey);
                            try {
                                // Keys are parsed and serialized again so that lookups use the
                                // same JSON text as the keys written in onMatch.
                                JSONObject visibleObject = new JSONObject(visibleKey);
                                String visibleKeyString = visibleObject.toString();

                                if ((Boolean) visibleMap.get(visibleKeyString)) {
                                    interactionMap.put(visibleKeyString, true);
                                    visibleMap.put(visibleKeyString, false);
                                }

                            } catch (Exception jsonException) {
                                Logger.debug("Failed to parse Element Is Currently Visible :  %s", visibleKey);
                            }
                        }
                    }

                }

                @Override
                public void onMatch(WebView webView, JSONObject jsonObject) {
                    ViewTracker viewTracker = ViewTracker.getInstance();
                    HashMap visibleMap = viewTracker.getCurrentlyShown();
                    HashMap interactionMap = viewTracker.getWasShown();

                    // With nothing visible yet, every matched key is marked visible and the
                    // was-shown map is left untouched.
                    if(visibleMap.isEmpty()){
                        Iterator<String> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                Logger.debug("Element Is Currently Visible :  %s", key);
                                JSONObject visibleObject = new JSONObject(key);
                                String visibleKey = visibleObject.toString();
                                visibleMap.put(visibleKey, true);

                            } catch (Exception jsonException) {
                                Logger.debug("Failed to parse Element Is Currently Visible :  %s", key);
                            }

                        }
                    }else if(jsonObject != null && jsonObject.names().length() > 0){
                        // Otherwise the visible keys are reconciled with the match, and then new
                        // matches are added. With visible {A:true, B:true} and a match of {B, C},
                        // A becomes visible false and was-shown true, B becomes visible true and
                        // was-shown false, and C is added as visible true and was-shown false.
                        Set<String> keySet = visibleMap.keySet();
                        for (String visibleKey : keySet) {
                            Logger.debug("Element Is Currently Visible :  %s", visibleKey);
                            try {
                                JSONObject visibleObject = new JSONObject(visibleKey);
                                String visibleKeyString = visibleObject.toString();

                                if (jsonObject.opt(visibleKeyString) == null) {
                                    interactionMap.put(visibleKeyString, true);
                                    visibleMap.put(visibleKeyString, false);
                                } else {
                                    interactionMap.put(visibleKeyString, false);
                                    visibleMap.put(visibleKeyString, true);
                                }

                            } catch (Exception jsonException) {
                                Logger.debug("Failed to parse Element Is Currently Visible :  %s", visibleKey);
                            }
                        }

                        Iterator<String> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                JSONObject jsonObject1 = new JSONObject(key);
                                String keyString = jsonObject1.toString();

                                if(!visibleMap.containsKey(keyString) || !(boolean)visibleMap.get(keyString)) {
                                    Logger.debug("Element Is Currently Visible :  %s", key);
                                    visibleMap.put(keyString, true);
                                    interactionMap.put(keyString, false);
                                }

                            } catch (Exception jsonException) {
                                Logger.debug("Failed to parse Element Is Currently Visible :  %s", key);
                            }
                        }
                    }
                }
            });
            elementTracker.addElementCallback(new ElementFinder.ElementCallback() {
                @Override
                public void onElement(WebView webView, String elementDesc, String html, String text) {
                    try {
                        HashMap interactableMap = ViewTracker.getInstance().getInteractableStates();

                        // Only elements already listed in the interactable map get a timestamp; an
                        // empty map skips the JSON parsing altogether.
                        if(!interactableMap.isEmpty()) {
                            JSONObject jsonObject = new JSONObject(elementDesc);
                            String key = jsonObject.toString();

                            if (interactableMap.containsKey(new JSONObject(elementDesc).toString())) {
                                Logger.debug("Element Interaction :  %s", key);
                                // Stores the current epoch milliseconds as a string, overwriting
                                // the last interaction time.
                                interactableMap.put(key, String.valueOf(System.currentTimeMillis()));
                            }
                        }

                    } catch (Exception e) {
                        Logger.log("error: %s",e.getMessage());
                    }

                }
            });
        }
        // Posted to elementWorker; startElementTimer does nothing when its timer already exists.
        startElementTracking();
    }


    public void play(boolean forcePlay, int playStepIndex, WebView webView, String selectorDesc, PlaybackSettings holder, PromotionKey promotionKey, PlaybackTargets metaInfo, final ElementFinder.PlayCallback callback){
        // A new session is built when forced, when the step index differs, or when a different
        // WebView instance is given, compared by reference; a new session also clears any hold.
        // For example, with the current step 2 on the same view, a call with step 3 replaces the
        // session.
        if(forcePlay ||(currentSession != null  && playStepIndex != currentSession.getPlayStepIndex()) ||
                (currentSession != null  && webView != currentSession.getWebView())
            ){
            playAttempts = 0;
            currentSession = new PlaybackSession(playStepIndex,webView,selectorDesc, holder, promotionKey, metaInfo);
            Logger.debug("tryPlay() called.");
            playHoldUntil = 0;
        }

        // Whenever no playback timer exists, the session is rebuilt and a new worker posts the
        // timer start, so a first call works without forcePlay.
        if(playbackTimer == null){
            playbackWorker = new SerialWorker("ABWebViewsManager");
            playAttempts = 0;
            currentSession = new PlaybackSession(playStepIndex,webView,selectorDesc, holder, promotionKey, metaInfo);

            playbackWorker.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.debug("startSampling() called.");
                        startPlaybackTimer(callback);
                    } catch (Exception e) {
                        Logger.debug("startSampling#run() error: " + e.getMessage());
                    }

                }
            });
        }
    }


    public void startElementTracking(){
        elementWorker.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug("startElementTrackingSampling() called.");
                    startElementTimer();
                } catch (Exception e) {
                    Logger.debug("startElementTrackingSampling#run() error: " + e.getMessage());
                }

            }
        });
    }

    /**
     * Overwrites instead of extending, so it can shorten a five-second deadline to one second.
     */
    public void markActivity() {
        this.idleUntil = System.currentTimeMillis() + 1000;
    }


    public void stopPlayback() {

                            // The worker quits after running this task; later posts to it, such as
                            // from startPageSampling, start a new thread through
                            // SerialWorker.post.
                            playbackWorker.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Logger.debug("stopSampling() called. Stopping PromotionDecider.");
                                            playbackWorker.quit();
                                        } catch (Exception e) {
                                            Logger.log("stopSampling#run() error: " + e.getMessage());
                                        }

                                    }
                                });


        // Cancelled right away on the caller's thread, without waiting for the posted quit;
        // currentSession is kept.
        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer = null;
        }

        playAttempts = 0;
    }

    public void reset() {
        // Element filters, the current session and any running timers are left in place.
        this.listeners.clear();
        for(Object tracker : webViews.values()){
            ElementFinder elementTracker = (ElementFinder)tracker;
            elementTracker.clearElementCallbacks();
        }
    }

    public void startPageSampling() {
        // Runs on playbackWorker, so it shares that thread with playback starts and broadcast
        // handling.
        playbackWorker.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug("startSampling() called.");
                    startPageTimer();
                } catch (Exception e) {
                    Logger.debug("startSampling#run() error: " + e.getMessage());
                }

            }
        });
    }

    public void stopPageTimer(){
        playbackWorker.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug("stopSampling() called. Stopping PromotionDecider.");
                    // Quits the same worker as stopPlayback, so stopping pages also ends the
                    // thread that posts playback starts, until the next post recreates it.
                    playbackWorker.quit();
                } catch (Exception e) {
                    Logger.log("stopSampling#run() error: " + e.getMessage());
                }

            }
        });


        if (pageTimer != null) {
            pageTimer.cancel();
            pageTimer = null;
        }
    }


    public void holdPlay() {
        // Playback ticks resume after one second; repeated calls push the pause forward.
        this.playHoldUntil = System.currentTimeMillis() + 1000;
    }

    @Override

    public void onBroadcastEvent(final String key, Bundle bundle) {
        // Handled on playbackWorker; only the configuration-changed key adds a second log line.
        playbackWorker.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug("onBroadcastEvent() called with key: %s", key);
                switch (key){
                    case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                        Logger.debug("onBroadcastEvent() called with event: Events.BUS_KEY_CONFIGURATION_CHANGE");
                        break;
                }
            }
        });

    }

}
