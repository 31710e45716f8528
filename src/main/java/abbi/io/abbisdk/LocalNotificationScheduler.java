package abbi.io.abbisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Hands the battery low/okay broadcasts to the notification heartbeat receiver, which stops and
 * restarts the heartbeat on them. These broadcasts reach only receivers registered at run time.
 */
public class LocalNotificationScheduler {

    public static LocalNotificationScheduler create(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        context.registerReceiver(receiver, filter);
        return new LocalNotificationScheduler();
    }
}
