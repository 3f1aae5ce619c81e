/*
 * Runs a course's game as a chain of task screens inside the run frame: startseq loads a named
 * sequence, showtask draws the task at index, and goon, the step counter or a host callback moves
 * index on until endseq resumes an interrupted sequence from pile, starts the queued next one, or
 * stops. The host must set activity, the Runnable hooks, gpx and the run frame (through
 * setrunview) before the first sequence starts, since showtask uses all of them. running, finished
 * and saisie are static, so every Game shares them, and a new Game resets the first two.
 */
package com.brirolio.gamelib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.ParamRunnable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A course's game: named sequences of tasks shown one after another in the run frame.
 * The file is <gpx name>.json beside the .gpx: {"width", "height", "sequences": {name: [tasks]}},
 * a task {"type": text|question|detect|steps|pano|end, "text", "image", "param", "answer"}.
 */
public class Game {
	public static Activity activity;
	/**
	 * fullscreen and endfullscreen bracket a run; showtask assigns checkcameraback and
	 * checkpedoback just before it runs checkcamera and checkpedo.
	 */
	public static Runnable fullscreen, endfullscreen, checkcamera, checkpedo, launchvuforia, checkcameraback, checkpedoback;
	/**
	 * Its param is set before each run: a pano task's param to open it, "clean" before each task
	 * of an AR sequence, "close" when that sequence ends.
	 */
	public static ParamRunnable launch360;
	public static Intent intentvuforia;
	public static String derbyuser;
	public static GPX gpx;
	public static GameRect fl_run;
	private static boolean running = false, finished = false;
	/**
	 * Typed answer; showtask clears it and goon(null) consumes it.
	 */
	private static String saisie = null;

	/**
	 * The step counter compares this by identity to notice that its task was left.
	 */
	public JSONObject currenttask;
	/**
	 * Holds the param of the end task that finished the game.
	 */
	public String aftergame = "";
	private JSONObject sequences = new JSONObject();
	/**
	 * Design size of the game; GameRect.adapt scales these units to pixels of the run frame.
	 */
	private int normwidth = 1080, normheight = 1920;
	private JSONArray seq;
	/**
	 * index is the position in seq of the task shown; nbsteps counts the steps of the current
	 * steps task.
	 */
	private int index, nbsteps;
	// ar: the sequence runs over a panorama; pile: the interrupted sequences {seq, index, ar}
	private boolean ar = false;
	private ArrayList<Object[]> pile = new ArrayList<>();
	/**
	 * Sequence to start once the current one and the pile run out; set by initial and cleared by
	 * stop.
	 */
	private String next = null;

	public Game() {
		running = false;
		finished = false;
	}

	public static boolean isrunning() {
		return running;
	}

	public static boolean isfinished() {
		return finished;
	}

	public static void setsaisie(String s) {
		saisie = s;
	}

	public static GameRect givecurrentflrun() {
		return fl_run;
	}

	// "route.gpx" reads "route.json"; a missing or unreadable file gives an empty game
	public static Game load(String gpxname) {
		Game g = new Game();
		// The extension is stripped case-insensitively, so "Tour.GPX" reads "Tour.json". Any
		// exception while parsing leaves the default size and no sequences.
		String s = Misc.lirefichierexterne(Misc.givefile(gpxname.replaceAll("(?i)\\.gpx$", "") + ".json"));
		try {
			JSONObject js = new JSONObject(s);
			g.normwidth = js.optInt("width", g.normwidth);
			g.normheight = js.optInt("height", g.normheight);
			JSONObject sq = js.optJSONObject("sequences");
			if (sq != null)
				g.sequences = sq;
		} catch (Exception e) {
		}
		return g;
	}

	public void setgpx(GPX g) {
		gpx = g;
	}

	public boolean isempty() {
		return sequences.length() == 0;
	}

	public boolean existgame() {
		return !isempty() && !finished;
	}

	public boolean hasinitsequence() {
		return sequences.has("init");
	}

	public boolean hasfirstsequence() {
		return sequences.has("first");
	}

	public boolean hasbacksequence() {
		return sequences.has("backpress");
	}

	/**
	 * The default 1080 x 1920 counts as phone format.
	 */
	public boolean isphoneformat() {
		return normheight > normwidth;
	}

	public int getnormwidth() {
		return normwidth;
	}

	public int getnormheight() {
		return normheight;
	}

	public void setrunview(FrameLayout root) {
		fl_run = new GameRect(root, normwidth);
	}

	public void initial() {
		// next is set first so that endseq starts "first" once "init" runs out; with no "init"
		// sequence, startseq gets an empty array and "first" starts at once.
		next = "first";
		startseq("init");
	}

	public void run(String s, boolean b) {
		startseq(s == null ? "first" : s);
	}

	// runs a sequence on its own; an interrupted one goes on after it
	public void runseqalone(String name, Object x) {
		if (running) {
			// The saved index still points at the interrupted task, so endseq shows that task
			// again instead of skipping it.
			pile.add(new Object[] {seq, index, ar});
			ar = false;
		}
		startseq(name);
	}

	// runs a sequence over the panorama of the current pano task
	public void runseqAR(String name, Object x) {
		pile.add(new Object[] {seq, index, ar});
		// ar becomes true for the new sequence, so each of its tasks first cleans the panorama and
		// its end closes it.
		ar = true;
		startseq(name);
	}

	public void runpoi(Waypoint wpt) {
		startseq(wpt.link);
	}

