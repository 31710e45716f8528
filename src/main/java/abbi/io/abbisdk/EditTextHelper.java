package abbi.io.abbisdk;

import android.view.View;

public class EditTextHelper {

    /**
     * Binds the target text field to the step's call to action: an editor action on it completes
     * the step (EditTextClickHandler).
     */
    public static void attach(View view, PromotionKey.Callback displayMode, String trigger, PlaybackTargets targets, boolean hasOverlay) {
        ClickHandler.create(view, displayMode, targets.getCta(), targets, hasOverlay);
    }
}
