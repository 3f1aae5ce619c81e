/*
 * Holds no state; its constructor ignores the activity.
 */
package com.brirolio.misclib;

import android.app.Activity;

public class Photo {
	public Photo(Activity activity) {
	}
}
