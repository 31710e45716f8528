/*
 * Runs a floating capture control drawn in three system overlay windows: a full-screen layer that
 * holds the highlight box, a full-screen crop layer that takes touches, and a draggable row
 * holding the region panel, record button, spacer and bubble. Touches on the row go through
 * onTouch to handleBubbleTouch, which drags the window and, on a tap, acts on the bubbleTouched
 * and regionRequested flags that the bubble and record button callbacks set. While the layers
 * show, touches on the crop layer make a TargetViewFinder pick the view under the finger and place
 * a highlight over it, and confirm hands that view to the region listener. regionActive blocks
 * further bubble and button taps until dismiss, onRecordingFinished or setRegionActive clears it;
 * attach puts the windows up and detach takes them down.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;

import java.lang.ref.WeakReference;

/**
 * Acts as its own listener for the bubble, the record button, touches on the row and the end of a
 * recording step, so all of those callbacks land on the shared fields below.
 */
public class CaptureBubbleController implements RecordWalkThruState.RecordingFinishedListener, FloatingBubble.BubbleListener, RecordButton.RecordListener, View.OnTouchListener
{
  /**
   * Seventy dp converted to pixels, used for the bubble's size, the record button's height and the
   * region panel's sizes; at a density of 2 it is 140.
   */
  public static int bubbleSize = ViewUtils.dpToPx(70);

  /**
   * Called by confirm with the picked view, the adjusted position kept in capturedX and capturedY,
   * and isInteractable set to false.
   */
  public interface CaptureRegionListener
  {
    void onCaptureRegionViewTouch(View view, int x, int y, boolean isInteractable);
  }

  /**
   * Fired by a tap on the bubble only while no region is active.
   */
  public interface CaptureBubbleListener
  {
    void onCaptureBubbleClicked();
  }

  private LinearLayout bubbleLayout;
  private FrameLayout rootLayer;
  private WindowManager windowManager;
  private WindowManager.LayoutParams bubbleParams;
  /**
   * Kept from the constructor so attach can add the touch layer with it.
   */
  private final WindowManager.LayoutParams regionParams;
  private final WindowManager.LayoutParams rootParams;
  private FloatingBubble bubble;
  private RecordButton recordButton;
  private FrameLayout regionFrame;
  private RelativeLayout regionContainer;
  private final CaptureRegionListener regionListener;
  private final CaptureBubbleListener bubbleListener;
  /**
   * The window and finger positions at ACTION_DOWN, which MOVE offsets from and UP compares
   * against.
   */
  private float downWindowX;
  private float downWindowY;
  private float downRawX;
  private float downRawY;
  private float downLocalX;
  private float downLocalY;
  private long pressTime;
  /**
   * Set by the button and bubble callbacks and cleared on the next UP, tap or not.
   */
  private boolean regionRequested = false;
  private boolean bubbleTouched = false;
  /**
   * True from the moment the region panel opens until dismiss, onRecordingFinished or
   * setRegionActive(false).
   */
  private boolean regionActive;
  private CropOverlayView touchLayer;
  /**
   * Replaced by a new view each time setLayersVisibility makes the layers visible.
   */
  private View highlightView;
  private ImageButton dismissButton;
  private ImageButton confirmButton;
  private View capturedView;
  private Context context;
  /**
   * Created only by setLayersVisibility(View.VISIBLE), which must run before any region touch or
   * confirm uses it.
   */
  private TargetViewFinder regionFinder;
  /**
   * The captured view's screen position with the status bar height taken off, passed on by
   * confirm.
   */
  private int capturedX;
  private int capturedY;

  /**
   * Also stores the panel in regionContainer, so the tap and confirm handlers can show and hide it
   * later.
   */
  @NonNull
  private FrameLayout createRegionLayer(Context context)
  {
    FrameLayout regionLayer = new FrameLayout(context);
    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    p.addRule(RelativeLayout.LEFT_OF, R.id.abbi_bubble_space_view);
    regionLayer.setLayoutParams(p);

    regionContainer = createRegionPanel(context);
    regionLayer.addView(regionContainer);

    return regionLayer;
  }

