package abbi.io.abbisdk;

public class DialogManager {

  private AlertDialogWrapper currentDialog;

  /**
   * Dismiss current dialog immediately
   *
   * @return true, if current dialog was showing and got dismissed
   */
  public boolean dismissCurrent() {
    boolean showing = AlertDialogWrapper.isShowing(currentDialog);
    if (showing) {
      currentDialog.dismiss();
    }
    return showing;
  }

  /**
   * Show dialog, will dismiss current dialog
   *
   * @return true, if there was no current dialog
   */
  public boolean showDialog(AlertDialogWrapper dialog) {
    // Any tracked dialog is dismissed first. The result is false whenever one was tracked, even if
    // it was no longer showing.
    boolean dismissed = true;
    if (currentDialog != null) {
      currentDialog.dismiss();
      dismissed = false;
    }
    dialog.show();
    this.currentDialog = dialog;
    return dismissed;
  }

  /**
   * Only dismisses when the given dialog is the tracked one, and the reference is kept after
   * dismissal.
   */
  public boolean dismissIfCurrent(AlertDialogWrapper dialog) {
    boolean dismissed = false;
    if (currentDialog == dialog) {
      dismissed = AlertDialogWrapper.isShowing(currentDialog);
      if (dismissed) {
        currentDialog.dismiss();
      }
    }
    return dismissed;
  }
}
