package com.brirolio.toshonair;

import static com.brirolio.stubs.AppHost.*;
import static com.brirolio.toshonair.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import com.brirolio.maplib.*;
import com.brirolio.stubs.AppHost;
import com.brirolio.stubs.gms.MapHost;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.*;

import java.util.*;
import java.util.function.*;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the app's tests: each starts as the start command does, from a fresh server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected MainActivity a;

	@Before
	public void host() {
		MapHost.reset();
		reset();
	}

	/** The app's worker threads end before the next test: their posts would reach its looper. */
	@After
	public void end() throws Exception {
		waitfor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != Thread.currentThread()
			&& Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().matches("com\\.(brirolio\\.(?!stubs)|randosmart).*"))), 10000);
		AppHost.stop();
	}

	/** A start on a phone is a new process; statics outlive a test under Robolectric. */
	static void reset() {
		Carte.gmap = null;
		Carte.gothere = Carte.noconnexion = Carte.compasson = false;
	}

	/** Ends the activity and starts again as a new process. */
	static MainActivity restart() throws Exception {
		run(() -> controller.pause().stop().destroy());
		reset();
		return start();
	}

	/** Every view under root of class c that passes p, in drawing order. */
	public static <T extends View> List<T> views(View root, Class<T> c, Predicate<T> p) {
		List<T> l = new ArrayList<>();
		if (c.isInstance(root) && p.test(c.cast(root)))
			l.add(c.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				l.addAll(views(((ViewGroup) root).getChildAt(i), c, p));
		return l;
	}

	protected EditText field(String hint) {
		return views(mainview, EditText.class, e -> hint.equals(String.valueOf(e.getHint()))).get(0);
	}

	/** Types the code and login in the form and presses the login image. */
	protected void login(String code, String login) throws Exception {
		field("Login").setText(login);
		field("AccessCode").setText(code);
		click(views(mainview, ImageView.class, v -> v.hasOnClickListeners()).get(0));
	}

	/** Starts, logs in and waits until the operation's course is loaded and shown. */
	protected void course(String code, String login) throws Exception {
		a = start();
		load(code, login);
	}

	/** Logs in and waits until the operation's course is loaded and shown. */
	protected void load(String code, String login) throws Exception {
		login(code, login);
		until(() -> gpx.isreadytouse() && status != a.STATE_EDIT);
	}

	/** Waits until c holds (a course loads in up to 20 s), then idles. */
	static void until(BooleanSupplier c) throws Exception {
		assertTrue(waitfor(c, 20000));
		idle();
	}

	/** Waits until a course other than g is loaded and on the map. */
	static void loaded(GPX g) throws Exception {
		until(() -> gpx != g && Carte.gpx == gpx);
	}

	static void click(View v) {
		run(v::performClick);
		idle();
	}

	static void open(int id) {
		click(activity.findViewById(id));
	}

	/** Back press; st: the status expected after it, if given. */
	static void back(int... st) {
		run(activity::onBackPressed);
		idle();
		for (int s : st)
			assertEquals(s, status);
	}

	/** The marker of that title, once the map shows it. */
	static Marker mk(String title) throws Exception {
		Supplier<Optional<Marker>> m = () -> MapHost.markers().stream().filter(k -> title.equals(k.getTitle())).findFirst();
		until(() -> m.get().isPresent());
		return m.get().get();
	}

	static void marker(String title) throws Exception {
		Marker m = mk(title);
		run(() -> MapHost.clickMarker(m));
		idle();
	}

	static CameraPosition cam() {
		return MapHost.map.getCameraPosition();
	}

	static void at(double lat, double lon, double z) {
		assertEquals(lat, cam().target.latitude, 1e-5);
		assertEquals(lon, cam().target.longitude, 1e-5);
		assertEquals(z, cam().zoom, 1e-5);
	}

	static void move(double lat, double lon, float z) {
		MapHost.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), z));
		idle();
	}

	/** Whether a text view shows exactly s. */
	static boolean shows(String s) {
		return !views(mainview, TextView.class, t -> s.equals(t.getText().toString())).isEmpty();
	}

	/** The first text view whose text starts with s; fails if none. */
	static TextView text(String s) {
		return views(mainview, TextView.class, t -> ("" + t.getText()).startsWith(s)).get(0);
	}

	static ListView lv() {
		return views(mainview, ListView.class, v -> true).get(0);
	}

	static void row(int i) {
		run(() -> lv().performItemClick(null, i, i));
		idle();
	}

	/** Opens list row i, then its course (code typed in the dialog for CODE@?). */
	static void sub(int i, String code) throws Exception {
		GPX g = gpx;
		row(i);
		open(R.id.hasgpx);
		if (code != null)
			enter(code);
		loaded(g);
	}

	/** Types s in the shown dialog's field and presses OK. */
	static void enter(String s) {
		views(dialog().getWindow().getDecorView(), EditText.class, e -> true).get(0).setText(s);
		ok();
	}

	static String msg(Dialog d) {
		return "" + shadowOf((AlertDialog) d).getMessage();
	}

	/** Waits for an alert, presses OK and gives its message. */
	static String alert() throws Exception {
		assertTrue(waitfor(() -> !(dialog() instanceof ProgressDialog) && dialog().isShowing(), 15000));
		String m = msg(dialog());
		ok();
		return m;
	}

	static SharedPreferences sp() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The saved values of keys, space-separated. */
	static String prefs(String... keys) {
		String s = "";
		for (String k : keys)
			s += " " + sp().getAll().get(k);
		return s.trim();
	}

	/** How many times the server stand-in got req. */
	static long n(String req) {
		return Collections.frequency(List.copyOf(server.requests), req);
	}
}
