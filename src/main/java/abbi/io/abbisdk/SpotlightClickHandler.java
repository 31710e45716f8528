package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class SpotlightClickHandler extends ClickHandler implements View.OnTouchListener {

    private final PlaybackTargets target;
    /**
     * When true, touches outside the target on a non-promotion view are swallowed instead of
     * reaching the app.
     */
    private final boolean dismissOnBackwardsAction;

    private final ViewTracker viewTracker;
    private final RealtimeManager rtManager;

    protected SpotlightClickHandler(PromotionKey.Callback origin, CtaPojo actionContext, PlaybackTargets target, boolean dismissOnBackwardsAction) {
        super(origin, actionContext);
        this.viewTracker = ViewTracker.getInstance();
        this.rtManager = RealtimeManager.getInstance();
        this.target = target;
        this.dismissOnBackwardsAction = dismissOnBackwardsAction;
    }

    private void dismissSpotlight() {
        // Reports the dismissal as a click with a fixed action code, then sends the step event.
        CtaPojo ctaPojo = new CtaPojo(getActionContext().getId(), "DISMISS_602", getActionContext().getPromotionId(), this.origin);
        viewTracker.sendPromotionClick(ctaPojo);
        viewTracker.sendStepEvent(target, true, this.origin);
    }

    private boolean isPromotionView(String className) {
        // Compares simple class names, so any class with one of these names also matches.
        return className.equals(WalkthroughView.class.getSimpleName()) || className.equals(SurveyView.class.getSimpleName())
                || className.equals(TooltipView.class.getSimpleName());
    }

    @Override
    void bind(View view) {
        view.setOnTouchListener(this);
    }

    /**
     * Returns whether the touch was consumed.
     */
    protected boolean handleTouch(View view, MotionEvent motionEvent) {
        if (target.getViewContext().getBounds().contains(motionEvent.getX(), motionEvent.getY())
                || getActionContext().getAction().startsWith("abbi://wt/")) {
            if (!(target.getViewContext().getView() instanceof EditText)) {

                // CLOSE makes handleClick skip every navigation branch, so it only broadcasts,
                // clears the mode and dismisses.
                getActionContext().setAction("CLOSE");
                dismiss(true);
                viewTracker.sendStepEvent(target, true, this.origin);
                if(target.isRealtime()){
                    viewTracker.sendPromotionClick(getActionContext());
                    rtManager.recordClick(getActionContext());
                }
                // Returning false leaves the touch unconsumed.
                return false;
            }
            else {
                Logger.debug("Clicked on spotlight target-view, but target is EditText so stopped.");
                EditText v = (EditText) target.getViewContext().getView();
                v.requestFocus();
                Activity acv = ViewUtils.getActivityFromView(v);
                final WindowManager.LayoutParams attrs = acv.getWindow().getAttributes();
                attrs.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
                InputMethodManager lManager = (InputMethodManager) AppContextProvider.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                boolean keyboardVisible = ViewUtils.isKeyboardVisible(view.getContext());
                // SHOW_FORCED is used when the keyboard is already visible, SHOW_IMPLICIT
                // otherwise.
                if (keyboardVisible)
                    lManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                else
                    lManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                // The touch is consumed, and the step is not completed here.
                return true;
            }
        }
        else{
            if (isPromotionView(view.getClass().getSimpleName())) {
                dismiss(true);
                Bundle data = new Bundle();
                data.putLong("walkme.sdk.WALKTHROUGH_CALL_DISMISS", target.getPromotionId());
                BroadcastHub.getInstance().broadcast("walkme.sdk.WALKTHROUGH_CALL_DISMISS", data);
                dismissSpotlight();

                return true;
            } else if (dismissOnBackwardsAction) {
                Logger.warn("spotlight click on background");
                return true;
            } else {
                return false;
            }

        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            return handleTouch(view, motionEvent);
        else {
            return false;
        }
    }
}
