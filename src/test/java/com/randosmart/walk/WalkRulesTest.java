/*
 * Checks the off-track answer of Walk.update and the choice made by GPX.nearpoint, on small GPX
 * texts placed along latitude 45. gpx() builds each one by loading the text and running
 * diesefiltre.
 */
package com.randosmart.walk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.location.Location;
import com.brirolio.maplib.*;
import com.brirolio.misclib.Misc;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class WalkRulesTest {
	static GPX gpx(String s) {
		new Misc(Robolectric.buildActivity(Activity.class).get());
		GPX g = new GPX(null);
		g.datagpx = "<gpx>" + s + "</gpx>";
		g.GPXload(null);
		g.diesefiltre();
		return g;
	}

	static String wpt(String n, double lon, String d) {
		return "<wpt lat=\"45\" lon=\"" + lon + "\"><name>" + n + "</name><desc>" + d + "</desc></wpt>";
	}

	static Location loc(double lon) {
		Location l = new Location("");
		l.setLatitude(45);
		l.setLongitude(lon);
		return l;
	}

	@Test
	public void offtrack() {
		// 786 m along 45 N; 0.0001 deg of latitude = 11.1 m
		GPX g = gpx("<trk><trkseg><trkpt lat=\"45\" lon=\"6\"/><trkpt lat=\"45\" lon=\"6.01\"/></trkseg></trk>");
		Walk w = new Walk(null);
		// 44 m off (0.0004 degrees) still counts as on the track, and 55 m gives true once.
		// Staying off, coming back and an empty GPX all give false.
		assertFalse(w.update(g, 45.0004, 6.005));
		assertTrue(w.update(g, 45.0005, 6.005));
		assertFalse(w.update(g, 45.001, 6.005));
		assertFalse(w.update(g, 45, 6.005));
		// 55 m past its end
		assertTrue(w.update(g, 45, 6.0107));
		assertFalse(new Walk(null).update(gpx(""), 0, 0));
	}

	@Test
	public void nearpoint() {
		Carte.withfiltre = true;
		GPX g = gpx(wpt("A", 6.002, "") + wpt("B", 6.0023, "") + wpt("#S", 6.004, "") + wpt("C", 6.006, "#eau"));
		Waypoint[] p = g.poi;
		// Once A is alreadyseen, it gives way to B. #S gives null even at its own place, and C,
		// described #eau, is found only while filtreson[0] is true.
		assertSame(p[0], g.nearpoint(loc(6.0021), 35));
		p[0].alreadyseen = true;
		assertSame(p[1], g.nearpoint(loc(6.0021), 35));
		// B is 31 m away
		assertSame(p[1], g.nearpoint(loc(6.0027), 35));
		assertNull(g.nearpoint(loc(6.0027), 30));
		assertNull(g.nearpoint(loc(6.004), 35));
		assertSame(p[3], g.nearpoint(loc(6.006), 35));
		g.filtreson[0] = false;
		assertNull(g.nearpoint(loc(6.006), 35));
	}
}
