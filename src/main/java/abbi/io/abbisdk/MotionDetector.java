/*
 * Classifies the user's motion from the linear-acceleration sensor. Each reading's magnitude is
 * buffered, and every eleventh reading averages the previous ten and stores a label in
 * SessionInfo. The constructor looks up sensors from the app's SensorManager, startListening
 * registers this listener for linear acceleration only, and stopListening unregisters it.
 * Gyroscope readings, when delivered, only update lastGyroMagnitude.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import java.util.ArrayList;

public class MotionDetector implements SensorEventListener {

    /**
     * Static, so each new instance overwrites the manager shared by all instances.
     */
    private static SensorManager sensorManager;
    private Sensor gyroSensor;
    private Sensor linearAccelSensor;

    private ArrayList<Double> magnitudeHistory;
    private double lastGyroMagnitude = -1.0;

    public MotionDetector() {

        sensorManager = (SensorManager) (ABBI.getApp().getSystemService(Context.SENSOR_SERVICE));
        if (sensorManager != null) {
            this.linearAccelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            // The uncalibrated gyroscope sensor type exists only from API 18 (JELLY_BEAN_MR2).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                this.gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
            }
            this.magnitudeHistory = new ArrayList<>();
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_LINEAR_ACCELERATION:
                this.processAcceleration(event.values);
                break;
            case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                float[] newGyro = new float[]{event.values[0], event.values[1], event.values[2]};
                double mag = this.vectorMagnitude(newGyro[0], newGyro[1], newGyro[2]);
                this.lastGyroMagnitude = mag;
        }

    }

    /**
     * Rounds to round decimal places. With round 3, 0.12345 becomes 123.45, which rounds to 123,
     * and the method returns 0.123.
     */
    private double roundTo(double value, double round) {
        double pow = Math.pow(10.0, round);
        return Math.round(value * pow) / pow;
    }

    private double vectorMagnitude(float... values) {
        double rss = 0.0;

        for (int i = 0; i < values.length; ++i) {
            rss += values[i] * values[i];
        }

        return Math.sqrt(rss);
    }

    /**
     * The first ten calls only append. The eleventh averages those ten, sets the label, clears the
     * buffer and returns the average; its own reading is dropped. Every other call returns 0.0.
     * Example: ten readings of 0.03 average 0.03, so the label is SLOW_WALK.
     */
    public double processAcceleration(float[] values) {
        double currentMagnitude = this.roundTo(this.vectorMagnitude(values), 3.0);
        double result = 0.0;
        if (this.magnitudeHistory.size() == 10) {
            double sum = 0.0;
            int counter = this.magnitudeHistory.size();

            for (int i = 0; i < counter; ++i) {
                sum += this.magnitudeHistory.get(i);
            }

            result = sum / counter;
            // Bands in m/s²: under 0.008 static, [0.008, 0.05] slow walk, (0.05, 0.08] fast walk,
            // every other value running.
            if (result < 0.008) {
                SessionInfo.getInstance().setUserPdr("STATIC");
            } else if (result <= 0.05) {
                SessionInfo.getInstance().setUserPdr("SLOW_WALK");
            } else if (result > 0.05 && result <= 0.08) {
                SessionInfo.getInstance().setUserPdr("FAST_WALK");
            } else {
                SessionInfo.getInstance().setUserPdr("RUNNING");
            }


            this.magnitudeHistory.clear();
        } else {
            this.magnitudeHistory.add(currentMagnitude);
        }
        return result;
    }

    public void startListening() {
        if (sensorManager != null)
            sensorManager.registerListener(this, this.linearAccelSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stopListening() {
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
    }
}
