/*
 * Static helpers for the SDK: finding a view's activity by unwrapping context wrappers, converting
 * between dp and pixels, measuring touch distance and press time, reading screen and system sizes,
 * judging keyboard visibility, naming views by id, text or content description, and running
 * JavaScript in a WebView. now supplies the wall-clock time that isTap compares against.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Static view, screen and time helpers.
 */
public class ViewUtils {

    /**
     * Exclusive upper bound, in milliseconds, for a press to count as a tap in isTap.
     */
    private static final long MAX_TAP_MS = 300;

    /**
     * Wall-clock milliseconds; timestamps taken with it, such as the press time given to isTap,
     * compare directly.
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Follows getBaseContext through ContextWrapper layers until it reaches an Activity; returns
     * null for a null view or when the chain ends at a context that is not a wrapper.
     */
    public static Activity getActivityFromView(View view) {
        if (view == null) {
            return null;
        }
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Uses the system density, not an activity's, rounded to the nearest pixel, e.g. 10 dp at
     * density 2.75 is 27.5, giving 28.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Inverse of dpToPx(int); a round trip can drift, e.g. 28 px at density 2.75 is 10.18, giving
     * 10.
     */
    public static int pxToDp(int px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Euclidean distance in the event's own coordinates, e.g. from (0, 0) to an event at (3, 4)
     * gives 5.
     */
    public static float distance(float x, float y, MotionEvent event) {
        float dx = event.getX() - x;
        float dy = event.getY() - y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * pressMs is a now() timestamp; pressed at 1000 and checked at 1250 gives 250 < 300, a tap,
     * while 1300 is not.
     */
    public static boolean isTap(long pressMs) {
        return now() - pressMs < MAX_TAP_MS;
    }

    /**
     * getRealMetrics counts the system bars, so this is the full display in its current
     * orientation.
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    /**
     * getIdentifier returns 0 for an unknown name, so a dimension the platform lacks yields 0.
     */
    public static int getSystemDimension(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The keyboard is taken as shown when more than a quarter of the screen is covered.
     */
    public static boolean isKeyboardVisible(Context context) {
        // Reads the tracked current activity; the context argument is not consulted.
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            return false;
        }
        View root = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int height = root.getRootView().getHeight();
        // Root height 2000 with visible bottom 1200 hides 800, over 500, so shown; a root not yet
        // laid out has height 0 and gives false.
        return height > 0 && height - visible.bottom > height / 4;
    }

    public static boolean isAttachedToWindow(View view) {
        return view != null && view.isAttachedToWindow();
    }

    public static String getText(View view) {
        if (view instanceof TextView && ((TextView) view).getText() != null) {
            return ((TextView) view).getText().toString();
        }
        return "";
    }

    /**
     * An id with no resource entry throws NotFoundException, so the simple class name, e.g.
     * "Button", is used instead.
     */
    public static String getViewName(View view) {
        if (view.getId() != View.NO_ID) {
            try {
                return view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException ignored) {
            }
        }
        return view.getClass().getSimpleName();
    }

    public static String getViewDescription(View view) {
        CharSequence description = view.getContentDescription();
        // Without a content description this gives "name:text", e.g. "submit_button:Send", or
        // "ImageView:" for a view with no text.
        return description != null ? description.toString() : getViewName(view) + ":" + getText(view);
    }

    public static int getContainerId(Activity activity, boolean isTablet) {
        return android.R.id.content;
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void evaluateScript(WebView webView, String script) {
        evaluateScript(webView, script, null);
    }

    /**
     * evaluateJavascript runs asynchronously and must be called on the UI thread; a non-null
     * callback gets the result as a JSON string.
     */
    public static void evaluateScript(WebView webView, String script, ValueCallback<String> callback) {
        webView.evaluateJavascript(script, callback);
    }
}
