/*
 * Checks through Robolectric how Game reads route.json. It covers which contents count as empty
 * and the screen format taken from width and height. It also covers which sequences exist and how
 * typed answers step through a question and a detect task.
 */
package com.brirolio.gamelib;

import static org.junit.Assert.*;

import com.brirolio.misclib.*;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class GameFileTest {
	static Game game(String j) throws Exception {
		// Sets Game.activity and Misc before loading. When j is given it is written as route.json,
		// so null loads a course with no game file.
		new Misc(Game.activity = Robolectric.buildActivity(android.app.Activity.class).get());
		if (j != null)
			Files.writeString(Misc.givefile("route.json").toPath(), j);
		return Game.load("route.gpx");
	}

	static String answer(Game g, String s) {
		Game.setsaisie(s);
		g.goon(null);
		return g.currenttask.optString("type");
	}

	@Test
	public void rules() throws Exception {
		Game g = game(null);
		assertTrue(g.isempty() && !g.existgame() && !g.hasfirstsequence() && g.isphoneformat());
		assertTrue(game("x").isempty() && game("{'sequences': {}}").isempty());
		g = game("{'width': 1920, 'height': 1080, 'sequences': {'init': [], 'first': []}}");
		assertTrue(g.existgame() && g.hasinitsequence() && g.hasfirstsequence() && !g.hasbacksequence() && !g.isphoneformat());
		Game q = game("{'sequences': {'first': [{'type': 'question', 'answer': 'Trois'}, {'type': 'detect', 'answer': 'statue'}, {}]}}");
		Game.fullscreen = () -> q.setrunview(MiscView.initv(new MiscRect(0, 0, 1080, 1920)));
		q.run(null, false);
		assertEquals("question", answer(q, "deux"));
		assertEquals("Mauvaise réponse", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Answers match ignoring case and surrounding spaces: " trois " passes for 'Trois', and
		// "Statue" passes for 'statue' and reaches the empty task.
		assertEquals("detect", answer(q, " trois "));
		assertEquals("", answer(q, "Statue"));
	}
}
