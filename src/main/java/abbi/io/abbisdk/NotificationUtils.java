/*
 * Reports whether the user allows this app's notifications; a missing notification service counts
 * as not allowed.
 */
package abbi.io.abbisdk;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationUtils {

    public static boolean isPushEnabled(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager != null && manager.areNotificationsEnabled();
    }
}
