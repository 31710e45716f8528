/*
 * Drives a self-renewing heartbeat: an alarm broadcasts a fixed action to this receiver, which
 * loads stored promotion JSON into LocalNotificationManager and re-arms the alarm, or cancels it
 * when none are stored. A boolean preference shared with the background service gates scheduling,
 * and battery-low and battery-okay broadcasts flip it and cancel or restart the alarm. Every
 * PendingIntent is built from the same component, action, request code 0 and flags, so scheduling,
 * probing and cancelling all refer to one alarm.
 */
package abbi.io.abbisdk.bl.notifications;

import abbi.io.abbisdk.LocalNotificationManager;
import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.SdkConstants;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

public class ABLocalNotificationsPeriodicTaskReceiver extends BroadcastReceiver {

    /**
     * Delay from scheduling to firing in milliseconds: 45*1000 = 45000, so 45 seconds. It is
     * static and mutable, so a change affects every later restartHeartBeat.
     */
    public static long heartBeatIntervalMs = 45*1000;
    /**
     * The same flags on every lookup, so they all find one PendingIntent. One-shot: once the alarm
     * has fired, the probe no longer finds it and the heartbeat re-arms.
     */
    private static final int HEART_BEAT_FLAGS = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
    /**
     * Set by each restartHeartBeat call from System.currentTimeMillis(), or to -1 after a run
     * found no promotions.
     */
    public long lastRunTime = 0;

    /**
     * Static so it can be called without an instance; any exception is logged and swallowed.
     */
    public static void cancelHeartBeat(Context context){
        try {
            Logger.log("===ABLocalNotificationsPeriodicTaskReceiver : stop", ABLocalNotificationsPeriodicTaskReceiver.class.getName());

            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, ABLocalNotificationsPeriodicTaskReceiver.class);
            intent.setAction("abbi.io.app.PERIODIC_TASK_HEART_BEAT");
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, HEART_BEAT_FLAGS);
            alarms.cancel(alarmIntent);
            // The probe in restartHeartBeat takes a live PendingIntent for a pending alarm.
            alarmIntent.cancel();
        }catch (Exception e){
            Logger.log("===ABBI ERR Failed restartPeriodicTaskHeartBeat : "+e.getLocalizedMessage(), ABLocalNotificationsPeriodicTaskReceiver.class.getName(), Log.ERROR);
        }
    }

    /**
     * Runs for each heartbeat broadcast. A missing preference defaults to "{}", length 0, so it
     * takes the cancel branch; malformed JSON throws, is logged, and leaves no alarm armed because
     * the one-shot alarm has already fired.
     */
    private void runPeriodicTask(Context context){
        try {

            SharedPreferences settings = context.getSharedPreferences(SdkConstants.PREFS_NAME, Context.MODE_PRIVATE);
            JSONObject promotionsMap = new JSONObject(settings.getString("abbi.io.local_notifications.promotions", "{}"));
            Logger.log("===ABLocalNotificationMgr : doPeriodicTask() , data size ["+promotionsMap.length()+"]", LocalNotificationManager.class.getName());
            if(null != promotionsMap && promotionsMap.length() != 0) {
                LocalNotificationManager.getInstance(context.getApplicationContext()).setPromotions(promotionsMap);

                // The alarm that triggered this run was one-shot, so the probe in restartHeartBeat
                // finds nothing and schedules the next beat.
                restartHeartBeat(context);
            } else {
                lastRunTime = -1;
                cancelHeartBeat(context);
            }
        }catch(Exception e){
            Logger.log(e);
            Logger.log("==ERR Failed to onStartCommand.run "+e.getLocalizedMessage(), getClass().getName(), Log.ERROR);
        }

    }


    /**
     * Records lastRunTime even when nothing gets scheduled. It schedules only if the battery
     * preference is true (missing counts as true) and the FLAG_NO_CREATE probe returns null,
     * meaning no matching PendingIntent exists.
     */
    public void restartHeartBeat(Context context){
        try {
            lastRunTime = System.currentTimeMillis();
            SharedPreferences sharedPreferences = context.getSharedPreferences(SdkConstants.PREFS_NAME, Context.MODE_PRIVATE);
            boolean runHeartBeat = sharedPreferences.getBoolean("BACKGROUND_SERVICE_BATTERY_CONTROL", true);

            Intent intent = new Intent(context, ABLocalNotificationsPeriodicTaskReceiver.class);
            intent.setAction("abbi.io.app.PERIODIC_TASK_HEART_BEAT");
            boolean isAlarmUp = (PendingIntent.getBroadcast(context, 0,
                    intent,
                    PendingIntent.FLAG_NO_CREATE | HEART_BEAT_FLAGS) != null);
            Logger.log("===ABLocalNotificationMgr : restartPeriodicTaskHeartBeat() , isAlarmUp ["+isAlarmUp+"] , isBatteryOk ["+runHeartBeat+"]", LocalNotificationManager.class.getName());
            if ( (runHeartBeat) && (!isAlarmUp)) {

                AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, HEART_BEAT_FLAGS);

                // Elapsed time since boot is unaffected by wall-clock changes, and the WAKEUP type
                // wakes the device to deliver the broadcast heartBeatIntervalMs from now.
                alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + heartBeatIntervalMs,
                        alarmIntent);

                Logger.log("===ABLocalNotificationMgr : restartPeriodicTaskHeartBeat() , alarm schedule !!", LocalNotificationManager.class.getName());
            }
        }catch (Exception e){
            Logger.log("===ABBI ERR Failed restartPeriodicTaskHeartBeat : "+e.getLocalizedMessage(), ABLocalNotificationsPeriodicTaskReceiver.class.getName(), Log.ERROR);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            Logger.log("===ABLocalNotificationsPeriodicTaskReceiver : " + intent.getAction(), ABLocalNotificationsPeriodicTaskReceiver.class.getName(), Log.INFO);

            // Null or empty actions are ignored, and actions other than the three below do
            // nothing.
            if (intent.getAction() == null || "".equals(intent.getAction()))
                return;

            SharedPreferences sharedPreferences = context.getSharedPreferences(SdkConstants.PREFS_NAME, Context.MODE_PRIVATE);

            if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
                // The flag is written before cancelling, so later restartHeartBeat calls refuse to
                // schedule until battery-okay arrives or the service starts again.
                sharedPreferences.edit().putBoolean("BACKGROUND_SERVICE_BATTERY_CONTROL", false).apply();
                cancelHeartBeat(context);
            }
            else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
                // Set true first because restartHeartBeat reads this flag to decide whether to
                // schedule.
                sharedPreferences.edit().putBoolean("BACKGROUND_SERVICE_BATTERY_CONTROL", true).apply();
                restartHeartBeat(context);
            }
            else if(intent.getAction().equals("abbi.io.app.PERIODIC_TASK_HEART_BEAT")){
                runPeriodicTask(context);
            }

        }catch(Exception e){
            Logger.log("===ABBI ERR Failed restartPeriodicTaskHeartBeat : "+e.getLocalizedMessage(), ABLocalNotificationsPeriodicTaskReceiver.class.getName(), Log.ERROR);
        }
    }
}
