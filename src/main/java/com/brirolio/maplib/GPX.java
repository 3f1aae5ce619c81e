/*
 * Parses the GPX text in datagpx into waypoints (poi) and track segments, then derives a view that
 * frames them, hashtag filters, which points show and get markers, and track length and climb.
 * Points whose name starts with "#" are special: never shown, not framed and ignored by the
 * filters. ready is volatile and written last in GPXload, so a thread that sees isreadytouse()
 * true also sees the parsed data. Until diesefiltre runs, filtres is empty, so with
 * Carte.withfiltre on every tagged point is hidden.
 */
package com.brirolio.maplib;

import android.app.Activity;
import android.location.Location;
import android.util.Xml;

import com.brirolio.misclib.Liste;
import com.brirolio.misclib.Misc;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GPX {
	public static class Optim {
		public double optilat, optilon, optizoom;
	}

	public static class Pref {
		public int modecarte = -1;
	}

	public String filename, datagpx;
	public Thread thread;
	public int selectedline = -1;
	public Waypoint[] poi = new Waypoint[0];
	public Optim optim;
	public Pref pref = new Pref();
	public boolean markerdraggable;
	public ArrayList<ArrayList<Waypoint>> tracks = new ArrayList<>();
	public String[] filtres = new String[0];
	public boolean[] filtreson = new boolean[0];
	/**
	 * Built only when some point is framed; Carte uses it to restrict the camera.
	 */
	LatLngBounds bounds;
	/**
	 * Points that get markers, filled by preparemarkers.
	 */
	ArrayList<Waypoint> listmarkers = new ArrayList<>();
	private boolean withgame;
	/**
	 * Last point found by whichpoint.
	 */
	private Waypoint memo;
	private volatile boolean ready;
	/**
	 * A "#" followed by letters, digits, "_" or "-".
	 */
	private static final Pattern TAG = Pattern.compile("#([\\p{L}\\p{N}_-]+)");

	public GPX(Activity activity) {
	}

	public void GPXload(Object x) {
		ArrayList<Waypoint> lp = new ArrayList<>();
		// tracks is replaced first and waypoints gather in a local list, so a new parse does not
		// mix with the previous one.
		tracks = new ArrayList<>();
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(new StringReader(datagpx));
			Waypoint w = null;
			ArrayList<Waypoint> seg = null;
			boolean meta = false;
			for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				String n = p.getName();
				if (ev == XmlPullParser.END_TAG) {
					if (n.equals("wpt") || n.equals("trkpt"))
						w = null;
					else if (n.equals("trkseg"))
						seg = null;
					else if (n.equals("metadata"))
						meta = false;
					continue;
				}
				if (ev != XmlPullParser.START_TAG)
					continue;
				// A trkpt outside a trkseg is ignored, and so are its child tags, since w stays
				// null.
				if (n.equals("wpt") || (n.equals("trkpt") && seg != null)) {
					w = new Waypoint();
					// A missing lat or lon, or a bad number here or in ele, throws and ends
					// parsing; points read until then are kept.
					w.lat = Double.parseDouble(p.getAttributeValue(null, "lat"));
					w.lon = Double.parseDouble(p.getAttributeValue(null, "lon"));
					if (n.equals("wpt"))
						lp.add(w);
					else
						seg.add(w);
				}
				else if (n.equals("trkseg")) {
					seg = new ArrayList<>();
					tracks.add(seg);
				}
				else if (n.equals("metadata"))
					meta = true;
				else if (n.equals("modecarte") && meta)
					pref.modecarte = toint(p.nextText());
				else if (w != null) {
					if (n.equals("name"))
						w.name = p.nextText().trim();
					else if (n.equals("desc"))
						w.desc = p.nextText().trim();
					else if (n.equals("ele"))
						w.ele = Double.parseDouble(p.nextText().trim());
					else if (n.equals("type"))
						w.typeinfo = toint(p.nextText());
					else if (n.equals("link"))
						w.link = p.getAttributeValue(null, "href");
				}
			}
		} catch (Exception e) {
			Misc.debug("GPXload " + e, false);
		}
		// Segments with no point are dropped, so hastrack and the statistics see only tracks with
		// points.
		for (int i = tracks.size() - 1; i >= 0; i--)
			if (tracks.get(i).isEmpty())
				tracks.remove(i);
		poi = lp.toArray(new Waypoint[0]);
		calcoptim();
		ready = true;
	}

	private static int toint(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			// Non-numeric text gives -1.
			return -1;
		}
	}

	// Centre of every drawn point and the largest whole zoom showing them all on the screen.
	private void calcoptim() {
		LatLngBounds.Builder b = new LatLngBounds.Builder();
		boolean any = false;
		for (Waypoint w : poi)
			if (!w.name.startsWith("#")) {
				b.include(new LatLng(w.lat, w.lon));
				any = true;
			}
		for (ArrayList<Waypoint> t : tracks)
			for (Waypoint w : t) {
				b.include(new LatLng(w.lat, w.lon));
				any = true;
			}
		optim = new Optim();
		// With no point to frame, a fixed default view is used and bounds is not built.
		if (!any) {
			optim.optilat = 46.7;
			optim.optilon = 2.5;
			optim.optizoom = 5;
			return;
		}
		bounds = b.build();
		LatLng ne = bounds.northeast, sw = bounds.southwest;
		optim.optilat = (ne.latitude + sw.latitude) / 2;
		optim.optilon = (ne.longitude + sw.longitude) / 2;
		float density = Misc.activity.getResources().getDisplayMetrics().density;
		// World width in dp at zoom z is 256 * 2^z; keep a 10% margin.
		double dx = (ne.longitude - sw.longitude) / 360;
		// mercy grows southwards, so south minus north is positive.
		double dy = mercy(sw.latitude) - mercy(ne.latitude);
		double z = 17;
		if (dx > 0)
			z = Math.min(z, log2(Misc.width * 0.9 / density / (256 * dx)));
		if (dy > 0)
			z = Math.min(z, log2(Misc.height * 0.9 / density / (256 * dy)));
		// With 1080 pixels at density 2.625 the usable width is about 370 dp; a course spanning 1%
		// of the world's width (dx 0.01) gives log2(370 / 2.56) ≈ 7.2, so zoom 7. A single point
		// leaves dx and dy at 0 and zoom at 17; the result never drops below 2.
		optim.optizoom = Math.max(2, Math.floor(z));
	}

	private static double mercy(double lat) {
		double s = Math.sin(Math.toRadians(lat));
		// Web Mercator y on a 0 to 1 scale, 0.5 at the equator.
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	private static double log2(double v) {
		return Math.log(v) / Math.log(2);
	}

	public boolean isreadytouse() {
		return ready;
	}

	public Waypoint existpoi(String name) {
		for (Waypoint w : poi)
			if (w.name.equals(name))
				return w;
		return null;
	}

	private static ArrayList<String> tags(String desc) {
		ArrayList<String> l = new ArrayList<>();
		if (desc == null)
			return l;
		Matcher m = TAG.matcher(desc);
		// Each tag appears once, in order of first appearance: "Vue #eau #pic-nic #eau" gives eau,
		// pic-nic.
		while (m.find())
			if (!l.contains(m.group(1)))
				l.add(m.group(1));
		return l;
	}

	public void diesefiltre() {
		ArrayList<String> l = new ArrayList<>();
		for (Waypoint w : poi)
			if (!w.name.startsWith("#"))
				for (String t : tags(w.desc))
					if (!l.contains(t))
						l.add(t);
		filtres = l.toArray(new String[0]);
		// filtreson stays parallel to filtres, and every tag starts switched on.
		filtreson = new boolean[filtres.length];
		for (int i = 0; i < filtreson.length; i++)
			filtreson[i] = true;
	}

	public boolean hasfilters() {
		return filtres.length > 0;
	}

	// Not special, and untagged or with at least one tag switched on.
	public boolean isshown(Waypoint w) {
		if (w.name.startsWith("#"))
			return false;
		ArrayList<String> t = tags(w.desc);
		// With filtering off, every non-special point shows.
		if (!Carte.withfiltre || t.isEmpty())
			return true;
		for (int i = 0; i < filtres.length; i++)
			if (filtreson[i] && t.contains(filtres[i]))
				return true;
		return false;
	}

	public boolean hastrack() {
		return !tracks.isEmpty();
	}

	public boolean isempty() {
		return poi.length == 0 && tracks.isEmpty();
	}

	// A course made only of points that each open another course.
	public boolean ismenu() {
		if (hastrack())
			return false;
		boolean any = false;
		for (Waypoint w : poi)
			if (isshown(w)) {
				// One shown point without a course link rules out a menu, and so does having no
				// shown point.
				if (!w.hasgpx())
					return false;
				any = true;
			}
		return any;
	}

	public Liste[] listpoi(boolean b, Object o, boolean b2) {
		ArrayList<Liste> l = new ArrayList<>();
		for (Waypoint w : poi)
			if (isshown(w))
				l.add(new Liste(w.name, w));
		// Returns null, not an empty array, when nothing is shown.
		return l.isEmpty() ? null : l.toArray(new Liste[0]);
	}

	public Waypoint nearpoint(Location loc, double m) {
		Waypoint best = null;
		double dbest = m;
		for (Waypoint w : poi)
			if (isshown(w) && !w.alreadyseen) {
				double d = w.distance(loc);
				// Keeps the closest unseen shown point within m metres; at equal distance the
				// later point wins.
				if (d <= dbest) {
					best = w;
					dbest = d;
				}
			}
		return best;
	}

	public Waypoint whichpoint(Marker marker) {
		for (Waypoint w : poi)
			if (w.marker != null && w.marker == marker) {
				memo = w;
				return w;
			}
		return null;
	}

	public Waypoint memopoint() {
		return memo;
	}

	public void preparemarkers() {
		listmarkers = new ArrayList<>();
		for (Waypoint w : poi)
			if (isshown(w) && (withgame ? w.typeinfo == 9 : w.typeinfo != 9))
				listmarkers.add(w);
	}

	public void setwithgame(boolean b) {
		withgame = b;
	}

	public File GPXfindfile(String name) {
		return Misc.givefile(name);
	}

	// Metres along every track.
	public double length() {
		double l = 0;
		float[] r = new float[1];
		for (ArrayList<Waypoint> t : tracks)
			for (int i = 1; i < t.size(); i++) {
				Location.distanceBetween(t.get(i - 1).lat, t.get(i - 1).lon, t.get(i).lat, t.get(i).lon, r);
				l += r[0];
			}
		return l;
	}

	// Sum of the rises, metres.
	public double climb() {
		double c = 0;
		for (ArrayList<Waypoint> t : tracks)
			for (int i = 1; i < t.size(); i++)
				c += Math.max(0, t.get(i).ele - t.get(i - 1).ele);
		return c;
	}
}
