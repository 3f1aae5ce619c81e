package com.randosmart.walk;

import android.app.Activity;

import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Waypoint;

import java.util.ArrayList;

public class Walk {
	private static final double LOIN = 50;
	private static final double R = 6371000 * Math.PI / 180;	// metres per degree
	private boolean loin;

	public Walk(Activity a) {
	}

	// equirectangular distance in metres
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double x = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2)) * R, y = (lat2 - lat1) * R;
		return Math.hypot(x, y);
	}

	/**
	 * True once when the walker leaves the track by more than 50 m; armed again when back near it.
	 */
	public boolean update(GPX gpx, double lat, double lon) {
		double d = Double.MAX_VALUE, cos = Math.cos(Math.toRadians(lat));
		boolean track = false;
		for (ArrayList<Waypoint> t : gpx.tracks)
			for (int i = 0; i < t.size(); i++) {
				track = true;
				// segment ends in metres around the walker
				Waypoint a = t.get(i), b = t.get(Math.min(i + 1, t.size() - 1));
				double ax = (a.lon - lon) * cos * R, ay = (a.lat - lat) * R;
				double bx = (b.lon - lon) * cos * R - ax, by = (b.lat - lat) * R - ay;
				double l = bx * bx + by * by;
				double u = l == 0 ? 0 : Math.max(0, Math.min(1, -(ax * bx + ay * by) / l));
				d = Math.min(d, Math.hypot(ax + u * bx, ay + u * by));
			}
		if (!track || d <= LOIN) {
			loin = false;
			return false;
		}
		if (loin)
			return false;
		loin = true;
		return true;
	}
}
