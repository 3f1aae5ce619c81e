/*
 * Plays games inside courses through the app: a question, an object detection task with its
 * permission requests, and a step counter fed by a shadow sensor. It also covers panorama and
 * video views, screen orientation changes and returns from nested games. Helpers act on the
 * running game's frame layout. jeu and play bring JEU2024 to a set task, and fort opens a game
 * nested in tourdulac.
 */
package com.brirolio.toshonair;

import static android.Manifest.permission.*;
import static com.brirolio.stubs.AppHost.*;
import static com.brirolio.toshonair.MainActivity.*;
import static com.brirolio.toshonair.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.*;
import android.widget.*;
import com.brirolio.gamelib.Game;
import com.brirolio.maplib.*;
import com.brirolio.stubs.gms.MapHost;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.google.vr.sdk.widgets.video.VrVideoView;
import java.util.*;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

public class GameTest extends AppTest {
	Sensor s = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);

	static FrameLayout fl() { return Game.fl_run.fl; }
	/**
	 * The last child is drawn on top, so the tap reaches the foreground view.
	 */
	static void tap() { click(fl().getChildAt(fl().getChildCount() - 1)); }
	static void button() { click(views(fl(), Button.class, b -> true).get(0)); }
	static void answer(String t) { views(fl(), EditText.class, e -> true).get(0).setText(t); button(); }
	/**
	 * Changes the qualifiers, then calls onConfigurationChanged as the system would on a rotation.
	 */
	static void turn(String q) {
		RuntimeEnvironment.setQualifiers(q);
		run(() -> activity.onConfigurationChanged(activity.getResources().getConfiguration())); idle();
	}
	/**
	 * Answers the latest permission request with 0 for granted or -1 for denied, and returns the
	 * first permission asked.
	 */
	String grant(boolean ok) {
		var r = shadowOf(a).getLastRequestedPermission();
		if (ok)
			shadowOf(a).grantPermissions(r.requestedPermissions);
		run(() -> a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {ok ? 0 : -1}));
		idle();
		return r.requestedPermissions[0];
	}
	/**
	 * Returns the detect activity's result for request 2000 with RESULT_OK (-1) and the name of
	 * the detected target.
	 */
	void detected(String t) { run(() -> shadowOf(a).callOnActivityResult(2000, -1, new Intent().putExtra("Vuforia_detect", t))); idle(); }
	// JEU2024 past its first sequence; n 1: La Fontaine's detect task, n 2: its pano
	void jeu(int n) throws Exception {
		course("JEU2024", "chloe");
		play(n);
	}
	void play(int n) throws Exception {
		tap(); answer("3");
		if (n > 0) {
			marker("La Fontaine"); tap();
		}
		if (n > 1) {
			// The button asks for three permissions in turn; after the statue is detected, the
			// step task asks for ACTIVITY_RECOGNITION.
			button(); grant(true); grant(true); grant(true);
			detected("statue");
			var sm = shadowOf((SensorManager) a.getSystemService("sensor"));
			sm.addSensor(s);
			assertEquals(ACTIVITY_RECOGNITION, grant(true));
			for (int i = 0; i < 5; i++) {
				// Before each step event the counter shows i / 5, and five events finish the task.
				text(i + " / 5");
				sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[] {1}).build(), s);
			}
			idle();
		}
	}
	// jeufort nested in tourdulac by the CODE@? point
	void fort() throws Exception {
		course("LAC2024", "alice");
		open(poi); sub(4, "FORT74");
	}

	@Test
	public void first() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		course("JEU2024", "chloe");
		// The game forces portrait although the device started in landscape.
		assertEquals(1, a.getRequestedOrientation()); // portrait
		assertFalse(Game.isrunning());
		turn("+port");
		var p = a.findViewById(framerun).getLayoutParams();
		// In portrait the game frame is 16:9 and as wide as the map, and the bottom bar is GONE
		// (8).
		assertEquals(p.height, p.width * 16 / 9, 1);
		assertEquals(p.width, a.findViewById(relativemap).getLayoutParams().width);
		assertEquals(8, a.findViewById(bottombar).getVisibility());
		tap(); answer("2");
		assertEquals("Mauvaise réponse", ShadowToast.getTextOfLatestToast());
		answer("3");
		// The right answer removes the game frame and makes the map VISIBLE (0).
		assertNull(a.findViewById(framerun));
		assertEquals(0, a.findViewById(relativemap).getVisibility());
		assertTrue(game.existgame());
	}

	@Test
	public void landscape() throws Exception {
		fort();
		// This game asks for landscape, and while it runs the map is GONE.
		assertEquals(0, a.getRequestedOrientation()); // landscape
		turn("+land");
		text("Le fort ouvre");
		assertEquals(8, a.findViewById(relativemap).getVisibility());
		AppTest.back(); // nested, no backpress sequence
		assertEquals(a.getString(R.string.txt_main7), msg(dialog()));
		// -2 is the negative button, so the app stays open.
		press(-2);
		GPX g = gpx;
		tap(); answer("1820"); // CODE@EXIT
		// The answer ends the nested game; back in portrait the parent course loads and its menu
		// is shown.
		turn("+port"); loaded(g);
		assertNotNull(mainview.findViewById(parcours));
	}

	@Test
	public void ends() throws Exception {
		jeu(0);
		GPX g = gpx;
		marker("Le Portail"); tap(); loaded(g);
		// Le Portail leads on to lesjeux.gpx.
		assertEquals("lesjeux.gpx", gpx.filename);
	}

	@Test
	public void detect() throws Exception {
		jeu(1);
		button();
		// Refusing CAMERA shows the toast and stops there, and the next press asks again.
		assertEquals(CAMERA, grant(false));
		assertEquals("Denied 1007", ShadowToast.getTextOfLatestToast());
		button();
		assertEquals(List.of(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE), List.of(grant(true), grant(true), grant(true)));
		var i = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(2000, i.requestCode);
		assertTrue(i.intent.getComponent().getClassName().endsWith("ObjectTargets"));
		assertEquals(List.of("statue", "vasque", "banc"), List.of(i.intent.getStringArrayExtra("Vuforia_targets")));
		// A wrong target keeps the prompt; the statue moves on to the steps.
		detected("banc"); text("Montrez la statue");
		detected("statue"); text("Faites 5 pas");
	}

	@Test
	public void steps() throws Exception {
		jeu(2);
		assertTrue(fl().getChildAt(0) instanceof VrPanoramaView);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding: a missing file gives no bitmap
	public void pano() throws Exception {
		jeu(2);
		tap();
		assertEquals(0, ((android.graphics.drawable.ColorDrawable) fl().getBackground()).getColor());
		text("Le lac vu");
		assertTrue(fl().getChildAt(0) instanceof VrPanoramaView);
		tap(); // absent.png can't be shown: the video comes next
		assertEquals(1, views(fl(), VrVideoView.class, v -> true).size());
		tap();
		// The last tap of the game exits the app.
		assertTrue(exited);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void nestedend() throws Exception {
		course("LAC2024", "alice");
		open(poi); sub(3, null);
		GPX g = gpx;
		// The first tagged frame opens jeulac from lesjeux.
		click(views(mainview, FrameLayout.class, v -> v.getTag() instanceof Integer).get(0)); loaded(g); // jeulac
		play(2);
		tap(); tap(); g = gpx;
		tap(); loaded(g); // the empty end task goes back a level
		// Ending jeulac returns one level up, to lesjeux.
		assertEquals("lesjeux.gpx", gpx.filename);
	}

	@Test
	public void back() throws Exception {
		course("JEU2024", "chloe");
		// Back during the game shows the unfinished-game text, and a tap returns to the welcome
		// screen.
		AppTest.back(); text("Le jeu n'est pas fini");
		tap(); text("Bienvenue");
	}

	@Test
	public void walk() throws Exception {
		jeu(0);
		gpx.tracks.add(new ArrayList<>(List.of(gpx.poi))); // no stand-in game course has a track
		// Once the course has a track, a location fix puts the app in STATE_WALK.
		run(() -> a.onLocationChanged(MapHost.fix(45.906, 6.0975)));
		assertEquals(a.STATE_WALK, status);
	}
}
