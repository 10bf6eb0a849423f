/*
 * Turns accelerometer readings into shake events for one listener. The caller pairs resume() and
 * pause() with its own lifecycle. In between, each reading is reduced to its total force in g and
 * compared with a threshold, while mNextShakeTime holds back repeats.
 */
package com.zennerex.BonAppetit.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Listens to the accelerometer between resume() and pause(). An acceleration above 2.7 g is a
 * shake; further readings within 500 ms of a shake belong to it.
 */
public class ShakeDetector implements SensorEventListener {

  private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
  private static final long SHAKE_INTERVAL_MS = 500;

  private SensorManager mSensorManager;
  private Sensor mAccelerometer;
  private OnShakeListener mListener;
  /**
   * Starts at 0, so the first strong reading always fires.
   */
  private long mNextShakeTime = 0;

  public ShakeDetector(Context context, OnShakeListener listener) {
    mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    mListener = listener;
  }

  public void pause() {
    mSensorManager.unregisterListener(this);
  }

  /**
   * Registered without a Handler, so the readings, and onShake, come on the main thread. A device
   * without an accelerometer registers nothing.
   */
  public void resume() {
    mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // Dividing by standard gravity gives g units: a phone at rest reads about (0, 0, 9.81), which
    // is 1 g, and 2.7 g needs roughly 26.5 m/s².
    float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
    float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
    float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
    double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);

    // elapsedRealtime keeps counting through sleep and clock changes, so the 500 ms gap holds.
    long now = SystemClock.elapsedRealtime();
    if (gForce > SHAKE_THRESHOLD_GRAVITY && now >= mNextShakeTime) {
      mNextShakeTime = now + SHAKE_INTERVAL_MS;
      mListener.onShake();
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  public interface OnShakeListener {

    public void onShake();
  }
}
