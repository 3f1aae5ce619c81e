/*
 * Builds GPX objects from inline XML and checks the parsed points and the filters taken from #
 * tags in descriptions. It also checks nearpoint's radius and seen rule, menu detection, the map
 * optimum and which waypoint links count as courses.
 */
package com.brirolio.maplib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.location.Location;

import com.brirolio.misclib.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPXTest {
	static String w(double lat, String name, String m) {
		return "<wpt lat='" + lat + "' lon='6'><name>" + name + "</name>" + m + "</wpt>";
	}

	static final String TRK = "<trk><trkseg><trkpt lat='45' lon='6'/><trkpt lat='45.01' lon='6.02'/></trkseg></trk>";
	/**
	 * A is tagged h, B both h and n, and C nothing; parsing gives filters [h, n] and keeps
	 * #Credits findable by existpoi.
	 */
	static final String LAC = "<metadata><extensions><modecarte>4</modecarte></extensions></metadata>" + w(45, "A", "<desc>a #h</desc>")
		+ w(45.001, "B", "<desc>#h #n</desc>") + w(45.002, "C", "") + w(45, "#Credits", "<desc>#z</desc>") + TRK;

	static GPX gpx(String body) {
		Misc.activity = Robolectric.setupActivity(Activity.class);
		Misc.rotate();
		Carte.withfiltre = true;
		GPX g = new GPX(null);
		g.datagpx = "<gpx>" + body + "</gpx>";
		g.GPXload(null);
		g.diesefiltre();
		return g;
	}

	static String shown(GPX g) {
		String s = "";
		for (Liste l : g.listpoi(true, null, true))
			s += l.titre;
		return s;
	}

	static Location at(double lat) {
		Location l = new Location("");
		l.setLatitude(lat);
		l.setLongitude(6);
		return l;
	}

	@Test
	public void specialfiltersnearpoint() {
		GPX g = gpx(LAC);
		assertEquals("4 4 #Credits [h, n]", g.poi.length + " " + g.pref.modecarte + " "
			+ g.existpoi("#Credits").name + " " + java.util.Arrays.toString(g.filtres));
		g.nearpoint(at(45), 200).alreadyseen = true;
		// A, now seen, is skipped; B lies 0.001° north, about 111 m, so it is found within 200 m
		// but nothing is within 100 m.
		assertEquals("B", g.nearpoint(at(45), 200).name);
		assertNull(g.nearpoint(at(45), 100));
		assertEquals("ABC", shown(g));
		g.filtreson[0] = false;
		// A point stays listed while it has no tag or any of its tags is on: dropping h hides A,
		// and dropping n too hides B.
		assertEquals("BC", shown(g));
		g.filtreson[1] = false;
		assertEquals("C", shown(g));
		// C, 0.002° north or about 222 m, is the only one left and falls within 300 m.
		assertEquals("C", g.nearpoint(at(45), 300).name);
	}

	@Test
	public void menuoptim() {
		String m = w(45, "M", "<link href='CODE@X/m.gpx'/>") + w(45, "N", "<link href='n.zip'/>") + w(40, "#C", "");
		GPX g = gpx(m + TRK);
		assertFalse(g.ismenu());
		// The optimum centres on the track's extent of 45 to 45.01 and 6 to 6.02, and the point at
		// latitude 40 doesn't move it.
		assertEquals(45.005, g.optim.optilat, 1e-9);
		assertEquals(6.01, g.optim.optilon, 1e-9);
		// Spreading the points down to latitude 44, without the track, gives a lower zoom.
		assertTrue(g.optim.optizoom > gpx(m + w(44, "P", "")).optim.optizoom);
		g = gpx(m + w(45, "O", "<desc>#t</desc>"));
		assertFalse(g.ismenu());
		g.filtreson[0] = false;
		// With O tagged #t the course is no menu until that filter is turned off.
		assertTrue(g.ismenu());
	}

	@Test
	public void links() {
		Waypoint w = new Waypoint();
		w.link = "CODE@X/5/x.gpx";
		// A CODE@ link is returned as is by both toloadgpx and immediategpx; a plain .GPX or .zip
		// file still counts as a course, while any other text does not.
		assertTrue(w.hasgpx() && w.link == w.toloadgpx() && w.link == w.immediategpx());
		w.desc = "d";
		w.link = "x.GPX";
		assertTrue(w.hasgpx() && w.toloadgpx() == null && w.immediategpx() == null);
		w.link = "x.zip";
		assertTrue(w.hasgpx());
		w.link = "fontaine";
		assertFalse(w.hasgpx());
	}
}
