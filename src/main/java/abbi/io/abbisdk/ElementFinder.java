/*
 * Connects a WebView page to native code by injecting bundled jQuery and element-finder
 * JavaScript, then using it in three flows. Capture reports each tap to the ElementCallback list,
 * either as a description of the tapped element or as the stored descriptions it matched. Exists
 * checks run the stored descriptions against the page and report to the ExistsCallback list. Play
 * finds one session's element, scrolls until it is on screen and passes its pixel bounds to a
 * PlayCallback once. Each flow first probes window._walkmeInternals and injects the libraries when
 * the probe yields "null"; below KitKat, results come back through the ABWebViewBridge methods
 * instead of evaluateJavascript callbacks.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Build;
import android.support.annotation.UiThread;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * ElementFinder is used to find elements in the current webview
 */
public class ElementFinder {


    /**
     * Every script is posted to and evaluated in this view, and capture or blocking replaces its
     * touch listener.
     */
    private final WebView webView;
    private final WeakReference contextRef;
    /**
     * 1 makes tap queries match the tap against elementDescs when that list is non-empty; any
     * other value, such as 0, makes them describe the tapped element itself. startCapture sets it.
     */
    private int matchMode = 1;

    private String emptyValue = "";
    private String prevValue;
    private boolean waiting = false;
    /**
     * The session being played. runPlay reads its element description and startPlayback its played
     * flag, so startPlaying must run before either of them.
     */
    private PlaybackSession playedItem;


    private int playStepIndex = -1;
    private PlayCallback playCallback;
    /**
     * These hold the ACTION_DOWN time and position until ACTION_UP, so the up event can decide
     * whether the gesture was a tap.
     */
    private long touchDownTime;
    private float touchDownX;
    private float touchDownY;

    /**
     * startPlaying copies these three from the session, and onPlay receives them unchanged.
     */
    private PlaybackSettings walkthrough;
    private PromotionKey promotionKey;
    private PlaybackTargets targets;

    /**
     * loadScripts reads these library sources from app resources; hasLoadedScripts treats any null
     * one as not loaded.
     */
    private String jqueryLib = null;
    private String edgLib = null;
    private String utilsLib = null;
    private String feLib = null;
    private String currentUrl = null;
    /**
     * jQuery followed by the finder library. It is prepended to the match, exists and player
     * scripts so they carry their own dependencies.
     */
    private String scriptPrefix;
    /**
     * The jQuery, edg and utils libraries concatenated once. They are evaluated into the page
     * whenever a probe finds window._walkmeInternals missing.
     */
    private StringBuilder scriptBuilder;

    /**
     * Element descriptions as JavaScript object-literal strings, pasted verbatim between commas
     * into a JS array, so each must be valid JS source.
     */
    private List elementDescs = new LinkedList();
    /**
     * These lists are public and mutable. handleElementDesc and handleExistsResult iterate them
     * while delivering results, so don't add or remove entries from inside a callback.
     */
    public List elementCallbacks = new LinkedList();
    public List existsCallbacks = new LinkedList();


