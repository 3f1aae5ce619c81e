package com.brirolio.toshonair;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.brirolio.stubs.AppHost;
import com.brirolio.stubs.gms.MapHost;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the app's tests: each starts as the start command does, from a fresh server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected MainActivity a;

	@Before
	public void host() {
		MapHost.reset();
	}

	@After
	public void end() {
		AppHost.stop();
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
		return views(MainActivity.mainview, EditText.class, e -> hint.equals(String.valueOf(e.getHint()))).get(0);
	}

	/** Types the code and login in the form and presses the login image. */
	protected void login(String code, String login) throws Exception {
		field("Login").setText(login);
		field("AccessCode").setText(code);
		View b = views(MainActivity.mainview, ImageView.class, v -> v.hasOnClickListeners()).get(0);
		AppHost.run(() -> b.performClick());
		AppHost.idle();
	}

	/** Starts, logs in and waits until the operation's course is loaded and shown. */
	protected void course(String code, String login) throws Exception {
		a = AppHost.start();
		login(code, login);
		assertTrue(AppHost.waitfor(() -> MainActivity.gpx.isreadytouse() && MainActivity.status != a.STATE_EDIT, 20000));
		AppHost.idle();
	}
}
