/*
 * Shows a status banner at the top of the screen as its own window through WindowManager: a thin
 * coloured bar and a centred, rounded text label. The constructor builds the views and window
 * parameters once. showWithMode sets the text and adds the window, hide removes it, and setVisible
 * only toggles visibility while the window stays added. Whether statusText is attached to a window
 * is checked before adding or removing, so repeated show or hide calls do not add or remove twice.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.UiThread;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Overlay that contains the Capture-Status.
 */
public class StatusOverlay {

  private final TextView statusText;
  private final RelativeLayout statusLayout;
  private final WindowManager.LayoutParams windowParams;
  /**
   * Weak reference to the application context, read only to look up the WindowManager.
   */
  private final WeakReference<Context> contextRef;
  private final WindowManager windowManager;

  public StatusOverlay(final Context context) {
    contextRef = new WeakReference<>(context.getApplicationContext());
      // configure container
    windowParams = new WindowManager.LayoutParams();
    windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    windowParams.type = WindowManager.LayoutParams.TYPE_TOAST;
    // FLAG_NOT_FOCUSABLE keeps key input going to the windows below the banner.
    windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    windowParams.format = PixelFormat.TRANSLUCENT;
    windowParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    windowParams.x = 0;
    windowParams.y = 0;

    statusLayout = new RelativeLayout(context);

    // The bar is 12px high and sized to its content in width.
    RelativeLayout.LayoutParams topBarParams = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.WRAP_CONTENT,
      12);

    View topBar = new View(context);
    topBar.setBackgroundColor(Color.parseColor(ApiConstants.STATUS_COLOR));
    topBar.setLayoutParams(topBarParams);

    RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.WRAP_CONTENT,
      RelativeLayout.LayoutParams.WRAP_CONTENT);
    statusParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

    // Rounded background in the same colour as the bar, so the label reads as part of it.
    GradientDrawable statusBackground = new GradientDrawable();
    statusBackground.setCornerRadius(8);
    statusBackground.setColor(Color.parseColor(ApiConstants.STATUS_COLOR));

    // create TextView
    statusText = new TextView(context);
    statusText.setLayoutParams(statusParams);
    ViewUtils.setBackground(statusText, statusBackground);
    statusText.setTextColor(Color.WHITE);
    statusText.setGravity(Gravity.CENTER);
    statusText.setTextSize(12);
    statusText.setPadding(25, 0, 25, 0);
    statusText.setClickable(false);
    statusText.setFocusableInTouchMode(false);
    statusText.setFocusable(false);

    // add to layout
    statusLayout.addView(topBar);
    statusLayout.addView(statusText);
    windowManager = (WindowManager) contextRef.get().getSystemService(Context.WINDOW_SERVICE);
  }

  public void hide() {
    // WindowManager throws for a view it does not hold, so removal only happens while attached.
    if (ViewUtils.isAttachedToWindow(statusText)) {
      windowManager.removeView(statusLayout);
    }
  }

  public void showWithMode(int mode) {
    try {
      // set correct text based on capture-mode
      if (mode == 0) {
        statusText.setText("Capturing Element");
      } else {
        statusText.setText("Recording Walk-Thru");
      }
      // add view to windowManager
      if (ViewUtils.isAttachedToWindow(statusText)) {
        Logger.log("create() tv is already attached to window");
      } else {
        windowManager.addView(statusLayout, windowParams);
      }

    } catch (Exception ex) {
      Logger.log("create() adding statusView failed");
    }
  }

  /**
   * Only changes the text; it shows on screen only once showWithMode has added the window.
   */
  @UiThread
  public void setStatusText(String text) {
    statusText.setText(text);
  }

  /**
   * Hides without removing the window, so a later showWithMode does not add it again.
   */
  public void setVisible(boolean visible) {
    if (visible) {
      statusLayout.setVisibility(View.VISIBLE);
    } else {
      statusLayout.setVisibility(View.GONE);
    }
  }

}
