/*
 * Follows a notification promotion from fetch to posted notification. The backend serves promotion
 * 31 with a title and text and promotion 32 with no content. Starting MainActivity is expected to
 * start ABLocalNotificationsBackgroundService, which the test then builds and starts itself with
 * the captured intent. Idling the main looper for 46 seconds lets auto-scheduled alarms fire.
 * After that, exactly one notification titled from 31's content must be posted and an alarm must
 * still be scheduled, and a battery-low broadcast must then leave no alarm scheduled.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import abbi.io.abbisdk.bl.notifications.ABLocalNotificationsBackgroundService;

import com.r777.rl.mobilebetting.ui.activities.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import stubs.servers.AbbiBackendStub;

/**
 * A notification promotion starts the notification service; its heartbeat alarm posts the
 * notification, and a low battery stops the heartbeat.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {

    private static AbbiBackendStub stub;

    @BeforeClass
    public static void startBackend() throws Exception {
        Path data = Files.createTempDirectory("abbi-notifications");
        // The app definition has no __ctx__, so it sets no caps or filters.
        BackendTestSupport.write(data, "apps", "{\"enabled\": true}");
        BackendTestSupport.write(data, "promotions", "{\"__ctx__\": {}, \"*\": [{\"_id\": 31, \"type\": 3, \"url\": \"promotions/31/content\"},"
                // 32's content fails, so it has no notification to post
                + "{\"_id\": 32, \"type\": 3}]}");
        BackendTestSupport.write(data, "promotions/31/content", "{\"title\": \"Odds boosted\", \"text\": \"Tonight only\"}");
        stub = BackendTestSupport.start(data);
    }

    @AfterClass
    public static void stopBackend() {
        stub.stop();
    }

    @Test
    public void heartbeatPostsTheNotificationUntilTheBatteryIsLow() throws Exception {
        BackendTestSupport.setAndroidId();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        // peek leaves the intent queued, so the getNextStartedService call that follows still
        // returns it.
        BackendTestSupport.await("service start", () -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ABLocalNotificationsBackgroundService.class.getName(), start.getComponent().getClassName());
        // With auto-schedule on, alarms set on the shadow AlarmManager fire as looper time
        // advances, which is what lets the idle below run the heartbeat.
        ShadowAlarmManager.setAutoSchedule(true);
        // Robolectric only records a started service and does not run it, so the service is built
        // here with the captured intent; startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(ABLocalNotificationsBackgroundService.class, start).create().startCommand(0, 1);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, so promotion 32, whose content has nothing to
        // post, must add none.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Odds boosted", posted.extras.getString(Notification.EXTRA_TITLE));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertNotNull(alarms.peekNextScheduledAlarm());

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        // The idle lets the broadcast receiver run before the alarm queue is checked for
        // emptiness.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