	// task done: next task; null: checks the answer given by setsaisie
	public void goon(JSONObject task) {
		if (task == null) {
			if (currenttask == null || saisie == null)
				return;
			// saisie is cleared before the check, so one typed answer is checked only once. Both
			// sides are trimmed and case is ignored: answer "Paris" accepts " paris ".
			String s = saisie;
			saisie = null;
			if (!s.trim().equalsIgnoreCase(currenttask.optString("answer").trim())) {
				Toast.makeText(activity, "Mauvaise réponse", Toast.LENGTH_SHORT).show();
				// A wrong answer redraws the same task with an empty field; index does not move.
				showtask();
				return;
			}
		}
		index++;
		showtask();
	}

	public void forceend() {
		stop();
	}

	private void startseq(String name) {
		seq = sequences.optJSONArray(name);
		// An unknown name gives an empty sequence, which showtask ends at once.
		if (seq == null)
			seq = new JSONArray();
		index = 0;
		// fullscreen runs only when a run begins, not when one sequence follows another.
		if (!running) {
			running = true;
			fullscreen.run();
		}
		showtask();
	}

	private void endseq() {
		if (!pile.isEmpty()) {
			boolean wasar = ar;
			Object[] o = pile.remove(pile.size() - 1);
			seq = (JSONArray) o[0];
			index = (Integer) o[1];
			ar = (Boolean) o[2];
			// currenttask is restored here because the AR branch below does not go through
			// showtask.
			currenttask = seq.optJSONObject(index);
			// the pano task is done once its AR sequence ends
			if (wasar) {
				launch360.param = "close";
				launch360.run();
			}
			else
				showtask();
			return;
		}
		if (next != null) {
			String s = next;
			next = null;
			startseq(s);
			return;
		}
		// With nothing interrupted and nothing queued, the run is over.
		stop();
		endfullscreen.run();
	}

	private void stop() {
		running = false;
		pile.clear();
		next = null;
		ar = false;
		currenttask = null;
		// fl_run stays null if setrunview was never called.
		if (fl_run != null)
			fl_run.fl.removeAllViews();
	}

	private void showtask() {
		// Going past the last task, including in an empty sequence, ends the sequence.
		if (index >= seq.length()) {
			endseq();
			return;
		}
		final JSONObject t = seq.optJSONObject(index);
		currenttask = t;
		saisie = null;
		fl_run.fl.removeAllViews();
		if (ar) {
			launch360.param = "clean";
			launch360.run();
		}
		String type = t.optString("type");
		if (type.equals("end")) {
			// finished stays true after stop, so existgame reports no game left.
			finished = true;
			aftergame = t.optString("param");
			stop();
			endfullscreen.run();
			return;
		}
		if (type.equals("pano")) {
			// A pano task draws nothing and gets no handler here, so nothing in showtask moves
			// index past it.
			launch360.param = t.optString("param");
			launch360.run();
			return;
		}
		FrameLayout root = new FrameLayout(activity);
		fl_run.fl.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		String image = t.optString("image");
		if (!image.isEmpty()) {
			ImageView iv = new ImageView(activity);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageBitmap(Misc.loadbitmap(gpx.GPXfindfile(image)));
			root.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundColor(0xe0ffffff);
		int p = GameRect.adapt(40);
		ll.setPadding(p, p, p, p);
		// The box is 90% of the design width scaled to pixels: with normwidth 1080 and a 540-pixel
		// frame, adapt(972) gives 486 pixels, and the padding adapt(40) gives 20.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(GameRect.adapt(normwidth * 9 / 10), FrameLayout.LayoutParams.WRAP_CONTENT);
		// over an image the text goes to the bottom
		lp.gravity = image.isEmpty() ? Gravity.CENTER : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		lp.bottomMargin = p;
		root.addView(ll, lp);
		ll.addView(textview(t.optString("text")));
		if (type.equals("question")) {
			final EditText et = new EditText(activity);
			et.setSingleLine(true);
			et.setTextSize(TypedValue.COMPLEX_UNIT_PX, GameRect.adapt(50));
			ll.addView(et);
			ll.addView(button("Valider", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setsaisie(et.getText().toString());
					goon(null);
				}
			}));
		}
		else if (type.equals("detect")) {
			ll.addView(button("Détecter", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkcameraback = new Runnable() {
						@Override
						public void run() {
							intentvuforia = new Intent();
							// param lists the targets separated by commas, so "a,b" gives {"a",
							// "b"}.
							intentvuforia.putExtra("Vuforia_targets", t.optString("param").split(","));
							launchvuforia.run();
						}
					};
					checkcamera.run();
				}
			}));
		}
		else if (type.equals("steps")) {
			// A missing param gives 0, so the first counted step already ends the task.
			final int n = t.optInt("param");
			final TextView tvc = textview("0 / " + n);
			ll.addView(tvc);
			checkpedoback = new Runnable() {
				@Override
				public void run() {
					// Counting restarts from zero each time checkpedoback runs.
					nbsteps = 0;
					Misc.pedometer.start(new Runnable() {
						@Override
						public void run() {
							// the task was left (back sequence, forceend): counting stops
							if (currenttask != t) {
								Misc.pedometer.stop();
								return;
							}
							nbsteps++;
							tvc.setText(nbsteps + " / " + n);
							// With n of 20, the twentieth step stops the pedometer and moves to
							// the next task.
							if (nbsteps >= n) {
								Misc.pedometer.stop();
								goon(t);
							}
						}
					});
				}
			};
			checkpedo.run();
		}
		else {
			// text: a tap goes on
			root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goon(t);
				}
			});
		}
	}

	private TextView textview(String s) {
		TextView tv = new TextView(activity);
		tv.setText(s);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, GameRect.adapt(50));
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	private Button button(String s, View.OnClickListener l) {
		Button b = new Button(activity);
		b.setText(s);
		b.setTextSize(TypedValue.COMPLEX_UNIT_PX, GameRect.adapt(45));
		b.setOnClickListener(l);
		return b;
	}
}
