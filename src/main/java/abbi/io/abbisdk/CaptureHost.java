/*
 * Lets a capture state reach the app context, show or dismiss dialogs, and signal that it is done.
 */
package abbi.io.abbisdk;

import android.content.Context;

public interface CaptureHost {
    Context getAppContext();

    boolean dismissDialogIfPossible(AlertDialogWrapper dialog);

    boolean showDialogIfPossible(AlertDialogWrapper dialog);

    void onStateFinished();
}
