/*
 * Shows a record icon on an oval background whose colour and image follow an enabled flag kept
 * here; isEnabled returns that flag instead of the View's own state. All touches are intercepted
 * and passed to the RecordListener whatever the flag says. The button starts disabled.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * View that contains the ImageCapture-button.
 */
public class RecordButton extends RelativeLayout {

  private ImageView icon;
  private GradientDrawable background;
  private boolean enabled;
  private final RecordListener listener;

  public RecordButton(Context context, RecordListener listener) {
    super(context);
    this.listener = listener;
    // The icon is 80px smaller than CaptureBubbleController.bubbleSize; e.g. 180 gives a 100px
    // icon.
    int iconSize = CaptureBubbleController.bubbleSize - 80;

    background = new GradientDrawable();
    background.setShape(GradientDrawable.OVAL);
    background.setSize(80, 80);

    icon = new ImageView(context);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
    layoutParams.addRule(CENTER_IN_PARENT);
    icon.setLayoutParams(layoutParams);

    // Has to run after icon and background exist, because it applies both.
    setIsEnabled(false);
    ViewCompat.setElevation(icon, 12);
    addView(icon);
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    listener.onButtonTouched();
    return true;
  }

  /**
   * Reloads the icon bitmap and reapplies the background on each call. View.setEnabled is not
   * called, so only the visuals and isEnabled change.
   */
  public void setIsEnabled(boolean isEnabled) {
    this.enabled = isEnabled;
    Bitmap iconBitmap;
    if (isEnabled) {
      background.setColor(Color.WHITE);
      iconBitmap = BitmapLoader.getInstance().loadBitmap(DrawableIds.RECORD_ENABLED_IMAGE);
    } else {
      background.setColor(Color.parseColor(ApiConstants.DISABLED_COLOR));
      iconBitmap = BitmapLoader.getInstance().loadBitmap(DrawableIds.RECORD_DISABLED_IMAGE);
    }
    ViewUtils.setBackground(icon, background);
    if (iconBitmap != null) {
      icon.setImageBitmap(iconBitmap);
    } else {
      Logger.log("Failed to load capture-image.");
    }
  }

  public interface RecordListener {

    void onButtonTouched();
  }
}
