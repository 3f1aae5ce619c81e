/*
 * One GPX point with its marker and seen flag, plus helpers reading its link as another course: a
 * "CODE@" code or a .gpx or .zip file.
 */
package com.brirolio.maplib;

import android.location.Location;

import com.google.android.gms.maps.model.Marker;

public class Waypoint {
	public String name = "", desc = "", link;
	public double lat, lon, ele;
	public int typeinfo;
	public boolean alreadyseen;
	public Marker marker;
	public static Location currentlocation;

	public boolean hascomment() {
		return desc != null && !desc.isEmpty();
	}

	public String toloadgpx() {
		if (link != null && link.startsWith("CODE@"))
			return link;
		return null;
	}

	public boolean hasgpx() {
		if (link == null)
			return false;
		String l = link.toLowerCase();
		// The "CODE@" prefix is case-sensitive and the extensions are not: "Tour.GPX" counts.
		return link.startsWith("CODE@") || l.endsWith(".gpx") || l.endsWith(".zip");
	}

	// A course with nothing to show first opens straight away.
	public String immediategpx() {
		if (hasgpx() && !hascomment())
			return link;
		return null;
	}

	public double distance(Location loc) {
		float[] r = new float[1];
		// Metres, from Location.distanceBetween.
		Location.distanceBetween(lat, lon, loc.getLatitude(), loc.getLongitude(), r);
		return r[0];
	}
}
