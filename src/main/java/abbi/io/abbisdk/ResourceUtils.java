package abbi.io.abbisdk;

import android.content.Context;

public class ResourceUtils {

    /**
     * The text of the app's raw resource with the given name, or null when there is none.
     */
    public static String loadString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (id == 0) {
            return null;
        }
        try {
            return ApiClient.read(context.getResources().openRawResource(id));
        } catch (Exception e) {
            Logger.error("resource %s not read: %s", name, e.getMessage());
            return null;
        }
    }
}
