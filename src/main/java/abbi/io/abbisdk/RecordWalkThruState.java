/*
 * Records a walk-through as a JSON array of steps fed from three sources: mapped native touches
 * through onMappedViewTouch, a view confirmed in the capture region through onCapturedRegion, and
 * web element actions through a WebViewsManager callback. Status text changes are posted through
 * the main-thread handler. After a region capture a full-screen overlay highlights the picked
 * view; a tap inside the highlight, or the view's next touch through onTouch, removes the overlay
 * and tells the RecordingFinishedListener. The touchDown and overlayTapped flags tie overlay
 * touches to onMappedViewTouch, so the mapped touch that follows an overlay touch is not recorded.
 * When isEnabled runs with steps present, it asks for a name and sends the steps as a report.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.SimpleArrayMap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to mapped view events and, as a plain touch listener, to the one view picked through
 * region capture.
 */
public class RecordWalkThruState extends CaptureState implements TouchMapper.ViewEventListener, View.OnTouchListener
{
  /**
   * Installed on the view picked through the capture region, so its next touch removes the
   * overlay; it then gives the view back the app's own touch listener and hands it that touch.
   * Its answer is returned, so without one the view still handles that touch.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    // dismiss overlay when user touches screen, once
    View.OnTouchListener appListener = (View.OnTouchListener) v.getTag(R.id.abbi_RecordWalkThruState_appTouchListener);
    v.setOnTouchListener(appListener);
    removeTouchOverlay();
    return appListener != null && appListener.onTouch(v, event);
  }

  /**
   * The touch listener set on the view, read from the view's listener info since View has no
   * getter for it; null when it has none or it can't be read.
   */
  private static View.OnTouchListener getTouchListener(View view)
  {
    try
    {
      Field infoField = View.class.getDeclaredField("mListenerInfo");
      infoField.setAccessible(true);
      Object info = infoField.get(view);
      if (info == null)
        return null;
      Field touchField = info.getClass().getDeclaredField("mOnTouchListener");
      touchField.setAccessible(true);
      return (View.OnTouchListener) touchField.get(info);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public interface RecordingFinishedListener
  {
    void onRecordingFinished();
  }

  /**
   * Status updates are posted here so they run on the main thread whichever thread the callback
   * came from.
   */
  private final Handler mainHandler;
  private final Point screenSize;
  private final StatusOverlay statusBubble;
  /**
   * Grows for the life of this state; nothing in this class clears it.
   */
  private final JSONArray recordedSteps = new JSONArray();
  private RelativeLayout touchOverlay;
  private ViewGroup decorView;
  /**
   * Held weakly so a recorded view can still be collected; used only for an identity check against
   * the next touch.
   */
  private WeakReference lastPressedView;
  private HighlightOverlay highlight;
  /**
   * Keyed by the activity's canonical class name, so a second listener for the same activity class
   * replaces the first in the map.
   */
  private final SimpleArrayMap<String, CaptureTouchListener> viewCapturers = new SimpleArrayMap<>();
  private RecordingFinishedListener listener;

  public RecordWalkThruState(CaptureHost host, RecordingFinishedListener listener)
  {
    super(host, 2);

    this.statusBubble = new StatusOverlay(host.getAppContext());
    this.screenSize = ViewUtils.getScreenSize(getHost().getAppContext());
    this.mainHandler = new Handler(Looper.getMainLooper());
    this.lastPressedView = new WeakReference(null);
    this.listener = listener;
  }

  /**
   * Caps the label at 100 characters. Example: a 150-character button text keeps its first 100.
   */
  private String truncateText(TextView view)
  {
    String buttonText = ViewUtils.getText(view);
    if (buttonText.length() > 100)
      buttonText = buttonText.substring(0, 100);

    return buttonText;
  }

  private void showTouchOverlay(View view)
  {
    Activity activity = ActivityTracker.getInstance().getCurrentActivity();

    // Starts the new overlay with no touch seen yet.
    touchDown = false;
    overlayTapped = false;

    Logger.d("handleCaptureElement#onMappedViewTouch() json exception while trying to parse ViewToJson. error: %s");

    // highlight the current view so user knows what they picked
    int[] screenPos = new int[2];
    // The window-relative top is handed to the highlight so it lines up inside the decor view.
    view.getLocationInWindow(screenPos);
    highlight = new HighlightOverlay(activity, view);
    highlight.setWindowY(screenPos[1]);
    BackgroundDrawable highlightDrawable = new BackgroundDrawable(highlight);

    touchOverlay = new RelativeLayout(activity);
    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    touchOverlay.setLayoutParams(lp);
    ViewUtils.setBackground(touchOverlay, highlightDrawable);
    touchOverlay.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        // Any touch on the overlay marks touchDown for onMappedViewTouch to pick up.
        touchDown = true;

        if (highlight.getBounds().contains(event.getX(), event.getY()))
        {
          removeTouchOverlay();
          overlayTapped = true;
        }

        // Inside the highlight the touch is not consumed, so it can reach the views below the
        // removed overlay; outside it the overlay swallows the touch.
        return overlayTapped ? false : true;
      }
    });

