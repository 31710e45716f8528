package abbi.io.abbisdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import org.json.JSONArray;

public class UiUtils {

    public static boolean isTablet(Activity activity) {
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static JSONArray parseJsonArray(String text) {
        try {
            return text == null ? null : new JSONArray(text);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gives a floating view its own background to float on: a filled oval (or rectangle) of the
     * colour, which also lets its elevation cast a shadow.
     */
    public static void setupFloatingView(View view, boolean oval, int color) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(oval ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        background.setColor(color);
        ViewUtils.setBackground(view, background);
    }
}
