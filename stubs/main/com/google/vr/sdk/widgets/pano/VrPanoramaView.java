// Plain stand-in of the Google VR 360 renderer's VrPanoramaView (Google VR is not served):
// a FrameLayout that shows the panorama bitmap flat in an ImageView. Only the members Pano360 calls.
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class VrPanoramaView extends FrameLayout {
	private ImageView iv;

	public static class Options {
		public static final int TYPE_MONO = 1;
		public int inputType = TYPE_MONO;
	}

	public VrPanoramaView(Context context) {
		super(context);
		iv = new ImageView(context);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(iv, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void loadImageFromBitmap(Bitmap bmp, Options options) {
		iv.setImageBitmap(bmp);
	}

	public void shutdown() {
		iv.setImageBitmap(null);
	}
}
