/*
 * Starts each request on a new thread, drawing HTTPCommand objects from a shared pool, and can
 * redirect URLs to a server chosen in the preferences. The constructor must run before any
 * request, because serverurl reads the preferences through the stored activity.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Each request runs on its own thread. The "Server" setting, when set, replaces the scheme and
 * host of every URL: "http://127.0.0.1:8089" turns "https://a.example/x?y=1" into
 * "http://127.0.0.1:8089/x?y=1".
 */
public class HTTPManager {
	private static Activity activity;
	private static final ArrayList<HTTPCommand> pool = new ArrayList<HTTPCommand>();

	public HTTPManager(Activity act) {
		activity = act;
	}

	public static void newcommand(boolean b, String url, String file, String method, String body, boolean b2, int size, ParamRunnable cb) {
		// All fields are filled before the thread starts, so the worker sees them.
		final HTTPCommand c = take();
		c.url = url;
		c.file = file;
		c.method = method;
		c.body = body;
		c.size = size;
		c.callback = cb;
		new Thread(new Runnable() {
			@Override
			public void run() {
				c.go();
			}
		}).start();
	}

	/**
	 * Returns the first command marked free and clears its flag, or else adds a new one. Nothing
	 * is ever removed, so the pool only grows. Synchronized on the class, matching set_free.
	 */
	private static synchronized HTTPCommand take() {
		for (HTTPCommand c : pool)
			if (c.free) {
				c.free = false;
				return c;
			}
		HTTPCommand c = new HTTPCommand();
		pool.add(c);
		return c;
	}

	static String serverurl(String url) {
		String server = PreferenceManager.getDefaultSharedPreferences(activity).getString("Server", "");
		if (server.isEmpty())
			return url;
		int i = url.indexOf('/', url.indexOf("://") + 3);
		return server + (i < 0 ? "" : url.substring(i));
	}
}
