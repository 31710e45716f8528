package abbi.io.abbisdk;

import abbi.io.abbisdk.bl.promotions.ABPromotionLoader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Base class for the handlers that bind a promotion's call-to-action to a view.
 */
public abstract class ClickHandler {
    /**
     * The display mode the promotion was shown in; PREVIEW changes how linked promotions load and
     * skips the final dismiss.
     */
    protected final PromotionKey.Callback origin;
    /**
     * Holds the action string and promotion id; a subclass may overwrite the action before calling
     * dismiss, as the spotlight handler does with CLOSE.
     */
    private final CtaPojo actionContext;

    protected ClickHandler(PromotionKey.Callback origin, CtaPojo actionContext) {
        this.origin = origin;
        this.actionContext = actionContext;
    }

    /**
     * With no targets the result is a click handler; with targets, an EditText view gets the
     * text-field handler and any other view gets the spotlight one, and only the spotlight handler
     * uses dismissOnBackwardsAction.
     */
    public static ClickHandler create(View _view, PromotionKey.Callback origin, CtaPojo actionContext, PlaybackTargets metaInfo, boolean dismissOnBackwardsAction) {
        ClickHandler instance;
        if (metaInfo == null)
            instance = new ButtonClickHandler(origin, actionContext);
        else {
            if (_view instanceof EditText)
                instance = new EditTextClickHandler(origin, actionContext, metaInfo);
            else {
                instance = new SpotlightClickHandler(origin, actionContext, metaInfo, dismissOnBackwardsAction);
            }
        }
        // Binding here means the returned handler is already attached as the view's listener,
        // which keeps it reachable even if the caller drops the reference.
        instance.bind(_view);

        return instance;
    }

