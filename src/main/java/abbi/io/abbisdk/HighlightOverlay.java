package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;

/**
 * A target view and the screen rectangle to highlight around it: the view's own bounds, or the
 * given position and size (of a web element inside the view).
 */
public class HighlightOverlay {

    private final View view;
    private final RectF bounds;
    private final int screenHeight;
    private final int barHeight;
    private float windowShift;

    public HighlightOverlay(Activity activity, View view) {
        this.view = view;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        this.bounds = new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        this.screenHeight = ViewUtils.getScreenSize(activity).y;
        this.barHeight = ViewUtils.getStatusBarHeight(activity);
    }

    public HighlightOverlay(Activity activity, View view, int x, int y, int width, int height) {
        this.view = view;
        this.bounds = new RectF(x, y, x + width, y + height);
        this.screenHeight = ViewUtils.getScreenSize(activity).y;
        this.barHeight = ViewUtils.getStatusBarHeight(activity);
    }

    public View getView() {
        return view;
    }

    public RectF getBounds() {
        return new RectF(bounds.left, bounds.top - windowShift, bounds.right, bounds.bottom - windowShift);
    }

    public int getY() {
        return (int) (bounds.top - windowShift);
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getBarHeight() {
        return barHeight;
    }

    /** Places the rectangle at the view's y in its window, for drawing in that window. */
    public void setWindowY(int windowY) {
        this.windowShift = bounds.top - windowY;
    }
}
