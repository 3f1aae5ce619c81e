/*
 * Checks Profil on a GPX with waypoints A, C and D and a track running from A north to D, drawn in
 * a 200 × 400 image inside a scroll view. It tests where a touch finds a point, what show returns
 * and how scroll moves the view.
 */
package com.randosmart.walk;

import static org.junit.Assert.*;

import android.widget.*;
import com.brirolio.maplib.GPX;
import com.brirolio.misclib.Misc;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ProfilTest {
	@Test
	public void rules() {
		var c = Robolectric.buildActivity(android.app.Activity.class).get();
		new Misc(c);
		Misc.initMetrics(c.getResources().getDisplayMetrics(), 0);
		GPX g = new GPX(c);
		g.datagpx = "<gpx><wpt lat='45' lon='6'><name>A</name></wpt><wpt lat='45' lon='6.1'><name>C</name></wpt><wpt lat='45.02' lon='6'><name>D</name>"
			+ "</wpt><trk><trkseg><trkpt lat='45' lon='6'><ele>100</ele></trkpt><trkpt lat='45.02' lon='6'><ele>200</ele></trkpt></trkseg></trk></gpx>";
		g.GPXload(null);
		var sv = new ScrollView(c);
		var iv = new ImageView(c);
		sv.addView(iv, 200, 400);
		Profil p = new Profil(c);
		p.setscroll(sv); p.setiv(iv); p.setrotate(true); p.setlh(200, 400);
		assertFalse(p.show(0, g, null));
		// A at (36, 30), D at (164, 370); C (7.8 km off the track) would be over A
		assertEquals("A", p.getPOI(g, 36, 49).name);
		assertNull(p.getPOI(g, 36, 51));
		assertTrue(p.show(4, g, null));
		assertFalse(p.show(4, g, null));
		assertEquals("D", p.getPOI(g, 164, 1570).name);
		sv.measure(0, 0);
		sv.layout(0, 0, 200, 300);
		// the point at 100 px in the view stays there
		p.scroll(4, 100, 1);
		// (0 + 100) × 4 − 100 = 300, and then at scale 8, (300 + 100) × 8 / 4 − 100 = 700.
		assertEquals(300, sv.getScrollY());
		p.show(8, g, null);
		p.scroll(8, 100, 4);
		assertEquals(700, sv.getScrollY());
	}
}
