/*
 * Asks the user to name the current screen. onStart opens a dialog with an empty name field for
 * the current activity; "Add screen" reports the current view path as a "view" capture and ends
 * the state, while Cancel just ends it.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.DialogInterface;

public class ScreenNameState extends CaptureState {

    public ScreenNameState(CaptureHost host) {
        super(host, 1);
    }

    private void showScreenNameDialog(final Activity activity) {
        final AlertDialogWrapper dialog = new AlertDialogWrapper("Enter your screen name");
        final DialogFactory.DialogViews views = DialogFactory.createInputViews(activity, "Screen Name", null);

        dialog.setCustomView(views.getView());

        dialog.addButton("Add screen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // A null view path is replaced with a fixed placeholder text, so the report always
                // has a locator.
                String currView = ViewTracker.getInstance().setGeneralCurrViewPath(true, false);
                if (currView == null) {
                    currView = "current view was null";
                }

                // With no client context and interactable false, the payload has no client_ctx,
                // gets isInteractable "0", and gets type 1 for category "view".
                new CaptureReport(
                        views.getInput().getText()
                                .toString(), currView, "view", null, false)
                        .send(ViewTracker.getInstance().getApiClient());

                getHost().dismissDialogIfPossible(dialog);
                getHost().onStateFinished();
            }
        });
        // Sends no report and does not call dismissDialogIfPossible.
        dialog.addButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getHost().onStateFinished();
            }
        });

        getHost().showDialogIfPossible(dialog);
    }

    @Override
    public void onStart() {
        showScreenNameDialog(ActivityTracker.getInstance().getCurrentActivity());
    }
}
