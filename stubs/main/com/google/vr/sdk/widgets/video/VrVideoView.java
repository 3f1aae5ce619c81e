// Plain stand-in of the Google VR 360 renderer's VrVideoView (Google VR is not served):
// a FrameLayout that only holds the video's Uri. Only the members Pano360 calls.
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.net.Uri;
import android.widget.FrameLayout;

import java.io.IOException;

public class VrVideoView extends FrameLayout {
	private Uri uri;

	public static class Options {
		public static final int TYPE_MONO = 1;
		public int inputType = TYPE_MONO;
	}

	public VrVideoView(Context context) {
		super(context);
	}

	public void loadVideo(Uri uri, Options options) throws IOException {
		this.uri = uri;
	}

	public void shutdown() {
		uri = null;
	}
}
