/*
 * Checks the launch screen: an empty login form with its button and remember-password box, and the
 * help menu opening AboutPage with the version text.
 */
package com.telnevio.cwt.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LauncherTest extends AppTestCase {

	@Test
	public void launcherShowsTheLoginForm() {
		assertTrue(mScreen.top() instanceof GPSLoginActivity);
		assertEquals("", text("gps_login_name_value"));
		assertEquals("登录", text("gps_login_ok"));
		assertTrue(mScreen.show().contains("[remember_pwd] CheckBox"));
	}

	@Test
	public void helpMenuOpensAboutWithTheVersionName() {
		mScreen.menu("menu_help");
		assertTrue(mScreen.top() instanceof AboutPage);
		assertEquals("版本：1.0", text("tvVersion"));
	}
}