    decorView = (ViewGroup) activity.getWindow().getDecorView();
    // Added to the current activity's decor view, so it covers that activity's content only.
    decorView.addView(touchOverlay);
  }

  private boolean recordViewTouch(View view, Activity activity)
  {
    try
    {
      // On JSONException the step is not added, lastPressedView is unchanged and the status text
      // stays as it was.
      recordedSteps.put(new ViewToJson(view, activity).toJson());
      lastPressedView = new WeakReference(view);

      final String finalStatusText;
      // A region capture sets pendingCapture first, so its step shows the prompt to interact
      // instead of a description; the flag is then cleared for later touches.
      if (!pendingCapture)
        finalStatusText = describeView(view);
      else
        finalStatusText = "Interact with the region to continue";

      Logger.d("onMappedViewTouch() current activity %s", activity.getClass().getSimpleName());

      pendingCapture = false;

      // update the status text from the UI thread
      mainHandler.post(
          new Runnable()
          {
            @Override
            public void run()
            {
              statusBubble.setStatusText(finalStatusText);
            }
          });
    }
    catch (JSONException ex)
    {
      Logger.log("handleCaptureElement#onMappedViewTouch() json exception while trying to parse ViewToJson. error: %s", ex.getMessage());
    }

    // Always returns false, whether or not the step was recorded.
    return false;
  }

  /**
   * A TextView gives its own text, a ViewGroup the text of its first direct TextView child, and
   * any other view falls back to its description.
   */
  private String describeView(View view)
  {
    String descriptiveText;
    if (view instanceof TextView)
    {
      descriptiveText = truncateText((TextView) view);
    }
    else if (view instanceof ViewGroup)
    {
      final ViewGroup parent = (ViewGroup) view;

      // Only direct children are checked; a TextView nested deeper is not found.
      for (int i = 0; i < parent.getChildCount(); ++i)
      {
        final View childView = parent.getChildAt(i);
        if (childView instanceof TextView)
        {
          final TextView txtChild = (TextView) childView;
          return truncateText(txtChild);
        }
      }

      descriptiveText = ViewUtils.getViewDescription(view);
    }
    else
      descriptiveText = ViewUtils.getViewDescription(view);


    return "Tapped on '" + descriptiveText + "'";
  }

  private void removeTouchOverlay()
  {
    // Called both from a tap inside the highlight and from the picked view's onTouch.
    decorView.removeView(touchOverlay);

    // update the status text from the UI thread
    mainHandler.post(
        new Runnable()
        {
          @Override
          public void run()
          {
            statusBubble.setStatusText("Recording Walk-Thru");
          }
        });

    // Reported as the end of the region step.
    listener.onRecordingFinished();
  }

  private boolean pendingCapture;
  private boolean touchDown = false;
  private boolean overlayTapped = false;

  @Override
  public void onCapturedRegion(View view, int rawX, int rawY, boolean isInteractable)
  {
    Logger.d("onActivityDestroyed() name");

    // Set before recording so recordViewTouch shows the region prompt for this step.
    pendingCapture = true;

    Activity activity = ActivityTracker.getInstance().getCurrentActivity();
    // With no activity, nothing is recorded and no overlay is shown, but the listener is still
    // told the step is finished.
    if (activity == null)
    {
      Logger.e("onMappedViewTouch() current activity returned null.");
      listener.onRecordingFinished();
      return;
    }
    recordViewTouch(view, activity);

    showTouchOverlay(view);

    // the next touch on the view removes the overlay through |onTouch|, which gives the view back
    // the app's own touch listener kept in its tag (not this state, should the view be picked again)
    View.OnTouchListener appListener = getTouchListener(view);
    if (appListener != this)
      view.setTag(R.id.abbi_RecordWalkThruState_appTouchListener, appListener);
    view.setOnTouchListener(this);
  }

  @Override
  public void onVisibilityChanged(boolean isContentVisible)
  {
    super.onVisibilityChanged(isContentVisible);
    statusBubble.setVisible(isContentVisible);
  }

  @Override
  public boolean onMappedViewTouch(View view, int rawX, int rawY, boolean isInteractable)
  {
    boolean consume = false;

    // An overlay touch came first: clear the flag and consume unless the tap was inside the
    // highlight; either way nothing is recorded.
    if (touchDown == true)
    {
      touchDown = false;
      consume = overlayTapped ? false : true;
    }
    else if (lastPressedView.get() != null && (lastPressedView.get() == view))
    {
      Logger.info("onMappedViewTouch() %s is the same view that was pressed.", "mLastViewPressed");
      consume = false;
    }
    else
    {
      Activity activity = ActivityTracker.getInstance().getCurrentActivity();

      if (activity == null)
        Logger.e("onMappedViewTouch() current activity returned null.");
      else
      {
        Logger.d("onMappedViewTouch() current activity %s", activity.getClass().getSimpleName());
        recordViewTouch(view, activity);
      }
    }

    return consume;
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // Starts the status overlay in mode 2 and the listeners that feed steps.
    statusBubble.showWithMode(2);
    registerWebListeners();
  }

  @Override
  public void onStop()
  {
    super.onStop();

    statusBubble.hide();
    // Detaches every touch listener still held in the map.
    for (int i = 0; i < viewCapturers.size(); ++i)
    {
      final CaptureTouchListener capturer = viewCapturers.valueAt(i);
      capturer.detach();
    }

    WebViewsManager.getInstance().stopPageTimer();
  }

  @Override
  public boolean isEnabled()
  {
    // Returns the base answer unchanged; the name dialog is a side effect shown only when steps
    // were recorded.
    boolean rc = super.isEnabled();

    if (recordedSteps.length() > 0)
    {
      // prompt for a name and send the recorded steps
      final AlertDialogWrapper dialog = new AlertDialogWrapper("Walk-Thru Recorded");
      final DialogFactory.DialogViews views = DialogFactory.createInputViews(getHost().getAppContext(), "Walk-Thru name", null);
      dialog.setCustomView(views.getView());
      dialog.addButton("Add", new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialogInterface, int which)
        {
          final String jsonSteps = recordedSteps.toString();
          // The report carries the typed name, the escaped JSON text of the steps, the type
          // "walkthrough" and the steps array.
          final CaptureReport reportData = new CaptureReport(views.getInput().getText().toString(), JsonEscaper.escape(jsonSteps), "walkthrough", recordedSteps, false);
          reportData.send(ViewTracker.getInstance().getApiClient());

          getHost().dismissDialogIfPossible(dialog);
          getHost().onStateFinished();
        }
      });
      dialog.addButton("Cancel", new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialogInterface, int which)
        {
          // Cancel ends the state without sending anything.
          getHost().onStateFinished();
        }
      });

      getHost().showDialogIfPossible(dialog);
      // The positive button is disabled right after showing, and the watcher below enables it only
      // while the name is non-empty.
      dialog.disablePositiveButton();

      views.getInput().addTextChangedListener(new TextWatcher()
      {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {
        }

        @Override
        public void afterTextChanged(Editable editable)
        {
          if (TextUtils.isEmpty(editable))
            dialog.disablePositiveButton();
          else
            dialog.enablePositiveButton();
        }
      });
    }

    return rc;
  }

  @Override
  public void onResume()
  {
    super.onResume();

    Logger.d("onActivityCreated()");

    registerWebListeners();
  }

  /**
   * Runs from both onStart and onResume, so each call attaches a new touch listener, which
   * replaces the one on the same window, and adds another web element callback. The current
   * activity must not be null.
   */
  void registerWebListeners()
  {
    // register a touch listener on the current activity to record clicks
    final CaptureTouchListener ctl = new CaptureTouchListener(ActivityTracker.getInstance().getCurrentActivity(), R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch, screenSize, this);
    ctl.attach();
    // Stores the listener under its activity's class name so onStop can detach it.
    viewCapturers.put(ctl.getActivityReference().get().getClass().getCanonicalName(), ctl);

    // add a web view listener to save steps made inside of web views
    WebViewsManager.getInstance().addListener(new ElementFinder.ElementCallback()
    {
      @Override
      public void onElement(WebView webView, String elementDesc, String actionName, final String label)
      {
        try
        {
          // A web view whose context is not an Activity fails this cast, and the catch below drops
          // the step.
          final JSONObject stepJson = new ViewToJson(webView, (Activity) webView.getContext(), elementDesc, actionName, label).toJson();

          // A web step equal to the last one is skipped.
          if (recordedSteps != null && recordedSteps.length() > 0)
          {
            String lastStep = recordedSteps.get(recordedSteps.length() - 1).toString();
            String newStep = stepJson.toString();
            if (!lastStep.equals(newStep))
              recordedSteps.put(stepJson);
          }
          else
            recordedSteps.put(stepJson);

          // update the status text from the UI thread
          mainHandler.post(
              new Runnable()
              {
                @Override
                public void run()
                {
                  // The status shows the label even when the step was skipped as a repeat.
                  statusBubble.setStatusText(label);
                }
              });
        }
        catch (Exception ex)
        {
          Logger.log("error: %s", ex.getMessage());
        }
      }
    });

    // Page sampling starts here and is stopped through the page timer in onStop.
    WebViewsManager.getInstance().startPageSampling();
  }
}
