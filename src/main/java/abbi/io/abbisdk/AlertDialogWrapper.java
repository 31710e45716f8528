package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * This class wraps a AlertDialog and creates it using the builder class.
 */
public class AlertDialogWrapper {

  private final AlertDialog.Builder builder;
  private AlertDialog dialog;
  private boolean positiveButtonAdded;

  public AlertDialogWrapper(String title) {
    this(title, null);
  }

  /**
   * Uses whichever activity is current when the wrapper is constructed, not when it is shown.
   */
  public AlertDialogWrapper(String title, String message) {
    Activity activity = ActivityTracker.getInstance().getCurrentActivity();
    builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
    builder.setTitle(title);
    builder.setMessage(message);
  }

  /**
   * Safe to call with null, and false until show() has created the dialog.
   */
  static boolean isShowing(@Nullable AlertDialogWrapper alertDialogWrapper) {
    return alertDialogWrapper != null && alertDialogWrapper.dialog != null && alertDialogWrapper.dialog.isShowing();
  }

  /**
   * Disable the positive (first) button.
   */
  public void disablePositiveButton() {
    // Only valid after show(), because dialog is null until then.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
  }

  /**
   * Sets an OnClickListener for each item in the ListView.
   *
   * @param clickListener Click listener for each item.
   * @param items         Items to be displayed in the list.
   */
  public void setItems(DialogInterface.OnClickListener clickListener, String... items) {
    builder.setItems(items, clickListener);
  }

  /**
   * Set a custom view.
   *
   * @param view custom view.
   */
  public void setCustomView(View view) {
    builder.setView(view);
  }

  /**
   * Sets a cancel/negative-button.
   *
   * @param cancelText Text of the button.
   */
  public void setNegativeButton(String cancelText) {
    builder.setNegativeButton(cancelText, null);
  }

  /**
   * Adds a button: the first one becomes the positive button, later ones the neutral button.
   *
   * @param submitText    Text of the button.
   * @param clickListener Listener for buttonClick.
   */
  public void addButton(String submitText, DialogInterface.OnClickListener clickListener) {
    if (!positiveButtonAdded) {
      positiveButtonAdded = true;
      builder.setPositiveButton(submitText, clickListener);
    } else {
      builder.setNeutralButton(submitText, clickListener);
    }
  }

  /**
   * Enable the positive (first) button.
   */
  public void enablePositiveButton() {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
  }

  /**
   * Each call builds a fresh dialog from the builder. It is not cancelable, so back or an outside
   * touch will not close it. Failures are logged and the dialog may stay unshown.
   */
  protected void show() {
    try {
      dialog = builder.create();
      dialog.setCancelable(false);
      // The list view exists only when setItems was used.
      if (dialog.getListView() != null) {
        dialog.getListView().setDivider(new ColorDrawable(Color.parseColor(ApiConstants.DIVIDER_COLOR))); // set color
        dialog.getListView().setDividerHeight(3); // set height
      }
      dialog.show();
    } catch (Exception e) {
      e.printStackTrace();
      Logger.log("Error: " + e.getMessage());
    }
  }

  /**
   * Tries to dismiss the shown dialog.
   */
  void dismiss() {
    try {
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
    } catch (Exception e) {
      Logger.log("dismiss() failed. message: %s", e.getMessage());
    }
  }
}
