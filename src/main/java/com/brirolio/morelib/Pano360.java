/*
 * Keeps one 360 panorama view and one 360 video view in static fields, both built with the
 * activity given to the constructor, which must run first. init and initvideo each create a new
 * view and load mono content, returning false when there is nothing to load. The getters hand the
 * views out for layout, and close or closevideo shut them down.
 */
package com.brirolio.morelib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;

import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.io.File;
import java.io.IOException;

/**
 * The 360 image or video of a pano task; MainActivity places the views in the run frame.
 */
public class Pano360 {
	private static Activity activity;
	private static VrPanoramaView panoview;
	private static VrVideoView videoview;

	public Pano360(Activity a) {
		activity = a;
	}

	public static boolean init(Bitmap bmp) {
		if (bmp == null)
			return false;
		panoview = new VrPanoramaView(activity);
		VrPanoramaView.Options o = new VrPanoramaView.Options();
		// TYPE_MONO means a single equirectangular image rather than stacked stereo halves.
		o.inputType = VrPanoramaView.Options.TYPE_MONO;
		panoview.loadImageFromBitmap(bmp, o);
		return true;
	}

	public static boolean initvideo(File f) {
		if (f == null || !f.exists())
			return false;
		videoview = new VrVideoView(activity);
		VrVideoView.Options o = new VrVideoView.Options();
		o.inputType = VrVideoView.Options.TYPE_MONO;
		try {
			// loadVideo throws IOException when the file cannot be used, and false is returned.
			videoview.loadVideo(Uri.fromFile(f), o);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public static VrPanoramaView getpanoview() {
		return panoview;
	}

	public static VrVideoView getvideoview() {
		return videoview;
	}

	public static void close() {
		// Requires a successful init, because panoview is used directly.
		panoview.shutdown();
		panoview = null;
	}

	public static void closevideo() {
		// Requires the view to have been added to a ViewGroup, because its parent is cast and used
		// to remove it.
		videoview.shutdown();
		((ViewGroup) videoview.getParent()).removeView(videoview);
		videoview = null;
	}
}
