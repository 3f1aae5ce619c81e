package com.brirolio.misclib;

import android.view.View;

/**
 * initprevious before a screen is rebuilt in the view, doanim once it is.
 */
public class ScreenAppear {
	private static final int DURATION = 300;

	// a change that comes while the last one still runs starts from a still view
	public static void initprevious(View view) {
		view.animate().cancel();
		view.setAlpha(1);
		view.setTranslationX(0);
	}

	public static void doanim(String kind, View view) {
		if (kind.equals("fade")) {
			view.setAlpha(0);
			view.animate().alpha(1).setDuration(DURATION);
		}
		else if (kind.equals("right")) {
			view.setTranslationX(Misc.width);
			view.animate().translationX(0).setDuration(DURATION);
		}
	}
}
