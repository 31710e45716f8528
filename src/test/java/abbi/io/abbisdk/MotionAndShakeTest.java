/*
 * Checks two sensor paths on a device given a linear-acceleration sensor and an accelerometer.
 * SensorApp adds both sensors before the app's own onCreate, so they already exist when the SDK
 * starts with the app. Eleven identical linear readings must then yield the SLOW_WALK pace in
 * SessionInfo. Separately, ShakeDetector instances fed ten readings of alternating x at 18 and
 * -18, 40 ms apart, must report one shake per registered run and none while unregistered.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.r777.rl.mobilebetting.WebWrapperApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK, started with the app, labels the user's pace from linear-acceleration readings;
 * a shake detector reports a shake from accelerometer readings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MotionAndShakeTest.SensorApp.class)
public class MotionAndShakeTest {

    /**
     * The app on a device with both sensors.
     */
    public static class SensorApp extends WebWrapperApp {
        @Override
        public void onCreate() {
            // The sensors are added before super.onCreate() so they are present when the app's
            // startup looks for them.
            ShadowSensorManager sensors = shadowOf((SensorManager) getSystemService(Context.SENSOR_SERVICE));
            sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
            sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            super.onCreate();
        }
    }

    @Test
    public void paceIsLabelledAndShakeReported() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        Sensor linear = manager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        // Each reading has magnitude sqrt(0.03² + 0.04²) = 0.05, and eleven of them are sent with
        // no timestamp set.
        for (int i = 0; i < 11; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(linear, new float[]{0.03f, 0.04f, 0f}).build());
        }
        // The quoted form wraps the label in single quotes.
        assertEquals("'SLOW_WALK'", SessionInfo.getInstance().getQuotedUserPdr());

        AtomicInteger shakes = new AtomicInteger();
        new ShakeDetector(shakes::incrementAndGet).register(manager);
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < 10; i++) {
            // x flips between 18 and -18 on each reading while y stays at 9.8, and the timestamps
            // run 0, 40,000,000 ns and onward, so the ten readings span 360 ms.
            float x = i % 2 == 0 ? 18f : -18f;
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 9.8f, 0f}).setTimestamp(i * 40_000_000L).build());
        }
        // The whole burst of ten readings must count as exactly one shake, not one per reversal.
        assertEquals(1, shakes.get());
    }

    @Test
    public void shakeDetectorStopsAndStartsAgain() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        AtomicInteger shakes = new AtomicInteger();
        ShakeDetector detector = new ShakeDetector(shakes::incrementAndGet);
        detector.register(manager);
        // The detector is unregistered before round 0, so that round expects 0 shakes; registering
        // at the end of round 0 makes round 1 expect exactly 1.
        detector.unregister();
        for (int round = 0; round < 2; round++) {
            Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            for (int i = 0; i < 10; i++) {
                shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{i % 2 == 0 ? 18f : -18f, 9.8f, 0f}).setTimestamp(i * 40_000_000L).build());
            }
            assertEquals(round, shakes.get());
            detector.register(manager);
        }
    }
}
