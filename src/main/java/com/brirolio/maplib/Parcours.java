/*
 * Describes a course that can be fetched from a server: name, code, zip link, size, creation date
 * and company. It is stored either in numbered preference slots (loadpref, savepref) or in one
 * JSON list (loadall, saveall). ask queries the server with a course code through HTTPManager,
 * writes the reply to a temporary file, parses it as a JSON array and hands it to a callback on
 * the UI thread; askcodeuser and checkcodeuser build on it, and checkcodeuser then downloads the
 * course's zip and saves the course to a slot.
 */
package com.brirolio.maplib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.brirolio.misclib.Alert;
import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.ParamRunnable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Parcours {
	public String name = "", code = "", link = "", desc = "", company = "";
	public int size;
	public Date creation = new Date(0);
	public static Parcours parcoursnouv;
	private static final String URL = "https://www.derbyserver.example/parcours.php?code=";
	/**
	 * SimpleDateFormat keeps state, so each use synchronizes on it.
	 */
	private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	public Parcours() {
	}

	public Parcours(JSONObject o) {
		name = o.optString("name");
		code = o.optString("code");
		link = o.optString("link");
		size = o.optInt("size");
		company = o.optString("company");
		desc = o.optString("desc");
		try {
			synchronized (DATE) {
				// A missing or unreadable date gives time 0.
				creation = DATE.parse(o.optString("creation"));
			}
		} catch (ParseException e) {
			creation = new Date(0);
		}
	}

	JSONObject tojson() throws JSONException {
		String d;
		synchronized (DATE) {
			// Only the day is kept, so a course reloaded through loadall loses its time of day.
			d = DATE.format(creation);
		}
		return new JSONObject().put("name", name).put("code", code).put("link", link).put("size", size)
			.put("creation", d).put("company", company).put("desc", desc);
	}

	public void loadpref(Context ctx, int slot) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Keys carry the slot number: slot 2 reads "parcoursname2".
		name = sp.getString("parcoursname" + slot, "");
		code = sp.getString("parcourscode" + slot, "");
		link = sp.getString("parcourslink" + slot, "");
		desc = sp.getString("parcoursdesc" + slot, "");
		company = sp.getString("parcourscompany" + slot, "");
		size = sp.getInt("parcourssize" + slot, 0);
		// Slots keep the creation as milliseconds, with its full time.
		creation = new Date(sp.getLong("parcourscreation" + slot, 0));
	}

	public void savepref(Context ctx, int slot) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
			.putString("parcoursname" + slot, name)
			.putString("parcourscode" + slot, code)
			.putString("parcourslink" + slot, link)
			.putString("parcoursdesc" + slot, desc)
			.putString("parcourscompany" + slot, company)
			.putInt("parcourssize" + slot, size)
			.putLong("parcourscreation" + slot, creation.getTime())
			.apply();
	}

	public String getcompany() {
		return company;
	}

	public void delete() {
		Misc.givefile(name + ".zip").delete();
	}

	// cb.param = the server's JSON array, or null when the server could not be reached.
	private static void ask(String code, final ParamRunnable cb) {
		// A new name for each request, from System.nanoTime.
		final String file = "#parcours" + System.nanoTime() + ".json";
		HTTPManager.newcommand(false, URL + Uri.encode(code), file, "GET", null, false, 0, new ParamRunnable(null) {
			@Override
			public void run() {
				// param holds the finished HTTPCommand, released before its file is read.
				if (param != null)
					((HTTPCommand) param).set_free();
				File f = Misc.givefile(file);
				String s = Misc.lirefichierexterne(f);
				// The file is removed once read, whatever its content.
				f.delete();
				JSONArray a = null;
				try {
					if (s != null)
						a = new JSONArray(s);
				} catch (JSONException e) {
					// An unreadable or non-JSON reply gives null, the same as no reply.
					a = null;
				}
				cb.param = a;
				Misc.activity.runOnUiThread(cb);
			}
		});
	}

	public static void askcodeuser(String code, final ParamRunnable cb) {
		ask(code, new ParamRunnable(null) {
			@Override
			public void run() {
				// An unreachable server and an unknown code both give null here.
				cb.param = param == null ? null : ((JSONArray) param).optJSONObject(0);
				cb.run();
			}
		});
	}

	public static void checkcodeuser(String code, final int slot, boolean b, final ParamRunnable onok, final ParamRunnable onfail,
			final String progressmsg, final String title, final String msgunknown, final String msgfailed) {
		Misc.openprogressdialog(progressmsg);
		ask(code, new ParamRunnable(null) {
			@Override
			public void run() {
				Misc.closeprogressdialog();
				// A null array means no usable reply; an array with no first object means the code
				// is unknown.
				if (param == null) {
					Alert.alerte(title, msgfailed, 1, onfail, null);
					return;
				}
				JSONObject o = ((JSONArray) param).optJSONObject(0);
				if (o == null) {
					Alert.alerte(title, msgunknown, 1, onfail, null);
					return;
				}
				final Parcours p = new Parcours(o);
				final File zip = Misc.givefile(p.name + ".zip");
				// The old zip is deleted first, so the exists() check below reflects this download
				// only.
				zip.delete();
				Misc.openprogressdialogbar(progressmsg);
				HTTPManager.newcommand(false, p.link, p.name + ".zip", "GET", null, false, p.size, new ParamRunnable(null) {
					@Override
					public void run() {
						if (param != null)
							((HTTPCommand) param).set_free();
						// The download callback moves to the UI thread before touching dialogs.
						Misc.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Misc.closeprogressdialog();
								if (!zip.exists()) {
									Alert.alerte(title, msgfailed, 1, onfail, null);
									return;
								}
								// The slot and parcoursnouv are set only once the zip is there.
								p.savepref(Misc.activity, slot);
								parcoursnouv = p;
								onok.param = p;
								onok.run();
							}
						});
					}
				});
			}
		});
	}

	public static ArrayList<Parcours> loadall() {
		ArrayList<Parcours> l = new ArrayList<>();
		String s = PreferenceManager.getDefaultSharedPreferences(Misc.activity).getString("parcourslist", "[]");
		try {
			JSONArray a = new JSONArray(s);
			for (int i = 0; i < a.length(); i++)
				l.add(new Parcours(a.getJSONObject(i)));
		} catch (JSONException e) {
			Misc.debug("loadall " + e, false);
		}
		return l;
	}

	public static void saveall(ArrayList<Parcours> l) {
		JSONArray a = new JSONArray();
		try {
			for (Parcours p : l)
				a.put(p.tojson());
		} catch (JSONException e) {
			Misc.debug("saveall " + e, false);
		}
		// apply writes in the background.
		PreferenceManager.getDefaultSharedPreferences(Misc.activity).edit().putString("parcourslist", a.toString()).apply();
	}

	// Asks the server about each stored course; a changed one loses its zip, so it is fetched again.
	public static void checkall(int n) {
		for (final Parcours p : loadall())
			askcodeuser(p.code, new ParamRunnable(null) {
				@Override
				public void run() {
					if (param == null)
						return;
					Parcours s = new Parcours((JSONObject) param);
					// A different size or a newer creation date counts as a change; an unreachable
					// server or unknown code leaves the zip.
					if (s.size != p.size || s.creation.after(p.creation))
						p.delete();
				}
			});
	}
}