  /**
   * Asks the finder for the view under the crop layer and fits the highlight over it. Example: a
   * 200x100 view at screen (30, 300) with a 75px status bar gives the rectangle (30, 225, 230,
   * 325).
   */
  private void updateCapturedRect(Rect capturedRect)
  {
    capturedView = regionFinder.findView();

    if (capturedView != null)
    {
      Logger.d("captured view");
      int[] screenPos = new int[2];
      capturedView.getLocationOnScreen(screenPos);
      capturedX = screenPos[0];
      capturedY = screenPos[1];
      int statusBarH = ViewUtils.getStatusBarHeight(context);
      // The highlight lives in rootLayer, so its top is moved up by the status bar height to line
      // up with the view.
      capturedY -= statusBarH;
      capturedRect.set(capturedX, capturedY, capturedX + capturedView.getWidth(), capturedY + capturedView.getHeight());
      // The highlight is laid out by hand at the computed bounds instead of through layout params.
      highlightView.layout(capturedX, capturedY, capturedX + capturedView.getWidth(), capturedY + capturedView.getHeight());
      // Stronger tint while the finger is down; ACTION_UP lowers it to 40.
      highlightView.setBackgroundColor(Color.argb(80, 0, 0, 1));
      // Added only when not showing, so repeated MOVE events move the same view instead of adding
      // it again.
      if (!highlightView.isShown())
      {
        rootLayer.addView(highlightView);
      }
    }
    else
    {
      // Nothing under the finger, so no highlight stays on screen.
      rootLayer.removeView(highlightView);
    }
  }

  /**
   * A drag moves the bubble window by the finger's raw offset. On UP it counts as a tap only if
   * the finger moved under 20px, isTap accepts the press time, and the window stayed within 20px
   * of its start. The tap then acts on the flags set by onBubbleTouched or onButtonTouched; any
   * non-tap clears both flags.
   */
  private void handleBubbleTouch(View view, MotionEvent event)
  {
    switch (event.getAction())
    {
      case MotionEvent.ACTION_DOWN:
        {
          downWindowX = bubbleParams.x;
          downWindowY = bubbleParams.y;
          downRawX = event.getRawX();
          downRawY = event.getRawY();
          pressTime = System.currentTimeMillis();
          downLocalX = event.getX();
          downLocalY = event.getY();
        }
        break;
      case MotionEvent.ACTION_MOVE:
        {
          // New position is the start position plus the finger's raw travel. Example: window at
          // (100, 300), finger down at raw (500, 800) and now at (530, 760) gives (130, 260).
          bubbleParams.x = (int) (downWindowX + (event.getRawX() - downRawX));
          bubbleParams.y = (int) (downWindowY + (event.getRawY() - downRawY));
          windowManager.updateViewLayout(bubbleLayout, bubbleParams);
        }
        break;
      case MotionEvent.ACTION_UP:
        // A tap needs all three: a short local movement, a press time that isTap accepts, and a
        // window that ended up near where it started.
        if (
                ViewUtils.distance(downLocalX, downLocalY, event) < 20
              && ViewUtils.isTap(pressTime)
              && isAlmostEqual(bubbleParams.x, downWindowX)
              && isAlmostEqual(bubbleParams.y, downWindowY)
        )
        {
          if (bubbleTouched)
          {
            // While a region is active the bubble tap does nothing but clear its flag.
            if (!regionActive)
            {
              bubbleListener.onCaptureBubbleClicked();
              setLayersVisibility(View.GONE);
              recordButton.setIsEnabled(false);
            }
            bubbleTouched = false;
          }
          else if (regionRequested)
          {
            if (!regionActive)
            {
              // The record button toggles: enabled turns it off and hides the frame, panel and
              // layers; disabled turns it on and opens the panel with a reset crop layer, after
              // which regionActive makes further taps do nothing until it is cleared.
              if (recordButton.isEnabled())
              {
                recordButton.setIsEnabled(false);
                // Hiding regionFrame here keeps the panel area gone until setCaptureEnabled(true)
                // shows it again.
                regionFrame.setVisibility(View.GONE);
                regionContainer.setVisibility(View.GONE);
                setLayersVisibility(View.GONE);
              }
              else
              {
                recordButton.setIsEnabled(true);
                regionContainer.setVisibility(View.VISIBLE);
                touchLayer.reset();
                setLayersVisibility(View.VISIBLE);
                regionActive = true;
              }
            }
            regionRequested = false;
          }
        }
        else
        {
          bubbleTouched = false;
          regionRequested = false;
        }
        break;
    }
  }

  /**
   * True when a and b differ by less than 20. Example: 100 and 115 pass; 100 and 120 fail both
   * range checks and are not equal, so false.
   */
  private static boolean isAlmostEqual(int a, float b)
  {
    if (a + 20 > b && b > a - 20)
    {
      return true;
    }
    if (b + 20 > a && a > b - 20)
    {
      return true;
    }
    return a == b;
  }

