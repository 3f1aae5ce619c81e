package com.brirolio.stubs.gms;

// The Google Maps host stand-in, its side for tests: what the map holds (see MapShadows), the
// user's taps that GMS turns into listener calls on a phone, and the fused location provider's
// fixes (see LocationShadow).

import android.location.Location;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;

import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

public class MapHost {
	// The last map given by getMapAsync; calls of clearTileCache.
	public static GoogleMap map;
	public static int tilecleared;
	// getLastLocation's answer (null: no fix) and the listener given to requestLocationUpdates.
	public static Location location;
	public static LocationListener listener;

	static MapShadows.ShadowMap shadow() {
		return Shadow.extract(map);
	}

	public static List<Marker> markers() {
		return new ArrayList<>(shadow().markers);
	}

	public static List<Polyline> polylines() {
		return new ArrayList<>(shadow().lines);
	}

	// The provider of the last tile overlay still on the map, or null.
	public static TileProvider tileprovider() {
		List<TileOverlay> l = shadow().overlays;
		return l.isEmpty() ? null : ((MapShadows.ShadowOverlay) Shadow.extract(l.get(l.size() - 1))).provider;
	}

	public static int maptype() {
		return shadow().type;
	}

	public static LatLngBounds bounds() {
		return shadow().bounds;
	}

	// Taps: the listener only (no default marker handling when it answers false); only
	// clickable polylines take taps.
	public static boolean clickMarker(Marker m) {
		return shadow().markerclick != null && shadow().markerclick.onMarkerClick(m);
	}

	public static void clickPolyline(Polyline p) {
		if (shadow().lineclick != null && p.isClickable())
			shadow().lineclick.onPolylineClick(p);
	}

	public static void clickMap(LatLng ll) {
		if (shadow().mapclick != null)
			shadow().mapclick.onMapClick(ll);
	}

	// A fix: the last location from now on, and given to the listener when there is one.
	public static Location fix(double lat, double lon) {
		Location l = new Location("fused");
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		location = l;
		if (listener != null)
			listener.onLocationChanged(l);
		return l;
	}

	public static void reset() {
		map = null;
		location = null;
		listener = null;
		tilecleared = 0;
	}
}
