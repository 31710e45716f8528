package abbi.io.abbisdk;

import abbi.io.abbisdk.capture.CaptureStateMachine;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * The SDK's current mode: the promotion being shown (set when one is loaded, cleared by any call
 * to action), the expression-variables test overlay, and screen capture.
 */
public class ModeManager {

    private static final ModeManager INSTANCE = new ModeManager();

    private JSONObject mode;
    private CaptureStateMachine captureStateMachine;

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
            Logger.warn("expression test mode: no activity.");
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
     * Puts the capture bubble over the app, once per process, from the main thread.
     */
    public void enterScreenCaptureMode() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (captureStateMachine == null) {
                    captureStateMachine = new CaptureStateMachine(AppContextProvider.getContext());
                    captureStateMachine.onStart();
                }
            }
        });
    }
}
