/*
 * Captures one UI element and asks the user to name it. The constructor grabs the current
 * activity, builds a touch listener that calls back into this state, and registers a
 * WebViewsManager callback for web elements. onStart shows the status overlay and attaches the
 * touch listener; a touched native view is turned into JSON and a naming dialog opens. "Add" sends
 * a CaptureReport with category "element", and either button ends the state through the host.
 * onStop hides the overlay, detaches the touch listener and stops the page timer.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class ElementCaptureState extends CaptureState implements TouchMapper.ViewEventListener{

    /**
     * Notified after the native-view dialog closes through either button.
     */
    private RecordWalkThruState.RecordingFinishedListener listener;
    private final StatusOverlay overlay;
    private final CaptureTouchListener touchListener;
    /**
     * The activity is held weakly; if it has been collected, get() returns null and the dialog
     * code inside the try blocks throws, which is only logged.
     */
    private WeakReference<Activity> activityRef;

    public ElementCaptureState(CaptureHost host, RecordWalkThruState.RecordingFinishedListener listener) {
        super(host, 0);
        this.listener = listener;
        this.overlay = new StatusOverlay(host.getAppContext());
        // The activity is taken once, at construction, so touches and dialogs stay bound to that
        // activity even after the user moves to another screen.
        activityRef = new WeakReference<>(ActivityTracker.getInstance().getCurrentActivity());
        // This state is passed in as the view-event listener, so mapped touches come back through
        // onMappedViewTouch.
        this.touchListener = new CaptureTouchListener(activityRef.get(), R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch, ViewUtils.getScreenSize(getHost().getAppContext()), this);
        // Running from the constructor means the web callback and page sampling are live before
        // onStart is called.
        registerWebViewListener();
    }

    /**
     * Regions captured by other means take the same path as a touch; the boolean result is
     * dropped.
     */
    @Override
    public void onCapturedRegion(View view, int x, int y, boolean isInteractable) {
        Logger.debug("onCapturedRegion() method call");
        onMappedViewTouch(view, x, y, isInteractable);
    }

    @Override
    public void onVisibilityChanged(boolean isContentVisible) {
        super.onVisibilityChanged(isContentVisible);
        // The overlay is shown only while the app content is visible.
        overlay.setVisible(isContentVisible);
    }

    /**
     * Returns false only for a WebView, which is not turned into JSON here because web elements
     * arrive through the WebViewsManager callback. Every other view returns true, even when
     * building the dialog throws.
     */
    @Override
    public boolean onMappedViewTouch(View v, int x, int y, final boolean isInteractable) {
        try {

            // A view that is not interactable is still captured; the flag only adds a warning and
            // goes into the report.
            if (!isInteractable) Logger.warn(ViewUtils.getViewName(v) + " is not clickable");

            /*
            WEBVIEW SUPPORT
             */

            if (v instanceof WebView) {
                Logger.debug("webview mapped. x-y: %s", x + "-" + y);
                return false;
            }
             /*
            ANDROID VIEW
             */

            final String json = new ViewToJson(v, activityRef.get()).toJson().toString();
            Logger.debug("json2view mapped. json: %s", json);

            // The same JSON is sent twice: escaped as the locator value and unescaped as
            // client_ctx.
            final AlertDialogWrapper dialog = new AlertDialogWrapper("Element Captured", "Edit the element name");
            // The name field is filled in ahead of time with the view's own name.
            final DialogFactory.DialogViews views = DialogFactory.createInputViews(activityRef.get().getApplicationContext(), "Element name", ViewUtils.getViewName(v));
            dialog.setCustomView(views.getView());

            // The report takes the input text as it is at click time, then the dialog is
            // dismissed, the state ends and the recording listener is told.
            dialog.addButton("Add", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    new CaptureReport(
                            views.getInput().getText()
                                    .toString(), JsonEscaper.escape(json), "element", json, isInteractable)
                            .send(ViewTracker.getInstance().getApiClient());
                    getHost().dismissDialogIfPossible(dialog);
                    getHost().onStateFinished();
                    listener.onRecordingFinished();
                }
            });

            // Cancel sends nothing and does not call dismissDialogIfPossible; it only ends the
            // state and tells the listener.
            dialog.addButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getHost().onStateFinished();
                    listener.onRecordingFinished();
                }
            });

            // The watcher is added after the dialog is shown, so the Add button only tracks the
            // text once the user edits it.
            getHost().showDialogIfPossible(dialog);

            views.getInput().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Clearing the name disables Add, so an empty name cannot be submitted after
                    // an edit.
                    if (TextUtils.isEmpty(s)) {
                        dialog.disablePositiveButton();
                    } else {
                        dialog.enablePositiveButton();
                    }
                }
            });
        } catch (Exception e) {
            Logger.warn("handleCaptureElement#onMappedViewTouch() exception while trying to create element. error: %s", e.getMessage());
        }
        // True means the touch was handled here, whether or not the dialog opened.
        return true;
    }

    /**
     * Overlay and touch listener are switched on here and switched off together in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        overlay.showWithMode(0);
        touchListener.attach();
    }

    /**
     * Page sampling is started in the constructor but its timer is only stopped here.
     */
    @Override
    public void onStop() {
        super.onStop();

        overlay.hide();
        touchListener.detach();
        WebViewsManager.getInstance().stopPageTimer();
    }

    /**
     * Each new instance calls addListener again and restarts page sampling on the shared
     * WebViewsManager.
     */
    void registerWebViewListener(){
        // Web elements are always reported with isInteractable false, and the label prefills
        // the name.
        WebViewsManager.getInstance().addListener(new ElementFinder.ElementCallback() {
            @Override
            public void onElement(final WebView wv, final String json, String actionName, String label) {
                try {
                    final AlertDialogWrapper dialog = new AlertDialogWrapper("Element Captured", "Edit the element name");
                    // The web element's label fills the name field.
                    final DialogFactory.DialogViews views = DialogFactory.createInputViews(activityRef.get().getApplicationContext(), "Element name", label);
                    dialog.setCustomView(views.getView());

                    // Unlike the native-view dialog, neither button here calls
                    // listener.onRecordingFinished.
                    dialog.addButton("Add", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            new CaptureReport(
                                    views.getInput().getText()
                                            .toString(), JsonEscaper.escape(json), "element", json, false)
                                    .send(ViewTracker.getInstance().getApiClient());
                            getHost().dismissDialogIfPossible(dialog);
                            getHost().onStateFinished();
                        }
                    });

                    // Ends the state without sending a report.
                    dialog.addButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getHost().onStateFinished();
                        }
                    });

                    getHost().showDialogIfPossible(dialog);

                    views.getInput().addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (TextUtils.isEmpty(s)) {
                                dialog.disablePositiveButton();
                            } else {
                                dialog.enablePositiveButton();
                            }
                        }
                    });
                } catch (Exception e) {
                    Logger.warn("error: %s", e.getMessage());
                }
            }
        });

        // Started after the listener is added, so the callback is already in place for the first
        // sample.
        WebViewsManager.getInstance().startPageSampling();
    }


}
