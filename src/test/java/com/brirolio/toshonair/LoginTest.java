/*
 * Checks the app's first screens: the dialogs, permission request and images at startup. It also
 * checks the alerts for an empty field, a wrong code, a wrong login and no connection, and what a
 * good login saves and asks the server. The last cases cover a session restored from preferences,
 * the store update notice and a Firebase token that never arrives.
 */
package com.brirolio.toshonair;

import static com.brirolio.stubs.AppHost.*;
import static com.brirolio.toshonair.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.graphics.drawable.BitmapDrawable;
import android.widget.*;

import com.brirolio.maplib.Carte;
import com.brirolio.misclib.Misc;
import com.google.firebase.messaging.FirebaseMessaging;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTest {
	@Test
	public void startup() throws Exception {
		a = start();
		// Play services, then no position on the new map
		assertEquals(List.of(a.getString(R.string.txt_main8), a.getString(R.string.txt_main10)),
			ShadowDialog.getShownDialogs().stream().map(AppTest::msg).toList());
		// The GPS permission is requested at startup.
		assertEquals(REQUEST_PERMISSION_GPS, shadowOf(a).getLastRequestedPermission().requestCode);
		for (String s : new String[] {"derby.png", "logotonair1024.png", "toshlogin.png"})
			assertEquals(s, 1, views(mainview, ImageView.class, v -> v.getDrawable() instanceof BitmapDrawable d
				&& d.getBitmap().sameAs(Misc.loadassetbitmap(s))).size());
		field("Login");
		field("AccessCode");
	}

	@Test
	public void emptyfield() throws Exception {
		a = start();
		login("", "alice");
		assertEquals("Saisie incorrecte!", alert());
		// The typed login stays after the alert.
		assertEquals("alice", field("Login").getText().toString());
	}

	@Test
	public void badlogin() throws Exception {
		a = start();
		login("NOPE", "alice");
		assertEquals("Le code de l'opération est incorrect.", alert());
		login("LAC2024", "zoe");
		assertTrue(alert().startsWith("Le login est incorrect."));
		// With the server stopped, a valid login gets the connection error and the form stays.
		server.stop();
		login("LAC2024", "alice");
		assertEquals("Oups! Problème de connexion, réessayez plus tard.", alert());
		field("Login");
	}

	@Test
	public void goodlogin() throws Exception {
		course("LAC2024", "alice");
		JSONObject u = new JSONObject(server.lastpost);
		// The last POST reports the start and the OS.
		assertEquals("START android", u.get("Status") + " " + u.get("OS"));
		// Operation, login, launch link, id and slot 0's course code and name are all saved.
		assertEquals("LAC2024 alice CODE@LAC74/tourdulac.gpx 11 LAC74 tourdulac",
			prefs("Operation", "Login", "Launch", "Id", "parcourscode0", "parcoursname0"));
		// Each of these requests is made exactly once.
		assertEquals("1 1 1 1", n("POST /derbychange.php") + " " + n("GET /derbygiveteam.php?operation=LAC2024&id=11") + " "
			+ n("GET /parcours.php?code=LAC74") + " " + n("GET /zip/tourdulac.zip"));
		// Some progress dialog reached 100.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog b && b.getProgress() == 100));
	}

	/**
	 * Writes the preferences a past login leaves, so start resumes that session.
	 */
	static void session(String login, String code) {
		sp().edit().putString("Operation", "LAC2024").putString("Login", login).putString("Launch", "CODE@" + code + "/tourdulac.gpx")
			.putInt("Id", 11).commit();
	}

	@Test
	public void savedsession() throws Exception {
		session("alice", "LAC74");
		a = start();
		// A saved session skips the form.
		assertTrue(views(mainview, EditText.class, e -> true).isEmpty());
		until(() -> gpx.isreadytouse() && Carte.gpx == gpx); // the course is on the map
		assertEquals(1, n("GET /derbylist.php?operation=LAC2024&login=alice"));
		session("zoe", "LAC74");
		a = restart();
		// An unknown login in the saved session gives this alert and exits, and the next start
		// shows the form.
		assertEquals("Oups! Problème de connexion, login inexistant.", alert());
		assertTrue(exited);
		a = restart();
		field("Login"); // the form, no longer the session
		// issue 2 job 4: no operation of the data has an unknown course
		session("alice", "NOPE");
		// A launch code matching no course gives the txt_avis2 alert and exits.
		a = restart();
		assertEquals(a.getString(R.string.txt_avis2), alert());
		assertTrue(exited);
	}

	@Test
	public void store() throws Exception {
		a = start(); // the stand-in's store version 1.0 is the app's
		// The store page is fetched at start.
		assertTrue(waitfor(() -> n("GET /store/apps/details?id=com.brirolio.toshonair") > 0, 5000));
		server.storeversion = "1.1";
		a = restart();
		String u = "Une nouvelle version est disponible";
		assertTrue(waitfor(() -> u.equals(msg(dialog())), 5000));
		// With version 1.1 on the store the update notice appears, and only once.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> u.equals(msg(d))).count());
	}

	@Test
	public void firebase() throws Exception {
		a = start();
		var t = FirebaseMessaging.getInstance().getToken();
		assertTrue(waitfor(t::isComplete, 15000));
		// The token task completes without success here, and fbkey stays null.
		assertFalse(t.isSuccessful());
		idle();
		assertNull(a.fbkey);
	}
}
