/*
 * Creates views that are already sized and positioned for a FrameLayout parent from a MiscRect.
 * Every init method goes through placeview, which turns the rectangle into layout params. Views
 * are built with Misc.activity, so Misc must be constructed first.
 */
package com.brirolio.misclib;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

public class MiscView {
	public static FrameLayout initv(MiscRect r) {
		return place(new FrameLayout(Misc.activity), r);
	}

	public static ImageView initiv(Bitmap bitmap, MiscRect r) {
		ImageView v = place(new ImageView(Misc.activity), r);
		// With a null bitmap, such as a missing asset, the view is still returned, just empty.
		if (bitmap != null)
			v.setImageBitmap(bitmap);
		return v;
	}

	public static ImageView initassetiv(String asset, MiscRect r) {
		return initiv(Misc.loadassetbitmap(asset), r);
	}

	public static EditText initet(MiscRect r) {
		EditText v = place(new EditText(Misc.activity), r);
		// the field is only as tall as its rectangle: no inner padding, so the text fits
		v.setPadding(0, 0, 0, 0);
		return v;
	}

	public static ScrollView initsv(MiscRect r) {
		return place(new ScrollView(Misc.activity), r);
	}

	public static ListView initlv(MiscRect r) {
		return place(new ListView(Misc.activity), r);
	}

	/**
	 * Generic, so each init method gets back its own view type without a cast.
	 */
	private static <T extends View> T place(T v, MiscRect r) {
		placeview(v, r);
		return v;
	}

	/**
	 * Other coordinates are pixel margins from the left and top. Example: (-1, -2, 200, 50) is 200
	 * by 50, centred horizontally at the bottom; (10, 20, 200, 50) sits 10 px from the left and 20
	 * px from the top. The gravity only takes effect inside a FrameLayout.
	 */
	public static void placeview(View v, MiscRect r) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(r.w, r.h);
		int gravity = 0;
		if (r.x == -1)
			gravity |= Gravity.CENTER_HORIZONTAL;
		else {
			gravity |= Gravity.LEFT;
			lp.leftMargin = r.x;
		}
		if (r.y == -1)
			gravity |= Gravity.CENTER_VERTICAL;
		else if (r.y == -2)
			gravity |= Gravity.BOTTOM;
		else {
			gravity |= Gravity.TOP;
			lp.topMargin = r.y;
		}
		lp.gravity = gravity;
		v.setLayoutParams(lp);
	}
}
