/*
 * Shows promotion fragments in the current activity and records their impressions. A static
 * isPromotionLoaded flag gates the loadPromotion entry points: loading sets it, and it is cleared
 * only when the UI-thread step aborts or fails. loadPromotion registers the key as primary or
 * queued with PromotionManager and hands it to loadPromotionIfPossible, which posts a runnable
 * that builds and commits the fragment transaction, then records impressions on the calling thread
 * without waiting for that runnable.
 */
package abbi.io.abbisdk.bl.promotions;

import abbi.io.abbisdk.PromotionManager;
import abbi.io.abbisdk.Promotion;
import abbi.io.abbisdk.PromotionKey;
import abbi.io.abbisdk.PlaybackSettings;
import abbi.io.abbisdk.PlaybackTargets;
import abbi.io.abbisdk.BroadcastHub;
import abbi.io.abbisdk.DialogFactory;
import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.PromotionFragment;
import abbi.io.abbisdk.ViewUtils;
import abbi.io.abbisdk.ViewTracker;
import abbi.io.abbisdk.RealtimeManager;
import abbi.io.abbisdk.ActivityTracker;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;
import android.support.annotation.WorkerThread;

import org.json.JSONObject;

public class ABPromotionLoader {

    public static String WALKME_FRAGMENT_LAUNCHER = "WALKME_FRAGMENT_LAUNCHER";
    public static String WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH = "WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH";
    /**
     * True from the start of a load until the UI step aborts or fails; a successful show leaves it
     * true.
     */
    private static boolean isPromotionLoaded = false;


    /**
     * Queues a removal of the fragment tagged WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH only when
     * the incoming callback is LINKED_PROMOTION; it does not commit, so the caller's commit
     * applies it.
     */
    private static void addRemoveOfCurrentlyShownPromotionToFragmentTransaction(Activity activity, FragmentTransaction transaction, final PromotionKey.Callback newCallback) {
        Fragment currentlyShownFragment = activity.getFragmentManager().findFragmentByTag(WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH);
        if (currentlyShownFragment != null) {
            if (newCallback == PromotionKey.Callback.LINKED_PROMOTION) {

                Logger.debug("walkthru or promotion on screen dismiss");

                transaction.remove(currentlyShownFragment);
            }
        }
    }

    /**
     * Reuses the fragment PromotionManager holds for the promotion id, otherwise creates one from
     * the key alone, without playback settings or targets.
     */
    public static Fragment getLinkedPromotionFragment(final PromotionKey promotionKey) {
        Fragment linkedFragment = PromotionManager.getInstance().getLinkedFragment(promotionKey.getPromoId());
        if(linkedFragment == null ){
            linkedFragment = PromotionFragment.newInstance(promotionKey);
            Logger.debug("getLinkedPromotionFragment =  null ");
        }
        return linkedFragment;
    }


    /**
     * The gate: with no promotion loaded, or for PREVIEW and SAFE_START, loading proceeds; with
     * one loaded, a LINKED_PROMOTION walkthrough only dismisses the shown fragment and records the
     * promotion, while any other callback reaches neither branch and continues to load as well.
     */
    @WorkerThread
    public static void loadPromotion(Promotion promotion, final PromotionKey.Callback callback, boolean shouldPrice) {
        Activity activity = ViewTracker.getInstance().getActivity();
        if (!isPromotionLoaded ||
                (callback == PromotionKey.Callback.PREVIEW) ||
                (callback == PromotionKey.Callback.SAFE_START)) {

            if (isPromotionLoaded && ((callback == PromotionKey.Callback.PREVIEW) ||
                    (callback == PromotionKey.Callback.SAFE_START))) {
                Logger.debug("loadPromotion() for type %s will try showing", callback.label);

            }
        } else if ((callback == PromotionKey.Callback.LINKED_PROMOTION) && (promotion.getType() == 6)) {
            // type 6 is a walkthrough
            Logger.debug("loadPromotion() added a new walkthrough linked promotion");
            // With no activity there is no fragment to dismiss; the promotion is still recorded.
            if (activity != null) {
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                addRemoveOfCurrentlyShownPromotionToFragmentTransaction(activity, ft, callback);
                ft.commitAllowingStateLoss();
            }
            RealtimeManager.getInstance().recordPromotion(promotion.getId(), callback);
            return;
        }

        // Set after the null-activity check, so a missing activity leaves the flag as it was.
        if (null == activity) {
            return;
        }
        isPromotionLoaded = true;

        // Primary keys are stored with setPrimaryPromo and others with setQueuedPromo before both
        // take the same display path.
        PromotionKey promotionKey = new PromotionKey(promotion.getId(), callback);
        if (promotionKey.isPrimary()) {
            PromotionManager.getInstance().setPrimaryPromo(promotionKey);

        } else {
            PromotionManager.getInstance().setQueuedPromo(promotionKey);

        }

        // No settings, targets or shown-callback are passed, so impressions follow the no-targets
        // branch.
        loadPromotionIfPossible(activity, promotionKey, shouldPrice);
    }

