/*
 * Drives the app from login through the LAC2024 course and checks what is loaded and saved: point
 * and track counts, and reuse of the saved course across restarts. It also checks nested courses
 * reached from points by three routes, the status after each back press, and the camera kept in
 * preferences.
 */
package com.brirolio.toshonair;

import static com.brirolio.stubs.AppHost.*;
import static com.brirolio.toshonair.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.*;

import com.brirolio.maplib.*;
import com.brirolio.misclib.Misc;
import com.google.android.gms.maps.model.LatLng;
import java.nio.file.Files;
import java.util.*;
import org.junit.Test;

public class CourseTest extends AppTest {
	/**
	 * Waits until this file is loaded, usable and shown with status st.
	 */
	static void shown(String f, int st) throws Exception {
		until(() -> f.equals(gpx.filename) && gpx.isreadytouse() && status == st);
	}

	@Test
	public void firstlogin() throws Exception {
		a = start();
		// The jeulac archive is put on disk as tourdulac.zipx before login, and after loading
		// jeulac.json exists.
		Files.write(Misc.givefile("tourdulac.zipx").toPath(), server.zip("jeulac"));
		login("LAC2024", "alice");
		shown("tourdulac.gpx", a.STATE_MENUWALK);
		GPX g = gpx;
		// Checks the jeulac file, the 7 points, 24 track points, the first elevation, the optimum,
		// the filters, an empty game and map mode 3 in one string.
		assertEquals("true 7 24 447.0 4590675 6098 15.0 [histoire, nature] true 3", Misc.givefile("jeulac.json").exists() + " "
			+ g.poi.length + " " + g.tracks.get(0).size() + " " + g.tracks.get(0).get(0).ele + " " + Math.round(g.optim.optilat * 1e5)
			+ " " + Math.round(g.optim.optilon * 1e3) + " " + g.optim.optizoom + " " + Arrays.toString(g.filtres) + " " + game.isempty()
			+ " " + Carte.mode_carte);
		for (int id : new int[] {R.id.parcours, R.id.poi, R.id.relief})
			assertNotNull(a.findViewById(id));
	}

	@Test
	public void savedcourse() throws Exception {
		course("LAC2024", "alice");
		a = restart();
		shown("tourdulac.gpx", a.STATE_MENUWALK);
		// Each start asks for the course again, but the zip is downloaded only once and the saved
		// course is kept.
		assertEquals("2 1", n("GET /parcours.php?code=LAC74") + " " + n("GET /zip/tourdulac.zip"));
		server.override.put("LAC74", Map.of("creation", "2030-01-01"));
		a = restart();
		shown("tourdulac.gpx", a.STATE_MENUWALK);
		// A later creation value on the server makes the next start fetch the zip again.
		assertEquals("2 #Tosh' On Air#", n("GET /zip/tourdulac.zip") + " " + prefs("parcoursdesc0"));
		// the server's newer course comes too late
		server.override.put("LAC74", Map.of("creation", "2031-01-01"));
		server.delay = 4000;
		a = restart();
		// Four course requests mean this start's request went out; its delayed answer, arriving
		// after the saved course is shown, brings no new download.
		assertTrue(waitfor(() -> n("GET /parcours.php?code=LAC74") == 4, 10000));
		later(3000);
		shown("tourdulac.gpx", a.STATE_MENUWALK);
		assertEquals(2, n("GET /zip/tourdulac.zip"));
	}

	@Test
	public void nested() throws Exception {
		course("LAC2024", "alice");
		open(R.id.parcours);
		// from the server by CODE@, from the zip on disk, by CODE@?
		for (int i = 0; i < 3; i++) {
			marker(i < 2 ? "Les Jeux" : "Le Parcours secret");
			open(R.id.hasgpx);
			if (i == 2) {
				// By the CODE@? point the app first shows the txt_avis5 dialog, confirming without
				// a code gives the txt_avis2 alert, and the course opens once JEUX74 is typed.
				assertEquals(a.getString(R.string.txt_avis5), "" + shadowOf(dialog()).getTitle());
				ok();
				assertEquals(a.getString(R.string.txt_avis2), alert());
				open(R.id.hasgpx);
				enter("JEUX74");
			}
			shown("lesjeux.gpx", a.STATE_LISTPOIWALK);
			assertEquals(3, views(mainview, View.class, v -> v.getTag() instanceof Integer).size());
			// Inside a nested course the map mode is 4; the course is fetched once over the first
			// two routes and a second time after the code is typed.
			assertEquals("4 " + (i < 2 ? 1 : 2), Carte.mode_carte + " " + n("GET /parcours.php?code=JEUX74"));
			back(a.STATE_LISTPOIWALK);
			shown("tourdulac.gpx", a.STATE_WALK);
			assertEquals(3, Carte.mode_carte);
			// Back returns to tourdulac in STATE_WALK with mode 3, and every entry in the tiles
			// folder starts with tiles_.
			assertTrue(Arrays.stream(Misc.givefile("tiles").list()).allMatch(s -> s.startsWith("tiles_")));
		}
	}

	@Test
	public void slot() throws Exception {
		course("LAC2024", "alice");
		open(R.id.poi); sub(3, null);
		GPX g = gpx;
		click(views(mainview, View.class, v -> Integer.valueOf(2).equals(v.getTag())).get(0)); // Le Fort: CODE@FORT74/5/...
		open(R.id.hasgpx); loaded(g);
		// Opening Le Fort saves its code in slot 5, the number in its link.
		assertEquals("FORT74", prefs("parcourscode5"));
	}

	@Test
	public void backarrow() throws Exception {
		course("LAC2024", "alice");
		// Each back press goes one level up: row to list to main menu; credits, relief and a map
		// marker all return there, and back at the menu asks to quit.
		open(R.id.poi);
		row(3);
		back(a.STATE_LISTPOIWALK);
		back(STATE_MENUNEW);
		List<ImageView> bar = views(a.findViewById(R.id.bottombar), ImageView.class, View::hasOnClickListeners);
		click(bar.get(bar.size() - 1));
		assertEquals(STATE_CREDITS, status);
		back(STATE_MENUNEW);
		open(R.id.relief);
		back(STATE_MENUNEW);
		open(R.id.parcours);
		marker("Le Château");
		back(a.STATE_WALK);
		back(STATE_MENUNEW);
		back(STATE_MENUNEW);
		assertEquals(a.getString(R.string.txt_main7), msg(dialog()));
		ok();
		assertTrue(exited);
		// After quitting, Destroy is false, status 24 is kept and the course file name stays
		// saved.
		assertEquals("false 24 tourdulac.gpx", prefs("Destroy", "Status", "GPXname"));
	}

	@Test
	public void camera() throws Exception {
		course("LAC2024", "alice");
		open(R.id.parcours);
		move(45.91, 6.1, 16);
		// Pausing and stopping save status, course, camera, map mode and flags; destroy then sets
		// Destroy to true.
		run(() -> controller.pause().stop());
		String[] k = {"Status", "GPXname", "Latitude", "Longitude", "Zoom", "ModeCarte", "Zoomon", "Destroy"};
		assertEquals("4 tourdulac.gpx 45.91 6.1 16.0 3 false false", prefs(k));
		run(() -> controller.destroy());
		assertEquals("true", prefs("Destroy"));
		reset();
		// Clearing Carte's statics and position makes the new start take the camera from
		// preferences alone.
		Carte.lat = Carte.lng = 0;
		a = start();
		LatLng t = cam().target;
		assertEquals(45.91, t.latitude, 1e-5);
		assertEquals(6.1, t.longitude, 1e-5);
	}
}
