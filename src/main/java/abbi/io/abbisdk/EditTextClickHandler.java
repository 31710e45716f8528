/*
 * Drives a walkthrough step whose target is a text field: binding focuses the field and asks for
 * the soft keyboard, and any editor action on it completes the step. Each editor action dismisses
 * the promotion, reports the step, hides the keyboard for Done, Next or Go, and records a click
 * for realtime targets.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class EditTextClickHandler extends ClickHandler implements View.OnTouchListener, TextView.OnEditorActionListener {
    private final PlaybackTargets target;

    public EditTextClickHandler(PromotionKey.Callback origin, CtaPojo actionContext, PlaybackTargets target) {
        super(origin, actionContext);
        this.target = target;
    }

    @Override
    public void bind(View view) {
        EditText editText = (EditText) view;
        editText.requestFocus();
        editText.setOnEditorActionListener(this);
        editText.setOnTouchListener(this);
        // The field's context is cast to Activity, so a field whose context is not an Activity
        // throws ClassCastException here.
        Activity castedContext = (Activity) editText.getContext();
        android.view.Window window = castedContext.getWindow();
        final WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
        window.setAttributes(attrs);
        InputMethodManager lManager = (InputMethodManager) AppContextProvider.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        lManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // dismiss(true) runs the call to action with keepPromotion set, so DismissManager receives
        // false; this happens for every action id.
        dismiss(true);
        ViewTracker.getInstance().sendStepEvent(target, true, this.origin);
        if (ViewUtils.isKeyboardVisible(view.getContext())) {
            // Other actions, such as Search or Send, leave the keyboard as it is.
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_ACTION_GO) {
                InputMethodManager lManager = (InputMethodManager)AppContextProvider.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                lManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        if (target.isRealtime()){
            ViewTracker.getInstance().sendPromotionClick(getActionContext());
            RealtimeManager.getInstance().recordClick(getActionContext());
        }

        // Returning false lets the field's own editor-action handling still run.
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            Logger.info("onTouch doesn't work on EditTexts.");
        }
        // Touches are never consumed, so the field keeps its normal focus and cursor behaviour.
        return false;
    }
}
