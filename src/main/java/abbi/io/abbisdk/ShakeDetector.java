/*
 * Detects a shake from raw accelerometer readings. A reading counts as exceeding the threshold
 * when its squared magnitude passes the threshold squared, and that mark joins a time window of
 * recent samples. When the window spans at least 250ms and at least (count>>1)+(count>>2) of its
 * samples exceeded, roughly three quarters, the window is emptied and the listener's onShake runs.
 * Samples are linked nodes recycled through a free list, so they are reused rather than allocated
 * for each reading.
 */
package abbi.io.abbisdk;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {
    /**
     * In m/s². TYPE_ACCELEROMETER readings include gravity, about 9.8, so a phone at rest stays
     * below 13.
     */
    private int threshold = 13;
    private final OnShakeListener listener;
    private final SampleWindow window = new SampleWindow();
    private SensorManager sensorManager;
    private Sensor sensor;

    public ShakeDetector(OnShakeListener listener) {
        this.listener = listener;
    }

    private boolean exceedsThreshold(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Compare acceleration sum with threshold
        double sum = (x * x) + (y * y) + (z * z);
        // Squares are compared so no square root is needed. Example: (10, 8, 3) gives 173, above
        // 169, so the reading counts as exceeded.
        return sum > threshold * threshold;
    }

    public boolean register(SensorManager sensorManager) {
        // Calling again while registered does nothing and returns true; false means the device has
        // no accelerometer.
        if (sensor == null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                this.sensorManager = sensorManager;
                sensorManager.registerListener(this, sensor,
                        SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (sensor == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops the readings; a later register starts them again.
     */
    public void unregister() {
        if (sensor != null) {
            sensorManager.unregisterListener(this, sensor);
            sensor = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean exceeded = exceedsThreshold(event);
        long timestamp = event.timestamp;

        // Add sample to the latest moving window
        window.add(timestamp, exceeded);

        // Check whether the samples in the window indicate shaking
        if (window.isShaking()) {
            // Reset the window and trigger the shake event
            window.reset();
            listener.onShake();
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /// Listener called when shake action is detected
    public interface OnShakeListener {
        void onShake();
    }

    /**
     * A stack of spare Sample nodes linked through next. obtain pops one or allocates a new one;
     * recycle pushes one back with its old fields, which add overwrites.
     */
    static class SamplePool {
        private Sample freeHead;

        Sample obtain() {
            Sample result = freeHead;
            if (result == null) {
                result = new Sample();
            } else {
                freeHead = result.next;
            }
            return result;
        }

        void recycle(Sample sample) {
            sample.next = freeHead;
            freeHead = sample;
        }
    }

// Accelerometer Readings in 500ms('window')  are used to detect acceleration


    static class SampleWindow {

        static final long MIN_WINDOW_SIZE = 4;
        private final SamplePool pool = new SamplePool();
        /**
         * Singly linked list with head as the oldest and tail as the newest sample; count and
         * exceededCount are kept in step with it.
         */
        private Sample head;
        private Sample tail;
        private int count;
        private int exceededCount;

        void reset() {
            while (head != null) {
                Sample sample = head;
                head = sample.next;
                pool.recycle(sample);
            }
            tail = null;
            count = 0;
            exceededCount = 0;
        }


        void evictOld(long minTimestamp) {
            // Drops samples strictly older than minTimestamp, but only while at least 4 remain, so
            // up to 3 stale samples can stay. Example: with 4 samples, all stale, one is dropped,
            // count becomes 3 and the loop stops.
            while (count >= MIN_WINDOW_SIZE && head != null && minTimestamp - head.timestamp > 0) {
                Sample sample = head;
                if (sample.exceeded) {
                    exceededCount--;
                }
                count--;
                head = sample.next;
                if (head == null) {
                    tail = null;
                }
                pool.recycle(sample);
            }
        }

        void add(long timestamp, boolean exceeded) {
            // Timestamps are SensorEvent nanoseconds, so samples more than 500ms older than this
            // one are evicted before it is appended.
            long MAX_WINDOW_SIZE = 500_000_000; // 500ms
            evictOld(timestamp - MAX_WINDOW_SIZE);
            Sample sample = pool.obtain();
            sample.timestamp = timestamp;
            sample.exceeded = exceeded;
            sample.next = null;
            if (tail != null) {
                tail.next = sample;
            }
            tail = sample;
            if (head == null) {
                head = sample;
            }
            count++;
            if (exceeded) {
                exceededCount++;
            }
        }

        boolean isShaking() {
            long MIN_WINDOW_DURATION = 250_000_000; // 250ms
            // (count >> 1) + (count >> 2) is floor(count/2) + floor(count/4). Example: 10 samples
            // need 7 exceeded, and 4 samples need 3.
            return tail != null && head != null && tail.timestamp - head.timestamp >= MIN_WINDOW_DURATION &&
                    (exceededCount >= (count >> 1) + (count >> 2));

        }
    }


    static class Sample {
        /**
         * Sample timestamp, used to determine sample's age.
         */
        long timestamp;

        /**
         * true if acceleration absolute value exceeded the threshold
         */
        boolean exceeded;

        /**
         * Pointer to next sample in the window.
         */
        Sample next;
    }
}
