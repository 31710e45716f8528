package abbi.io.abbisdk;

import android.app.Activity;
import android.content.res.Configuration;

import org.json.JSONArray;

public class PermissionUtils {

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
}
