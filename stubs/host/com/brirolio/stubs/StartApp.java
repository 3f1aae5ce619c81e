/*
 * The start: `mvn test -Dtest=StartApp` runs the real MainActivity in Robolectric, its host, with
 * the operation server stand-in on 127.0.0.1, and saves what the screen shows as target/start.png.
 */
package com.brirolio.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brirolio.toshonair.MainActivity;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {
	@After
	public void end() {
		AppHost.stop();
	}

	@Test
	public void start() throws Exception {
		MainActivity a = AppHost.start();
		while (AppHost.dialog() != null && AppHost.dialog().isShowing())
			AppHost.ok();
		AppHost.later(1000);
		save(a, "target/start.png");
	}

	public static void save(MainActivity a, String file) throws Exception {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