    //call only from UI thread
    @UiThread
    public ElementFinder(WeakReference contextRef, WebView webView) {
        this.webView = webView;
        this.contextRef = contextRef;
        // Baseline for isUrlChanged; only refreshUrl moves it forward.
        this.currentUrl = webView.getUrl();
        // Must run before any script is built, because scriptPrefix and scriptBuilder are derived
        // here.
        loadScripts(this.webView.getContext().getApplicationContext());
        WebSettings ws = this.webView.getSettings();
        // Every flow runs JavaScript in the page, so this must be on before the first script is
        // evaluated.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setBuiltInZoomControls(false);
        ws.setAppCacheEnabled(true);
        // evaluateJavascript exists only from KitKat. Older versions run scripts through
        // javascript: URLs, which return nothing, so the generated JS calls back into this object
        // under the ABWebViewBridge name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.addJavascriptInterface(this, "ABWebViewBridge");
        }
    }

    /**
     * The view is cast without a check, so callers must pass a WebView or a ClassCastException
     * follows.
     */
    public static ElementFinder create(WeakReference contextRef, View webView) {
        return new ElementFinder(contextRef, (WebView) webView);
    }

    /**
     * Builds the script run at a tapped point given in dp, which elementFromPoint reads as CSS
     * pixels relative to the viewport.
     */
    private String getElementAtPointScript(int x, int y) {
        String script = "";
        // mode 1: only match the tapped element against the configured element descriptions
        if (matchMode == 1 && elementDescs != null && !elementDescs.isEmpty()) {

            // Joins the descriptions into a JS array literal and trims the last comma; for
            // example, descriptions A and B give [A,B].
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (String desc : (List<String>) elementDescs) {
                sb.append(desc);
                sb.append(",");
            }
            sb.setLength(sb.length() - 1);
            sb.append("]");


            // Defines the jQuery filters mt_hidden and mt_visible (zero size, display none or
            // visibility hidden count as hidden). It then runs findElement for each description
            // and keeps, keyed by the JSON string of the description, those whose first hit is the
            // element under the point. The returned object has no desc key, which is how
            // handleElementDesc tells the two result shapes apart.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StringBuilder bb = new StringBuilder();
                bb.append(scriptPrefix)
                        .append("(function() {")
                        .append("if (mtjQuery.expr && mtjQuery.expr.filters) ")
                        .append("{mtjQuery.expr.filters.mt_hidden = function(elem) {")
                        .append("   var width = elem.offsetWidth, height = elem.offsetHeight;")
                        .append(" return (width === 0 && height === 0) ||")
                        .append("    (!mtjQuery.support.reliableHiddenOffsets && (elem.style.display || mtjQuery.css(elem, \"display\")) === \"none\" ||")
                        .append("    mtjQuery.css(elem, \"visibility\") === \"hidden\");};")
                        .append(" mtjQuery.expr.filters.mt_visible = function(elem) { return !mtjQuery.expr.filters.mt_hidden(elem); }};")
                        .append(" var scoreOut = {};")
                        .append("var theElement = document.elementFromPoint(").append(x).append(",").append(y).append(");")
                        .append("var list = ").append(sb.toString()).append(";")
                        .append("var trackedElements = {};")
                        .append("for(var i = 0 ; i < list.length ; i++){")
                        .append("var scoreOut = {};")
                        .append(" var elemDesc = list[i];")
                        .append("var res = window._walkmeInternals.ElementFinder.findElement( ")
                        .append(" elemDesc); if(res && res[0] && res[0] === theElement){trackedElements[JSON.stringify( list[i])] = 'true';}")
                        .append("}")
                        .append("return trackedElements;})()");

                script = bb.toString();
            } else {
                // Below KitKat, mode 1 still describes the tapped element instead of matching it.
                // The object goes to getElementDescCB because loadUrl returns no value.
                script = "ABWebViewBridge.getElementDescCB(" +
                        "(function() {" +
                        "var theElement = document.elementFromPoint(" + x + "," + y + ");" +
                        "var element = JSON.parse(window._walkmeInternals.elementDescriptionGenerator.generateIdentifySettings(theElement));" +
                        "var desc = getWmmProps(theElement);" +
                        "return {\"element\":element, \"desc\":desc};" +
                        "})()" +
                        ")";
            }
        } else {
            // Describes the element under the point: its identify settings as element and the
            // getWmmProps output as desc. No library prefix is added, so the page must already
            // define window._walkmeInternals and getWmmProps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                script = "(function() {" +
                        "var theElement = document.elementFromPoint(" + x + "," + y + ");" +
                        "var element = JSON.parse(window._walkmeInternals.elementDescriptionGenerator.generateIdentifySettings(theElement));" +
                        "var desc = getWmmProps(theElement);" +
                        "return {\"element\":element, \"desc\":desc};" +
                        "})()";
            } else {
                script = "ABWebViewBridge.getElementDescCB(" +
                        "(function() {" +
                        "var theElement = document.elementFromPoint(" + x + "," + y + ");" +
                        "var element = JSON.parse(window._walkmeInternals.elementDescriptionGenerator.generateIdentifySettings(theElement));" +
                        "var desc = getWmmProps(theElement);" +
                        "return {\"element\":element, \"desc\":desc};" +
                        "})()" +
                        ")";
            }
        }

        return script;
    }

    public void clearElementCallbacks() {
        elementCallbacks.clear();
    }

    /**
     * Unlike startCapture, this does not skip duplicates, so a callback added twice is called
     * twice.
     */
    public void addElementCallback(ElementCallback callback) {
        elementCallbacks.add(callback);
    }

    public void addExistsCallback(ExistsCallback callback) {
        existsCallbacks.add(callback);
    }

    /**
     * Fires onPlay at most once per session. The played flag is set before the callback, so a
     * later scroll pass or a repeat call returns early. Needs playedItem set by startPlaying.
     */
    private synchronized void startPlayback(PlayCallback playCallback, int x, int y, int width, int height, PlaybackSettings walkthrough, PromotionKey promotionKey, PlaybackTargets targets) {
        if (this.playedItem.isPlayed())
            return;
        this.playedItem.setPlayed(true);
        Logger.debug("Currently played web element: " +this.playedItem.toString());
        playCallback.onPlay(x, y, width, height, walkthrough, promotionKey, targets);
    }


    /**
     * Copies the session data into fields, because the asynchronous script callbacks read it
     * later, then starts runPlay. A new call replaces all of these fields.
     */
    public synchronized void startPlaying(PlaybackSession playedItem, PlayCallback playCallback) {
        this.playedItem = playedItem;
        this.walkthrough = playedItem.getWalkthrough();
        this.promotionKey = playedItem.getPromotionKey();
        this.targets = playedItem.getTargets();
        this.playStepIndex = playedItem.getPlayStepIndex();
        this.playCallback = playCallback;
        waiting = false;
        runPlay();
    }

    /**
     * Reads the four library sources by resource name and precomputes both combinations.
     * hasLoadedScripts calls this again when any source is null.
     */
    private void loadScripts(Context context) {
        jqueryLib = ResourceUtils.loadString(context, "wm_js_jquery_lib");
        edgLib = ResourceUtils.loadString(context, "wm_js_edg_lib");
        utilsLib = ResourceUtils.loadString(context, "wmm_js_utils_lib");
        feLib = ResourceUtils.loadString(context, "wm_js_fe_lib");
        scriptBuilder = new StringBuilder()
                .append(jqueryLib)
                .append(edgLib)
                .append(utilsLib);
        scriptPrefix = jqueryLib + feLib;
    }

    /**
     * Converts the up-event position from view pixels to dp before building the script. Event
     * coordinates are already relative to the view, which matches the page viewport.
     */
    private void runElementQuery(final MotionEvent event) {

        int[] wvPos = new int[2];
        webView.getLocationOnScreen(wvPos);
        int mx = (int) event.getX();
        int xDp = ViewUtils.pxToDp(mx);
        int my = (int) event.getY();
        int yDp = ViewUtils.pxToDp(my);
        final String script = getElementAtPointScript(xDp, yDp);
        // Posted to the view's thread because WebView script calls must run on the UI thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // On KitKat and later the result arrives JSON-encoded; the older script
                    // delivers it to getElementDescCB instead. Both paths end in
                    // handleElementDesc.
                    webView.evaluateJavascript(script,
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    handleElementDesc(s);
                                }
                            }
                    );
                } else {
                    webView.loadUrl("javascript:" + script);
                }
            }
        });
    }

    /**
     * Replaces the list used by tap matching and exists checks. The list is read when the next
     * script is built, not copied here.
     */
    public void setElementDescs(List elementDescs) {
        this.elementDescs = elementDescs;
    }

    /**
     * @param callbacks element callbacks to register
     * @param mode      0 blocks touches when the scripts had to be injected, 1 matches taps against the element descriptions
     */
    public synchronized void startCapture(List callbacks, int mode) {
        this.matchMode = mode;
        // Adds only callbacks not already registered, compared with equals.
        for (ElementCallback callback : (List<ElementCallback>) callbacks) {
            if (!elementCallbacks.contains(callback)) {
                elementCallbacks.add(callback);
            }
        }

        webView.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(buildInternalsScript("Capture"),
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    // A serialized "null" means window._walkmeInternals is absent
                                    // from this page.
                                    if (s.equals("null")) {
                                        Logger.error("waitUntilScriptLoads received null on value", new Object[0]);
                                        // Injects the libraries and probes again, but this path
                                        // attaches no tap listener; in mode 0 the view also stops
                                        // receiving touches.
                                        ViewUtils.evaluateScript(webView, scriptBuilder.toString());
                                        ViewUtils.evaluateScript(webView, buildInternalsScript("Capture"));
                                        if (matchMode == 0) {
                                            blockTouches(webView);
                                        }
                                    } else {
                                        // The libraries are already present, so taps on the page
                                        // are now reported.
                                        attachTouchListener();
                                    }
                                }
                            }
                    );
                } else {
                    // Older versions get the probe result in invalidateCaptureCB.
                    webView.loadUrl("javascript:" + buildInternalsScript("Capture"));
                }
            }
        });

    }

    /**
     * A null URL counts as unchanged.
     */
    public boolean isUrlChanged() {
        String newUrl = webView.getUrl();
        if (newUrl != null && !newUrl.equals(currentUrl)) {
            return true;
        }
        return false;
    }

    public String refreshUrl() {
        this.currentUrl = webView.getUrl();
        return this.currentUrl;
    }

    /**
     * Returning true consumes every touch, so the page gets no taps, scrolls or clicks until
     * another listener replaces this one.
     */
    private void blockTouches(WebView wv) {
        wv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Returns whether all four sources were present before the call. When one is missing, it
     * reloads them from the application context but still returns false, so only a later call sees
     * the reload. An exception during the reload is logged and also yields false.
     */
    public boolean hasLoadedScripts() {
        boolean res = false;
        try {
            if (this.jqueryLib != null && this.edgLib != null && this.utilsLib != null && this.feLib != null) {
                res = true;
            } else {
                res = false;
            }
            if (res == false) {
                loadScripts(ABBI.getApp().getApplicationContext());
            }
        }
        catch (Exception ex)
        {
            Logger.debug("Err while validating ABWebViewBridge : " + ex.getLocalizedMessage());
        }
        return res;
    }


    /**
     * "null" (the script threw or produced nothing), an empty string and an empty object {} count
     * as no match. Anything else is parsed as the object of matched description keys and passed to
     * each onMatch. Any exception, including one thrown by an onMatch callback, sends onNoMatch to
     * every callback, even those already given onMatch.
     */
    private synchronized void handleExistsResult(String s) {
        try {
            if ("null".equals(s) | "".equals(s) | "{}".equals(s)) {
                for (ExistsCallback callback : (List<ExistsCallback>) existsCallbacks) {
                    callback.onNoMatch();
                }
            } else {
                Logger.debug("onElementsExistsScriptLoaded onReceiveValue String =  %s ", s);
                JSONObject json = new JSONObject(s);
                for (ExistsCallback callback : (List<ExistsCallback>) existsCallbacks) {
                    callback.onMatch(webView, json);
                }
            }
        } catch (Exception ex) {
            Logger.error("error: %s", ex.getMessage());
            for (ExistsCallback callback : (List<ExistsCallback>) existsCallbacks) {
                callback.onNoMatch();
            }
        }
    }

    /**
     * The same matching script as the tap query, but with no point: a description counts when
     * findElement returns any first element. The JS try/catch turns a page error into an undefined
     * result, which evaluateJavascript reports as "null". Below KitKat, or after a Java exception,
     * the method returns an empty string.
     */
    private String buildExistsScript(List elementsDesc) {
        try {
            Logger.debug("getElementsExistsSnippet elementsDesc =  %s ", elementsDesc);
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (String desc : (List<String>) elementsDesc) {
                sb.append(desc);
                sb.append(",");
            }
            sb.setLength(sb.length() - 1);
            sb.append("]");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StringBuilder bb = new StringBuilder();
                bb.append(scriptPrefix)
                        .append("(function() {")
                        .append("if (mtjQuery.expr && mtjQuery.expr.filters) ")
                        .append("{mtjQuery.expr.filters.mt_hidden = function(elem) {")
                        .append("   var width = elem.offsetWidth, height = elem.offsetHeight;")
                        .append(" return (width === 0 && height === 0) ||")
                        .append("    (!mtjQuery.support.reliableHiddenOffsets && (elem.style.display || mtjQuery.css(elem, \"display\")) === \"none\" ||")
                        .append("    mtjQuery.css(elem, \"visibility\") === \"hidden\");};")
                        .append(" mtjQuery.expr.filters.mt_visible = function(elem) { return !mtjQuery.expr.filters.mt_hidden(elem); }};")
                        .append(" var scoreOut = {};")
                        .append("var list = ").append(sb.toString()).append(";")
                        .append("var trackedElements = {};")
                        .append("for(var i = 0 ; i < list.length ; i++){")
                        .append("var scoreOut = {};")
                        .append(" var elemDesc = list[i];")
                        .append("var res = window._walkmeInternals.ElementFinder.findElement( ")
                        .append(" elemDesc); if(res && res[0] && res[0] ){trackedElements[JSON.stringify( list[i])] = 'true';}")
                        .append("}")
                        .append("return trackedElements;})()");
                String script = bb.toString();
                return "try{" + script + "}catch(e){}";
            } else {
                return "";
            }
        } catch (Exception ex) {
            Logger.error("%s", ex.getMessage());
        }
        return "";
    }


    public void startExistsCheck() {
        checkElementsExist();
    }

    /**
     * Parses the player result "left,top,width,height" (dp, viewport-relative) into pixels in
     * window coordinates. Any result containing null, including the 'null' string the script
     * returns when it finds nothing, fails the play.
     */
    private synchronized void scrollToElement(String s) {
        try {
            if (!s.contains("null") && !"".equals(s)) {
                prevValue = emptyValue;
                Logger.debug("onReceiveValue String =  %s ", s);
                // evaluateJavascript wraps string results in quotes; for example, "12.5,300,80,40"
                // with its quotes stripped splits into four values.
                s = s.replaceAll("\"", "");
                final String[] values = s.split(",");
                float x = Float.parseFloat(values[0]);
                int[] wvPos = new int[2];
                webView.getLocationInWindow(wvPos);
                // A negative left edge is clamped to 0 before conversion.
                if (x < 0) {
                    Logger.debug("onReceiveValue if x values[0] =  %s < 0 x int = %d", values[0], x);
                    values[0] = "0";
                }
                // Each value is truncated to whole dp, then converted to px; the left and top
                // values also get the view's window offset added.
                int x2 = ViewUtils.dpToPx((int) Float.parseFloat(values[0]));
                x2 += wvPos[0];
                int y = ViewUtils.dpToPx((int) Float.parseFloat(values[1]));
                y += wvPos[1];
                int w = ViewUtils.dpToPx((int) Float.parseFloat(values[2]));
                int h = ViewUtils.dpToPx((int) Float.parseFloat(values[3]));
                // ly and lx are the scroll targets that would centre the element. For example,
                // with view height 1000, scrollY 0 and y 2400, ly is 1900, which exceeds 1000, so
                // the view scrolls to 1900 and play runs again to re-measure. With y 600, ly is
                // 100, so there is no scroll and onPlay gets y 600.
                int ly = y - (webView.getHeight() / 2);
                int lx = x2 - (webView.getWidth() / 2);
                if (ly > webView.getScrollY() + webView.getHeight() || lx > webView.getScrollX() + webView.getWidth()) {
                    Logger.debug("scrolling to y %s (y in dp: %s). webview height: %s webview y: %s", y, ly, webView.getHeight(), webView.getScrollY());
                    webView.scrollTo(lx, ly);
                    runPlay();
                } else {
                    // Reported relative to the current scroll offset.
                    int resultY = y - webView.getScrollY();
                    int resultX = x2 - webView.getScrollX();
                    Logger.debug("scrolling resultY =  %s ,(y = %s), wv.getScrollY() =  %s , resultX =  %s ,(x = %s), wv.getScrollx() =  %s", resultY, y, webView.getScrollY(), resultX, x2, webView.getScrollX());
                    startPlayback(playCallback, resultX, resultY, w, h, walkthrough, promotionKey, targets);
                }
            } else {
                playCallback.onFailed();
            }
        } catch (Exception ex) {
            Logger.error("error: %s", ex.getMessage());
            playCallback.onFailed();
        }
    }


    /**
     * Builds a self-invoking script that finds the element for one description, calls
     * scrollIntoViewIfNeeded on it and returns its bounding rectangle as "left,top,width,height",
     * or 'null' when nothing is found. It also stores scoreOut and jQueryResult on window and logs
     * scoreOut to the console.
     */
    private String buildPlayerScript(String elementDesc) {
        try {
            Logger.debug("getPlayerSnippet elementDesc =  %s ", elementDesc);
            return "(function(){" +
                    "if (mtjQuery.expr && mtjQuery.expr.filters) " +
                    "{mtjQuery.expr.filters.mt_hidden = function(elem) {" +
                    "   var width = elem.offsetWidth, height = elem.offsetHeight;" +
                    " return (width === 0 && height === 0) ||" +
                    "    (!mtjQuery.support.reliableHiddenOffsets && (elem.style.display || mtjQuery.css(elem, \"display\")) === \"none\" ||" +
                    "    mtjQuery.css(elem, \"visibility\") === \"hidden\");};" +
                    " mtjQuery.expr.filters.mt_visible = function(elem) { return !mtjQuery.expr.filters.mt_hidden(elem); }};" +
                    " var scoreOut = {};" +
                    "if (window._walkmeInternals == null) {" +
                    "console.log(\"walkmeInternals is null or undefined\");" +
                    "}" +
                    "var jQueryResult = window._walkmeInternals.ElementFinder.findElement(" + elementDesc + ", null, scoreOut)[0]; " +
                    "console.log(scoreOut);" +
                    "window.scoreOut = scoreOut;" +
                    "window.osht = jQueryResult; var domElem = null ; if (jQueryResult) {domElem = jQueryResult; }else { return 'null'; }  domElem.scrollIntoViewIfNeeded();" +
                    "var domElemRect = null; " +
                    "if (domElem) {var domElemRect = domElem.getBoundingClientRect();}" +
                    "else { return 'null' }  " +
                    "var domElemRectString = \"\"+domElemRect.left+\",\"+domElemRect.top+\",\"+domElemRect.width+\",\"+domElemRect.height+\"\";" +
                    " return domElemRectString; " +
                    "}());";
        } catch (Exception ex) {
            Logger.error("%s", ex.getMessage());
            return "";
        }
    }

    /**
     * Makes the view fully opaque and reports taps. ACTION_DOWN stores the time and position.
     * ACTION_UP runs the element query when the finger moved less than 20 by ViewUtils.distance
     * and isTap accepts the time since the down event. Returning false leaves every event to the
     * WebView, so the page still reacts normally.
     */
    public void attachTouchListener() {
        webView.setAlpha(1f);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownTime = System.currentTimeMillis();
                    touchDownX = motionEvent.getX();
                    touchDownY = motionEvent.getY();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    float diff = ViewUtils.distance(touchDownX, touchDownY, motionEvent);

                    if (diff < 20 && ViewUtils.isTap(touchDownTime)) {
                        runElementQuery(motionEvent);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Bridge entry for the pre-KitKat tap scripts. The page calls it on a WebView thread, not the
     * UI thread.
     */
    @JavascriptInterface
    public void getElementDescCB(String s) {
        Logger.debug("getElementDescCB() : " + s);
        handleElementDesc(s);
    }

    /**
     * Handles two result shapes. An object with a desc key gives each callback one onElement call
     * with the element JSON, desc.type and desc.label. Otherwise each key is a matched
     * description, reported with action "interacted" and an empty label; two keys and three
     * callbacks make six calls. "null" is only logged, and malformed JSON is caught and logged.
     */
    private void handleElementDesc(String value) {
        try {
            if (value.equals("null")) {
                Logger.error("Failed to parse element. x: %s, y%s, url; %s", -1, -1, webView.getUrl());
            } else {
                Logger.debug("value: %s", value);
                JSONObject json = new JSONObject(value);
                if (json.opt("desc") != null) {
                    JSONObject desc = json.getJSONObject("desc");
                    String name = desc.getString("label");
                    String type = desc.getString("type");
                    JSONObject element = json.getJSONObject("element");
                    for (ElementCallback callback : (List<ElementCallback>) elementCallbacks) {
                        callback.onElement(webView, element.toString(), type, name);
                    }
                } else {
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        for (ElementCallback callback : (List<ElementCallback>) elementCallbacks) {
                            callback.onElement(webView, key, "interacted", "");
                        }
                    }
                }

            }
        } catch (Exception ex) {
            Logger.error("eval error. value: %s. error: %s", value, ex.getMessage());
        }
    }

    /**
     * Pre-KitKat capture probe result. When internals are missing, it injects the libraries,
     * probes again through this same callback and blocks touches whatever the matchMode. A
     * successful second probe then attaches the tap listener, replacing the blocking one.
     */
    @JavascriptInterface
    public void invalidateCaptureCB(String s) {
        Logger.debug("invalidateCaptureCB() : " + s);
        if (s.equals("null")) {
            Logger.error("waitUntilScriptLoads received null on value", new Object[0]);
            ViewUtils.evaluateScript(webView, scriptBuilder.toString());
            ViewUtils.evaluateScript(webView, buildInternalsScript("Capture"));
            blockTouches(webView);
        } else {
            attachTouchListener();
        }
    }

    /**
     * Pre-KitKat exists probe result. A missing runtime is injected and touches are blocked;
     * otherwise the exists check runs.
     */
    @JavascriptInterface
    public void invalidateElementsExistsCB(String s) {
        Logger.debug("invalidateElementsExistsCB() : " + s);
        if (s.equals("null")) {
            Logger.error("waitUntilScriptLoads received null on value", new Object[0]);
            ViewUtils.evaluateScript(webView, scriptBuilder.toString());
            ViewUtils.evaluateScript(webView, buildInternalsScript("ElementsExists"));
            blockTouches(webView);
        } else {
            checkElementsExist();
        }
    }

    /**
     * Pre-KitKat play probe result, handled like the other bridge callbacks but resuming with
     * runPlay.
     */
    @JavascriptInterface
    public void invalidatePlayCB(String s) {
        Logger.debug("invalidatePlayCB() : " + s);
        if (s.equals("null")) {
            Logger.error("waitUntilScriptLoads received null on value", new Object[0]);
            ViewUtils.evaluateScript(webView, scriptBuilder.toString());
            ViewUtils.evaluateScript(webView, buildInternalsScript("Play"));
            blockTouches(webView);
        } else {
            runPlay();
        }
    }

    /**
     * The probe returns window._walkmeInternals, which serializes to "null" when absent. Below
     * KitKat it is wrapped in a call to ABWebViewBridge.invalidate<type>CB, so type must be
     * Capture, ElementsExists or Play to reach a bridge method.
     */
    private String buildInternalsScript(String type) {
        String script;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            script = "(function() {return window._walkmeInternals})()";
        } else {
            script = "ABWebViewBridge.invalidate" + type + "CB(" +
                    "(function() {" +
                    "return window._walkmeInternals" +
                    "})()" +
                    ");";
        }
        return script;
    }

    /**
     * Builds the exists script once, then probes. If internals are missing, it runs the script,
     * which carries its own library prefix; a non-null result triggers a second probe, and then
     * the script's result, not the probe's, goes to handleExistsResult. A "null" on that path is
     * only logged, so no callback hears of it. If internals are present, the script's result goes
     * to handleExistsResult directly.
     */
    private void checkElementsExist() {
        final String script = buildExistsScript(elementDescs);
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(buildInternalsScript("ElementsExists"),
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    if (s.equals("null")) {
                                        Logger.error("waitUntilPlayScriptLoads received null on value", new Object[0]);
                                        ViewUtils.evaluateScript(webView, script, new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String s) {
                                                if (s.equals("null")) {
                                                    Logger.error("waitUntilPlayScriptLoads received null on value", new Object[0]);
                                                } else {
                                                    ViewUtils.evaluateScript(webView, buildInternalsScript("ElementsExists"), new ValueCallback<String>() {
                                                        @Override
                                                        public void onReceiveValue(String internals) {
                                                            handleExistsResult(s);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    } else {
                                        ViewUtils.evaluateScript(webView, script, new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String s) {
                                                handleExistsResult(s);
                                            }
                                        });
                                    }
                                }
                            }
                    );
                } else {
                    webView.loadUrl("javascript:" + buildInternalsScript("ElementsExists"));
                }
            }
        });
    }

    /**
     * The same probe-then-run pattern for playback: the player script, prefixed with jQuery and
     * the finder library, runs and a non-null result goes to scrollToElement. scrollToElement may
     * call runPlay again after scrolling. A "null" result on any path is only logged, so
     * playCallback gets neither onPlay nor onFailed.
     */
    private void runPlay() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(buildInternalsScript("Play"),
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    // Built inside the callback, so it reads the session that is
                                    // current when the probe returns.
                                    final String script = scriptPrefix + buildPlayerScript(playedItem.getElementDesc());
                                    if (s.equals("null")) {
                                        Logger.error("waitUntilPlayScriptLoads received null on value", new Object[0]);
                                        ViewUtils.evaluateScript(webView, script, new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String s) {
                                                if (s.equals("null")) {
                                                    Logger.error("waitUntilPlayScriptLoads received null on value", new Object[0]);
                                                } else {
                                                    ViewUtils.evaluateScript(webView, buildInternalsScript("Play"), new ValueCallback<String>() {
                                                        @Override
                                                        public void onReceiveValue(String internals) {
                                                            if (internals.equals("null")) {
                                                                Logger.error("waitUntilPlayScriptLoads received null on value", new Object[0]);
                                                            } else {
                                                                scrollToElement(s);
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    } else {
                                        ViewUtils.evaluateScript(webView, script, new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String s) {
                                                if (s.equals("null")) {
                                                    Logger.error("waitUntilPlayScriptLoads received null on value", new Object[0]);
                                                } else {
                                                    scrollToElement(s);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                    );
                } else {
                    // Older versions continue in invalidatePlayCB.
                    webView.loadUrl("javascript:" + buildInternalsScript("Play"));
                }
            }
        });
    }

    /**
     * actionName is desc.type for a described tap or "interacted" for a matched description; in
     * the latter case label is empty.
     */
    public interface ElementCallback {
        void onElement(WebView wv, String elementDesc, String actionName, String label);
    }



    /**
     * The object passed to onMatch has the JSON strings of the matched descriptions as keys.
     */
    public interface ExistsCallback {
        void onNoMatch();

        void onMatch(WebView wv, JSONObject elementDesc);
    }

    /**
     * x and y are pixels: the element's window position minus the WebView's scroll offset. width
     * and height are pixels too.
     */
    public interface PlayCallback {
        void onPlay(int x, int y, int width, int height, PlaybackSettings walkthrough, PromotionKey key, PlaybackTargets targets);

        void onFailed();
    }
}
