/*
 * Draws the elevation profile of a GPX course into a bitmap shown by an ImageView inside a
 * ScrollView, and maps taps on it back to points of interest. Each redraw reloads the track into
 * parallel arrays of distance, elevation and position, then sizes an elevation window. It paints
 * grid lines, labels, the filled curve, nearby shown points and the walker's position, and records
 * where each point went. getPOI reads those recorded positions, so it finds nothing before the
 * first draw. setiv, setlh and setscroll must come before show and scroll use their views.
 */
package com.randosmart.walk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.Misc;

import java.util.ArrayList;

public class Profil {
	private static final int MAXPIX = 4000000;	// bitmap cap: 8 MB in RGB_565
	private static final double NEAR = 100;	// metres from the track for a point to be drawn
	private ScrollView sv;
	private ImageView iv;
	private int bgcolor = 0xffffffff, lw, lh;
	private boolean rotate;
	/**
	 * Bitmap the view currently shows; recycled only after the next one has replaced it.
	 */
	private Bitmap last;
	/**
	 * Multiplies only the height h, so it stretches elevation in upright mode and distance when
	 * rotate is set.
	 */
	private float scale = 1;
	/**
	 * pts and pos are parallel lists: pos.get(i) holds the view coordinates where draw placed
	 * pts.get(i).
	 */
	private ArrayList<Waypoint> pts = new ArrayList<>();
	private ArrayList<float[]> pos = new ArrayList<>();
	// cumulated distance, elevation, lat, lon of every track point
	private double[] dist, ele, lat, lon;
	private float w, h, marge, emin, erange;

	public Profil(Activity a) {
	}

	public void setscroll(ScrollView s) { sv = s; }
	public void setBackgroundcolor(int c) { bgcolor = c; }
	public void setiv(ImageView i) { iv = i; }
	public void setrotate(boolean r) { rotate = r; }
	public void setlh(int width, int height) { lw = width; lh = height; }
	public float getcurrentscale() { return scale; }
	public float getminscale() { return 1; }
	public float getmaxscale() { return 8; }

	/**
	 * A factor of 0 redraws at the current scale and returns false. A factor equal to the scale
	 * does nothing and returns false. Any other factor becomes the scale, redraws and returns
	 * true.
	 */
	public boolean show(float factor, GPX gpx, Location loc) {
		if (factor != 0) {
			if (factor == scale)
				return false;
			scale = factor;
		}
		draw(gpx, loc);
		return factor != 0;
	}

	public void scroll(float factor, float focus, float oldscale) {
		// Keeps the focus line fixed on screen: with scrollY 100, focus 200, oldscale 1 and factor
		// 2 the target is 300 * 2 - 200 = 400.
		final int y = (int) ((sv.getScrollY() + focus) * factor / oldscale - focus);
		sv.scrollTo(0, y);
		// again once the taller image is laid out
		sv.post(new Runnable() {
			@Override
			public void run() {
				sv.scrollTo(0, y);
			}
		});
	}

	public Waypoint getPOI(GPX gpx, int x, int y) {
		Waypoint best = null;
		// The radius starts at givesize(20) and shrinks to each hit, so the closest drawn point
		// wins, the later one on ties, and null comes back if none is in reach.
		double r = Misc.givesize(20), d;
		for (int i = 0; i < pts.size(); i++) {
			float[] p = pos.get(i);
			d = Math.hypot(p[0] - x, p[1] - y);
			if (d <= r) {
				r = d;
				best = pts.get(i);
			}
		}
		return best;
	}

	/**
	 * draw needs at least one track point, since it reads the last entry of dist.
	 */
	private void load(GPX gpx) {
		int n = 0, k = 0;
		for (ArrayList<Waypoint> t : gpx.tracks)
			n += t.size();
		dist = new double[n];
		ele = new double[n];
		lat = new double[n];
		lon = new double[n];
		for (ArrayList<Waypoint> t : gpx.tracks)
			for (Waypoint p : t) {
				lat[k] = p.lat;
				lon[k] = p.lon;
				ele[k] = p.ele;
				// Distance runs on across track boundaries, so the gap from one track's end to the
				// next track's start is counted.
				dist[k] = k == 0 ? 0 : dist[k - 1] + Walk.distance(lat[k - 1], lon[k - 1], p.lat, p.lon);
				k++;
			}
	}

	// index of the track point nearest to (la, lo)
	private int nearest(double la, double lo) {
		// The strict comparison keeps the first of equally near points.
		int best = 0;
		double dm = Double.MAX_VALUE;
		for (int i = 0; i < lat.length; i++) {
			double d = Walk.distance(la, lo, lat[i], lon[i]);
			if (d < dm) {
				dm = d;
				best = i;
			}
		}
		return best;
	}

