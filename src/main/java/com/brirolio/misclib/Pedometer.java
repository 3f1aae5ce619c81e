/*
 * Relays the step detector sensor to a Runnable: start stores the Runnable and registers at normal
 * rate, and stop unregisters.
 */
package com.brirolio.misclib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Runs onstep once per step detector event.
 */
public class Pedometer implements SensorEventListener {
	private SensorManager sm;
	private Runnable onstep;

	public Pedometer(Context context) {
		sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void start(Runnable onstep) {
		// Stored before registering, so it is already set when the first event arrives.
		this.onstep = onstep;
		// Without a step detector, getDefaultSensor returns null, registerListener returns false,
		// and no steps arrive.
		sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR), SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void stop() {
		sm.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		onstep.run();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
