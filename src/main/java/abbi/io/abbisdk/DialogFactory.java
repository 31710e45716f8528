package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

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
    public static boolean isTablet(Activity activity) {
        return UiUtils.isTablet(activity);
    }

    /**
     * The name field of a capture dialog and the view that holds it.
     */
    public static class DialogViews {
        private final View view;
        private final EditText input;

        DialogViews(View view, EditText input) {
            this.view = view;
            this.input = input;
        }

        public View getView() {
            return view;
        }

        public EditText getInput() {
            return input;
        }
    }

    /**
     * A padded single-line text field with the hint, holding the prefill text if any.
     */
    public static DialogViews createInputViews(Context context, String hint, String prefill) {
        LinearLayout layout = new LinearLayout(context);
        int padding = ViewUtils.dpToPx(context, 20);
        layout.setPadding(padding, padding / 2, padding, 0);
        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setHint(hint);
        if (prefill != null) {
            input.setText(prefill);
        }
        layout.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new DialogViews(layout, input);
    }

    /**
     * Shows the capture mode on the bubble; idle restores the plain capture image.
     */
    public static void setCaptureMode(FloatingBubble bubble, boolean idle, int mode) {
        bubble.setFloatingBubbleState(idle ? -1 : mode);
    }

    /**
     * The role as one address path segment.
     */
    public static String formatRole(String role) {
        return Uri.encode(role == null ? "" : role.trim());
    }
}
