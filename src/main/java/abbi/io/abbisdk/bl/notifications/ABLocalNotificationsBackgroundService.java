/*
 * A sticky service that, on each start, re-enables the battery-control preference, registers the
 * application with ABBI, arms the heartbeat alarm through its receiver and builds a
 * LocalNotificationScheduler around that receiver; the periodic work itself runs in the receiver's
 * alarm chain.
 */
package abbi.io.abbisdk.bl.notifications;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.LocalNotificationScheduler;
import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.SdkConstants;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class ABLocalNotificationsBackgroundService extends Service{

    ABLocalNotificationsPeriodicTaskReceiver periodicReceiver = new ABLocalNotificationsPeriodicTaskReceiver();
    LocalNotificationScheduler scheduler;
    private final long serviceFlag = 1L;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger.log("===ABLocalNotificationsBackgroundService : onStartCommand", ABLocalNotificationsPeriodicTaskReceiver.class.getName());

        super.onStartCommand(intent, flags, startId);
        // Writing true undoes an earlier battery-low opt-out, so the restartHeartBeat call below
        // reads true; apply updates the in-memory preferences at once, so that read already sees
        // it.
        getApplicationContext().getSharedPreferences(SdkConstants.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("BACKGROUND_SERVICE_BATTERY_CONTROL", true).apply();
        ABBI.setApp(getApplication() );
        periodicReceiver.restartHeartBeat(getApplication());
        // Must follow setApp above, since the context comes from ABBI.getApp(); the scheduler is
        // replaced on every start.
        scheduler = LocalNotificationScheduler.create(ABBI.getApp().getApplicationContext(), periodicReceiver);
        return START_STICKY;
    }

}
