/*
 * The map exists only as plain fields in these shadows. Every callback, including onMapReady, the
 * camera listeners, onMapLoaded and onFinish, is posted to the main looper, so a test sees it only
 * after that looper has run its posted tasks.
 */
package com.brirolio.stubs.gms;

// The Google Maps host stand-in: GMS draws the map on a phone (Play services); nothing here can.
// Robolectric shadows of play-services-maps 17.0.0, named in robolectric.properties: the map
// fragment hands out a GoogleMap that keeps camera, markers, polylines, tile overlays and
// listeners, and a Projection whose visible region follows the camera (Web Mercator, 256 dp tiles).
// Tilt is not drawn: the region is that of a flat map turned by the bearing. The real objects
// wrap a Play services delegate that their constructors require: Shadow.newInstanceOf skips
// them, and every member the app calls is shadowed.

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import static com.google.android.gms.maps.GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION;

public class MapShadows {

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	static double clamp(double v, double min, double max) {
		return Math.max(min, Math.min(max, v));
	}

	@Implements(SupportMapFragment.class)
	public static class ShadowFragment {
		@RealObject SupportMapFragment real;
		GoogleMap map;

		@Implementation
		protected View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle b) {
			// GMS returns a drawn map view here, but this stub gives an empty clickable frame.
			// Taps reach the map's listeners only through MapHost.
			View v = new FrameLayout(inflater.getContext());
			v.setClickable(true);
			return v;
		}

