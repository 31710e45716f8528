/*
 * A ContentView for walkthrough steps; it only forwards to the parent constructor.
 */
package abbi.io.abbisdk;

import android.content.Context;

/**
 * A walkthrough step.
 */
public class WalkthroughView extends ContentView {

    WalkthroughView(Context context, PromotionData data, PromotionStyle style) {
        super(context, data, style);
    }
}
