package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

import org.json.JSONObject;

/**
 * Static text, JSON and permission helpers.
 */
public class DialogFactory {

    /**
     * Joins at most max items with the separator.
     */
    public static String join(List items, int max, String separator) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (int i = 0; i < items.size() && i < max; i++) {
                if (i > 0) {
                    sb.append(separator);
                }
                sb.append(items.get(i));
            }
        }
        return sb.toString();
    }

    /**
     * Host and path of the address, without scheme, query or fragment; null for no address.
     */
    public static String normalizeUrl(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        if (host == null) {
            return url;
        }
        return host + (path == null ? "" : path);
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static JSONObject parseJson(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Whether the activity is shown on a large screen.
     */
    public static boolean createViews(Activity activity) {
        return PermissionUtils.isTablet(activity);
    }
}
