package abbi.io.abbisdk;

import android.content.Context;

/**
 * A promotion pointing at a target view.
 */
public class TooltipView extends ContentView {

    TooltipView(Context context, PromotionData data, PromotionStyle style) {
        super(context, data, style);
    }
}
