package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Follows the app's activities: keeps the current one, tells the bus when activities resume or
 * pause and when the app comes to or leaves the foreground, and sends a view transition for every
 * resumed activity.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks {

    public static final String ACTIVITY_RESUMED = PromotionDecider.BUS_KEY_PREFIX + "ACTIVITY_RESUMED";
    public static final String ACTIVITY_PAUSED = PromotionDecider.BUS_KEY_PREFIX + "ACTIVITY_PAUSED";
    public static final String IS_APP_FOREGROUND = PromotionDecider.BUS_KEY_PREFIX + "IS_APP_FOREGROUND";
    public static final String FINISHED_TRANSITION = PromotionDecider.BUS_KEY_PREFIX + "BUS_KEY_FINISHED_TRANSITION";
    public static final String CONFIGURATION_CHANGED = PromotionDecider.BUS_KEY_PREFIX + "BUS_KEY_CONFIGURATION_CHANGED";

    private static final ActivityTracker INSTANCE = new ActivityTracker();

    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private int startedCount;
    private boolean resumed;

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    void register(Application application) {
        // A new Application (a test host makes one per test) has no started activity yet.
        startedCount = 0;
        application.registerActivityLifecycleCallbacks(this);
        application.registerComponentCallbacks(this);
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public Activity getActivity() {
        return currentActivity.get();
    }

    public Activity getTopActivity() {
        return currentActivity.get();
    }

    /**
     * True while an activity of the app is resumed.
     */
    public boolean isActive() {
        return resumed;
    }

    public boolean isWebViewTrackingEnabled() {
        return true;
    }

    public AppDefinition getSessionConfig() {
        return SessionInfo.getInstance().getSessionConfig();
    }

    /**
     * The number of window roots in the process; more than one means a dialog or another window is
     * over the activity.
     */
    public int getViewRootCount() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            String[] names = (String[]) global.getMethod("getViewRootNames").invoke(instance);
            return names.length;
        } catch (Exception e) {
            return 1;
        }
    }

    private static void broadcast(String action, Bundle data) {
        BroadcastHub.getInstance().broadcast(action, data);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        if (startedCount == 1) {
            Bundle data = new Bundle();
            data.putBoolean(IS_APP_FOREGROUND, true);
            broadcast(IS_APP_FOREGROUND, data);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        resumed = true;
        broadcast(ACTIVITY_RESUMED, null);
        ViewTracker.getInstance().sendViewTransition(false);
        broadcast(FINISHED_TRANSITION, null);
        // Every screen records touches and scrolls, which the decider's inactivity check reads.
        TouchMapper.track(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumed = false;
        broadcast(ACTIVITY_PAUSED, null);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        if (startedCount == 0) {
            Bundle data = new Bundle();
            data.putBoolean(IS_APP_FOREGROUND, false);
            broadcast(IS_APP_FOREGROUND, data);
            ViewTracker.getInstance().sendStatsEvent("events", "app_entered_bg", false, null);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        broadcast(CONFIGURATION_CHANGED, null);
    }

    @Override
    public void onLowMemory() {
    }
}
