/*
 * Robolectric tests of the screens reached once course LAC2024 is loaded for alice: the point list
 * and pages, a web link, the credits, the elevation profile under touch and pinch, the bottom bar
 * and the settings popups. The helpers read the bottom bar as the drawable resource ids of its
 * ImageViews. A screen is therefore checked by the icons it shows, and an icon is tapped by its
 * id.
 */
package com.brirolio.toshonair;

import static com.brirolio.stubs.AppHost.*;
import static com.brirolio.toshonair.MainActivity.*;
import static com.brirolio.toshonair.R.drawable.*;
import static com.brirolio.toshonair.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.*;
import android.view.MotionEvent.*;
import android.widget.*;
import com.brirolio.maplib.*;
import java.util.*;
import org.junit.Test;

public class ScreensTest extends AppTest {
	static List<ImageView> icons() { return views(mainview.findViewById(bottombar), ImageView.class, v -> true); }
	static List<Integer> bar() { return icons().stream().map(v -> shadowOf(v.getDrawable()).getCreatedFromResId()).toList(); }
	/**
	 * An id that is not in the bar gives indexOf -1, and get(-1) then throws, which fails the
	 * test.
	 */
	static void tap(int r) { click(icons().get(bar().indexOf(r))); }
	void lac() throws Exception { course("LAC2024", "alice"); }

	@Test
	public void menu() throws Exception {
		lac();
		assertEquals(5, views(mainview, ImageView.class, v -> v.getParent() == mainview).size());
		assertEquals(List.of(ic_settings, ic_link), bar());
	}

	@Test
	public void list() throws Exception {
		lac();
		open(poi);
		assertEquals(6, lv().getCount());
		row(0); text("Le Château"); back();
		sub(3, null);
		tap(ic_sort);
		dialog().getListView().performItemClick(null, 0, 0); // #fort off
		ok();
		var t = views(mainview, FrameLayout.class, v -> v.getTag() instanceof Integer);
		assertEquals(2, t.size());
		GPX g = gpx;
		// The click replaces gpx, as the filename check shows, and g keeps the one from before the
		// click for loaded.
		click(t.get(0)); loaded(g);
		assertEquals("jeulac.gpx", gpx.filename);
	}

	@Test
	public void point() throws Exception {
		lac();
		open(poi); row(0); text("Le château domine");
		assertEquals(2, views(mainview, ImageView.class, View::isShown).size()); // image and back
		back(); row(1);
		click(text("https://www.example.org/roseliere"));
		assertEquals(10000, shadowOf(a).getNextStartedActivityForResult().requestCode);
		// Result code 0 is RESULT_CANCELED, sent under the same request code 10000 the link
		// started with.
		run(() -> shadowOf(a).callOnActivityResult(10000, 0, null)); // back from the web link
		assertEquals(a.STATE_LISTPOIWALK, status);
		row(3);
		assertEquals(List.of(ic_back, ic_visibility), bar());
	}

	@Test
	public void credits() throws Exception {
		lac();
		open(poi); row(3); back(); back();
		tap(ic_link); text("#Credits"); text("Textes:");
		assertEquals(List.of(ic_back), bar());
		back();
		assertNotNull(mainview.findViewById(parcours));
	}

	// fingers at y 460 ± d, under the scroll view
	static void pinch(int act, int d) {
		PointerProperties[] pp = {new PointerProperties(), new PointerProperties()};
		PointerCoords[] pc = {new PointerCoords(), new PointerCoords()};
		pp[1].id = 1;
		pc[0].x = pc[1].x = 300;
		pc[0].y = 460 + d;
		pc[1].y = 460 - d;
		// Action 0 is ACTION_DOWN and 2 is ACTION_MOVE. The pointers, with ids 0 and 1, are 2·d px
		// apart, so d 100 gives 200.
		var m = MotionEvent.obtain(0, 0, act, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		run(() -> activity.dispatchTouchEvent(m));
		later(20);
	}

	@Test
	public void relief() throws Exception {
		lac();
		open(relief);
		Waypoint w = null;
		int x = 0, y = 0;
		// Tries points every 5 px in rows of 99, with x running from 0 to 490; k 100 gives x 5, y
		// 5. The loop stops only once getPOI finds a point.
		for (int k = 0; w == null; k++)
			w = profil.getPOI(gpx, x = k % 99 * 5, y = k / 99 * 5);
		var e = MotionEvent.obtain(0, 0, 0, x, y, 0);
		run(() -> mainview.findViewById(relief).dispatchTouchEvent(e));
		text(w.name); back();
		assertEquals(a.STATE_RELIEF, status);
		// The fingers go down 200 px apart, then spread to 300 px and to 4000 px; after that the
		// scale reads 8.
		pinch(0, 100); pinch(2, 150); pinch(2, 2000);
		assertEquals(8, profil.getcurrentscale(), 0);
	}

	@Test
	public void bottombar() throws Exception {
		lac();
		open(poi);
		assertEquals(List.of(ic_back, ic_mentions), bar());
		sub(4, "LAC74");
		assertEquals(List.of(ic_back, ic_list, ic_relief), bar());
		tap(ic_list);
		assertEquals(List.of(ic_back, ic_map, ic_relief), bar());
		tap(ic_relief);
		assertEquals(List.of(ic_back), bar());
		tap(ic_back); tap(ic_list); tap(ic_map);
		assertEquals(a.STATE_WALK, status);
	}

	@Test
	public void popups() throws Exception {
		lac();
		shadowOf(a).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		com.brirolio.stubs.gms.MapHost.fix(45.901, 6.093);
		boolean c = Carte.compasson;
		tap(ic_settings);
		// Each of the six settings items is clicked once. Read back after the restart, sonok,
		// poiauto, followgps and alertloin are false, modeeco is true and Carte.compasson has
		// changed.
		for (int i = 0; i < 6; i++)
			dialog().getListView().performItemClick(null, i, i);
		open(parcours); tap(ic_mentions);
		assertEquals("Longueur : 1.5 km\nDénivelé positif : 70 m\nPoints : 6\nDistance au départ : 0.0 km", msg(dialog()));
		var o = new com.randosmart.walk.Common(a).options; // restart
		assertTrue(!o.sonok && !o.poiauto && o.modeeco && !o.followgps && !o.alertloin && c != Carte.compasson);
	}

	@Test
	public void anim() throws Exception {
		lac();
		run(mainview.findViewById(parcours)::performClick);
		assertEquals(0, mainview.getAlpha(), 0);
		// The click leaves mainview fully transparent, and 400 ms of looper time bring it back to
		// opaque.
		later(400);
		assertEquals(1, mainview.getAlpha(), 0);
	}
}
