package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;

import java.util.Map;

import org.json.JSONObject;

/**
 * Entry point of the SDK. setApp starts it for each new Application: activity tracking, the
 * session start event, the app definition and the promotions.
 */
public class ABBI {

    private static Application app;

    public static Application getApp() {
        return app;
    }

    public static Activity getActivity() {
        return ActivityTracker.getInstance().getCurrentActivity();
    }

    public static synchronized void setApp(Application application) {
        if (app == application || application == null) {
            return;
        }
        // A process has one Application; a host that makes a new one (a test runner) restarts the
        // SDK on it, and the error handler is put in only once.
        boolean first = app == null;
        app = application;
        if (!first) {
            SessionInfo.restart();
            ViewTracker.restart();
        }
        ActivityTracker.getInstance().register(application);
        // The user's pace goes into the session's "user_pdr".
        new MotionDetector().startListening();

        if (first) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    try {
                        ViewTracker.getInstance().sendErrorLog(t, e);
                        ViewTracker.getInstance().getApiClient().flush(2000);
                    } catch (Throwable ignored) {
                    }
                    if (previous != null) {
                        previous.uncaughtException(t, e);
                    }
                }
            });
        }

        ViewTracker.getInstance().sendSessionStart(false);
        ViewTracker.getInstance().fetchSdkEnabled(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, Map headers) {
                AppDefinition definition = new AppDefinition(response == null ? new JSONObject() : response, headers);
                SessionInfo.getInstance().setSessionConfig(definition);
                if (!definition.isEnabled()) {
                    Logger.info("SDK is disabled for this app.");
                    return;
                }
                if (definition.getPreviewMode() != null) {
                    PromotionManager.getInstance().setPreviewData(definition.getPreviewMode());
                }
                PromotionManager.getInstance().setScreenCaptureMode(definition.getScreenCaptureMode());
                PromotionManager.getInstance().setExpressionTestMode(definition.getExpressionTestMode());
                ViewTracker.getInstance().fetchPromotions(new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject promotions, Map promotionHeaders) {
                        if (promotions != null) {
                            PromotionManager.getInstance().setPromoData(promotions);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stores a value under the key, in the storage the targeting expressions read from.
     */
    public static void setVariable(String key, Object value) {
        SdkConstants.getStorage().putObject(key, value);
    }
}