    /**
     * A JSON promotion gets id -1 and is always priced.
     */
    @WorkerThread
    public static void loadPromotion(JSONObject promoJson, final PromotionKey.Callback callback) {
        loadPromotion(new Promotion(-1L, promoJson), callback, true);
    }

    /**
     * The activity argument only supplies the UI thread; the runnable works on ActivityTracker's
     * top activity, which can be a different one. The flag is set before posting, so any call made
     * in the meantime sees a promotion as loaded.
     */
    @WorkerThread
    public static void loadPromotionIfPossible(Activity activity, final PromotionKey key, final PlaybackSettings playbackSettings, final PlaybackTargets targets, final PromotionCallback promotionCallback, final boolean shouldPrice) {
        isPromotionLoaded = true;
        try{
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Activity currentActivity = ActivityTracker.getInstance().getTopActivity();
                        int containerId;
                        containerId = ViewUtils.getContainerId(currentActivity, DialogFactory.isTablet(currentActivity));

                        Fragment fragment = null;
                        PromotionKey.Callback callback = key.getCallback();
                        if (callback != PromotionKey.Callback.LINKED_PROMOTION && callback != PromotionKey.Callback.SAFE_START) {
                            fragment = PromotionFragment.newInstance(key, playbackSettings, targets);
                        } else {
                            // reuse the linked fragment if one already exists
                            fragment = getLinkedPromotionFragment(key);
                        }

                        // Each abort below clears isPromotionLoaded so a later load is not
                        // blocked; a missing container also broadcasts PROMOTION_DESTROYED.
                        if (currentActivity.findViewById(containerId) == null) {
                            Logger.debug("Events.BUS_KEY_PROMOTION_DESTROYED sent from ABPromotionLoader isContainerViewAvailable == null");
                            BroadcastHub.getInstance().broadcast("walkme.sdk.PROMOTION_DESTROYED", null);
                            Logger.log("loadPromotionIfPossible() couldn't find %s.", containerId);
                            isPromotionLoaded = false;
                            return;
                        }

                        if (fragment.isAdded()) {
                            Logger.debug("stopped. fragment is already added.");
                            isPromotionLoaded = false;
                            return;
                        }

                        if (currentActivity.isFinishing()) {
                            Logger.debug("stopped. activity is being finished.");
                            isPromotionLoaded = false;
                            return;
                        }

                        // isDestroyed exists only from API 17, hence the version check.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            if (currentActivity.isDestroyed()) {
                                isPromotionLoaded = false;
                                Logger.debug("stopped. activity is being destroyed.");
                                return;
                            }
                        }

                        FragmentTransaction ft = currentActivity.getFragmentManager().beginTransaction();
                        addRemoveOfCurrentlyShownPromotionToFragmentTransaction(currentActivity, ft, key.getCallback());

                        // Primary promotions appear without the fade animations.
                        if (!key.isPrimary()) {
                            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                        }