  @NonNull
  private LinearLayout createBubbleLayout(Context context)
  {
    // Children are added region frame, record button, spacer, bubble, so with left-to-right layout
    // the bubble ends up rightmost.
    bubble = createBubble(context);
    bubble.setOnTouchListener(this);

    regionFrame = createRegionLayer(context);

    recordButton = createRecordButton(context);

    Space space = createSpacer(context);

    LinearLayout layout = createRootLayout(context);
    layout.addView(regionFrame);
    layout.addView(recordButton);
    layout.addView(space);
    layout.addView(bubble);
    // The region frame starts hidden; setCaptureEnabled(true) shows it.
    regionFrame.setVisibility(View.GONE);
    return layout;
  }

  private void handleRegionTouch(View view, MotionEvent event)
  {
    // The rectangle is refilled on each event and only lives for this call.
    Rect capturedRect = new Rect(0, 0, 0, 0);
    switch (event.getAction())
    {
      case MotionEvent.ACTION_DOWN:
        // The old highlight is taken off before searching, so a found view gets the highlight
        // added again at its new place.
        rootLayer.removeView(highlightView);
        updateCapturedRect(capturedRect);
        break;
      case MotionEvent.ACTION_UP:
        // On release the highlight stays but with a lighter tint.
        highlightView.setBackgroundColor(Color.argb(40, 0, 0, 1));
        break;
      case MotionEvent.ACTION_MOVE:
        updateCapturedRect(capturedRect);
        break;
    }
  }

  @NonNull
  private LinearLayout createRootLayout(Context context)
  {
    LinearLayout root = new LinearLayout(context);
    // Touches on the row's own area, not just the bubble, also reach handleBubbleTouch, so the row
    // can be dragged from either.
    root.setOnTouchListener(this);
    root.setClipToPadding(false);
    // Clipping is off so the region panel, shifted right by its translation, can draw past its
    // parent's bounds.
    root.setClipChildren(false);
    root.setPadding(50, 50, 50, 50);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
    {
      // Forced left-to-right so the child order, and the bubble's place at the right end, holds
      // under right-to-left locales.
      root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      root.setClipToOutline(false);
    }
    root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    return root;
  }

  /**
   * Shows or hides the highlight and crop layers together. Each VISIBLE call drops the old
   * highlight and makes a fresh finder and highlight view, so no earlier pick carries over; GONE
   * and INVISIBLE leave them as they are.
   */
  public void setLayersVisibility(int visible)
  {
    touchLayer.setVisibility(visible);
    rootLayer.setVisibility(visible);
    if (visible == View.VISIBLE)
    {
      rootLayer.removeView(highlightView);
      regionFinder = new TargetViewFinder(touchLayer);
      highlightView = new View(context);
    }
  }

  @NonNull
  private Space createSpacer(Context context)
  {
    Space space = new Space(context);
    space.setId(R.id.abbi_bubble_space_view);
    // A fixed 40x40 pixel gap between the record button and the bubble.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(40, 40);
    params.addRule(RelativeLayout.LEFT_OF, R.id.abbi_bubble_view);
    space.setLayoutParams(params);
    return space;
  }

  @NonNull
  private RecordButton createRecordButton(Context context)
  {
    recordButton = new RecordButton(context, this);
    recordButton.setId(R.id.abbi_capture_region_view);
    // Hidden until setCaptureEnabled(true).
    recordButton.setVisibility(View.GONE);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, bubbleSize);
    params.addRule(RelativeLayout.LEFT_OF, R.id.abbi_bubble_space_view);

