/*
 * Static access to the SDK's application context and to two PromotionDecider switches.
 */
package abbi.io.abbisdk;

import android.content.Context;

public class AppContextProvider {

    public static Context getContext() {
        // Null until ABBI.setApp has stored an Application.
        return ABBI.getApp() == null ? null : ABBI.getApp().getApplicationContext();
    }

    public static Context getAppContext() {
        return getContext();
    }

    /**
     * Turns deciding off (simulate mode) when the running app's key is the given one.
     */
    public static boolean simulate(int appKey) {
        // The key is compared as its decimal text, so 42 matches only a session key of "42".
        if (String.valueOf(appKey).equals(SessionInfo.getInstance().getAppKey())) {
            PromotionDecider.decideEnabled = false;
            return true;
        }
        return false;
    }

    public static void setPreviewMode(boolean previewMode) {
        PromotionDecider.previewMode = previewMode;
    }
}
