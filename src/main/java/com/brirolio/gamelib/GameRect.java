package com.brirolio.gamelib;

import android.widget.FrameLayout;

public class GameRect {
	public FrameLayout fl;
	// frame width in pixels and game width in design units, for adapt
	private static int fw = 1, nw = 1;

	public GameRect(FrameLayout fl, int normwidth) {
		this.fl = fl;
		fw = fl.getLayoutParams().width;
		nw = normwidth;
	}

	public void setcolor(int c) {
		fl.setBackgroundColor(c);
	}

	// design units to pixels of the run frame
	public static int adapt(int n) {
		return n * fw / nw;
	}
}
