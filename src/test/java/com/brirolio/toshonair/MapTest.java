/*
 * Robolectric tests of the map screen drive the real MainActivity through AppHost and the MapHost
 * map, then read back the camera, the markers, the track polyline and the scale and credit texts.
 * Most tests load course LAC2024 for alice, and many then open the walk screen through walk().
 * stages, modes and memo start the activity themselves, so that a permission, a fix or saved
 * settings are in place first.
 */
package com.brirolio.toshonair;

import static com.brirolio.toshonair.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;
import com.brirolio.maplib.Carte;
import com.brirolio.stubs.AppHost;
import com.brirolio.stubs.gms.MapHost;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MapTest extends AppTest {
	static void walk() {
		open(R.id.parcours);
	}

	static String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void stages() throws Exception {
		a = AppHost.start();
		assertEquals(a.getString(R.string.txt_main10), msg(AppHost.dialog()));
		at(48.853, 2.35, 12);
		assertEquals(cam(), Carte.campos);
		// The permission and the fix come before onMapReady, so the next check expects the fix
		// 45.95, 6.2 rather than the start view.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MapHost.fix(45.95, 6.2);
		a.onMapReady(MapHost.map);
		AppHost.idle();
		at(45.95, 6.2, 12);
		load("LAC2024", "alice");
		// the map ready late: the optimal view, trace drawn at stage 2
		MapHost.map.clear();
		a.onMapReady(MapHost.map);
		AppHost.idle();
		at(gpx.optim.optilat, gpx.optim.optilon, gpx.optim.optizoom);
		assertEquals(1, MapHost.polylines().size());
	}

	@Test
	public void walkscreen() throws Exception {
		course("LAC2024", "alice");
		walk();
		assertEquals(a.STATE_WALK, status);
		Polyline p = MapHost.polylines().get(0);
		assertTrue(p.isClickable());
		assertEquals(24, p.getPoints().size());
		assertEquals("[Le Château, La Roselière, Le Vieux Pont, Les Jeux, Le Parcours secret, Le Kiosque]",
			MapHost.markers().stream().map(Marker::getTitle).collect(Collectors.toList()).toString());
		// Sent far from the course, the camera is then expected back at 45.9125, 6.093 with the
		// zoom of 15 kept.
		move(48.853, 2.35, 15);
		at(45.9125, 6.093, 15);
	}

	@Test
	public void gamemarkers() throws Exception {
		course("JEU2024", "chloe");
		assertEquals(2, MapHost.markers().size());
		mk("La Fontaine");
		mk("Le Portail");
	}

	@Test
	public void markertap() throws Exception {
		course("LAC2024", "alice");
		walk();
		assertTrue(MapHost.clickMarker(mk("Le Château")));
		assertEquals(a.STATE_POIWALK, status);
		assertTrue(shows("Le Château"));
		assertSame(gpx.existpoi("Le Château"), gpx.memopoint());
		back();
		assertFalse(MapHost.clickMarker(mk("Le Kiosque")));
		assertEquals(a.STATE_WALK, status);
		back();
		Marker m = mk("La Roselière");
		LatLngBounds vr = MapHost.map.getProjection().getVisibleRegion().latLngBounds;
		assertTrue(MapHost.clickMarker(m));
		AppHost.idle();
		assertTrue(m.isInfoWindowShown());
		// vr is read before the tap. A visible latitude span of 0.02 degrees gives an expected
		// centre of 45.904 + 0.002 = 45.906, with the zoom unchanged.
		at(45.904 + (vr.northeast.latitude - vr.southwest.latitude) * 0.1, 6.0967, cam().zoom);
	}

	static int line(boolean tap) {
		if (tap)
			MapHost.clickPolyline(MapHost.polylines().get(0));
		return MapHost.polylines().get(0).getColor();
	}

	@Test
	public void trackselect() throws Exception {
		course("LAC2024", "alice");
		walk();
		int c = line(false);
		// Each tap flips the colour. After the third tap, a tap on the bare map brings the first
		// colour back.
		assertNotEquals(c, line(true));
		assertEquals(c, line(true));
		line(true);
		MapHost.clickMap(new LatLng(45.905, 6.09));
		assertEquals(c, line(false));
	}

	@Test
	public void camerarules() throws Exception {
		course("LAC2024", "alice");
		walk();
		// A zoom of 12.4 is expected to come out as 15 and 16.4 as 16, and the scale text follows.
		// With Carte.noconnexion set, 13 stays 13; that field is static and is put back at the
		// end.
		move(45.905, 6.098, 12.4f);
		at(45.905, 6.098, 15);
		assertEquals("200 m", text(R.id.scale));
		move(45.905, 6.098, 16.4f);
		at(45.905, 6.098, 16);
		assertEquals("100 m", text(R.id.scale));
		Carte.noconnexion = true;
		move(45.905, 6.098, 13);
		at(45.905, 6.098, 13);
		assertEquals("1 km", text(R.id.scale));
		Carte.noconnexion = false;
	}

	@Test
	public void modes() throws Exception {
		sp().edit().putInt("ModeCarte", 2).commit();
		a = AppHost.start();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, MapHost.maptype());
		assertEquals("© Google", text(R.id.credits));
		load("LAC2024", "alice");
		assertEquals(GoogleMap.MAP_TYPE_NONE, MapHost.maptype());
		assertEquals("© IGN / OpenStreetMap", text(R.id.credits));
		// getTile takes x, y and zoom. At zoom 14 a tile comes back for row 5834 but NO_TILE for
		// row 5836 of the same column.
		assertNotSame(TileProvider.NO_TILE, MapHost.tileprovider().getTile(8469, 5834, 14));
		assertSame(TileProvider.NO_TILE, MapHost.tileprovider().getTile(8469, 5836, 14));
	}

	@Test
	public void memo() throws Exception {
		sp().edit().putFloat("Latitude", 45.905f).putFloat("Longitude", 6.1f).putFloat("Zoom", 16).commit();
		a = AppHost.start();
		at(45.905f, 6.1f, 16);
		load("LAC2024", "alice");
		walk();
		move(45.91, 6.1, 17);
		back();
		walk();
		at(45.91, 6.1, 17);
	}
}
