package com.brirolio.toshonair;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoginTest extends AppTest {
	@Test
	public void goodlogin() throws Exception {
		course("LAC2024", "alice");
		assertEquals(MainActivity.STATE_MENUNEW, MainActivity.status);
	}
}
