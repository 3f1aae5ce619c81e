/*
 * Static helpers shared by the app: screen metrics and dp conversion, files in the app files
 * directory, assets, zip reading and extraction, short sounds, one progress dialog, and a check
 * for a newer store version. Most helpers read the static activity, so the constructor must run
 * first. File names are resolved against the files directory by givefile, and most I/O failures
 * are logged or turned into null or false rather than thrown. The progress dialog is a single
 * shared instance: opening it replaces any earlier one, and setprogressdialogbar may be called
 * from worker threads because it posts to the UI thread.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Misc {
	public static Activity activity;
	public static int width, height, statusbar;
	/**
	 * Pixels per dp. It stays 1 until initMetrics runs, so before that givesize returns dp
	 * unchanged.
	 */
	private static float density = 1;
	public static Pedometer pedometer;
	private static ProgressDialog progress;
	/**
	 * Last percent sent to the dialog. It is reset to -1 on each open, so the first update always
	 * goes through.
	 */
	private static int lastpercent;

	public Misc(Activity act) {
		activity = act;
	}

	public static void initMetrics(DisplayMetrics metrics, int n) {
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		density = metrics.density;
	}

	/**
	 * Example: 10 dp at density 2.75 is 27.5, which Math.round turns into 28.
	 */
	public static int givesize(int dp) {
		return Math.round(dp * density);
	}

	/**
	 * Rereads the current display size, for example after an orientation change swaps width and
	 * height.
	 */
	public static void rotate() {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		initMetrics(metrics, 0);
	}

	public static void initcutout() {
		rotate();
	}

	public static void debug(String msg, boolean b) {
		Log.d("Misc", msg);
	}

	/**
	 * Plain string join, so a name containing '/' points into a subfolder.
	 */
	public static File givefile(String name) {
		return new File(activity.getFilesDir().getAbsolutePath() + "/" + name);
	}

	/**
	 * Reads the whole file into memory and decodes it as UTF-8. Returns null on any read error,
	 * including a missing file.
	 */
	public static String lirefichierexterne(File f) {
		try {
			InputStream in = new FileInputStream(f);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns null both when the file cannot be read and when its content is not a JSON array.
	 */
	public static JSONArray lirejsontab(String name) {
		String s = lirefichierexterne(givefile(name));
		if (s == null)
			return null;
		try {
			return new JSONArray(s);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * decodeFile itself returns null for a missing or undecodable file; the catch only covers
	 * exceptions.
	 */
	public static Bitmap loadbitmap(File f) {
		try {
			return BitmapFactory.decodeFile(f.getAbsolutePath());
		} catch (Exception e) {
			return null;
		}
	}

	public static Bitmap loadassetbitmap(String name) {
		try {
			InputStream in = activity.getAssets().open(name);
			Bitmap b = BitmapFactory.decodeStream(in);
			in.close();
			return b;
		} catch (IOException e) {
			return null;
		}
	}

	public static Typeface givefont(String name) {
		return Typeface.createFromAsset(activity.getAssets(), "fonts/" + name);
	}

	/**
	 * Opening the asset is the existence test, and the stream is closed at once.
	 */
	public static boolean existfileinasset(String name) {
		try {
			activity.getAssets().open(name).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void copyfromasset(String asset, File dest) {
		try {
			// copy closes both streams; a failure is only logged.
			copy(activity.getAssets().open(asset), new FileOutputStream(dest));
		} catch (IOException e) {
			debug("copyfromasset " + e, false);
		}
	}

	// closes both streams
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		try {
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Returns the file name without its folders. Example: entry 'maps/a.gpx' with ext '.gpx' gives
	 * 'a.gpx'.
	 */
	public static String findinzip(File zip, String ext) {
		String e = firstentry(zip, "", ext);
		return e == null ? null : new File(e).getName();
	}

	/**
	 * True when the zip holds at least one file under tiles/.
	 */
	public static boolean tileinzip(File zip) {
		return firstentry(zip, "tiles/", "") != null;
	}

	/** Name of the zip's first file entry starting with prefix and ending with ext, or null. */
	private static String firstentry(File zip, String prefix, String ext) {
		// try-with-resources closes the zip on every path. An unreadable zip counts as no match.
		try (ZipFile zf = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> en = zf.entries();
			while (en.hasMoreElements()) {
				ZipEntry e = en.nextElement();
				if (!e.isDirectory() && e.getName().startsWith(prefix) && e.getName().endsWith(ext))
					return e.getName();
			}
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Every file lands flat in filesDir(+dir), except those under tiles/ which go flat into
	 * filesDir/tiles.
	 */
	public static void unzip(File zip, String dir, String x) {
		File base = givefile(dir);
		try {
			ZipFile zf = new ZipFile(zip);
			try {
				Enumeration<? extends ZipEntry> en = zf.entries();
				while (en.hasMoreElements()) {
					ZipEntry e = en.nextElement();
					if (e.isDirectory())
						continue;
					// The folder part is dropped, so 'tiles/12/3.png' becomes '3.png' in
					// filesDir/tiles. Entries with the same name in different folders overwrite
					// each other, and the last one wins.
					String name = new File(e.getName()).getName();
					File out = e.getName().startsWith("tiles/") ? new File(givefile("tiles"), name) : new File(base, name);
					// Creates filesDir+dir or filesDir/tiles when they are missing.
					out.getParentFile().mkdirs();
					// copy closes the entry stream and the output file after each entry.
					copy(zf.getInputStream(e), new FileOutputStream(out));
				}
			} finally {
				zf.close();
			}
		} catch (IOException e) {
			// Extraction stops at the first failing entry; files already written are kept.
			debug("unzip " + e, false);
		}
	}

	/**
	 * Depth first: children are deleted before their folder, because a folder can only be deleted
	 * when it is empty. For a plain file, listFiles returns null and the file is deleted directly.
	 */
	public static void deletefiledir(File f) {
		File[] list = f.listFiles();
		if (list != null)
			for (File c : list)
				deletefiledir(c);
		f.delete();
	}

	/**
	 * Empties the cache directory but keeps the directory itself.
	 */
	public static void videcache(boolean a, boolean b) {
		File[] list = activity.getCacheDir().listFiles();
		if (list != null)
			for (File c : list)
				deletefiledir(c);
	}

	public static void lanceson(String asset, boolean b) {
		try {
			// openFd only works for assets stored uncompressed in the package.
			AssetFileDescriptor afd = activity.getAssets().openFd(asset);
			MediaPlayer mp = new MediaPlayer();
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// The descriptor can be closed as soon as setDataSource returns.
			afd.close();
			// Each call makes its own player, which releases itself when playback ends, so several
			// sounds can overlap.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer m) {
					m.release();
				}
			});
			// prepare blocks the calling thread until the player is ready.
			mp.prepare();
			mp.start();
		} catch (Exception e) {
			debug("lanceson " + e, false);
		}
	}

	/**
	 * An explicit, non-empty lang wins. Otherwise the device language code is returned, such as
	 * 'fr'.
	 */
	public static String getlanguage(String company, String lang) {
		if (lang != null && !lang.isEmpty())
			return lang;
		return Locale.getDefault().getLanguage();
	}

	public static void openprogressdialog(String msg) {
		open(msg, ProgressDialog.STYLE_SPINNER);
	}

	public static void openprogressdialogbar(String msg) {
		open(msg, ProgressDialog.STYLE_HORIZONTAL);
	}

	/**
	 * Any open dialog is dismissed first, so only one exists at a time. Max 100 matches the
	 * percent values.
	 */
	private static void open(String msg, int style) {
		closeprogressdialog();
		progress = new ProgressDialog(activity);
		progress.setProgressStyle(style);
		progress.setMessage(msg);
		progress.setMax(100);
		progress.setCancelable(false);
		progress.show();
		lastpercent = -1;
	}

	// may be called from any thread
	public static void setprogressdialogbar(final int percent) {
		// Skips repeated values, so a download loop sending many equal percents does not flood the
		// UI thread.
		if (percent == lastpercent)
			return;
		lastpercent = percent;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked on the UI thread because the dialog may have been closed after the
				// update was posted.
				if (progress != null)
					progress.setProgress(percent);
			}
		});
	}

	/**
	 * Works when no dialog is open. Clearing progress makes late updates from other threads drop.
	 */
	public static void closeprogressdialog() {
		if (progress != null)
			progress.dismiss();
		progress = null;
	}

	/**
	 * The page must hold the marker "Current Version" followed by the version, e.g.
	 *   <div>Current Version</div><span>1.2.3</span>
	 * The first digits-and-dots token after the marker is the store's version.
	 */
	public static void testnewversiononplaystore(HTTPManager httpmanager, final String appname) {
		final String pack = activity.getPackageName();
		// Store page of this app's own package.
		final String url = "https://play.google.com/store/apps/details?id=" + pack;
		// Downloads to #store.txt in the files directory. The callback runs on the worker thread.
		HTTPManager.newcommand(false, url, "#store.txt", "GET", null, false, 0, new ParamRunnable(null) {
			@Override
			public void run() {
				// Returns the command to the pool first, since only the downloaded file is read
				// afterwards.
				if (param != null)
					((HTTPCommand) param).set_free();
				// The file is read and then deleted. If the download failed, the file is missing
				// and page is null.
				String page = lirefichierexterne(givefile("#store.txt"));
				givefile("#store.txt").delete();
				if (page == null)
					return;
				// Example: 'Current Version</div><span>1.2.3' skips the tags up to the first digit
				// and captures 1.2.3.
				Matcher m = Pattern.compile("Current Version[^0-9]*([0-9][0-9.]*)").matcher(page);
				if (!m.find())
					return;
				String local;
				try {
					local = activity.getPackageManager().getPackageInfo(pack, 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					return;
				}
				// The alert appears only when the store version is strictly higher than the
				// installed one.
				if (compareversion(m.group(1), local) <= 0)
					return;
				// Dialogs must be built on the UI thread, not on the download thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Alert.alerte(appname, "Une nouvelle version est disponible", 2, new ParamRunnable(null) {
							@Override
							public void run() {
								// The callback given to Alert.alerte opens the store page in a
								// viewer app.
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							}
						}, null);
					}
				});
			}
		});
	}

	// numeric, part by part: "1.10" > "1.9", "1.2" == "1.2.0"
	private static int compareversion(String a, String b) {
		// Splits on dots. Example: '1.10' against '1.9' compares 1 with 1, then 10 with 9, so the
		// result is positive.
		String[] ta = a.split("\\."), tb = b.split("\\.");
		for (int i = 0; i < Math.max(ta.length, tb.length); i++) {
			int d = Integer.compare(part(ta, i), part(tb, i));
			if (d != 0)
				return d;
		}
		return 0;
	}

	/**
	 * A missing or empty part counts as 0, so '1.2.' equals '1.2'.
	 */
	private static int part(String[] t, int i) {
		return i < t.length && !t[i].isEmpty() ? Integer.parseInt(t[i]) : 0;
	}
}
