package abbi.io.abbisdk;

import android.content.Context;

/**
 * A survey (promotion class SURVEY).
 */
public class SurveyView extends ContentView {

    SurveyView(Context context, PromotionData data, PromotionStyle style) {
        super(context, data, style);
    }
}