    /**
     * keepPromotion is negated for DismissManager, so dismiss(true) passes false and
     * dismiss(false) passes true.
     */
    private void handleClick(String clickType, boolean keepPromotion) {
        Bundle data = new Bundle();
        data.putBoolean("walkme.sdk.IS_ACTION_PERFORMED", true);
        try {
            Promotion promotion = PromotionManager.getInstance().getPromotion(getActionContext().getPromotionId());
            if (promotion != null) {
                // optString returns an empty string, not null, when cls is missing, so only a
                // promotion whose cls is exactly LAUNCHER skips the dismiss broadcast; an id with
                // no promotion broadcasts anyway.
                String cls = promotion.getJson().optString("cls");
                if (cls != null && !cls.equals("LAUNCHER"))
                    BroadcastHub.getInstance().broadcast("walkme.sdk.PROMOTION_CALL_DISMISS", data);
            } else {
                BroadcastHub.getInstance().broadcast("walkme.sdk.PROMOTION_CALL_DISMISS", data);
            }

            ModeManager.getInstance().clearMode();


            if (isSettingsUrl(clickType)) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + ABBI.getApp().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                ABBI.getActivity().startActivityForResult(intent, 0);
            } else if (isScreenUrl(clickType)) {
                openScreen(clickType);
            } else if (isPromotionUrl(clickType)) {
                openPromotion(clickType);
            } else if (isSafeStartUrl(clickType)) {
                handleSafeStart(clickType);
            } else if (isAbbiUrl(clickType)) {
                getActionContext().setAction(clickType.replace("abbi://", ""));
            } else if (!clickType.equals("CLOSE")) {
                openUrl(clickType);
            }
        } catch (Exception e) {
            // Parse, routing and activity-start failures are logged here and do not escape the
            // listener.
            Logger.error("Could not process clk. error: %s", e.getMessage());
        } finally {
            // Runs even after an exception, so the promotion is still dismissed unless its origin
            // is PREVIEW.
            if(!(origin == PromotionKey.Callback.PREVIEW)) {
                DismissManager.getInstance().dismissPromotion(getActionContext(), !keepPromotion);
            }
        }

    }

    static boolean isSettingsUrl(String url) {
        return url.startsWith("abbi://settings");
    }

    static boolean isScreenUrl(String url) {
        return url.startsWith("abbi://screen");
    }

    static boolean isPromotionUrl(String url) {
        return url.startsWith("abbi://promotion");
    }

    static boolean isSafeStartUrl(String url) {
        return url.startsWith("abbi://safestart");
    }

    static boolean isAbbiUrl(String url) {
        return url.startsWith("abbi://");
    }

    abstract void bind(View view);

    /**
     * Reads the action at call time, so a change made by setAction just before this call decides
     * the route.
     */
    void dismiss(boolean unblockLooper) {
        handleClick(getActionContext().getAction(), unblockLooper);
    }

    public static SafeStartLink parseSafeStart(String clickType) {
        try {
            String[] split = clickType.split("safestart/");
            if (split.length > 1) {
                JSONObject jSafeStart = DialogFactory.parseJson(split[1]);

                String _url = jSafeStart.optString("url");
                String _promotion_id = jSafeStart.optString("promotion_id");
                return new SafeStartLink(_url, _promotion_id);
            }
        } catch (Exception e) {
            Logger.error("Error: %s", e.getMessage());
            PromotionDecider.resumeDecider();
        }
        return null;
    }

    /**
     * Expects clickType to contain 'promotion/{promotion_id}'.
     */
    private void openPromotion(String clickType) {
        Logger.debug("click type: %s", clickType);
        String[] split = clickType.split("promotion/");
        if (split.length > 1) {
            long promoId = Long.valueOf(split[1]);
            Promotion promotion = PromotionManager.getInstance().getPromotion(promoId);
            if (promotion == null) {
                Logger.error("Couldn't find promotion by id for linked promotion. click-type: %s", clickType);
            } else {
                // In preview a type 6 promotion starts as a realtime walkthrough and any other
                // loads as preview; outside preview skipFetch is cleared first, so a later
                // resetModes marks linked promotions for restore.
                if(this.origin == PromotionKey.Callback.PREVIEW) {
                    if(promotion.getType() == 6){
                        RealtimeManager.getInstance().startWalkthrough(promotion.getJson(), this.origin);
                    } else {
                        ABPromotionLoader.loadPromotion(promotion, PromotionKey.Callback.PREVIEW, true);
                    }
                } else {
                    PromotionManager.getInstance().setSkipFetch(false);
                    ABPromotionLoader.loadPromotion(promotion, PromotionKey.Callback.LINKED_PROMOTION, true);
                }
            }
        }
    }

    /**
     * Expects clickType to contain 'screen/{activity name}'.
     */
    private void openScreen(String clickType) {
        Logger.debug("click type: %s", clickType);
        try {
            String[] split = clickType.split("screen/");
            if (split.length > 1) {

                StringBuilder builder = new StringBuilder();

                String name = split[1];

                String[] split1 = name.split("\\.");
                if (split1.length > 1) {
                    for (int i = 0; i < split1.length - 1; i++) {
                        builder.append(split1[i]).append(".");
                    }
                    builder.setLength(builder.length() - 1);
                }
                Intent screen = new Intent();
                screen.setClassName(ABBI.getActivity(), ABBI.getActivity().getPackageName() + "." + name);
                // Started from the tracked activity; a class that does not exist throws, and the
                // catch below logs it at debug level.
                ViewTracker.getInstance().getActivity().startActivity(screen);
            }
        } catch (Exception e) {
            Logger.debug("exception. message: %s. stacktrace: %s", e.getMessage(), e.getStackTrace());
        }
    }

    private void openUrl(String clickType) {
        Logger.debug("url type: %s", clickType);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(clickType));
            // NEW_TASK is required because the start goes through the application context rather
            // than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ABBI.getApp().startActivity(intent);

        } catch (ActivityNotFoundException e) {
            Logger.debug("ActivityNotFoundException. message: %s. stacktrace: %s", e.getMessage(), e.getStackTrace());

            // A failed start for any other scheme is only logged.
            if (clickType.startsWith("market://")) {
                // Fall back to the Play Store web URL when nothing handles market://
                String playStoreAppUrl = clickType;
                if (clickType.startsWith("market://details")) {
                    playStoreAppUrl = clickType.replace("market://", "http://play.google.com/store/apps/");
                } else if (clickType.startsWith("market://search")) {
                    playStoreAppUrl = clickType.replace("market://", "http://play.google.com/store/");
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(playStoreAppUrl));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ABBI.getApp().startActivity(browserIntent);
            }

        }
    }

    private void handleSafeStart(String clickType) {
        try {
            SafeStartLink safeStartLink = parseSafeStart(clickType);
            if (safeStartLink != null) {
                // The decider is paused before the link opens, and afterwards the promotion id is
                // stored in the decider's pendingPromotionData with SAFE_START as its source.
                PromotionDecider.pauseDecider();
                BroadcastHub.getInstance().broadcast("walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED", null);
                openUrl(safeStartLink.getAction());
                PromotionDecider.pendingPromotionData = new JSONObject()
                        .put("id", safeStartLink.getPromotionId())
                        .put("source", PromotionKey.Callback.SAFE_START.value);

            }
        } catch (Exception e) {
            Logger.debug("ERR handlePendingPromotionAction. message: %s. stacktrace: %s"
                    , e.getMessage(), e.getStackTrace());
        }
    }

    CtaPojo getActionContext() {
        return actionContext;
    }
}
