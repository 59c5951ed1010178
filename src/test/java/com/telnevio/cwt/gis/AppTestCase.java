package com.telnevio.cwt.gis;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.telnevio.cwt.host.Screen;
import com.telnevio.cwt.host.TrackingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * Starts the tracking-server replacement on a free loopback port, points the app at it and launches it,
 * as the start does; the tests then drive the real screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected TrackingServer mServer;
	protected Screen mScreen;

	@Before
	public void startApp() throws Exception {
		mServer = TrackingServer.start(0);
		mScreen = new Screen("127.0.0.1:" + mServer.getPort());
		mScreen.launch();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** Runs the main looper until the condition holds, at most the given seconds. */
	protected void waitUntil(double seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			mScreen.settle(100);
		}
	}

	protected String text(String id) {
		return ((TextView) mScreen.view(id)).getText().toString();
	}

	/** Logs in from the launcher with "remember password" ticked, and waits for the main screen. */
	protected void login(String name, String pwd) throws Exception {
		mScreen.type("gps_login_name_value", name);
		mScreen.type("gps_login_pwd_value", pwd);
		mScreen.check("remember_pwd");
		mScreen.click("gps_login_ok");
		waitUntil(10, () -> mScreen.top() instanceof TracksPlayActivity);
	}
}
