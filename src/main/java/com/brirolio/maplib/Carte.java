/*
 * Static state and helpers around one GoogleMap: either a base map or a tile overlay read from
 * local files, the course's tracks and markers, camera moves, a saved view and a scale bar. Each
 * map method returns early while gmap is null, though initmap and gotopoint record their arguments
 * first. resettrace draws markers only for gpx.listmarkers, so it reflects the filters as of the
 * last preparemarkers. lines keeps the drawn polylines in track order for findpolyline.
 */
package com.brirolio.maplib;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brirolio.misclib.Misc;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Carte {
	public static GoogleMap gmap;
	public static CameraPosition campos;
	public static SupportMapFragment mapFragment;
	public static GPX gpx;
	public static FrameLayout view;
	public static TileOverlay tileOverlay;
	public static int mode_carte, initmap;
	public static boolean gothere, noconnexion, zoomon, withfiltre, drawmarkers, compasson;
	public static double lat, lng, zoom;
	private static int creditsid, scaleid;
	private static TileOverlayOptions tileoptions;
	private static ArrayList<Polyline> lines = new ArrayList<>();

	public Carte(Activity activity) {
	}

	public static void createMapFragment(int id) {
		SupportMapFragment f = SupportMapFragment.newInstance();
		((AppCompatActivity) Misc.activity).getSupportFragmentManager().beginTransaction().replace(id, f).commitNow();
		mapFragment = f;
	}

	public static boolean ismaploaded() {
		return gmap != null;
	}

	public static void setgpx(GPX g) {
		gpx = g;
	}

	// Modes 0-2 are Google's maps, 3-6 the course's own tiles under filesDir/tiles.
	public static void initmap(int creditsid, int scaleid) {
		Carte.creditsid = creditsid;
		Carte.scaleid = scaleid;
		if (gmap == null)
			return;
		if (tileOverlay != null)
			tileOverlay.remove();
		tileOverlay = null;
		tileoptions = null;
		// The local tiles use MAP_TYPE_NONE so no base map shows through them.
		if (mode_carte >= 3 && mode_carte <= 6) {
			gmap.setMapType(GoogleMap.MAP_TYPE_NONE);
			// One letter per mode, indexed by mode - 3: mode 3 at zoom 12, x 2075, y 1409 reads
			// tiles/tiles_12_2075_1409.png.
			final char letter = "scti".charAt(mode_carte - 3);
			tileoptions = new TileOverlayOptions().tileProvider(new TileProvider() {
				@Override
				public Tile getTile(int x, int y, int z) {
					File f = Misc.givefile("tiles/tile" + letter + "_" + z + "_" + x + "_" + y + ".png");
					// A missing file has length 0 and fails to open, which gives NO_TILE.
					byte[] b = new byte[(int) f.length()];
					try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
						in.readFully(b);
					} catch (IOException e) {
						return NO_TILE;
					}
					return new Tile(256, 256, b);
				}
			});
			tileOverlay = gmap.addTileOverlay(tileoptions);
		}
		else if (mode_carte == 1)
			gmap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		else if (mode_carte == 2)
			gmap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		else
			gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		TextView tv = Misc.activity.findViewById(creditsid);
		if (tv != null)
			tv.setText(tileoptions == null ? "© Google" : "© IGN / OpenStreetMap");
	}

	// Keeps the camera's target on the course.
	public static void restrictedmode(boolean b) {
		if (gmap == null)
			return;
		// null lifts the restriction; bounds is only built when the course has a point to frame.
		gmap.setLatLngBoundsForCameraTarget(b && gpx != null ? gpx.bounds : null);
	}

	public static void gotopoint(double lat, double lon, double zoom, int ms, int stage) {
		initmap = stage;
		if (gmap == null)
			return;
		CameraUpdate u = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), (float) zoom);
		// 0 ms jumps straight there; otherwise the camera animates over ms milliseconds.
		if (ms == 0)
			gmap.moveCamera(u);
		else
			gmap.animateCamera(u, ms, null);
	}

	public static void memopoint() {
		if (gmap == null)
			return;
		CameraPosition cp = gmap.getCameraPosition();
		// Kept in the static lat, lng and zoom for restorepoint.
		lat = cp.target.latitude;
		lng = cp.target.longitude;
		zoom = cp.zoom;
	}

	public static void restorepoint() {
		if (gmap == null)
			return;
		gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), (float) zoom));
		// After a restore the stage is 2.
		initmap = 2;
	}

	// Redraws tracks (the selected one wider and red) and the markers chosen by preparemarkers.
	public static void resettrace(boolean b) {
		if (gmap == null)
			return;
		gmap.clear();
		lines.clear();
		// clear() also drops the tile overlay.
		if (tileoptions != null)
			tileOverlay = gmap.addTileOverlay(tileoptions);
		if (gpx == null)
			return;
		for (int i = 0; i < gpx.tracks.size(); i++) {
			// A selectedline of -1 highlights no track.
			boolean sel = i == gpx.selectedline;
			PolylineOptions o = new PolylineOptions().clickable(true)
				.width(Misc.givesize(sel ? 6 : 3)).color(sel ? 0xffe02020 : 0xff2050e0);
			for (Waypoint w : gpx.tracks.get(i))
				o.add(new LatLng(w.lat, w.lon));
			lines.add(gmap.addPolyline(o));
		}
		// Markers of every point are dropped before redrawing, so whichpoint matches only markers
		// drawn now.
		for (Waypoint w : gpx.poi)
			w.marker = null;
		for (Waypoint w : gpx.listmarkers)
			w.marker = gmap.addMarker(new MarkerOptions().position(new LatLng(w.lat, w.lon))
				.title(w.name).draggable(gpx.markerdraggable));
	}

	public static int findpolyline(Polyline p) {
		// Matches by identity; lines is filled in track order, so the result is a track index, or
		// -1 for any other polyline.
		for (int i = 0; i < lines.size(); i++)
			if (lines.get(i) == p)
				return i;
		return -1;
	}

	// A bar about a quarter of the screen wide, its length rounded to 1, 2 or 5 x 10^n metres.
	public static void redrawscale() {
		if (gmap == null)
			return;
		TextView tv = Misc.activity.findViewById(scaleid);
		if (tv == null)
			return;
		CameraPosition cp = gmap.getCameraPosition();
		// 156543.03392 metres per pixel is the equator scale at zoom 0 for 256-dp tiles; it
		// shrinks with cos(latitude), halves at each zoom level, and dividing by density gives
		// metres per screen pixel.
		double mpp = 156543.03392 * Math.cos(Math.toRadians(cp.target.latitude)) / Math.pow(2, cp.zoom)
			/ Misc.activity.getResources().getDisplayMetrics().density;
		double m = mpp * Misc.width / 4;
		double p = Math.pow(10, Math.floor(Math.log10(m)));
		// Keeps the largest 1, 2 or 5 x 10^n not above m: m of 3400 gives p 1000 and d 2000, shown
		// as "2 km".
		double d = m >= 5 * p ? 5 * p : m >= 2 * p ? 2 * p : p;
		tv.setText(d >= 1000 ? Math.round(d / 1000) + " km" : Math.round(d) + " m");
		ViewGroup.LayoutParams lp = tv.getLayoutParams();
		// d is never above m, so the bar is at most a quarter of the screen width.
		lp.width = (int) (d / mpp);
		tv.setLayoutParams(lp);
	}
}