    recordButton.setLayoutParams(params);
    return recordButton;
  }

  @NonNull
  private FloatingBubble createBubble(Context context)
  {
    bubble = new FloatingBubble(context, this);
    bubble.setId(R.id.abbi_bubble_view);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bubbleSize, bubbleSize);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    bubble.setLayoutParams(params);
    return bubble;
  }

  /**
   * Closes the region step without a pick: layers hidden, crop layer reset, panel hidden, record
   * button off and regionActive cleared, so bubble taps work again.
   */
  private void onDismissRegionClicked()
  {
    Logger.d("Capture region dismiss button clicked");
    setLayersVisibility(View.GONE);
    touchLayer.reset();
    regionContainer.setVisibility(View.GONE);
    recordButton.setIsEnabled(false);

    regionActive = false;
  }

  /**
   * Never reassigned in this class, so the panel always takes the start padding of 40.
   */
  private int layoutMode = 0;

  @NonNull
  private RelativeLayout createRegionPanel(Context context)
  {
    RelativeLayout container = new RelativeLayout(context);
    container.setId(R.id.abbi_capture_region_view);
    container.setClipToPadding(false);
    container.setClickable(false);
    container.setFocusable(false);
    container.setPadding(0, 40, 50, 40);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, bubbleSize);
    // Shifts the panel right toward the bubble. Example: with bubbleSize 140 it moves 80px.
    container.setTranslationX(bubbleSize - 60);
    container.setLayoutParams(params);

    LinearLayout optionsLayout = new LinearLayout(context);
    optionsLayout.setOrientation(LinearLayout.HORIZONTAL);
    // Elevation lifts the rounded white pill holding the confirm and dismiss buttons.
    ViewCompat.setElevation(optionsLayout, 12);
    GradientDrawable drawable = new GradientDrawable();
    drawable.setCornerRadius(100);
    drawable.setColor(context.getResources().getColor(android.R.color.white));
    ViewUtils.setBackground(optionsLayout, drawable);
    RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, bubbleSize - 70);
    optionsLayout.setLayoutParams(innerParams);
    // The rule is added after setLayoutParams, which still applies because the same params object
    // is held by the view.
    innerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    optionsLayout.setGravity(Gravity.CENTER);

    if (layoutMode == 0)
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
      {
        optionsLayout.setPaddingRelative(40, 0, bubbleSize - 50, 0);
      }
      else
      {
        optionsLayout.setPadding(40, 0, bubbleSize - 50, 0);
      }
    }
    else
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
      {
        optionsLayout.setPaddingRelative(120, 0, bubbleSize - 50, 0);
      }
      else
      {
        optionsLayout.setPadding(120, 0, bubbleSize - 50, 0);
      }
    }

    // Both buttons share this one params object.
    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(bubbleSize - 80, bubbleSize - 60);
    buttonParams.gravity = Gravity.CENTER_VERTICAL;

    confirmButton = new ImageButton(context);
    Bitmap confirmIcon = BitmapLoader.getInstance().loadBitmap(DrawableIds.CONFIRM_ICON);
    confirmButton.setImageBitmap(confirmIcon);
    confirmButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
    confirmButton.setLayoutParams(buttonParams);
    confirmButton.setBackgroundResource(0);
    confirmButton.setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View v)
      {
        onConfirmRegionClicked();
      }
    });

    dismissButton = new ImageButton(context);
    Bitmap dismissIcon = BitmapLoader.getInstance().loadBitmap(DrawableIds.DISMISS_ICON);
    dismissButton.setImageBitmap(dismissIcon);
    dismissButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
    dismissButton.setLayoutParams(buttonParams);
    dismissButton.setBackgroundResource(0);
    dismissButton.setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View v)
      {
        onDismissRegionClicked();
      }
    });

    optionsLayout.addView(confirmButton);
    optionsLayout.addView(dismissButton);

    container.addView(optionsLayout);
    container.setGravity(Gravity.RIGHT);
    return container;
  }

  /**
   * Needs a view under the crop layer. With one, the layers are made invisible, the panel closes
   * and regionActive stays true while the listener handles the view; without one, only the crop
   * layer flashes and nothing else changes.
   */
  private void onConfirmRegionClicked()
  {
    Logger.d("Capture region confirm button clicked");
    capturedView = regionFinder.findView();
    if (capturedView != null)
    {
      // INVISIBLE rather than VISIBLE, so setLayersVisibility keeps the current finder and
      // highlight.
      setLayersVisibility(View.INVISIBLE);
      regionContainer.setVisibility(View.GONE);
      recordButton.setIsEnabled(false);
      regionActive = true;
      regionListener.onCaptureRegionViewTouch(capturedView, capturedX, capturedY, false);
      touchLayer.reset();
    }
    else
    {
      touchLayer.flashHighlight();
    }
  }

  @NonNull
  private CropOverlayView createTouchLayer(Context context)
  {
    CropOverlayView touchLayer = new CropOverlayView(context);
    touchLayer.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        handleRegionTouch(v, event);
        // Returning false leaves the touch unconsumed, so the crop layer can still handle it
        // itself.
        return false;
      }
    });
    return touchLayer;
  }

  /**
   * Holds the application context weakly; only the window manager lookup uses it.
   */
  private final WeakReference<Context> appContextRef;

  @Override
  public void onRecordingFinished()
  {
    Logger.d("Capture onCaptureRegionStepFinished");
    // Ends the blocking of bubble and button taps that confirm left in place.
    regionActive = false;
  }

  public CaptureBubbleController(Context context, CaptureBubbleListener bubbleListener, CaptureRegionListener regionListener)
  {
    this.appContextRef = new WeakReference<>(context.getApplicationContext());
    this.bubbleListener = bubbleListener;
    this.regionListener = regionListener;
    regionActive = false;
    this.context = context;

    // overlay window that holds the highlight of the captured view
    WindowManager.LayoutParams rootLayerParams = new WindowManager.LayoutParams();
    rootLayerParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    rootLayerParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    // All three windows are toast-type overlays that never take focus, so key input stays with the
    // app underneath.
    rootLayerParams.type = WindowManager.LayoutParams.TYPE_TOAST;
    rootLayerParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    rootLayerParams.format = PixelFormat.TRANSLUCENT;
    rootLayerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    rootLayerParams.x = 0;
    rootLayerParams.y = 0;
    rootLayer = new FrameLayout(context);

    // popup of bubble button
    WindowManager.LayoutParams buttonParams = new WindowManager.LayoutParams();
    buttonParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
    buttonParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    buttonParams.type = WindowManager.LayoutParams.TYPE_TOAST;
    buttonParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    buttonParams.format = PixelFormat.TRANSLUCENT;
    buttonParams.gravity = Gravity.TOP;

    // full screen window for the touch layer
    WindowManager.LayoutParams regionParams = new WindowManager.LayoutParams();
    regionParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    regionParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    regionParams.type = WindowManager.LayoutParams.TYPE_TOAST;
    regionParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    regionParams.format = PixelFormat.TRANSLUCENT;

    touchLayer = createTouchLayer(context);

    bubbleLayout = createBubbleLayout(context);

    // The window manager comes from the application context, while views are built from the
    // context passed in.
    windowManager = (WindowManager) appContextRef.get().getSystemService(Context.WINDOW_SERVICE);

    bubbleParams = buttonParams;
    this.regionParams = regionParams;
    this.rootParams = rootLayerParams;
  }

  /**
   * The row is added last, after the highlight and crop layers, which start hidden. Attachment is
   * judged by the row alone, so a row that failed to attach lets a later call add all three again.
   */
  public void attach(int captureMode)
  {
    try
    {
      if (!ViewUtils.isAttachedToWindow(bubbleLayout))
      {
        Logger.log("create() layout attached to window");
        windowManager.addView(rootLayer, rootParams);
        windowManager.addView(touchLayer, regionParams);
        windowManager.addView(bubbleLayout, bubbleParams);
        rootLayer.setVisibility(View.GONE);
        touchLayer.setVisibility(View.GONE);
      }
      else
        Logger.log("create() layout is already attached to window");
    }
    catch (Exception ex)
    {
      Logger.log("create() adding capture popup view failed: %s", ex.getMessage());
      // detach looks at the row only, so layers added before the failure are taken off here
      if (rootLayer.getParent() != null)
        windowManager.removeView(rootLayer);
      if (touchLayer.getParent() != null)
        windowManager.removeView(touchLayer);
    }
  }

  /**
   * Shows or hides the region frame and record button together; the confirm and dismiss panel is
   * always hidden here and only opens through a record button tap.
   */
  public void setCaptureEnabled(boolean enabled)
  {
    regionFrame.setVisibility(enabled ? View.VISIBLE : View.GONE);
    recordButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    regionContainer.setVisibility(View.GONE);
  }

  /**
   * Removes all three windows, but only when the row is attached.
   */
  public void detach()
  {
    if(ViewUtils.isAttachedToWindow(bubbleLayout))
    {
      Logger.d("Capture button removed");
      windowManager.removeView(bubbleLayout);
      windowManager.removeView(rootLayer);
      windowManager.removeView(touchLayer);
    }
  }

  /**
   * Only stored; nothing in this class reads it.
   */
  private int captureMode;

  public void setCaptureMode(int captureMode)
  {
    this.captureMode = captureMode;
  }

  /**
   * Hiding also hides the layers, but showing brings back only the row; the layers return through
   * a later setLayersVisibility call.
   */
  public void setBubbleHidden(boolean hidden)
  {
    if (hidden)
    {
      Logger.d("Capture button hidden");
      bubbleLayout.setVisibility(View.GONE);
      setLayersVisibility(View.GONE);
    }
    else
      bubbleLayout.setVisibility(View.VISIBLE);
  }

  public FloatingBubble getBubbleView()
  {
    return bubble;
  }

  public void setRegionActive(boolean active)
  {
    regionActive = active;
  }

  @Override
  public void onBubbleTouched()
  {
    // Read and cleared by handleBubbleTouch on the following ACTION_UP.
    bubbleTouched = true;
  }

  @Override
  public void onButtonTouched()
  {
    Logger.d("Capture region button clicked");
    // Read and cleared by handleBubbleTouch on the following ACTION_UP.
    regionRequested = true;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    // Make all touch events drag the layout
    handleBubbleTouch(v, event);
    // Returning false lets the bubble and the row still run their own touch handling.
    return false;
  }
}
