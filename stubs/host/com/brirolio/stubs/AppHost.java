/*
 * The host's part of a run: what the phone and its system do around the app. Starts the operation
 * server stand-in, points the app's "Server" setting at it, starts Firebase's provider (Robolectric
 * starts none), builds the real MainActivity, runs the main looper, and keeps System.exit from
 * ending the JVM (it is recorded in `exited`).
 */
package com.brirolio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.brirolio.toshonair.MainActivity;
import com.google.firebase.provider.FirebaseInitProvider;

import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AppHost {
	public static ServerStub server;
	public static ActivityController<MainActivity> controller;
	public static volatile boolean exited;

	static {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				if (controller != null) {
					exited = true;
					throw new SecurityException("System.exit");
				}
			}
		});
	}

	/** Server stand-in up, Server setting pointing at it, then MainActivity created and resumed. */
	public static MainActivity start() throws Exception {
		if (server == null)
			server = new ServerStub();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("Server", server.base).commit();
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.brirolio.toshonair.firebaseinitprovider");
		exited = false;
		controller = Robolectric.buildActivity(MainActivity.class);
		run(() -> controller.setup());
		idle();
		return controller.get();
	}

	public static void stop() {
		if (server != null)
			server.stop();
		server = null;
		controller = null;
	}

	/** Runs what the main looper holds; a System.exit inside ends the step. */
	public static void run(Runnable r) {
		try {
			r.run();
		} catch (SecurityException e) {
			if (!exited)
				throw e;
		}
	}

	public static void idle() {
		run(() -> shadowOf(Looper.getMainLooper()).idle());
	}

	/** Lets the clock go on by ms, running the delayed work that falls due. */
	public static void later(long ms) {
		run(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)));
	}

	/** Runs the looper until cond holds (work of background threads arrives through it). */
	public static boolean waitfor(BooleanSupplier cond, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle();
			if (exited || cond.getAsBoolean())
				return !exited || cond.getAsBoolean();
			Thread.sleep(20);
		}
		return false;
	}

	public static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the shown alert, like a user. */
	public static void press(int which) {
		Button b = dialog().getButton(which);
		run(() -> b.performClick());
		idle();
	}

	public static void ok() {
		press(DialogInterface.BUTTON_POSITIVE);
	}
}
