/*
 * Checks whether a touched view can be found again from its JSON description. The view is turned
 * into JSON, handed to JsonViewBuilder, and a builder state of 0 counts as found; then a
 * full-screen layout showing a highlight over the view is added to the activity's decor view until
 * it is tapped. Any other state, or any exception, shows a "View not found" toast instead.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.json.JSONObject;

public class ViewMatchCaptureState extends RecordWalkThruState {
    public ViewMatchCaptureState(CaptureHost host, CaptureBubbleController controller) {
        super(host, controller);
    }

    /**
     * Returns true only when the highlight layout was added.
     */
    private static boolean showMatchedView(final Activity activity, View targetView) {
        try {
            JSONObject json = new ViewToJson(targetView, activity).toJson();

            Logger.debug("ViewToJson json value: %s", json.toString());

            JsonViewBuilder builder = new JsonViewBuilder(activity, new JsonViewSpec(json));

            Logger.debug("JsonToView results -> view instance: %s. is view shown? %s", builder.getView(), builder.getState());
            // Any non-zero state is treated the same as not found.
            if (builder.getState() == 0) {
                final HighlightOverlay overlay = new HighlightOverlay(activity, builder.getView());
                // The highlight is drawn as the layout's background, so it covers the whole
                // window.
                final BackgroundDrawable d = new BackgroundDrawable(overlay);

                final RelativeLayout layout = new RelativeLayout(activity);
                layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));


                ViewUtils.setBackground(layout, d);
                // A tap removes the layout itself, so one tap anywhere dismisses the highlight.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ViewGroup) activity.getWindow().getDecorView()).removeView(v);
                    }
                });

                ((ViewGroup) activity.getWindow().getDecorView()).addView(layout);

                return true;
            } else {
                Toast.makeText(activity.getApplicationContext(), "View not found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Errors while building the JSON or the view also end in the toast and a false result.
            Toast.makeText(activity.getApplicationContext(), "View not found", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    @Override
    public int getId() {
        return super.getId();
    }

    @Override
    public boolean onMappedViewTouch(View v, int x, int y, boolean isInteractable) {
        boolean result = false;
        // Uses whichever activity is current when the touch happens, not one captured earlier.
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            Logger.error("onMappedViewTouch() current activity returned null.");
            result = false;
        } else {
            result = showMatchedView(activity, v);
        }
        return result;
    }

    /**
     * Does not call super.onStart(), so starting this state only registers the web listeners.
     */
    @Override
    public void onStart() {
        registerWebListeners();
    }

    @Override
    public boolean isEnabled() {
        return super.isEnabled();
    }
}