                        // launcher promotions get their own tag and an existing launcher is not added again
                        String fragmentTag = ( ((PromotionFragment)fragment).isLauncherPromotion()) ? WALKME_FRAGMENT_LAUNCHER: WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH;
                        if (currentActivity.getFragmentManager().findFragmentByTag(fragmentTag)!=null
                                && fragmentTag.equals(WALKME_FRAGMENT_LAUNCHER)) {
                            Logger.debug("dont add new fragment with tag  = "+ fragmentTag);
                        } else {
                            Logger.debug("add new fragment with tag  = "+ fragmentTag);
                            ft.add(containerId, fragment, fragmentTag);
                        }
                        // onShown runs before commit, and also when an existing launcher caused
                        // the add to be skipped.
                        if (promotionCallback != null) {
                            promotionCallback.onShown();
                        }
                        // commitAllowingStateLoss avoids the IllegalStateException a plain commit
                        // throws once the activity has saved its state.
                        ft.commitAllowingStateLoss();
                    } catch (Exception e) {
                        Logger.log("failed to show promotion. error: %s", new Object[]{e.getMessage()});
                        isPromotionLoaded = false;
                    }
                }
            });

            // Impression bookkeeping runs on the calling thread right after posting, so it happens
            // even if the UI step later aborts. With targets, a count of zero records and removes
            // the promotion at once, and the step event is sent either way.
            if (targets != null) {
                if (targets.getCount() == 0) {
                    ViewTracker.getInstance().markPromotionImpressed(key.getPromoId(), key.getCallback());
                    RealtimeManager.getInstance().recordImpression(key.getPromoId(), 0L);
                    PromotionManager.getInstance().removePromotion(key.getPromoId());
                }
                ViewTracker.getInstance().sendStepEvent(targets, false, key.getCallback());
            } else { //imprssion for regular promotions

                // Example: a queued key whose callback is neither LINKED_PROMOTION nor APP_CODE,
                // with shouldPrice true, records an impression, is removed from PromotionManager
                // and is marked impressed; a primary key with shouldPrice true is only marked
                // impressed; PREVIEW records nothing.
                if (key.getCallback() != PromotionKey.Callback.PREVIEW) {
                    if (!key.isPrimary() && !key.getCallback().equals(PromotionKey.Callback.LINKED_PROMOTION)
                            && !key.getCallback().equals(PromotionKey.Callback.APP_CODE)
                            && shouldPrice) {
                        RealtimeManager.getInstance().recordImpression(key.getPromoId(), 0L);
                        PromotionManager.getInstance().removePromotion(key.getPromoId());
                    }

                    if (shouldPrice ) {
                        Logger.debug("send event to server : event = imp, promotion id = %s, trigger = %s", key.getPromoId(), key.getCallback());
                        ViewTracker.getInstance().markPromotionImpressed(key.getPromoId(), key.getCallback());
                    }
                }
            }
        }catch(Exception e){
            // Reached if posting fails, for example on a null activity; isPromotionLoaded keeps
            // the true value set at entry.
            Logger.log("Events.BUS_KEY_PROMOTION_DESTROYED sent from ABPromotionLoader Exception");
            BroadcastHub.getInstance().broadcast("walkme.sdk.PROMOTION_DESTROYED", null);
            Logger.log("loadPromotionIfPossible() error: " + e.getMessage());
        }


    }

    /**
     * The full overload with no shown-callback.
     */
    @WorkerThread
    public static void loadPromotionIfPossible(final Activity activity, final PromotionKey key, final PlaybackSettings playbackSettings, final PlaybackTargets targets,boolean shouldPrice) {
        loadPromotionIfPossible(activity, key, playbackSettings, targets, null,shouldPrice);
    }

    @WorkerThread
    public static void loadPromotionIfPossible(final Activity activity, final PromotionKey key,boolean shouldPrice) {
        loadPromotionIfPossible(activity, key, null, null,shouldPrice);
    }

    /**
     * Called on the UI thread just before the transaction is committed.
     */
    public interface PromotionCallback {
        void onShown();
    }
}
