/*
 * Builds a floating round bubble holding three children stacked at one centred 45dp size: a REC
 * label, a walk image and a capture image. After construction only the capture image is visible,
 * and setFloatingBubbleState switches between the children. Touches on the bubble are intercepted
 * and reported to the BubbleListener, so the children do not get them.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * View that contains the BubbleImage and controls the BubbleStates.
 */
public class FloatingBubble extends RelativeLayout {

  /**
   * Reassigned by each loader; after construction it holds the walk image.
   */
  private Bitmap bitmap;
  private ImageView captureImage;
  private TextView recordLabel;
  private ImageView walkImage;
  /**
   * One LayoutParams instance shared by all three children, which is what centres them all at the
   * same 45dp size.
   */
  private final RelativeLayout.LayoutParams imageParams;
  private final BubbleListener listener;

  public FloatingBubble(Context context, BubbleListener listener) {
    super(context);
    this.listener = listener;
    // dpToPx turns these dp sizes into pixels before they are used as layout sizes.
    final int innerSize = ViewUtils.dpToPx(45);
    final int bubbleSize = ViewUtils.dpToPx(60);

    // layout
    setLayoutParams(new ViewGroup.LayoutParams(bubbleSize, bubbleSize));
    UiUtils.setupFloatingView(this, true, -1);
    // image & label
    recordLabel = new TextView(context);
    captureImage = new ImageView(context);
    walkImage = new ImageView(context);
    imageParams = new RelativeLayout.LayoutParams(innerSize, innerSize);
    imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    setPadding(40, 40, 40, 40);
    ViewCompat.setElevation(this, 12);

    // load / style
    loadCaptureImage();

    styleLabel();

    loadWalkImage();

    // Later children draw above earlier ones, so the capture image is on top and the label at the
    // bottom.
    addView(recordLabel);
    addView(walkImage);
    addView(captureImage);
    recordLabel.setVisibility(View.GONE);
    walkImage.setVisibility(View.GONE);
  }

  private void loadCaptureImage() {
    captureImage.setLayoutParams(imageParams);
    captureImage.setPadding(3, 3, 3, 3);
    bitmap = BitmapLoader.getInstance().loadBitmap(DrawableIds.CAPTURE_IMAGE);
    if (bitmap != null) {
      captureImage.setImageBitmap(bitmap);
    } else {
      Logger.log("Failed to load capture-image.");
    }
  }

  private void styleLabel() {
    recordLabel.setLayoutParams(imageParams);
    recordLabel.setText("REC");
    recordLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    recordLabel.setTextColor(Color.WHITE);
    recordLabel.setGravity(Gravity.CENTER);
    recordLabel.setTextSize(15);

    walkImage.setPadding(35, 35, 35, 35);
    recordLabel.setFocusableInTouchMode(false);
    recordLabel.setFocusable(false);
  }

  private void loadWalkImage() {
    // Overwrites the capture bitmap reference; captureImage has already received that bitmap, so
    // only this field changes.
    bitmap = BitmapLoader.getInstance().loadBitmap(DrawableIds.WALK_IMAGE);
    if (bitmap != null) {
      walkImage.setLayoutParams(imageParams);
      walkImage.setPadding(35, 35, 35, 35);
      walkImage.setImageBitmap(bitmap);
    } else {
      Logger.log("Failed to load capture-image.");
    }
  }

  /**
   * Returning true keeps touch events away from the child views; the listener is told of the touch
   * instead.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    listener.onBubbleTouched();
    return true;
  }

  /**
   * -1 shows only the capture image; 0 hides the capture image and shows the walk image; 2 hides
   * the capture image and shows the label. Cases 0 and 2 touch only those two children, and other
   * values change nothing.
   */
  public void setFloatingBubbleState(int state) {
    switch (state) {
      case -1:
        if (captureImage != null) {
          captureImage.setVisibility(VISIBLE);
          recordLabel.setVisibility(GONE);
          walkImage.setVisibility(GONE);
        }
        break;
      case 0:
        captureImage.setVisibility(GONE);
        walkImage.setVisibility(VISIBLE);
        break;
      case 2:
        captureImage.setVisibility(GONE);
        recordLabel.setVisibility(VISIBLE);
        break;
      default:
        break;
    }
  }

  public interface BubbleListener {

    void onBubbleTouched();
  }
}
