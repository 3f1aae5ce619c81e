package com.brirolio.misclib;

/**
 * x or y -1 centres the view in its parent, y -2 puts it at the bottom.
 */
public class MiscRect {
	public int x, y, w, h;

	public MiscRect(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}
}
