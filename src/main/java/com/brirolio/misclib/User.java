/*
 * Both the constructor and the static init do nothing.
 */
package com.brirolio.misclib;

import android.app.Activity;

public class User {
	public User() {
	}

	public static void init(Activity activity) {
	}
}
