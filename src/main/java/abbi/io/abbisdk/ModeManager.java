package abbi.io.abbisdk;

import android.app.Activity;

import org.json.JSONObject;

/**
 * The SDK's current mode: the promotion being shown (set when one is loaded, cleared by any call
 * to action), the expression-variables test overlay, and screen capture.
 */
public class ModeManager {

    private static final ModeManager INSTANCE = new ModeManager();

    private JSONObject mode;

    public static ModeManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setMode(JSONObject mode) {
        this.mode = mode;
    }

    public synchronized void clearMode() {
        mode = null;
    }

    /**
     * Shows the variables test overlay over the current activity; it is added to the back stack
     * under the name ViewTracker leaves out of view names.
     */
    public void enterExpressionTestMode() {
        final Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            Logger2.warn("expression test mode: no activity.");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getFragmentManager().beginTransaction()
                        .add(android.R.id.content, VariablesTestFragment.newInstance())
                        .addToBackStack("ABVariablesTestFragment")
                        .commitAllowingStateLoss();
            }
        });
    }

    /**
     * Screen capture (the capture package) is not in this build yet, so the mode is only logged.
     */
    public void enterScreenCaptureMode() {
        Logger2.warn("screen capture mode is not available in this build.");
    }
}
