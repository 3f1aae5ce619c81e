/*
 * Performs one HTTP request on the calling thread, writes a 200 response body to a file in the app
 * files directory, and then hands itself to the callback. The body is written first to name.part
 * and renamed to the final name only after the whole stream has been read. HTTPManager hands out
 * instances from a pool and reuses one once set_free marks it free, under the same lock that take
 * uses.
 */
package com.brirolio.misclib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request; HTTPManager reuses it once set_free() was called.
 */
public class HTTPCommand {
	/**
	 * Reset to 0 at the start of each run. It stays 0 when the connection or the request body
	 * fails before a response arrives, which the callback can test.
	 */
	public int code;
	public String url;
	public String file;
	String method, body;
	int size;
	ParamRunnable callback;
	boolean free;

	public void set_free() {
		// Locks HTTPManager.class, which is the monitor of the static synchronized take, so the
		// pool scan sees the flag change.
		synchronized (HTTPManager.class) {
			free = true;
		}
	}

	// runs on the command's own thread
	void go() {
		code = 0;
		HttpURLConnection con = null;
		File tmp = Misc.givefile(file + ".part");
		try {
			con = (HttpURLConnection) new URL(HTTPManager.serverurl(url)).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			con.setRequestMethod(method);
			if (method.equals("POST")) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/json");
				OutputStream os = con.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			code = con.getResponseCode();
			if (code == 200) {
				InputStream in = con.getInputStream();
				OutputStream out = new FileOutputStream(tmp);
				byte[] buf = new byte[8192];
				long total = 0;
				int n;
				try {
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						total += n;
						// size is the expected byte count; 0 or less means unknown, and then no
						// progress is sent. Example: 4096 of 16384 bytes gives 25. min caps the
						// value at 100 when more bytes arrive than expected.
						if (size > 0)
							Misc.setprogressdialogbar((int) Math.min(100, total * 100 / size));
					}
				} finally {
					in.close();
					out.close();
				}
				// The rename happens only after all bytes are written. A failed rename goes to the
				// catch, which deletes the .part file.
				if (!tmp.renameTo(Misc.givefile(file)))
					throw new IOException("rename " + tmp);
			}
		} catch (IOException e) {
			Misc.debug("HTTP " + url + " " + e, false);
			// Discards the partial file. code keeps whatever value it had reached, 0 if no
			// response arrived.
			tmp.delete();
		} finally {
			if (con != null)
				con.disconnect();
		}
		// Reached after success and after an IOException alike. The callback runs on this worker
		// thread and receives the command itself, so it can read code and call set_free.
		callback.param = this;
		callback.run();
	}
}
