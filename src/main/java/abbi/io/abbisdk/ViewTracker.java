/*
 * Keeps one process-wide record of the screen the app is on and sends analytics events that
 * describe it. Screen names come from the current activity plus its visible fragment, a list or
 * tab index, or a web view URL. Each transition appends to a rolling view path of at most 20
 * entries, and each interaction appends to an action path of at most 15. Both are serialized as
 * "name:seconds|..." into most payloads, which start from SessionInfo.buildPayload() and go
 * through apiClient to the events, users or logs endpoints. Time in a view is the session seconds
 * minus the view start second; updatePreviewTime writes it into the last path entry and moves the
 * start, so it must run before the next view is appended.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker {

    /**
     * Created eagerly. restart swaps in a new object, so any caller still holding the old
     * reference keeps writing to the old state.
     */
    private static ViewTracker instance = new ViewTracker();
    /**
     * Exposed only through getCurrentlyShown; no method here reads or writes it.
     */
    private HashMap<String, Boolean> currentlyShown;
    /**
     * Exposed only through getWasShown; no method here reads or writes it.
     */
    private HashMap<String, Boolean> wasShown;
    /**
     * Filled by markNotInteractable with the value "false", keyed by the tag with its
     * isInteractable field removed.
     */
    private HashMap<String, String> interactableStates;
    /**
     * Names of views presented since the last initialize or stats reset, with no duplicates.
     * wasInView reads it. initialize seeds it with the current view, which is "AB_START" only when
     * the object is first built.
     */
    private ArrayList viewsPresented;
    /**
     * The view before the latest transition. It is "" after initialize, and getViewPathKey returns
     * "" until the first transition sets it.
     */
    private String previousView;
    /**
     * The last interaction label sent. A repeat of it is dropped by sendInteractionEvent and
     * addActionToPath.
     */
    private String previousLabel;
    /**
     * Only initialize leaves this untouched, so reset() keeps the screen the user is on.
     */
    private String currentView = "AB_START";
    /**
     * Replaced from ActivityTracker by the send and lookup methods. The view name builders do
     * nothing while it is null.
     */
    private Activity currentActivity;
    /**
     * Only setCurrentWebView assigns this, and never to null. Once a web view is seen, every later
     * sendViewTransition takes the web branch, as long as web view tracking stays enabled.
     */
    private WebView currentWebView;

    /**
     * PathEntry items holding an escaped view name and the seconds spent in it. The oldest entry
     * is dropped past 20.
     */
    private ArrayList viewPath;
    /**
     * PathEntry items holding an interaction label and the session second at which it happened
     * (not a duration). The oldest entry is dropped past 15.
     */
    private ArrayList actionPath;
    /**
     * Raised by each sent view transition and by each non-resetting stats event. Zeroed by
     * initialize or by sendStatsEvent with resetViewsTracking.
     */
    private int viewsCount;
    /**
     * Replaced by every initialize, so reset() also drops the previous client.
     */
    public ApiClient apiClient;
    // view path keys where a promotion impression was made in this session
    private final Set<String> impressedPositions = new HashSet<>();

    private ViewTracker() {
        initialize();
    }


    /**
     * Starts view tracking over from the start view, as in a new process.
     */
    static void restart() {
        // Every field starts fresh, including impressedPositions and apiClient. The constructor
        // seeds the view path state with "AB_START".
        instance = new ViewTracker();
    }

    public static ViewTracker getInstance() {
        return instance;
    }

    /**
     * Each entry becomes "name:duration", and the entries are joined by "|". For example, Main(12)
     * and Main#Cart(0) give "Main:12|Main#Cart:0". An empty list gives "". If an element is not a
     * PathEntry, the text built up to that point is returned.
     */
    private String serializePath(ArrayList viewPath) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < viewPath.size(); i++) {
                final PathEntry pathEntry = (PathEntry) viewPath.get(i);
                sb.append(pathEntry.getName());
                sb.append(':');
                sb.append(pathEntry.getDuration());
                sb.append('|');
            }
            // Drops the trailing "|" left by the loop. Any non-empty result is at least three
            // characters long, such as "a:0|".
            if (sb.length() > 1) {
                sb.setLength(sb.length() - 1);
            }

        }catch (Exception e){
            Logger.log("Failed to getCodedUserPath" + e.getLocalizedMessage(), ViewTracker.class.getName(), Log.ERROR);
        }

        return sb.toString();

    }

    /**
     * Skips a null or empty name, or one equal to previousLabel. sendInteractionEvent calls this
     * before it updates previousLabel, so the check compares against the label sent before.
     */
    private void addActionToPath(ElementType e, String name) {
        if ((name == null) || (name.isEmpty()) || (previousLabel.equals(name))) {
            return;
        }

        try {
            // Stores when the action happened, as seconds into the session, not how long anything
            // lasted.
            final int seconds = (int) SessionInfo.getInstance().getSessionDurationSec();
            final PathEntry entry = new PathEntry(createInteractionLabel(e, name), seconds);
            actionPath.add(entry);
            // Keeps the last 15 actions. At 16 entries, index 0, the oldest, is removed.
            if (actionPath.size() > 15) {
                actionPath.remove(0);
            }
        } catch (Exception ex) {
            Logger.log("===ERR addActionToPath " + ex.getLocalizedMessage(), ViewTracker.class.getName(), Log.ERROR);
        }
    }


    /**
     * Callers set previousView to currentView first and then recompute currentView. Equality here
     * therefore means the recomputed name did not change, for example because no activity was
     * found, and nothing is sent or counted.
     */
    private synchronized void sendGeneralViewTransition(Activity activity) {
        try {
            if (previousView.equals(currentView)) {
                Logger.log("setGeneralViewTransitionsActions [ prevView: " + previousView + " ,curView: " + currentView + " ] was not sent! ", ViewTracker.class.getName(), Log.VERBOSE);
                return;
            }

            RealtimeManager.getInstance().updateSampleTimestamp();
            viewsCount++;
            // Closes the previous view: its path entry gets the seconds since the view start, and
            // the view start moves to now. It must run before addViewToPath, or the new entry
            // would receive that duration.
            updatePreviewTime();

            // The new view's entry starts at 0 and is filled in by the next updatePreviewTime. The
            // same 0 is sent as mx_not_active.
            int newViewDuration = 0;
            addViewToPath(newViewDuration);

            // Update the views presentation
            if (!viewsPresented.contains(currentView)) {
                viewsPresented.add(currentView);
            }
            JSONObject jsonObj = SessionInfo.getInstance().buildPayload();
            jsonObj.put("type", "view_transition");
            jsonObj.put("to_view", currentView);
            jsonObj.put("from_view", previousView);
            jsonObj.put("mot_count", 0);
            jsonObj.put("views_cnt", viewsCount);
            jsonObj.put("mx_not_active", newViewDuration);
            jsonObj.put("path", serializePath(viewPath));
            jsonObj.put("action_path", serializePath(actionPath));
            jsonObj.put("session_id", SessionInfo.getInstance().getSessionId());
            // Removes every single quote from the quoted value so the field holds the bare text.
            jsonObj.put("pdr", SessionInfo.getInstance().getQuotedUserPdr().replace("'", ""));
            jsonObj.put("ssid", SessionInfo.getInstance().getSsid());
            jsonObj.put("timezone", SessionInfo.getInstance().getTimezone());
            jsonObj.put("network", SessionInfo.getInstance().getNetwork());
            jsonObj.put("place", SessionInfo.getInstance().getQuotedSegment().replace("'", ""));
            // updatePreviewTime has just reset the view start, so this counts only the seconds
            // since that reset.
            jsonObj.put("view_duration", getViewDuration());

            // Send the event to the server
            apiClient.send(jsonObj, apiClient.getEventsUrl() + "events", new ResponseCallback() {
                @Override
                public void onFailure(JSONObject errorResponse) {
                    Logger.log("sendViewTransition FAILED", ViewTracker.class.getName(), Log.ERROR);
                }

                @Override
                public void onSuccess(JSONObject successResponse, Map responseHeaders) {
                    Logger.log("sendViewTransition Success", ViewTracker.class.getName(), Log.INFO);
                }
            });

            // Send the user attributes to the server
            JSONObject userAttrJsonObject = SessionInfo.getInstance().getUserAttributes().attachAttributes("view_transition", jsonObj);
            // attachAttributes returns null when there is nothing to send to the users endpoint.
            if (userAttrJsonObject != null) {
                apiClient.send(userAttrJsonObject, apiClient.getEventsUrl() + "users", new ResponseCallback() {
                    @Override
                    public void onFailure(JSONObject errorResponse) {
                        Logger.log("sendViewTransition FAILED", ViewTracker.class.getName(), Log.ERROR);
                    }

                    @Override
                    public void onSuccess(JSONObject successResponse, Map responseHeaders) {
                        Logger.log("sendViewTransition Success", ViewTracker.class.getName(), Log.INFO);
                    }
                });
            }

            Logger.log("setGeneralViewTransitionsActions [ prevView: " + previousView + " ,curView: " + currentView + " ] was sent! ", ViewTracker.class.getName(), Log.VERBOSE);

            // Runs after both requests are handed to apiClient. It is reached only if nothing
            // above threw.
            PromotionManager.getInstance().updateDynamicList();
        } catch (Exception e) {
            // By this point viewsCount, the view path and viewsPresented may already have changed,
            // and they are not rolled back.
            Logger.log("===ERR setGeneralViewTransitionsActions " + e.getMessage(), ViewTracker.class.getName(), Log.ERROR);
        }
    }

    /**
     * previousView is set before the name is rebuilt. If there is no activity, setListViewPath
     * leaves currentView as it was, and the equality check in sendGeneralViewTransition then sends
     * nothing.
     */
    public void sendListViewTransition(int position) {
        try {
            // Get the activity instance
            currentActivity = ActivityTracker.getInstance().getActivity();
            previousView = currentView;

            setListViewPath(position);
            sendGeneralViewTransition(currentActivity);
        } catch (Exception e) {
            Logger.log("===ERR sendListOrRecyclerViewTransition" + e.getMessage(), ViewTracker.class.getName(), Log.ERROR);
        }
    }

    /**
     * Same order as sendListViewTransition, so a null activity leads to no event.
     */
    public void sendTabbedViewTransition(int tabIndex) {
        try {
            // Get the activity instance
            currentActivity = ActivityTracker.getInstance().getActivity();
            previousView = currentView;

            setTabbedViewPath(tabIndex);
            sendGeneralViewTransition(currentActivity);
        } catch (Exception e) {
            Logger.log("===ERR sendTabbedViewTransition" + e.getMessage(), ViewTracker.class.getName(), Log.ERROR);
        }
    }


    /**
     * Scans each promotion's "widgets" object, whose keys are "0", "1", and so on. The first
     * widget in a promotion whose "cta" text contains the promotion id gives "launcher_<promotion
     * id>". The break leaves only the inner loop, so when several promotions match, the last one
     * wins. Id 7 also matches a cta of "17". With no promotions or no match, the DEFAULT value is
     * returned.
     */
    private String getLauncherTrigger(CtaPojo ctaPojo) throws JSONException {

        String meta = PromotionKey.Callback.DEFAULT.value;
        try {
            final List<Promotion> promotions = PromotionManager.getInstance().getPromoData().getPromotions();
            if (promotions.isEmpty()) {
                return meta;
            }

            int dsize = promotions.size();
            for (int i = 0; i < dsize; i++) {
                final Promotion promotion = promotions.get(i);
                JSONObject widgets = promotion.getData().getJSONObject("widgets");

                int cnt = widgets.length();
                for (int j = 0; j < cnt; j++) {
                    JSONObject jWidget = promotion.getData().getJSONObject("widgets").getJSONObject(String.valueOf(j));
                    final String st_ctaId = jWidget.optString("cta");
                    if (st_ctaId.contains(String.valueOf(ctaPojo.getPromotionId()))) {
                        meta = "launcher_" + promotion.getId();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug("Failed to parse launcher " + e.getLocalizedMessage(), ViewTracker.class.getName());
        }

        return meta;
    }

    /**
     * This function creates interaction state label string that includes ,
     * the current view and interaction label.
     *
     * @param element - type of element
     * @param label   - name of the element.
     * @return string
     */
    private String createInteractionLabel(ElementType element, final String label) {
        // The result is the escaped currentView, then the element tag, then the label. For BUTTON
        // and "Buy" it ends in "@b@Buy". The tag separates the view name from the label.
        StringBuilder interactionLabel = new StringBuilder();
        try {
            interactionLabel
                    .append(JsonEscaper.escape(currentView))
                    .append(element.getTag())
                    .append(label);

        } catch (Exception e) {
            Logger.logError("==ERR Failed to createInteractionLabel " + e.getLocalizedMessage(), ViewTracker.class.getName());
        }
        return interactionLabel.toString();
    }

    /**
     * Callers pass 0, and updatePreviewTime later fills in the real seconds. A null or empty
     * currentView is not recorded.
     */
    private void addViewToPath(int timeInThePreviousView) {
        try {
            if ((currentView != null) && (!currentView.isEmpty())) {
                PathEntry entry = new PathEntry(JsonEscaper.escape(currentView), timeInThePreviousView);
                viewPath.add(entry);
                // Keeps the last 20 views by dropping index 0, the oldest.
                if (viewPath.size() > 20) {
                    viewPath.remove(0);
                }
            }
        } catch (Exception e) {
            Logger.log("===ERR addViewToPath " + e.getLocalizedMessage(), ViewTracker.class.getName(), Log.ERROR);
        }
    }

    /**
     * Builds "Activity/TabLayout#index" and adds "/Fragment" when a fragment is visible, for
     * example "MainActivity/TabLayout#2/HomeFragment". This uses "/" where setGeneralCurrViewPath
     * uses "#". Without an activity, currentView stays unchanged.
     */
    private void setTabbedViewPath(int tabIndex) {
        try {
            if (currentActivity != null) {
                String activityName = currentActivity.getClass().getSimpleName();
                String fragmentName = getVisibleFragmentName(currentActivity, true);

                StringBuilder sb = new StringBuilder();
                sb.append(activityName);
                sb.append("/TabLayout");
                sb.append("#");
                sb.append(tabIndex);

                if (!fragmentName.contentEquals("")) {
                    sb.append("/");
                    sb.append(fragmentName);
                }

                String tmp = sb.toString();
                Logger.debug("setCurrViewPathTabbedActivity() changed from: %s to %s", currentView, tmp);
                currentView = tmp;
            }
        } catch (Exception e) {
            Logger.log("===ERR setCurrViewPathTabbedActivity " + e.getLocalizedMessage(), ViewTracker.class.getName(), Log.ERROR);
        }
    }

    /**
     * Same shape as setTabbedViewPath with "ListLayout", for example "MainActivity/ListLayout#5".
     * Without an activity, currentView stays unchanged.
     */
    private void setListViewPath(int itemIndex) {
        try {
            if (currentActivity != null) {
                String activityName = currentActivity.getClass().getSimpleName();
                String fragmentName = getVisibleFragmentName(currentActivity, true);

                StringBuilder sb = new StringBuilder();
                sb.append(activityName);
                sb.append("/ListLayout");
                sb.append("#");
                sb.append(itemIndex);

                if (!fragmentName.contentEquals("")) {
                    sb.append("/");
                    sb.append(fragmentName);
                }

                currentView = sb.toString();
            }
        } catch (Exception e) {
            Logger.log("===ERR setCurrViewPathListRecyclerActivity " + e.getLocalizedMessage(), ViewTracker.class.getName(), Log.ERROR);
        }
    }


    /**
     * Send a click event.
     *
     * @param eventType - Shows which activity do we intercept (IN_APP_BILLING / GOAL).
     * @param data      - Result data from the activity
     */
    public void sendClickEvent(int eventType, Object data) {

        try {
            // For billing, data is expected to be the Intent returned by the purchase activity.
            // The response code comes from IabResponses, and 0 is treated as success.
            if (eventType == ABBIEventType.IN_APP_BILLING.getValue()) {
                if (data == null) {
                    Logger.log("===ERR sendClickEvent IAP : Null data in IAB activity result.", ViewTracker.class.getName(), Log.INFO);
                }
                Intent purchaseData = (Intent) data;
                int resultCode = IabResponses.getResponseCode(purchaseData);
                String purchaseDataJson = purchaseData.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = purchaseData.getStringExtra("INAPP_DATA_SIGNATURE");

                Logger.log("IAP  result code [" + resultCode + "] from purchase activity , Purchase data: " + purchaseDataJson + "Data signature: " + dataSignature + "Extras: " + purchaseData.getExtras(), ViewTracker.class.getName(), Log.INFO);

                if (resultCode == 0) {
                    Logger.log("IAP Successful result code from purchase activity ", ViewTracker.class.getName(), Log.INFO);
                    if (purchaseDataJson == null || dataSignature == null) {
                        Logger.log("===ERR IAP BUG: either purchaseData or dataSignature is null.", ViewTracker.class.getName(), Log.INFO);
                    }

                    Logger.log("IAP Purchase signature successfully verified.--> send event", ViewTracker.class.getName(), Log.INFO);
                    // Only the "productId" field of the purchase JSON is used, and "-1" is sent
                    // when it is absent.
                    JSONObject purchase = new JSONObject(purchaseDataJson);
                    JSONObject jevent = new JSONObject();
                    jevent.put("status", "Purchased");
                    jevent.put("error", "NO");
                    jevent.put("product_id", purchase.optString("productId", "-1"));
                    jevent.put("quantity", 1);

                    // resetViewsTracking is false, so viewsCount goes up by one. sendStatsEvent
                    // sends non-attribute values as strings, so quantity arrives as "1".
                    sendStatsEvent("events", "payment_transaction", false, jevent);
                } else {
                    Logger.log("===ERR IAP Purchase failed / canceled. Result code: " + resultCode, ViewTracker.class.getName(), Log.INFO);
                    // These defaults are sent if the inner lookup below fails. Otherwise status is
                    // replaced by the described response code, and product_id by the purchase's
                    // productId when purchase data exists.
                    JSONObject jevent = new JSONObject();
                    jevent.put("error", "YES");
                    jevent.put("status", "Canceled");
                    jevent.put("status_code", ""+resultCode);
                    jevent.put("product_id", "-1");
                    jevent.put("quantity", 1);

                    try {
                        jevent.put("status", IabResponses.describeResponse(resultCode));
                        if (purchaseDataJson != null) {
                            JSONObject purchase = new JSONObject(purchaseDataJson);
                            jevent.put("product_id", purchase.optString("productId", "-1"));
                        }
                    } catch (Exception e) {
                        Logger.log("IAP failed get Result data: " + e.getLocalizedMessage(), ViewTracker.class.getName(), Log.INFO);
                    }

                    sendStatsEvent("events", "payment_transaction", false, jevent);
                }

            } else if (eventType == ABBIEventType.GOAL.getValue()) {
                if (data == null) {
                    Logger.log("===ERR sendClickEvent GOAL.", ViewTracker.class.getName(), Log.INFO);
                } else {
                    Logger.log("Send Goal event Intent : " + data.toString(), ViewTracker.class.getName(), Log.INFO);
                    JSONObject goalResultData = new JSONObject(data.toString());
                    JSONObject jevent = new JSONObject();
                    jevent.put("goal_id", goalResultData.optString("goal_id", "-1"));
                    jevent.put("ext_data", goalResultData.optString("ext_data", "-1"));
                    // "__attributes__" is copied as an object. sendStatsEvent also passes it
                    // through as an object instead of turning it into a string.
                    if (goalResultData.opt("__attributes__") != null) {
                        jevent.put("__attributes__", goalResultData.optJSONObject("__attributes__"));
                    }
                    sendStatsEvent("events", "goal", false, jevent);
                }
            }
        } catch (Exception e) {
            Logger.log("===ERR sendClickEvent" + e.getMessage(), ViewTracker.class.getName(), Log.ERROR);
        }
    }

    /**
     * Send a click event for goal event
     *
     * @param eventType  - Shows which activity do we intercept (IN_APP_BILLING / GOAL).
     * @param goalName   - Goal name (String)
     * @param jsonObject - Attributes (JsonObject)
     */
    public void sendGoalEvent(int eventType, String goalName, JSONObject jsonObject) {
        try {
            // A null attribute object becomes an empty one, so "__attributes__" is always present
            // for goals.
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }

            // Before sending, the goal name is added to the session's goal list, so this event and
            // every later event carry it in "goals".
            if (eventType == ABBIEventType.GOAL.getValue()) {
                JSONObject json = new JSONObject();

                json.put("__attributes__", jsonObject);
                json.put("goal_id", goalName);
                SessionInfo.getInstance().getSessionConfig().getUserGoals().add(goalName);
                sendClickEvent(eventType, json);
            } else {
                sendClickEvent(eventType, jsonObject);
            }


        } catch (Exception e) {
            Logger.log("===ERR sendClickEvent" + e.getMessage(), ViewTracker.class.getName(), Log.ERROR);
        }
    }

    /**
     * Sends a message to our server to query the existence of any new promotions.
     *
     * @param callback - Callback to be executed when the response returns
     */
    public void fetchPromotions(final ResponseCallback callback) {
        // callback is called without a null check when the response arrives, so it must not be
        // null.
        JSONObject jsonObj = SessionInfo.getInstance().buildPayload();

        apiClient.fetch(jsonObj, apiClient.getConfigUrl() + "promotions", new ResponseCallback() {
            @Override
            public void onFailure(JSONObject errorResponse) {
                Logger.log("getPromotions FAILED", ViewTracker.class.getName(), Log.ERROR);
                callback.onFailure(errorResponse);
            }

            @Override
            public void onSuccess(JSONObject successResponse, Map responseHeaders) {
                Logger.log("getPromotions Success", ViewTracker.class.getName(), Log.INFO);
                callback.onSuccess(successResponse, responseHeaders);
            }
        });
    }


    /**
     * Send promotion click to server
     *
     * @param ctaPojo - including type of click
     */
    public void sendPromotionClick(CtaPojo ctaPojo) {
        // Always a click, so the trigger is the promotion's own trigger for APP_CODE and DEFAULT
        // otherwise. The launcher lookup is never done for clicks.
        sendPromotionEvent(ctaPojo, true);
    }


    /**
     * Sends "promo_clk" or "promo_imp" to the events endpoint. A JSONException while building is
     * only logged, and whatever fields were added are still sent.
     */
    public void sendPromotionEvent(CtaPojo ctaPojo, boolean isClick) {
        JSONObject jevent = SessionInfo.getInstance().buildPayload();
        try {
            final String type = isClick ? "promo_clk" : "promo_imp";

            jevent.put("type", type);
            jevent.put("clk_type", ctaPojo.getAction());
            jevent.put("promotion_id", ctaPojo.getPromotionId());

            String trigger = PromotionKey.Callback.DEFAULT.value;

            try {
                final Promotion promotion = PromotionManager.getInstance().getPromotion(ctaPojo.getPromotionId());
                // APP_CODE uses the promotion's trigger when the promotion is known. Any other
                // callback, on an impression, uses getLauncherTrigger. Everything else keeps
                // DEFAULT.
                if (ctaPojo != null && ctaPojo.getCallback() != null) {
                    if (ctaPojo.getCallback() == PromotionKey.Callback.APP_CODE) {
                        if (promotion != null) {
                            trigger = String.valueOf(promotion.getTrigger());
                        }
                    } else if (!isClick) {
                        trigger = getLauncherTrigger(ctaPojo);
                    }
                }

                jevent.put("trigger", trigger);
            } catch (Exception e) {
                Logger.log("Failed to get promotionMeta click " + e.getLocalizedMessage(), ViewTracker.class.getName(), Log.ERROR);
            }

            jevent.put("cta_id", ctaPojo.getId());
            jevent.put("pdr", SessionInfo.getInstance().getQuotedUserPdr().replace("'", ""));
            jevent.put("ssid", SessionInfo.getInstance().getSsid());
            jevent.put("timezone", SessionInfo.getInstance().getTimezone());
            jevent.put("network", SessionInfo.getInstance().getNetwork());
            jevent.put("cur_view", currentView);
            jevent.put("prev_view", previousView);
            jevent.put("path", serializePath(viewPath));
            jevent.put("action_path", serializePath(actionPath));

            final String goalsEncoded = DialogFactory.join(SessionInfo.getInstance().getSessionConfig().getUserGoals(), 20, "|");
            jevent.put("goals", goalsEncoded);
            jevent.put("view_duration", getViewDuration());
            Logger.debug("send event to server : event = %s, promotion id = %s, trigger = %s", type, ctaPojo.getPromotionId(), trigger);

        } catch (JSONException je) {
            Logger.logException(je);
            Logger.log("Failed to send click " + je.getLocalizedMessage(), ViewTracker.class.getName(), Log.ERROR);
        }

        // Sent outside the try, so a failure while building still produces a request.
        apiClient.send(jevent, apiClient.getEventsUrl() + "events", new ResponseCallback() {
            @Override
            public void onFailure(JSONObject errorResponse) {
                Logger.log("sendPromotionClick FAILED", ViewTracker.class.getName(), Log.ERROR);
            }

            @Override
            public void onSuccess(JSONObject successResponse, Map responseHeaders) {
                Logger.debug("send event to server : ehttpCallCompletedWithOk json = %s", successResponse.toString());
                Logger.debug("httpCallCompletedWithOk() success: %s", successResponse != null ? successResponse.toString() : responseHeaders.toString());
            }
        });


    }


    /**
     * Send event of type "step_clk" or "step_imp"
     */
    public void sendStepEvent(final PlaybackTargets metaInfo, boolean clk, final PromotionKey.Callback displayMode) {
        // Runs first so the last view entry gets its current duration. This also resets the view
        // start, so view_duration below counts from this moment.
        updatePreviewTime();

        JSONObject jevent = SessionInfo.getInstance().buildPayload();
        try {
            final String type = clk ? "step_clk" : "step_imp";

            jevent.put("type", type);
            jevent.put("promotion_id", metaInfo.getPromotionId());
            jevent.put("clk_type", metaInfo.getCta().getAction());
            jevent.put("cta_id", metaInfo.getCta().getId());
            jevent.put("step_idx", metaInfo.getStepIndex());

            jevent.put("pdr", SessionInfo.getInstance().getQuotedUserPdr().replace("'", ""));
            jevent.put("ssid", SessionInfo.getInstance().getSsid());
            jevent.put("timezone", SessionInfo.getInstance().getTimezone());
            jevent.put("network", SessionInfo.getInstance().getNetwork());
            jevent.put("cur_view", currentView);
            jevent.put("prev_view", previousView);
            jevent.put("path", serializePath(viewPath));
            jevent.put("action_path", serializePath(actionPath));

            final String goalsEncoded = DialogFactory.join(SessionInfo.getInstance().getSessionConfig().getUserGoals(), 20, "|");
            jevent.put("goals", goalsEncoded);
            jevent.put("view_duration", getViewDuration());

            try {
                String trigger = PromotionKey.Callback.DEFAULT.value;
                // Only APP_CODE impressions and clicks carry the promotion's own trigger. Every
                // other mode sends DEFAULT.
                if (displayMode != null && displayMode == PromotionKey.Callback.APP_CODE) {
                    final Promotion promotion = PromotionManager.getInstance().getPromotion(metaInfo.getPromotionId());
                    if (promotion != null) {
                        trigger = String.valueOf(promotion.getTrigger());
                    }
                }
                jevent.put("trigger", trigger);
            } catch (Exception e) {
                Logger.log("Failed to get promotionMeta click " + e.getLocalizedMessage(), ViewTracker.class.getName(), Log.ERROR);
            }

        } catch (JSONException je) {
            Logger.logException(je);
            Logger.log("Failed to send impression " + je.getLocalizedMessage(), ViewTracker.class.getName(), Log.INFO);
        }

        apiClient.send(jevent, apiClient.getEventsUrl() + "events", new ResponseCallback() {
            @Override
            public void onFailure(JSONObject errorResponse) {
                Logger.log("sendImp FAILED", ViewTracker.class.getName(), Log.INFO);
            }

            @Override
            public void onSuccess(JSONObject successResponse, Map responseHeaders) {
                Logger.log(String.format("sendImp '%s' Success", metaInfo.toString()), ViewTracker.class.getName(), Log.INFO);
            }
        });

    }


    // Load promotion
    public void fetchPromotion(long promotionId, final ResponseCallback callback) {
        JSONObject jsonObj = SessionInfo.getInstance().buildPayload();
        // The promotion id is appended to the promotions endpoint path. The callback is required,
        // as in fetchPromotions.
        apiClient.fetch(jsonObj, apiClient.getConfigUrl() + "promotions/" + promotionId, new ResponseCallback() {
            @Override
            public void onFailure(JSONObject errorResponse) {
                Logger.log("getPromotions FAILED", ViewTracker.class.getName(), Log.ERROR);
                callback.onFailure(errorResponse);
            }

            @Override
            public void onSuccess(JSONObject successResponse, Map responseHeaders) {
                Logger.log("getPromotions Success", ViewTracker.class.getName(), Log.INFO);
                callback.onSuccess(successResponse, responseHeaders);
            }
        });
    }


    /**
     * Sends the isSDKEnabled call through apiClient
     *
     * @param callback {@link ResponseCallback} a callback to be executed when the response returns
     */
    public void fetchSdkEnabled(final ResponseCallback callback) {
        JSONObject jsonObj = SessionInfo.getInstance().buildPayload();

        // Queries the "apps" config endpoint. The callback is required, as in fetchPromotions.
        apiClient.fetch(jsonObj, apiClient.getConfigUrl() + "apps", new ResponseCallback() {
            @Override
            public void onFailure(JSONObject errorResponse) {
                Logger.log("getIsSDKEnabled FAILED", ViewTracker.class.getName(), Log.ERROR);
                callback.onFailure(errorResponse);
            }

            @Override
            public void onSuccess(JSONObject successResponse, Map responseHeaders) {
                Logger.log("getIsSDKEnabled Success", ViewTracker.class.getName(), Log.INFO);
                callback.onSuccess(successResponse, responseHeaders);
            }
        });
    }


    /**
     * Sends an interaction event with the element type, label, and location label.
     * Afterward, the method sends the user attributes
     */
    public void sendInteractionEvent(ElementType element, final String label, String locLabel) {
        // label must not be null: a null passes the equals check and then fails on isEmpty. A
        // repeat of the last label is dropped before anything is recorded or sent.
        if (previousLabel.equals(label) || label.isEmpty()) {
            return;
        }

        // This runs while previousLabel still holds the old label, so the duplicate check in
        // addActionToPath passes for the new one.
        addActionToPath(element, label);
        // Updated before the request is built, so a failure below still blocks an immediate repeat
        // of this label.
        previousLabel = label;
        JSONObject jsonObj = SessionInfo.getInstance().buildPayload();

        try {
            jsonObj.put("type", "interaction");
            jsonObj.put("element", element);
            // Uses the same label form as the action path, which ties the interaction to
            // currentView.
            jsonObj.put("label", createInteractionLabel(element, label));
            jsonObj.put("loc_label", locLabel);
            jsonObj.put("cur_view", currentView);
            jsonObj.put("prev_view", previousView);
            jsonObj.put("path", serializePath(viewPath));
            jsonObj.put("action_path", serializePath(actionPath));

            final String goalsEncoded = DialogFactory.join(SessionInfo.getInstance().getSessionConfig().getUserGoals(), 20, "|");
            jsonObj.put("goals", goalsEncoded);
            jsonObj.put("view_duration",  getViewDuration());


            apiClient.send(jsonObj, apiClient.getEventsUrl() + "events", new ResponseCallback() {
                @Override
                public void onFailure(JSONObject errorResponse) {
                    Logger.log("sendInteractionEvent FAILED", ViewTracker.class.getName(), Log.ERROR);
                }

                @Override
                public void onSuccess(JSONObject successResponse, Map responseHeaders) {
                    Logger.log("sendInteractionEvent Success", ViewTracker.class.getName(), Log.INFO);
                }
            });

            // Send the user attributes to the server
            JSONObject userAttrJsonObject = SessionInfo.getInstance().getUserAttributes().attachAttributes("interaction", jsonObj);
            if (userAttrJsonObject != null) {
                apiClient.send(userAttrJsonObject, apiClient.getEventsUrl() + "users", new ResponseCallback() {
                    @Override
                    public void onFailure(JSONObject errorResponse) {
                        Logger.log("sendInteractionEvent FAILED", ViewTracker.class.getName(), Log.ERROR);
                    }

                    @Override
                    public void onSuccess(JSONObject successResponse, Map responseHeaders) {
                        Logger.log("sendInteractionEvent Success", ViewTracker.class.getName(), Log.INFO);
                    }
                });
            }

        } catch (Exception e) {
            Logger.logException(e);
            Logger.logError("==ERR Failed to send InteractionEvent " + e.getLocalizedMessage(), ViewTracker.class.getName());
        }
    }

    public void setCurrentWebView(WebView wv) {
        if (wv == null) {
            return;
        }
        // The normalized URL is compared with previousView, which holds a full view name. A null
        // URL ends the call with nothing changed.
        String url = DialogFactory.normalizeUrl(wv.getUrl());
        if (url == null || url.equals(previousView)) {
            return;
        }

        currentWebView = wv;

        // Set the current activity
        currentActivity = ActivityTracker.getInstance().getActivity();
        previousView = currentView;

        String activityName = currentActivity.getClass().getSimpleName();
        StringBuilder sb = new StringBuilder();
        sb.append(activityName);

        // With tracking enabled the name becomes "Activity#url", for example
        // "MainActivity#shop/cart". Otherwise it is just the activity's simple name.
        if (currentWebView != null && ActivityTracker.getInstance().isWebViewTrackingEnabled()) {
            sb.append("#");
            sb.append(url);
        }

        currentView = sb.toString();
    }

    /**
     * Acts only when the web view belongs to currentActivity. Without sendTransitionSameActivity,
     * the existing currentView is sent, and sendGeneralViewTransition skips it if it equals
     * previousView.
     */
    public void sendWebViewTransition(WebView wv, boolean sendTransitionSameActivity) {
        if (ViewUtils.getActivityFromView(wv) == currentActivity) {
            if (sendTransitionSameActivity) {
                setCurrentWebView(wv);
            }
            sendGeneralViewTransition(currentActivity);
        }
    }

    /**
     * Stores the seen time first, so isPromoSeenRecently is true from here on. It then marks the
     * current position so isPositionUnique turns false. The impression is sent with a CtaPojo
     * built from pid and displayMode, with -1 and "-1" in its other fields.
     */
    public void markPromotionImpressed(Long pid, PromotionKey.Callback displayMode) {
        markPromoSeen(pid);
        impressedPositions.add(getViewPathKey());
        sendPromotionEvent(new CtaPojo(-1L, "-1", pid, displayMode), false);
    }

    public void runOnMainThread(Runnable r) {
        // Posts to the main looper and returns at once. Even on the main thread, r runs later
        // rather than inline.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(r);
    }


    /**
     * Sends to the events URL plus category and to the users endpoint when attributes apply. A
     * reset zeroes viewsCount and empties viewsPresented, so wasInView is false for every view
     * until it is presented again.
     */
    public void sendStatsEvent(final String category, final String type, boolean resetViewsTracking, JSONObject jsonData) {

        if (resetViewsTracking) {
            viewsCount = 0;
            viewsPresented.clear();
        } else {
            viewsCount++;
        }
        try {
            updatePreviewTime();

            JSONObject jevent = SessionInfo.getInstance().buildPayload();
            // Keys from jsonData are copied first, so the standard fields written after this loop
            // replace any key with the same name, such as "type" or "to_view".
            if (jsonData != null) {

                final Iterator<String> it = jsonData.keys();
                while (it.hasNext()) {
                    final String key = it.next();
                    if (key.equals("__attributes__")) {
                        jevent.put("__attributes__", jsonData.optJSONObject("__attributes__"));
                    } else {
                        // Every value except "__attributes__" is sent as a string. The number 1
                        // becomes "1", and a value that is missing or null becomes "-1".
                        jevent.put(key, jsonData.optString(key, "-1"));
                    }
                }
            }

            jevent.put("type", type);
            jevent.put("to_view", currentView);
            jevent.put("from_view", previousView);
            jevent.put("views_cnt", viewsCount);
            jevent.put("path", serializePath(viewPath));
            jevent.put("action_path", serializePath(actionPath));

            jevent.put("session_id", SessionInfo.getInstance().getSessionId());
            jevent.put("pdr", SessionInfo.getInstance().getQuotedUserPdr().replace("'", ""));
            jevent.put("ssid", SessionInfo.getInstance().getSsid());
            jevent.put("timezone", SessionInfo.getInstance().getTimezone());
            jevent.put("network", SessionInfo.getInstance().getNetwork());

            final String goalsEncoded = DialogFactory.join(SessionInfo.getInstance().getSessionConfig().getUserGoals(), 20, "|");
            jevent.put("goals", goalsEncoded);
            jevent.put("view_duration", getViewDuration());

            apiClient.send(jevent, apiClient.getEventsUrl() + category, new ResponseCallback() {
                @Override
                public void onFailure(JSONObject errorResponse) {
                    Logger.log("sendStatsEvent FAILED", ViewTracker.class.getName(), Log.ERROR);
                }

                @Override
                public void onSuccess(JSONObject successResponse, Map responseHeaders) {
                    Logger.debug("success. category: %s. type: %s. json sent: %s", category, type, jevent);
                }
            });

            // Send the user attributes to the server
            JSONObject userAttrJsonObject = SessionInfo.getInstance().getUserAttributes().attachAttributes(type, jevent);
            if (userAttrJsonObject != null) {
                apiClient.send(userAttrJsonObject, apiClient.getEventsUrl() + "users", new ResponseCallback() {
                    @Override
                    public void onFailure(JSONObject errorResponse) {
                        Logger.log("sendStatsEvent FAILED", ViewTracker.class.getName(), Log.ERROR);
                    }

                    @Override
                    public void onSuccess(JSONObject successResponse, Map responseHeaders) {
                        Logger.debug("success. category: %s. type: %s. json sent: %s", category, type, userAttrJsonObject);
                    }
                });
            }

        } catch (Exception je) {
            // Any failure is only logged. The viewsCount change made above stays in place.
            Logger.logFormat("exception. category: %s. type: %s. json exception: %s", category, type, je.getMessage());
        }


    }

    public void sendErrorLog(Thread t, Throwable e) {
        // Closes the current view's duration, as the event senders do, before the log is built.
        updatePreviewTime();

        JSONObject jsonObj = SessionInfo.getInstance().buildPayload();
        try {
            // The Thread object is put as is, so it is written out as its toString() text.
            jsonObj.put("thread", t);
            jsonObj.put("log_type", "Error");
            jsonObj.put("msg_type", e.getClass().getName());
            jsonObj.put("msg_name", e.getMessage());

            jsonObj.put("pdr", SessionInfo.getInstance().getQuotedUserPdr().replace("'", ""));
            jsonObj.put("ssid", SessionInfo.getInstance().getSsid());
            jsonObj.put("timezone", SessionInfo.getInstance().getTimezone());
            jsonObj.put("network", SessionInfo.getInstance().getNetwork());
            jsonObj.put("view_duration", getViewDuration());

            StringBuilder message = new StringBuilder();
            // Takes at most the first 20 frames, each followed by "-->". Three frames give
            // "f0-->f1-->f2-->".
            for (int i = 0; i < 20; i++) {
                if (i < e.getStackTrace().length) {
                    message.append(e.getStackTrace()[i]).append("-->");
                } else {
                    break;
                }
            }

            jsonObj.put("msg_content", message.toString());

            jsonObj.put("cur_view", currentView);
            jsonObj.put("prev_view", previousView);
            jsonObj.put("path", serializePath(viewPath));
            jsonObj.put("action_path", serializePath(actionPath));

        } catch (Exception je) {
            Logger.logException(je);
            Logger.logError("==ERR Failed to send error log " + e.getLocalizedMessage(), ViewTracker.class.getName());
        }

        // Sent to "logs" even if building the payload threw part way.
        apiClient.send(jsonObj, apiClient.getEventsUrl() + "logs", new ResponseCallback() {
            @Override
            public void onFailure(JSONObject errorResponse) {
                Logger.log("sendErrorLog FAILED", ViewTracker.class.getName(), Log.ERROR);
            }

            @Override
            public void onSuccess(JSONObject successResponse, Map responseHeaders) {
                Logger.log("sendErrorLog Success", ViewTracker.class.getName(), Log.INFO);
            }
        });
    }

    public void sendSessionStart(boolean hasCaughtError) {

        JSONObject jsonObj = SessionInfo.getInstance().buildPayload();
        try {
            jsonObj.put("type", "session_started");

            // The id is refreshed with hasCaughtError passed along. session_id is written again
            // further down from getSessionId, and that second value is the one sent.
            final String sessionId = SessionInfo.getInstance().refreshSessionId(ABBI.getApp().getApplicationContext(), hasCaughtError);
            jsonObj.put("session_id", sessionId);
            // Boolean.parseBoolean is true only for "true" in any case. Otherwise the is_new_user
            // field is left out entirely rather than sent as false.
            final boolean isNewUser = Boolean.parseBoolean(SessionInfo.getInstance().getNewUser());

            if (isNewUser) {
                jsonObj.put("is_new_user", true);
            }

            jsonObj.put("to_view", currentView);
            jsonObj.put("from_view", previousView);
            jsonObj.put("views_cnt", viewsCount);
            jsonObj.put("path", serializePath(viewPath));
            jsonObj.put("action_path", serializePath(actionPath));
            jsonObj.put("session_id", SessionInfo.getInstance().getSessionId());
            jsonObj.put("pdr", SessionInfo.getInstance().getQuotedUserPdr().replace("'", ""));
            jsonObj.put("ssid", SessionInfo.getInstance().getSsid());
            jsonObj.put("timezone", SessionInfo.getInstance().getTimezone());
            jsonObj.put("network", SessionInfo.getInstance().getNetwork());

            final String goalsEncoded = DialogFactory.join(SessionInfo.getInstance().getSessionConfig().getUserGoals(), 20, "|");
            jsonObj.put("goals", goalsEncoded);
            jsonObj.put("view_duration", getViewDuration());
        } catch (Exception je) {
            Logger.logException(je);
            Logger.logError("==ERR Failed to send start_session " + je.getLocalizedMessage(), ViewTracker.class.getName());
        }

        // Send the event to the server
        apiClient.send(jsonObj, apiClient.getEventsUrl() + "events", new ResponseCallback() {
            @Override
            public void onFailure(JSONObject errorResponse) {
                Logger.log("sendStartSession FAILED", ViewTracker.class.getName(), Log.ERROR);
            }

            @Override
            public void onSuccess(JSONObject successResponse, Map responseHeaders) {
                Logger.log("sendStartSession Success", ViewTracker.class.getName(), Log.INFO);
            }
        });
    }

    /**
     * True when the stored seen time is later than the session start. With a start of 1000 ms, a
     * stored 1500 gives true and a stored 900 gives false. A time equal to the start counts as
     * neither recent nor before.
     */
    public boolean isPromoSeenRecently(long promotionId) {
        long startTimestamp = SessionInfo.getInstance().getSessionStartMs();

        Long cacheResult = (Long) SdkConstants.getInstance().get("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(promotionId));
        return cacheResult != null && cacheResult > startTimestamp;
    }

    /**
     * Builds the current name without storing it. The result is true only if viewClassName was
     * presented since the last clear and is not the view shown now. The local currentView hides
     * the field.
     */
    public boolean wasInView(String viewClassName) {
        boolean found = viewsPresented.contains(viewClassName);
        String currentView = setGeneralCurrViewPath(true, false);
        boolean inCurrentView = currentView != null && viewClassName.equals(currentView);

        found = found && !inCurrentView;

        Logger.debug("Eval was in view : viewClassName [%s] , mCurrentView [%s] , mViewsPresentationTracker [%s] ", viewClassName, currentView, viewsPresented.toString());
        return found;
    }

    /**
     * initialize keeps currentView, clears both paths, zeroes viewsCount and replaces apiClient.
     * addViewToPath then starts the new path with the current view at 0 seconds.
     */
    public void reset() {
        initialize();
        addViewToPath(0);
    }

    public boolean isPromoSeenBefore(long promotionId) {
        long startTimestamp = SessionInfo.getInstance().getSessionStartMs();
        Long cacheResult = (Long) SdkConstants.getInstance().get("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(promotionId));
        // The strict opposite of isPromoSeenRecently: true only when the promotion was seen before
        // this session began.
        return cacheResult != null && cacheResult < startTimestamp;

    }

    /**
     * Stores wall-clock milliseconds under the promotion id as text, replacing any earlier time
     * for that id.
     */
    public void markPromoSeen(long promotionId) {
        final long now = System.currentTimeMillis();
        SdkConstants.getInstance().put("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(promotionId), Long.valueOf(now));
    }

    /**
     * When a tracked web view exists, the web path decides the name. Otherwise previousView is
     * moved, the name is rebuilt and stored from the activity and fragment, and the transition is
     * sent. If there is no activity the name stays the same, so nothing is sent.
     */
    public synchronized void sendViewTransition(boolean isNewWebView) {
        Logger.debug("=========||==========: sendViewTransition ");

        try {
            if (currentWebView != null && ActivityTracker.getInstance().isWebViewTrackingEnabled()) {
                sendWebViewTransition(currentWebView, isNewWebView);
            } else {
                // Get the activity instance
                currentActivity = ActivityTracker.getInstance().getActivity();
                Logger.debug("=========||==========: sendViewTransition else");

                previousView = currentView;
                setGeneralCurrViewPath(true, true);

                sendGeneralViewTransition(currentActivity);
                Logger.info("sendViewTransition() current view: %s. preview: %s", currentView, previousView);
            }
        } catch (Exception e) {
            Logger.log("===ERR sendViewTransition" + e.getMessage(), ViewTracker.class.getName(), Log.ERROR);
        }
    }

    /**
     * Checks whether the given view is the current view.
     *
     * @param viewClassName
     */
    public boolean isInView(String viewClassName) {
        // The name is only computed, not stored, so this does not change currentView or
        // viewsPresented. A null name, meaning no activity, gives false.
        String currentView = setGeneralCurrViewPath(true, false);
        boolean inCurrentView;
        if (currentView != null) {
            inCurrentView = currentView.equals(viewClassName);
            Logger.debug(" Eval : isInView() mCurrentView [ " + currentView + "] viewClassName [" + viewClassName + "] ==> isInCurrentView [" + inCurrentView + "]");
        } else {
            inCurrentView = false;
        }
        return inCurrentView;
    }

    /**
     * forceLookup forces a new lookup. Otherwise the tracker is asked only when the stored activity
     * is null or finishing. A null answer from the tracker keeps the old activity.
     */
    public synchronized Activity getCurrentActivity(boolean forceLookup) {
        try {
            // The lookup also runs when the stored activity is finishing, so a closing screen is
            // replaced as soon as the tracker reports a new one.
            if (forceLookup || (currentActivity == null) || (currentActivity.isFinishing())) {
                // check if there is an new activity
                Activity newActivity = ActivityTracker.getInstance().getActivity();
                if (newActivity != null) {
                    currentActivity = newActivity;
                }
            }
        } catch (Exception e) {
            Logger.logFormat("error: %s", e.getMessage());
        }
        return currentActivity;
    }

    public String getCurrentView() {
        return currentView;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * Creates a new ApiClient on every call, so reset also replaces apiClient. previousView and
     * previousLabel start as "" so the equals calls on them do not throw.
     */
    private void initialize() {
        apiClient = new ApiClient();
        wasShown = new HashMap();
        currentlyShown = new HashMap();
        interactableStates = new HashMap();
        viewPath = new ArrayList();
        actionPath = new ArrayList();
        viewsPresented = new ArrayList();

        // Adds whatever currentView holds now. That is "AB_START" only when the object is first
        // built.
        viewsPresented.add(currentView);
        previousView = "";
        previousLabel = "";
        viewsCount = 0;
    }

    /**
     * Sets the last path entry's duration to the seconds since the view start and moves the start
     * to now. With a start of 40 s and a session at 55 s, the entry gets 15 and the start becomes
     * 55. An empty path leaves the view start unchanged.
     */
    private void updatePreviewTime() {

        try {
            int size = viewPath.size() - 1;
            if (size != -1) {
                int timeInView = calcTimeInView();
                PathEntry entry = (PathEntry) viewPath.get(size);
                entry.setDuration(timeInView);
            }
        } catch (Exception e) {
            Logger.log("===ERR updatePreviewTime " + e.getLocalizedMessage(), ViewTracker.class.getName(), Log.ERROR);
        }
    }

    private int calcTimeInView() {
        int timeInView = 0;
        try {
            // The session time is read before getViewDuration. That reading becomes the new view
            // start, so the next measurement begins where this one ended.
            int currentDuration = (int) SessionInfo.getInstance().getSessionDurationSec();
            timeInView = getViewDuration();
            SessionInfo.getInstance().setViewStartSec(currentDuration);
         } catch (Exception e) {
            Logger.log("===ERR calcTimeInView " + e.getLocalizedMessage(), ViewTracker.class.getName(), Log.ERROR);
            // Any failure reports 0 seconds for the view.
            timeInView = 0;
        }
        return timeInView;
    }

    /**
     * Returns "" when no fragment qualifies. For support activities, the first fragment that is
     * both user-visible and visible wins. For other activities, only back stack entry 0, the
     * oldest, is looked at, and the name it was added to the back stack with is used.
     */
    public String getVisibleFragmentName(Activity activity, boolean simple) {
        String fragmentName = "";
        try {
            // Only Error is caught below. Exceptions pass to the caller's own catch, and every
            // caller in this class has one.
            if (activity instanceof FragmentActivity) {
                List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
                if (fragments != null && fragments.size() > 0) {
                    for (Fragment fragment : fragments) {
                        // Both checks must hold. A fragment that is added but hidden, or not
                        // marked user-visible, is skipped.
                        if (fragment != null && fragment.getUserVisibleHint() && fragment.isVisible()) {
                            fragmentName = simple ? fragment.getClass().getSimpleName() : fragment.getClass().getName();
                            break;
                        }
                    }
                }
            } else {
                FragmentManager fm = activity.getFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    FragmentManager.BackStackEntry fbse = fm.getBackStackEntryAt(0);
                    String entryName = fbse.getName();
                    // The SDK's own fragments are not reported as app views
                    if (entryName == null || (!entryName.contentEquals("ABCaptureViewFragment")
                            && !entryName.contentEquals("ABPromotionFragment")
                            && !entryName.contentEquals("ABVariablesTestFragment"))) {
                        fragmentName = entryName == null ? "" : entryName;
                    }
                }
            }
        } catch (Error e) {
            Logger.log("===ERR getVisibleFragmentName " + e.getLocalizedMessage(), ViewTracker.class.getName(), Log.ERROR);
        }
        return fragmentName;
    }

    /**
     * Builds "Activity#Fragment" from currentActivity, leaving out the fragment part when none is
     * visible. With a tracked web view, the web part is the rest of currentView after the built
     * prefix is removed. Example: built prefix "Main" and currentView "Main#page" give "Main#page"
     * again. Only updateCurrentView=true stores the result and records it in viewsPresented.
     * Returns null when there is no activity or on error.
     */
    public synchronized String setGeneralCurrViewPath(boolean simple, boolean updateCurrentView) {
        String tmp = null;

        // Only Exception is caught. An Error from getVisibleFragmentName is already handled there
        // and returns "".
        try {
            if (currentActivity != null) {
                String activityName = simple ? currentActivity.getClass().getSimpleName() : currentActivity.getClass().getName();
                String fragmentName = getVisibleFragmentName(currentActivity, simple);

                StringBuilder sb = new StringBuilder();
                sb.append(activityName);
                if (!fragmentName.contentEquals("")) {
                    sb.append("#");
                    sb.append(fragmentName);
                }

                if (currentWebView != null && ActivityTracker.getInstance().isWebViewTrackingEnabled()) {
                    sb.append("#");
                    // Removes every copy of the built prefix from currentView. If currentView does
                    // not contain it, the whole name is appended: prefix "Main" and currentView
                    // "Other#page" give "Main#Other#page".
                    sb.append(currentView.replace(sb.toString(), ""));
                }

                // Only this branch records the name in viewsPresented. Lookups made by isInView
                // and wasInView leave it unchanged.
                if (updateCurrentView) {
                    tmp = sb.toString();
                    currentView = tmp;
                    if (!viewsPresented.contains(currentView)) {
                        viewsPresented.add(currentView);
                    }
                    tmp = currentView;
                } else {
                    tmp = sb.toString();
                }
            }
        } catch (Exception e) {
            Logger.log("===ERR setGeneralCurrViewPath " + e.getLocalizedMessage(), ViewTracker.class.getName(), Log.ERROR);
        }
        return tmp;
    }

    public HashMap<String, Boolean> getWasShown() {
        return wasShown;
    }

    /**
     * Parses tag as JSON and removes the isInteractable field. The returned text is re-serialized,
     * so it may differ from the input in spacing or key order. Text that is not valid JSON is
     * returned unchanged.
     */
    public String stripIsInteractable(String tag) {
        try {
            JSONObject jsonObject = new JSONObject(tag);
            jsonObject.remove("isInteractable");
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tag;
    }

    public HashMap<String, Boolean> getCurrentlyShown() {
        return currentlyShown;
    }

    public HashMap<String, String> getInteractableStates() {
        return interactableStates;
    }

    /**
     * Tags that differ only in isInteractable share one entry, because the key is the stripped
     * form.
     */
    public void markNotInteractable(String key) {
        String newKey = stripIsInteractable(key);
        interactableStates.put(newKey, "false");
    }

    /**
     * Get the time spent in the current view
     *
     * @return int
     */
    public int getViewDuration() {
       // Session seconds minus the view start second. A session at 90 s with a view start at 60
       // gives 30.
       return (int) SessionInfo.getInstance().getSessionDurationSec() - SessionInfo.getInstance().getViewStartSec();
    }

    /**
     * True while no promotion impression was made at the current position (the view path key).
     */
    public boolean isPositionUnique() {
        // When either view name is empty, the key is "". All such positions then share one entry,
        // so one impression there marks them all.
        return !impressedPositions.contains(getViewPathKey());
    }

    /**
     * Get the previous and current view joined by "|"
     *
     * @return String
     */
    public String getViewPathKey() {
        // Example: previousView "Main" and currentView "Main#Cart" give "Main|Main#Cart". If
        // either is empty, the result is "".
        String s = "";
        try {
            if (currentView.isEmpty() || previousView.isEmpty()) {
                return s;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(previousView).append("|").append(currentView);
            s = sb.toString();
        } catch (Exception e) {
            Logger.log("Failed to getCurrentViewsPathCRC32" + e.getLocalizedMessage(), ViewTracker.class.getName(), Log.ERROR);
        }

        return s;
    }

    public enum ElementType {
        BUTTON("b"),
        IMAGE("i"),
        TEXT("t"),
        WEBVIEW("W"),
        VIEW("v");

        private final String code;

        ElementType(String code) {
            this.code = code;
        }

        /**
         * Button is checked inside the TextView branch because a Button is also a TextView.
         * Without that inner check, every button would be reported as TEXT.
         */
        public static ElementType fromView(View view) {
            if (view instanceof TextView) {
                return view instanceof Button ? BUTTON : TEXT;
            } else if (view instanceof ImageView) {
                return IMAGE;
            } else if (view instanceof WebView) {
                return WEBVIEW;
            } else {
                return VIEW;
            }
        }

        public String getTag() {
            // BUTTON gives "@b@", and WEBVIEW gives "@W@".
            return "@" + code + "@";
        }
    }

    /**
     * Looks up a new activity only when the stored one is null or finishing.
     */
    public synchronized Activity getActivity() {
        return getCurrentActivity(false);
    }

}
