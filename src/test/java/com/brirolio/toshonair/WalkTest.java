/*
 * Robolectric tests of how the walk screen reacts to location fixes, passing time and sensor
 * readings: points opened on arrival with a sound, the off-track sound, eco-mode dimming,
 * follow-GPS and the compass. go turns boolean settings on, loads LAC2024 for alice, opens the
 * track and lets 10 s of looper time pass. fix hands a location to onLocationChanged and runs the
 * looper, so each check sees the app after that fix.
 */
package com.brirolio.toshonair;

import static com.brirolio.toshonair.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.*;
import android.provider.Settings;
import com.brirolio.stubs.AppHost;
import com.brirolio.stubs.gms.MapHost;
import com.google.android.gms.maps.model.LatLng;
import com.randosmart.walk.Common;
import java.lang.reflect.Field;
import java.util.Date;
import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

// the app's clock is the looper's, as on a phone
@Config(instrumentedPackages = "com.brirolio.toshonair")
public class WalkTest extends AppTest {
	/**
	 * Number of MediaPlayer objects the app creates, counted by the listener that fresh sets.
	 */
	int sons;
	ShadowSensorManager sm;

	@Before
	public void fresh() throws Exception {
		// Static fields keep their values from one test to the next, so both are set to 0 by
		// reflection before each test.
		for (String f : new String[] {"lastusertouch", "lastuserinteract"}) {
			Field x = MainActivity.class.getDeclaredField(f);
			x.setAccessible(true);
			x.set(null, 0L);
		}
		ShadowMediaPlayer.setCreateListener((m, s) -> sons++);
	}

	void go(String... on) throws Exception {
		for (String k : on)
			sp().edit().putBoolean(k, true).commit();
		course("LAC2024", "alice");
		open(R.id.parcours);
		AppHost.later(10000);
	}

	void fix(double lat, double lon) {
		a.onLocationChanged(MapHost.fix(lat, lon));
		AppHost.idle();
	}

	@Test
	public void autoopen() throws Exception {
		go();
		fix(45.9021, 6.0943);
		assertEquals(a.STATE_POIWALK, status);
		assertTrue(shows("Le Château"));
		assertEquals(1, sons);
		assertTrue(gpx.existpoi("Le Château").alreadyseen);
		fix(45.904, 6.0967);
		assertTrue(shows("La Roselière"));
		assertEquals(2, sons);
		fix(45.9045, 6.0967);
		assertTrue(shows("La Roselière"));
		fix(45.905, 6.0978);
		assertEquals(a.STATE_WALK, status);
		assertFalse(shows("La Roselière"));
		Common.options.poiauto = false;
		fix(45.9065, 6.0993);
		assertEquals(a.STATE_WALK, status);
	}

	@Test
	public void background() throws Exception {
		go();
		AppHost.controller.pause();
		fix(45.902, 6.0943);
		assertFalse(shows("Le Château"));
		AppHost.controller.resume();
		assertTrue(shows("Le Château"));
	}

	@Test
	public void offtrack() throws Exception {
		go();
		fix(45.902, 6.090);
		assertEquals(1, sons);
		// A second fix that is still off the track adds no sound. The next sound comes only after
		// a fix back on the track.
		fix(45.9025, 6.0902);
		assertEquals(1, sons);
		fix(45.903, 6.0955);
		fix(45.902, 6.090);
		assertEquals(2, sons);
	}

	float bright() {
		return a.getWindow().getAttributes().screenBrightness;
	}

	@Test
	public void eco() throws Exception {
		// 204 of 255 is 0.8. The screen is expected at 0.45 22.5 s after the map tap, at 0.1 10 s
		// later, and back at 0.8 on the next tap.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 204); // 80 %
		go("Modeeco");
		MapHost.clickMap(new LatLng(45.903, 6.0955));
		AppHost.later(22500);
		fix(45.903, 6.0955);
		assertEquals(0.45f, bright(), 0.011);
		AppHost.later(10000);
		fix(45.903, 6.0955);
		assertEquals(0.1f, bright(), 1e-6);
		MapHost.clickMap(new LatLng(45.903, 6.0955));
		assertEquals(0.8f, bright(), 1e-6);
		// a marker touch pauses follow-GPS
		MapHost.clickMarker(mk("Le Kiosque"));
		fix(45.905, 6.0978);
		at(45.903, 6.0955, cam().zoom);
		// Just over 10 s after the marker touch, a fix moves the camera again.
		AppHost.later(10001);
		fix(45.905, 6.0978);
		at(45.905, 6.0978, cam().zoom);
	}

	@Test
	public void follow() throws Exception {
		go();
		move(45.91, 6.1, 16);
		fix(45.903, 6.0955);
		at(45.903, 6.0955, 16);
	}

	void send(Sensor s, float... v) {
		sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(v).build());
		AppHost.idle();
	}

	void bear(float b) {
		assertEquals(b, cam().bearing, 0.01);
	}

	@Test
	public void compass() throws Exception {
		sm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
		Sensor g = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), m = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sm.addSensor(g);
		sm.addSensor(m);
		go("Compasson");
		fix(45.903, 6.0955);
		float d = new GeomagneticField(45.903f, 6.0955f, 0, new Date().getTime()).getDeclination();
		send(g, 0, 0, 9.81f);
		// Gravity along +z puts the phone face up. With the field's horizontal part along −x, the
		// phone's top faces magnetic east, giving 90 + d. A field along −y turns the top south,
		// but 180 + d shows only once 50 ms of looper time have passed.
		send(m, -20, 0, -40);
		bear(90 + d);
		send(m, 0, -20, -40);
		bear(90 + d);
		AppHost.later(50);
		send(m, 0, -20, -40);
		bear(180 + d);
		AppHost.controller.pause();
		assertTrue(sm.getListeners().isEmpty());
		AppHost.controller.resume();
		assertFalse(sm.getListeners().isEmpty());
		// Once back has been pressed, an east reading leaves the bearing at 180 + d.
		back();
		AppHost.later(50);
		send(m, -20, 0, -40);
		bear(180 + d);
	}
}
