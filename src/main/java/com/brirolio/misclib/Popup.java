/*
 * Only exposes itemchoisi. The constructor ignores the activity, so the field starts at 0.
 */
package com.brirolio.misclib;

import android.app.Activity;

public class Popup {
	public int itemchoisi;

	public Popup(Activity activity) {
	}
}