		@Implementation
		protected void getMapAsync(OnMapReadyCallback cb) {
			if (map == null) {
				map = Shadow.newInstanceOf(GoogleMap.class);
				((ShadowMap) Shadow.extract(map)).frag = real;
				MapHost.map = map;
			}
			post(() -> cb.onMapReady(map));
		}
	}

	@Implements(GoogleMap.class)
	public static class ShadowMap {
		SupportMapFragment frag;
		CameraPosition cam = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
		final List<Marker> markers = new ArrayList<>();
		final List<Polyline> lines = new ArrayList<>();
		final List<TileOverlay> overlays = new ArrayList<>();
		int type = GoogleMap.MAP_TYPE_NORMAL;
		boolean moving;
		LatLngBounds bounds;
		GoogleMap.OnMapLoadedCallback loaded;
		GoogleMap.OnCameraChangeListener change;
		GoogleMap.OnCameraMoveStartedListener started;
		GoogleMap.OnMarkerClickListener markerclick;
		GoogleMap.OnMapClickListener mapclick;
		GoogleMap.OnPolylineClickListener lineclick;

		@Implementation
		protected CameraPosition getCameraPosition() {
			return cam;
		}

		@Implementation
		protected void moveCamera(CameraUpdate u) {
			move(((ShadowUpdate) Shadow.extract(u)).f, null);
		}

		@Implementation
		protected void animateCamera(CameraUpdate u, int ms, GoogleMap.CancelableCallback cb) {
			// The duration is ignored. The camera jumps at once instead of animating over ms as in
			// GMS, the CancelableCallback's onFinish is posted rather than called when an
			// animation ends, and onCancel is never called.
			move(((ShadowUpdate) Shadow.extract(u)).f, cb);
		}

		// The camera is there at once (zoom 2-21, target kept inside the bounds). The listeners run
		// posted on the main looper, as GMS calls them: moves made before they run give one call
		// with the last position, so a listener that moves again can't recurse.
		void move(UnaryOperator<CameraPosition> f, GoogleMap.CancelableCallback cb) {
			CameraPosition p = f.apply(cam);
			LatLng t = p.target;
			if (bounds != null)
				t = new LatLng(clamp(t.latitude, bounds.southwest.latitude, bounds.northeast.latitude),
					clamp(t.longitude, bounds.southwest.longitude, bounds.northeast.longitude));
			cam = new CameraPosition(t, (float) clamp(p.zoom, 2, 21), p.tilt, p.bearing);
			if (!moving) {
				moving = true;
				post(() -> {
					moving = false;
					if (started != null)
						started.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
					if (change != null)
						change.onCameraChange(cam);
				});
			}
			if (cb != null)
				post(cb::onFinish);
		}

		@Implementation
		protected Projection getProjection() {
			Projection p = Shadow.newInstanceOf(Projection.class);
			((ShadowProjection) Shadow.extract(p)).region = region();
			return p;
		}

		VisibleRegion region() {
			DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
			View v = frag == null ? null : frag.getView();
			int w = v != null && v.getWidth() > 0 ? v.getWidth() : dm.widthPixels;
			int h = v != null && v.getHeight() > 0 ? v.getHeight() : dm.heightPixels;
			double size = 256 * dm.density * Math.pow(2, cam.zoom);
			double x = (cam.target.longitude + 180) / 360 * size;
			double s = Math.sin(Math.toRadians(cam.target.latitude));
			double y = (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size;
			double b = Math.toRadians(cam.bearing);
			LatLng[] c = new LatLng[4];
			LatLngBounds.Builder lb = LatLngBounds.builder();
			// far left, far right, near left, near right
			for (int i = 0; i < 4; i++) {
				double dx = (i % 2 == 0 ? -w : w) / 2.0, dy = (i < 2 ? -h : h) / 2.0;
				double px = x + dx * Math.cos(b) - dy * Math.sin(b), py = y + dx * Math.sin(b) + dy * Math.cos(b);
				c[i] = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / size)))), px / size * 360 - 180);
				lb.include(c[i]);
			}
			return new VisibleRegion(c[2], c[3], c[0], c[1], lb.build());
		}

		@Implementation
		protected Marker addMarker(MarkerOptions o) {
			// GMS keeps every marker option, but this stub keeps only the position and title; the
			// snippet, icon, anchor and other options are dropped.
			Marker m = Shadow.newInstanceOf(Marker.class);
			ShadowMarker s = Shadow.extract(m);
			s.map = this;
			s.pos = o.getPosition();
			s.title = o.getTitle();
			markers.add(m);
			return m;
		}

		@Implementation
		protected Polyline addPolyline(PolylineOptions o) {
			// GMS keeps every polyline option, but this stub keeps only the points, width, colour
			// and clickability.
			Polyline l = Shadow.newInstanceOf(Polyline.class);
			ShadowPolyline s = Shadow.extract(l);
			s.map = this;
			s.points = new ArrayList<>(o.getPoints());
			s.width = o.getWidth();
			s.color = o.getColor();
			s.clickable = o.isClickable();
			lines.add(l);
			return l;
		}

		@Implementation
		protected TileOverlay addTileOverlay(TileOverlayOptions o) {
			TileOverlay t = Shadow.newInstanceOf(TileOverlay.class);
			ShadowOverlay s = Shadow.extract(t);
			s.map = this;
			s.provider = o.getTileProvider();
			overlays.add(t);
			return t;
		}

		@Implementation
		protected void clear() {
			markers.clear();
			lines.clear();
			overlays.clear();
		}

		@Implementation
		protected void setMapType(int t) {
			type = t;
		}

		@Implementation
		protected void setLatLngBoundsForCameraTarget(LatLngBounds b) {
			bounds = b;
			if (b != null && !b.contains(cam.target))
				move(p -> p, null);
		}

		// Called once, after the next rendering: here posted.
		@Implementation
		protected void setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback cb) {
			loaded = cb;
			post(() -> {
				GoogleMap.OnMapLoadedCallback l = loaded;
				loaded = null;
				if (l != null)
					l.onMapLoaded();
			});
		}

		@Implementation
		protected void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener l) {
			change = l;
		}

		@Implementation
		protected void setOnCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener l) {
			started = l;
		}

		@Implementation
		protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener l) {
			markerclick = l;
		}

		@Implementation
		protected void setOnMapClickListener(GoogleMap.OnMapClickListener l) {
			mapclick = l;
		}

		@Implementation
		protected void setOnPolylineClickListener(GoogleMap.OnPolylineClickListener l) {
			lineclick = l;
		}
	}

	@Implements(CameraUpdate.class)
	public static class ShadowUpdate {
		UnaryOperator<CameraPosition> f;
	}

	@Implements(CameraUpdateFactory.class)
	public static class ShadowFactory {
		static CameraUpdate update(UnaryOperator<CameraPosition> f) {
			CameraUpdate u = Shadow.newInstanceOf(CameraUpdate.class);
			((ShadowUpdate) Shadow.extract(u)).f = f;
			return u;
		}

		@Implementation
		protected static CameraUpdate newCameraPosition(CameraPosition p) {
			return update(c -> p);
		}

		@Implementation
		protected static CameraUpdate newLatLngZoom(LatLng t, float z) {
			return update(c -> new CameraPosition(t, z, c.tilt, c.bearing));
		}
	}

	@Implements(Projection.class)
	public static class ShadowProjection {
		VisibleRegion region;

		@Implementation
		protected VisibleRegion getVisibleRegion() {
			return region;
		}
	}

	// Marker, Polyline and TileOverlay compare through their delegate: here by identity.
	@Implements(Marker.class)
	public static class ShadowMarker {
		@RealObject Marker real;
		ShadowMap map;
		LatLng pos;
		String title;
		boolean shown;

		@Implementation
		protected LatLng getPosition() {
			return pos;
		}

		@Implementation
		protected String getTitle() {
			return title;
		}

		// One info window at a time; none without a title.
		@Implementation
		protected void showInfoWindow() {
			for (Marker m : map.markers)
				((ShadowMarker) Shadow.extract(m)).shown = false;
			shown = title != null && map.markers.contains(real);
		}

		@Implementation
		protected boolean isInfoWindowShown() {
			return shown && map.markers.contains(real);
		}

		@Implementation
		protected void remove() {
			map.markers.remove(real);
		}

		@Implementation
		public boolean equals(Object o) {
			return o == real;
		}

		@Implementation
		public int hashCode() {
			return System.identityHashCode(real);
		}
	}

	@Implements(Polyline.class)
	public static class ShadowPolyline {
		@RealObject Polyline real;
		ShadowMap map;
		List<LatLng> points;
		float width;
		int color;
		boolean clickable;

		@Implementation
		protected List<LatLng> getPoints() {
			return new ArrayList<>(points);
		}

		@Implementation
		protected float getWidth() {
			return width;
		}

		@Implementation
		protected int getColor() {
			return color;
		}

		@Implementation
		protected boolean isClickable() {
			return clickable;
		}

		@Implementation
		protected void remove() {
			map.lines.remove(real);
		}

		@Implementation
		public boolean equals(Object o) {
			return o == real;
		}

		@Implementation
		public int hashCode() {
			return System.identityHashCode(real);
		}
	}

	@Implements(TileOverlay.class)
	public static class ShadowOverlay {
		@RealObject TileOverlay real;
		ShadowMap map;
		TileProvider provider;

		@Implementation
		protected void clearTileCache() {
			// GMS requests the visible tiles from the provider again after this call. This stub
			// only counts the call and never asks the provider for a tile.
			MapHost.tilecleared++;
		}

		@Implementation
		protected void remove() {
			map.overlays.remove(real);
		}

		@Implementation
		public boolean equals(Object o) {
			return o == real;
		}

		@Implementation
		public int hashCode() {
			return System.identityHashCode(real);
		}
	}
}
