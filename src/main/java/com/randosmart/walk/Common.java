/*
 * Builds the walk app's screens and dialogs on a shared FrameLayout: the intro menu, the walk
 * intro, a point's detail page, a grid of point tiles, and dialogs for settings, information and
 * filters. The constructor loads the option flags from the default preferences, setparams supplies
 * the main view, GPX data and game, and setfonts loads the fonts; the screen builders need all
 * three first. Point descriptions are searched with two patterns, one for image files that exist
 * in the files directory and one for the first web link. Settings changes are saved one key at a
 * time.
 */
package com.randosmart.walk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brirolio.gamelib.Game;
import com.brirolio.maplib.Carte;
import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Parcours;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscRect;
import com.brirolio.misclib.MiscView;
import com.brirolio.misclib.ParamRunnable;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Common {
	public static class Options {
		/**
		 * Defaults used when a preference is missing.
		 */
		public boolean sonok = true, poiauto = true, modeeco = false, followgps = true, alertloin = true;
	}

	public static Options options;
	private static Activity activity;
	private static FrameLayout mainview;
	private static GPX gpx;
	private static Game game;
	private static Typeface[] fonts;
	private static View viewpoi;
	private static final int VERT = 0xff2e7d32;
	/**
	 * Preference keys, in the same order as the settings dialog items, so index which in
	 * popupsettings picks the matching key.
	 */
	private static final String[] KEYS = {"Sonok", "Poiauto", "Modeeco", "Followgps", "Alertloin", "Compasson"};
	/**
	 * Matches image file names such as 'photos/vue.JPG' or 'a-b.png', ignoring case.
	 */
	private static final Pattern IMAGE = Pattern.compile("[\\w\\-./]+\\.(jpe?g|png)", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches a web link up to the first whitespace, quote or angle bracket.
	 */
	private static final Pattern LIEN = Pattern.compile("https?://[^\\s\"'<>]+");

	public Common(Activity a) {
		activity = a;
		options = new Options();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
		options.sonok = sp.getBoolean(KEYS[0], options.sonok);
		options.poiauto = sp.getBoolean(KEYS[1], options.poiauto);
		options.modeeco = sp.getBoolean(KEYS[2], options.modeeco);
		options.followgps = sp.getBoolean(KEYS[3], options.followgps);
		options.alertloin = sp.getBoolean(KEYS[4], options.alertloin);
		// The compass flag belongs to Carte but is stored with the other options.
		Carte.compasson = sp.getBoolean(KEYS[5], Carte.compasson);
	}

	public static void setparams(FrameLayout v, GPX g, Game ga) {
		mainview = v;
		gpx = g;
		game = ga;
	}

	/**
	 * Loads only once; later calls keep the first set. This class uses indexes 0 to 3, so at least
	 * four names are needed.
	 */
	public static void setfonts(String[] names) {
		if (fonts != null)
			return;
		fonts = new Typeface[names.length];
		for (int i = 0; i < names.length; i++)
			fonts[i] = Typeface.createFromAsset(activity.getAssets(), "fonts/" + names[i]);
	}

	/**
	 * getIdentifier returns 0 when no id resource has that name.
	 */
	private static int giveid(String name) {
		return Misc.activity.getResources().getIdentifier(name, "id", Misc.activity.getPackageName());
	}

	// plain coloured tile with a centred word, used as placeholder image
	private static Bitmap tuile(String txt, int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		// The corner radius is one eighth of the height.
		c.drawRoundRect(0, 0, w, h, h / 8f, h / 8f, p);
		p.setColor(0xffffffff);
		p.setTypeface(fonts[0]);
		p.setTextAlign(Paint.Align.CENTER);
		// Text size is a quarter of the height, reduced for long words. Example: 'Parcours' (8
		// characters) in a 600 by 200 tile gives min(50, 600 / 5.6 ≈ 107) = 50.
		p.setTextSize(Math.min(h / 4f, w / (txt.length() * 0.7f)));
		// Ascent is negative, so subtracting half of descent plus ascent centres the glyphs
		// vertically on h / 2.
		c.drawText(txt, w / 2f, h / 2f - (p.descent() + p.ascent()) / 2, p);
		return b;
	}

	private static TextView texte(String s, int font, int size, int color) {
		TextView tv = new TextView(activity);
		tv.setText(s);
		tv.setTypeface(fonts[font]);
		// The size is in pixels, so callers pass givesize results or raw pixel values.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		tv.setTextColor(color);
		return tv;
	}

	// image file named in the desc (img src or a bare name) that exists in the files dir
	private static String image(String desc) {
		Matcher m = IMAGE.matcher(desc);
		while (m.find()) {
			String name = m.group();
			// Only the base name counts, so 'img/site/vue.jpg' is looked up as 'vue.jpg'. The
			// first existing file wins; null is returned when none exists.
			name = name.substring(name.lastIndexOf('/') + 1);
			if (Misc.givefile(name).exists())
				return name;
		}
		return null;
	}

	public void initintromenunew() {
		// The height leaves out the bottom fifteenth of the screen.
		int w = Misc.width, h = Misc.height - Misc.height / 15;
		File f = Misc.givefile("background.jpg");
		if (f.exists()) {
			ImageView bg = MiscView.initiv(Misc.loadbitmap(f), new MiscRect(0, 0, w, h));
			bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mainview.addView(bg);
		}
		else {
			FrameLayout bg = MiscView.initv(new MiscRect(0, 0, w, h));
			bg.setBackgroundColor(0xffedebdf);
			mainview.addView(bg);
		}
		f = Misc.givefile("logo.png");
		if (f.exists()) {
			// Centred logo, placed a fortieth of the height below the status bar.
			ImageView logo = MiscView.initiv(Misc.loadbitmap(f), new MiscRect(-1, Misc.statusbar + h / 40, w / 2, h / 5));
			logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mainview.addView(logo);
		}
		String[] ids = {"parcours", "poi", "relief"};
		String[] noms = {"Parcours", "Points", "Relief"};
		int tw = w * 2 / 3, th = h / 5;
		for (int i = 0; i < 3; i++) {
			// Three tiles are centred horizontally, each th tall with a gap of h / 40. With h =
			// 1600, th = 320 and the gap is 40, so the tiles start at 440, 800 and 1160.
			ImageView iv = MiscView.initiv(tuile(noms[i], tw, th, VERT), new MiscRect(-1, h / 4 + h / 40 + i * (th + h / 40), tw, th));
			// Each tile gets the id resource named after its entry in ids.
			iv.setId(giveid(ids[i]));
			mainview.addView(iv);
		}
	}

	public void initintrowalk(String language, int size) {
		boolean en = "en".equals(language);
		Parcours p = new Parcours();
		// Reads the stored walk at index 0. The title is its description if present, then its
		// name, then the GPX file name.
		p.loadpref(Misc.activity, 0);
		String titre = p.desc != null && p.desc.length() > 0 ? p.desc : p.name;
		if (titre == null || titre.length() == 0)
			titre = gpx.filename;
		TextView tv = texte(titre, 0, size, VERT);
		tv.setGravity(Gravity.CENTER);
		MiscView.placeview(tv, new MiscRect(0, Misc.height / 4, Misc.width, Misc.height / 2));
		mainview.addView(tv);
		tv = texte(en ? "Tap the screen to start" : "Touchez l'écran pour commencer", 3, size / 2, 0xff606060);
		tv.setGravity(Gravity.CENTER);
		MiscView.placeview(tv, new MiscRect(0, Misc.height * 3 / 4, Misc.width, size * 2));
		mainview.addView(tv);
	}

	public void viewpoint(Waypoint wpt) {
		int m = Misc.givesize(10), w = Misc.width;
		// Fills the space between the status bar and the bottom fifteenth of the screen.
		ScrollView sv = MiscView.initsv(new MiscRect(0, Misc.statusbar, w, Misc.height - Misc.height / 15 - Misc.statusbar));
		sv.setBackgroundColor(0xffffffff);
		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(m, m, m, m);
		sv.addView(ll);
		ll.addView(texte(wpt.name, 0, Misc.givesize(24), VERT));
		String desc = wpt.desc == null ? "" : wpt.desc;
		// The image is found before the img tags are stripped, because the file name may sit
		// inside a src attribute.
		String img = image(desc);
		desc = desc.replaceAll("<img[^>]*>", "");
		Matcher ml = LIEN.matcher(desc);
		// Only the first link is kept and shown as a separate tappable line; replace removes every
		// copy of it from the text.
		final String lien = ml.find() ? ml.group() : null;
		if (lien != null)
			desc = desc.replace(lien, "");
		if (img != null) {
			ImageView iv = new ImageView(activity);
			iv.setImageBitmap(Misc.loadbitmap(Misc.givefile(img)));
			iv.setAdjustViewBounds(true);
			iv.setPadding(0, m, 0, m);
			ll.addView(iv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// Removes the bare file names left in the text once the image is shown.
			desc = IMAGE.matcher(desc).replaceAll("");
		}
		// Removes hashtag words such as '#vue' or '#été', and turns newlines into <br> so that
		// Html.fromHtml keeps the line breaks.
		desc = desc.replaceAll("#[\\p{L}\\p{N}_-]+", "").trim().replace("\n", "<br>");
		ll.addView(texte(Html.fromHtml(desc).toString().trim(), 2, Misc.givesize(16), 0xff202020));
		if (lien != null) {
			TextView tv = texte(lien, 1, Misc.givesize(16), 0xff1565c0);
			tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			tv.setPadding(0, m, 0, m);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the link in another app. Request code 10000 comes back to the
					// activity's onActivityResult.
					Misc.activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(lien)), 10000);
				}
			});
			ll.addView(tv);
		}
		if (wpt.hasgpx()) {
			ImageView iv = new ImageView(activity);
			iv.setImageBitmap(tuile("Voir le parcours", w * 2 / 3, Misc.height / 12, VERT));
			// Gets the id resource named hasgpx, so the button can be found by that id.
			iv.setId(giveid("hasgpx"));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w * 2 / 3, Misc.height / 12);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			lp.topMargin = m;
			ll.addView(iv, lp);
		}
		// Kept so that closeviewpoi can remove this page.
		viewpoi = sv;
		mainview.addView(sv);
	}

	public void closeviewpoi() {
		// Does nothing if no page is shown or the page is already detached.
		if (viewpoi != null && viewpoi.getParent() != null)
			((FrameLayout) viewpoi.getParent()).removeView(viewpoi);
		viewpoi = null;
	}

	public void showmenu(final ParamRunnable onclick) {
		int m = Misc.givesize(8), w = Misc.width, h = Misc.height - Misc.height / 15 - Misc.statusbar;
		// Two tiles per row, with margin m around them. Example: on a 1080 px screen with m = 22,
		// tw = (1080 - 66) / 2 = 507.
		int tw = (w - 3 * m) / 2, n = 0;
		ScrollView sv = MiscView.initsv(new MiscRect(0, Misc.statusbar, w, h));
		mainview.addView(sv);
		FrameLayout fl = new FrameLayout(activity);
		sv.addView(fl);
		// i is the index in gpx.poi and goes into the tag, while n counts only the shown points
		// and chooses the grid cell.
		for (int i = 0; i < gpx.poi.length; i++) {
			Waypoint wpt = gpx.poi[i];
			if (!gpx.isshown(wpt))
				continue;
			// Cell n sits in column n % 2 and row n / 2; for example, the fourth shown point (n =
			// 3) goes to column 1, row 1.
			FrameLayout t = MiscView.initv(new MiscRect(m + (n % 2) * (tw + m), m + (n / 2) * (tw + m), tw, tw));
			t.setBackgroundColor(VERT);
			t.setTag(i);
			String img = wpt.desc == null ? null : image(wpt.desc);
			if (img != null) {
				ImageView iv = MiscView.initiv(Misc.loadbitmap(Misc.givefile(img)), new MiscRect(0, 0, tw, tw));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				t.addView(iv);
			}
			TextView tv = texte(wpt.name, 1, Misc.givesize(16), 0xffffffff);
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundColor(0x80000000);
			// The name band covers the lower quarter of the tile, over the image.
			MiscView.placeview(tv, new MiscRect(0, tw - tw / 4, tw, tw / 4));
			t.addView(tv);
			t.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The handler receives the tile view, whose tag holds the point's index in
					// gpx.poi.
					onclick.param = v;
					onclick.run();
				}
			});
			fl.addView(t);
			n++;
		}
		// The tiles are placed by margins, so the FrameLayout is given a minimum height covering
		// all rows for the ScrollView. Example: 5 tiles make (5 + 1) / 2 = 3 rows.
		fl.setMinimumHeight(m + (n + 1) / 2 * (tw + m));
	}

	public void popupsettings() {
		String[] items = {"Son", "Ouverture automatique des points", "Mode économie d'énergie", "Suivre la position GPS",
				"Alerte hors parcours", "Boussole"};
		// Checked states start from the current options, and vals follows the dialog as boxes
		// change.
		final boolean[] vals = {options.sonok, options.poiauto, options.modeeco, options.followgps, options.alertloin, Carte.compasson};
		new AlertDialog.Builder(activity).setTitle("Réglages")
				.setMultiChoiceItems(items, vals, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean checked) {
						vals[which] = checked;
						// Every option is recopied on each tap, but only the changed key is
						// written. apply saves it in the background.
						options.sonok = vals[0];
						options.poiauto = vals[1];
						options.modeeco = vals[2];
						options.followgps = vals[3];
						options.alertloin = vals[4];
						Carte.compasson = vals[5];
						PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(KEYS[which], checked).apply();
					}
				})
				.setPositiveButton("OK", null).show();
	}

	public void popupinfo(Location loc, GPX g) {
		int n = 0;
		for (Waypoint wpt : g.poi)
			if (g.isshown(wpt))
				n++;
		// Only points that pass isshown are counted. String.format uses the default locale, so the
		// decimal separator may be a comma.
		String msg = String.format("Longueur : %.1f km\nDénivelé positif : %d m\nPoints : %d",
				g.length() / 1000, Math.round(g.climb()), n);
		if (loc != null)
			msg += String.format("\nDistance au départ : %.1f km", g.tracks.get(0).get(0).distance(loc) / 1000);
		new AlertDialog.Builder(activity).setTitle("Informations").setMessage(msg).setPositiveButton("OK", null).show();
	}

	public void popupfilters(final Runnable onchange) {
		// The dialog edits a copy, so gpx.filtreson changes only on OK and Annuler leaves it
		// untouched.
		final boolean[] vals = gpx.filtreson.clone();
		new AlertDialog.Builder(activity).setTitle("Filtres")
				.setMultiChoiceItems(gpx.filtres, vals, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean checked) {
						vals[which] = checked;
					}
				})
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Copies back into the same array, then onchange lets the caller refresh.
						System.arraycopy(vals, 0, gpx.filtreson, 0, vals.length);
						onchange.run();
					}
				})
				.setNegativeButton("Annuler", null).show();
	}
}