	// position in view coordinates of a distance along the track and an elevation
	private float[] place(double d, double e) {
		// Kept at 1 m or more, so a single point or a zero-length track doesn't divide by zero.
		double total = Math.max(dist[dist.length - 1], 1);
		float a = (float) (d / total), b = (float) ((e - emin) / erange);
		// Rotated, elevation grows left to right and distance top to bottom; otherwise distance
		// runs left to right and elevation rises from the bottom margin.
		if (rotate)
			return new float[] {marge + b * (w - 2 * marge), marge + a * (h - 2 * marge)};
		return new float[] {marge + a * (w - 2 * marge), h - marge - b * (h - 2 * marge)};
	}

	private void draw(GPX gpx, Location loc) {
		load(gpx);
		w = lw;
		h = lh * scale;
		marge = Misc.givesize(30);
		double mn = Double.MAX_VALUE, mx = -Double.MAX_VALUE;
		for (double e : ele) {
			mn = Math.min(mn, e);
			mx = Math.max(mx, e);
		}
		// A span under 20 m is widened to 20, 10% is added, and emin centres the data: elevations
		// 400 to 410 give erange 22 and emin 394.
		erange = (float) Math.max(mx - mn, 20) * 1.1f;
		emin = (float) (mn - (erange - (mx - mn)) / 2);
		// k shrinks the bitmap to about MAXPIX pixels: a 1080 by 15360 view gives k near 0.49 and
		// a 530 by 7543 bitmap.
		float k = Math.min(1, (float) Math.sqrt(MAXPIX / (w * h)));
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, (int) (w * k)), Math.max(1, (int) (h * k)), Bitmap.Config.RGB_565);
		Canvas c = new Canvas(bmp);
		// Scaling the canvas lets every drawing call use view coordinates, and FIT_XY stretches
		// the smaller bitmap back over the view.
		c.scale(k, k);
		c.drawColor(bgcolor);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTextSize(Misc.givesize(12));
		// one line per km, or per 5 km on long tracks
		double total = dist[dist.length - 1], pas = total > 20000 ? 5000 : 1000;
		p.setColor(0xffa0a0a0);
		// A 23.4 km track gets lines at 0, 5, 10, 15 and 20 km.
		for (double d = 0; d <= total; d += pas) {
			float[] a = place(d, emin), b = place(d, emin + erange);
			c.drawLine(a[0], a[1], b[0], b[1], p);
			c.drawText((int) (d / 1000) + " km", a[0] + 2, a[1] - 2, p);
		}
		// Only the elevation coordinate of these two places is used; rotated, both labels sit in
		// the top margin and the max label ends at its x.
		float[] a = place(0, mn), b = place(0, mx);
		if (rotate) {
			c.drawText((int) mn + " m", a[0], marge / 2, p);
			c.drawText((int) mx + " m", b[0] - p.measureText((int) mx + " m"), marge / 2, p);
		}
		else {
			c.drawText((int) mn + " m", 2, a[1], p);
			c.drawText((int) mx + " m", 2, b[1], p);
		}
		// filled profile from the base line to the curve
		Path path = new Path();
		float[] q = place(0, emin);
		path.moveTo(q[0], q[1]);
		for (int i = 0; i < dist.length; i++) {
			q = place(dist[i], ele[i]);
			path.lineTo(q[0], q[1]);
		}
		q = place(total, emin);
		path.lineTo(q[0], q[1]);
		// Closing along the base line makes the area under the curve fillable, and the same path
		// is then stroked as its outline.
		path.close();
		p.setColor(0xffa5d6a7);
		c.drawPath(path, p);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(Misc.givesize(2));
		p.setColor(0xff2e7d32);
		c.drawPath(path, p);
		p.setStyle(Paint.Style.FILL);
		// shown points near the track
		pts.clear();
		pos.clear();
		float r = Misc.givesize(6);
		for (Waypoint wpt : gpx.poi) {
			if (!gpx.isshown(wpt))
				continue;
			// A point is placed at the distance and elevation of its nearest track point, not its
			// own, and is skipped beyond NEAR metres.
			int i = nearest(wpt.lat, wpt.lon);
			if (Walk.distance(wpt.lat, wpt.lon, lat[i], lon[i]) > NEAR)
				continue;
			q = place(dist[i], ele[i]);
			pts.add(wpt);
			pos.add(q);
			p.setColor(0xffc62828);
			c.drawCircle(q[0], q[1], r, p);
			p.setColor(0xff202020);
			c.drawText(wpt.name, q[0] + r * 1.5f, q[1] + r, p);
		}
		if (loc != null) {
			// The position is snapped to the nearest track point however far off the track it is.
			int i = nearest(loc.getLatitude(), loc.getLongitude());
			q = place(dist[i], ele[i]);
			p.setColor(0xff1565c0);
			c.drawCircle(q[0], q[1], r * 1.5f, p);
		}
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setImageBitmap(bmp);
		// The old bitmap is recycled only after the view holds the new one.
		if (last != null)
			last.recycle();
		last = bmp;
		ViewGroup.LayoutParams lp = iv.getLayoutParams();
		// Giving the view height h lets the ScrollView scroll over a profile zoomed past the
		// screen.
		lp.height = (int) h;
		iv.setLayoutParams(lp);
	}
}
