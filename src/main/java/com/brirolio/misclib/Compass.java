/*
 * Turns accelerometer and magnetometer readings into a compass azimuth in degrees and passes each
 * new value to one listener. start registers both sensors at game rate and stop unregisters them.
 * Each event stores the latest copy of its sensor's values; once both sensors have reported, a
 * rotation matrix and orientation give the azimuth, shifted by the declination that setlocation
 * computes. Until a location is set the declination is 0, so the heading is magnetic rather than
 * true.
 */
package com.brirolio.misclib;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

/**
 * Azimuth in degrees (0-360) from accelerometer and magnetometer, corrected by the declination
 * at the last location given.
 */
public class Compass implements SensorEventListener {
	public interface CompassListener {
		void onNewAzimuth(float azimuth);
	}

	private SensorManager sm;
	private Sensor accel, magnet;
	/**
	 * Latest reading of each sensor. Each stays null until that sensor's first event, and no
	 * azimuth is produced until both are set.
	 */
	private float[] gravity, geomagnetic;
	private float declination = 0;
	private CompassListener listener;

	public Compass(Context context) {
		sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnet = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	public void setListener(CompassListener l) {
		listener = l;
	}

	public void start() {
		sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
		sm.registerListener(this, magnet, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		sm.unregisterListener(this);
	}

	/**
	 * Declination depends on the place and the current time. Each call replaces the previous
	 * value, which applies from the next sensor event on.
	 */
	public void setlocation(Location loc) {
		GeomagneticField gf = new GeomagneticField((float) loc.getLatitude(), (float) loc.getLongitude(),
				(float) loc.getAltitude(), System.currentTimeMillis());
		declination = gf.getDeclination();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			gravity = event.values.clone();
		else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			geomagnetic = event.values.clone();
		if (gravity == null || geomagnetic == null)
			return;
		float[] r = new float[9];
		// getRotationMatrix returns false for unusable readings, such as near free fall, and that
		// event is then skipped.
		if (!SensorManager.getRotationMatrix(r, null, gravity, geomagnetic))
			return;
		float[] orientation = new float[3];
		SensorManager.getOrientation(r, orientation);
		// orientation[0] is the azimuth in radians, from -π to π. Example: -170° plus a
		// declination of 2° gives -168, +360 = 192, % 360 = 192. 359° + 2° + 360 = 721, % 360 = 1.
		float azimuth = ((float) Math.toDegrees(orientation[0]) + declination + 360) % 360;
		if (listener != null)
			listener.onNewAzimuth(azimuth);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
