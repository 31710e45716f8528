/*
 * Holds the process-wide promotion catalog and the flags that choose how the SDK runs. Callers
 * first feed it through the setters, with setPreviewData before setPromoData because the catalog
 * is built with a preview flag. They then call applyMode, which prepares notification, ad and
 * linked promotions and takes exactly one branch: screen capture, expression test, preview or
 * default. Promotion lookups go through the catalog and throw until it exists. resetModes clears
 * the ready flags, and restoreIfNeeded then reloads the queued and primary promotions whose flags
 * are still cleared.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.bl.notifications.ABLocalNotificationsBackgroundService;
import abbi.io.abbisdk.bl.notifications.ABLocalNotificationsPeriodicTaskReceiver;
import abbi.io.abbisdk.bl.promotions.ABPromotionLoader;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class PromotionManager {

    /**
     * Created eagerly, so getInstance always returns this same object.
     */
    private static final PromotionManager INSTANCE = new PromotionManager();

    /**
     * True means nothing needs restoring; resetModes sets these false and the restore methods set
     * them back after reloading.
     */
    private boolean linkedReady = true;
    /**
     * loadRequested is set only in loadPromotion and nothing in this class resets it; when
     * skipFetch or previewSkipped is true, resetModes leaves the matching ready flag alone.
     */
    private boolean loadRequested, skipFetch = false, previewSkipped = false;
    private boolean primaryReady = true;

    /**
     * An empty string means the mode is off; any other value turns it on in applyMode.
     */
    private String screenCaptureMode = "", expressionTestMode = "";
    private String previewData = "";
    private String snapshotData = "";

    private PromotionCatalog promoData;
    private PromotionContext promoConfig;

    /**
     * previewPromo holds a launcher or survey loaded for preview; queuedPromo is reloaded by
     * restoreLinked and primaryPromo by restorePrimary.
     */
    private PromotionKey previewPromo = null, queuedPromo = null, primaryPromo = null;

    /**
     * Promotion JSON keyed by the id as a string; entries accumulate across applyMode calls, and a
     * repeated id overwrites its earlier entry.
     */
    private final JSONObject notificationPromos = new JSONObject();
    /**
     * Prebuilt fragments for linked promotions, keyed by promotion id.
     */
    private final HashMap linkedFragments = new HashMap();

    private final PromotionSelector selector = new PromotionSelector();


    // prevent duplication
    private PromotionManager() {
    }

    public static synchronized PromotionManager getInstance() {
        return INSTANCE;
    }

    public void applyMode() {

        // Notification, ad and linked handling need a catalog with a context, but the evaluator is
        // handed promoConfig even when it is null.
        if (promoData != null && promoData.getContext() != null) {
            handleNotifications();
            handleAdsPromotions();
            handleLinkedPromotions();
        }

        PromotionEvaluator.getInstance().setPromotionContext(promoConfig);
        // The first non-empty mode string wins, in this order, so preview runs only when neither
        // test mode is set, and default runs when none is.
        if (!screenCaptureMode.isEmpty()) {
            Logger.info("====================== SCREEN CAPTURE MODE ====================");
            ModeManager.getInstance().enterScreenCaptureMode();

        } else if (!expressionTestMode.isEmpty()) {
            Logger.info("====================== EXPRESSION VARIABLES TEST MODE ====================");
            ModeManager.getInstance().enterExpressionTestMode();
        } else if (!previewData.isEmpty()) {
            Logger.info("====================== PREVIEW MODE ====================");
            AppContextProvider.setPreviewMode(true);
            loadPreview();
            BroadcastHub.getInstance().broadcast("walkme.sdk.PREVIEW_MODE", null);
        } else {
            Logger.info("====================== DEFAULT  MODE ====================");

            // Simulate mode is only logged; default scheduling still runs.
            if (!PromotionDecider.decideEnabled)
                Logger.info("====================== SIMULATE  MODE ====================");
            scheduleNotifications();
            BroadcastHub.getInstance().broadcast("walkme.sdk.DATA_FETCHED", null);
        }

    }

    private void scheduleNotifications() {
        if (!snapshotData.isEmpty())
            Logger.info("====================== APP SNAPSHOT MODE ====================");
        RealtimeManager.getInstance().startSampling();

        // With at least one collected notification the JSON is saved to shared preferences and the
        // background service is started; with none, the periodic heartbeat is cancelled.
        if (notificationPromos != null && notificationPromos.length() >= 1) {
            SharedPreferences preferences = ABBI.getApp().getSharedPreferences(SdkConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("abbi.io.local_notifications.promotions", notificationPromos.toString()).apply();
            Intent intent = new Intent(ABBI.getApp(), ABLocalNotificationsBackgroundService.class);
            ABBI.getApp().startService(intent);
        } else
            ABLocalNotificationsPeriodicTaskReceiver.cancelHeartBeat(ABBI.getApp().getApplicationContext());
        // The selector gets the catalog whether or not any notifications exist.
        updateDynamicList();
    }

    private void loadPreview() {
        try {
            JSONObject promotionData = DialogFactory.parseJson(previewData);
            if (promotionData != null) {
                // content is itself a JSON string inside the preview JSON and is parsed a second
                // time; if it is absent the preview ends here.
                JSONObject content = DialogFactory.parseJson(promotionData.optString("content", null));
                if (content == null) {
                    Logger.error("couldn't find content of preview. json: %s", promotionData.toString());
                    return;
                }
                String cls = promotionData.optString("cls", "");
                // An unlisted cls, including the empty default, does nothing.
                switch (cls) {
                    case "LAUNCHER":
                    case "SURVEY": {
                        PromotionKey key = new PromotionKey(content, PromotionKey.Callback.PREVIEW);
                        // Kept so that hasPendingLauncher can report a launcher loaded for
                        // preview.
                        previewPromo = key;
                        loadPromotion(previewPromo);
                        break;
                    }
                    case "WALKTHROUGH": {
                        RealtimeManager.getInstance().startWalkthrough(content, PromotionKey.Callback.PREVIEW);
                        break;
                    }
                    case "PROMOTION_BUILDER": {
                        // -1 signals that this is preview
                        content.put("promotion_id", -1);
                        queuedPromo = new PromotionKey(content, PromotionKey.Callback.PREVIEW);
                        loadPromotion(queuedPromo);
                        break;
                    }
                    case "LOCAL_NOTIFICATION": {
                        // The notification is built and shown at once, without scheduling.
                        final Notification notification = LocalNotificationManager.getInstance(AppContextProvider.getContext()).buildNotification("-1", content, PromotionKey.Callback.PREVIEW);
                        LocalNotificationManager.getInstance(AppContextProvider.getContext()).showNotification(-1L, notification);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any parse or load failure is only logged and leaves the preview unshown.
            Logger.error("error: %s", e.getMessage());
        }
    }


    private void handleNotifications() {
        // Each type 3 promotion whose id resolves is added to notificationPromos, which
        // scheduleNotifications later persists.
        List<Promotion> localNotifications = promoData.getType3Promos();
        if (localNotifications != null) {
            for (Promotion p : localNotifications) {
                // a notification whose content was not fetched has nothing to post
                if (getPromotion(p.getId()) == null) {
                    continue;
                }
                try {
                    this.notificationPromos.put(String.valueOf(p.getId()), p.getJson());
                } catch (Exception e) {
                    Logger.log("===ERR handleNotifications " + e.getLocalizedMessage(), PromotionManager.class.getName(), Log.ERROR);
                }
            }
        }


    }

    private void handleLinkedPromotions() {
        Logger.log("==handleLinkedPromotions ", RealtimeManager.class.getName(), Log.ERROR);
        try {
            // Builds each linked promotion's fragment in advance so getLinkedFragment can return
            // it; a single try wraps the loop, so an exception on any id stops the loop for the
            // remaining ids.
            Set<Long> linkedIds = promoData.getLinkedIds();
            for (Long linkedId : linkedIds) {
                Promotion promotion = getPromotion(linkedId);
                PromotionKey key = new PromotionKey(promotion.getJson(), PromotionKey.Callback.LINKED_PROMOTION);
                Fragment linkedPromotionFragment = ABPromotionLoader.getLinkedPromotionFragment(key);
                linkedFragments.put(promotion.getId(), linkedPromotionFragment);
            }
        } catch (Exception e) {
            Logger.log("==ERR handleLinkedPromotions " + e.getLocalizedMessage(), RealtimeManager.class.getName(), Log.ERROR);
        }

    }

    private void handleAdsPromotions() {
        List<Promotion> adsPromotions = promoData.getType4Promos();
        Activity activity = ViewTracker.getInstance().getActivity();
        if (adsPromotions != null) {
            // Only type 4 entries are registered, and each has its own try, so a failing entry
            // does not stop the rest.
            for (Promotion p : adsPromotions) {
                if (p.getType() == 4) {
                    JSONObject intentData = new JSONObject();
                    try {
                        JSONObject jWidgets = p.getJson().optJSONObject("widgets");
                        intentData.put("action", "abbi.io.intent.ABBI_ADS_INTENT_REGISTER_AD");
                        intentData.put("cta", jWidgets.optJSONObject("data").optString("cta"));
                        intentData.put("ssp", jWidgets.optJSONObject("data").optString("ssp"));
                        // The class name of the currently tracked activity is sent; a null
                        // activity throws and that entry is skipped.
                        intentData.put("activity", activity.getClass().getName());
                        intentData.put("promotion_id", p.getId());
                        Intent intent = new Intent("abbi.io.intent.ABBI_ADS_INTENT_REGISTER_AD");
                        intent.putExtra("abbi.intent.data", intentData.toString());
                        // sendBroadcastSync delivers the intent to registered receivers before it
                        // returns.
                        LocalBroadcastManager.getInstance(ABBI.getApp()).sendBroadcastSync(intent);
                    } catch (Exception e) {
                        Logger.log("==ERR Load promotion calback", RealtimeManager.class.getName(), Log.ERROR);
                    }
                }
            }
        }


    }

    /**
     * Throws NullPointerException until setPromoData has assigned promoData.
     */
    public Promotion getPromotion(long promotionId) {
        return promoData.getPromoById(promotionId);
    }

    /**
     * A null key is ignored; otherwise the loader gets the current activity, and the mode is then
     * set from the key's JSON.
     */
    public void loadPromotion(PromotionKey key) {
        if (key != null) {
            if (key.isEnabled())
                loadRequested = true;
            ABPromotionLoader.loadPromotionIfPossible(ActivityTracker.getInstance().getCurrentActivity(), key, false);
            ModeManager.getInstance().setMode(key.getJson());
        }
    }

    /**
     * Binds a shown promotion's root view to a call to action: the given one, else the
     * promotion's own ("CLOSE" when it has none). With a target the handler is the spotlight or
     * text-field one; without, a tap on the root runs it.
     */
    public void present(PromotionData data, CtaPojo cta, boolean hasOverlay, View root, boolean dismissOnBackwardsAction, PromotionKey.Callback displayMode) {
        PromotionKey key = data.getPromotionConfig();
        if (cta == null) {
            JSONObject json = key.getJson();
            // a walkthrough step's JSON holds no id; its targets hold the walkthrough's
            long promoId = data.getPlaybackTargets() != null ? data.getPlaybackTargets().getPromotionId() : key.getPromoId();
            cta = new CtaPojo(json == null ? new JSONObject() : json, promoId, displayMode);
        }
        // displayMode becomes the handler's origin, so passing PREVIEW makes the handler skip the
        // final dismiss.
        ClickHandler.create(root, displayMode, cta, data.getPlaybackTargets(), dismissOnBackwardsAction);
    }

    public void setSnapshotData(String data) {
        snapshotData = data;
    }

    /**
     * The catalog reads the preview flag at construction, so setPreviewData must run first. If the
     * constructor throws, the previous catalog stays; if init throws, the new catalog stays
     * assigned.
     */
    synchronized public void setPromoData(JSONObject data) {
        try {
            promoData = new PromotionCatalog(data, !previewData.isEmpty());
            promoConfig = promoData.getContext();
            promoData.init();
        } catch (Exception exception) {
            Logger.error("setPromoData() crashed. error: " + exception.getMessage());
        }
    }

    public void setLinkedReady(boolean ready) {
        linkedReady = ready;
    }

    public synchronized Promotion getCurrentPromotion() {
        // The selector is always non-null; its result depends on the catalog handed to it by
        // updateDynamicList.
        return selector != null ? selector.selectPromotion() : null;
    }

    public void removePromotion(long pId) {
        promoData.cancelPromotion(pId);
    }

    public void setQueuedPromo(PromotionKey key) {
        queuedPromo = key;
    }

    public void setExpressionTestMode(String expressionTestMode) {
        this.expressionTestMode = expressionTestMode;
    }

    public void setSkipFetch(boolean skipFetch) {
        this.skipFetch = skipFetch;
    }

    public Fragment getLinkedFragment(long pId) {
        // Returns null when no fragment is stored under the id.
        return (Fragment) linkedFragments.get(pId);
    }

    synchronized public void updateDynamicList() {
        // Before setPromoData has run there is no catalog, and only a verbose warning is logged.
        if (selector == null || promoData == null)
            Logger.log("==WARN setDynamicPromotionsList  : " + selector + " , " + promoData, RealtimeManager.class.getName(), Log.VERBOSE);
        else
            selector.setPromotionData(promoData);
    }

    public void setPrimaryPromo(PromotionKey key) {
        primaryPromo = key;
    }

    public void setScreenCaptureMode(String mode) {
        screenCaptureMode = mode;
    }

    public void setPreviewSkipped(boolean res) {
        previewSkipped = res;
    }

    public void setPreviewData(String previewData) {
        this.previewData = previewData;
    }

    public void setPrimaryReady(boolean res) {
        primaryReady = res;
    }

    public boolean hasPreviewData() {
        return !previewData.isEmpty();
    }

    public boolean isLoadRequested() {
        return loadRequested;
    }

    /**
     * A launcher loaded for preview stays pending: the decider puts it back whenever no launcher is
     * on screen, and does not take it down.
     */
    public boolean hasPendingLauncher() {
        return previewPromo != null && previewPromo.isPrimary();
    }

    public PromotionKey getPreviewPromo() {
        return previewPromo;
    }

    public PromotionCatalog getPromoData() {
        return promoData;
    }

    public String getScreenCaptureMode() {
        return screenCaptureMode;
    }

    public String getExpressionTestMode() {
        return expressionTestMode;
    }

    public String getSnapshotData() {
        return snapshotData;
    }

    public boolean isLinkedReady() {
        return linkedReady;
    }

    public boolean isSkipFetch() {
        return skipFetch;
    }

    public boolean isPrimaryReady() {
        return primaryReady;
    }

    public boolean isPreviewSkipped() {
        return previewSkipped;
    }

    public void restoreIfNeeded() {
        // Linked is checked before primary, so the queued promotion loads first when both are
        // pending.
        if (!isLinkedReady())
            restoreLinked();
        if (!isPrimaryReady())
            restorePrimary();
    }

    public void restoreLinked() {
        if (!linkedReady){
            // A null queuedPromo is skipped by loadPromotion, but the flag is still set back to
            // true.
            loadPromotion(queuedPromo);
            linkedReady = true;
        }
    }

    public void restorePrimary() {
        if (!primaryReady) {
            loadPromotion(primaryPromo);
            primaryReady = true;
        }
    }

    public void resetModes() {
        // skipFetch keeps linked promotions from being restored and previewSkipped does the same
        // for the primary one; openPromotion clears skipFetch before loading a linked promotion.
        if (!isSkipFetch())
            setLinkedReady(false);
        if (!isPreviewSkipped())
            setPrimaryReady(false);
    }

}
