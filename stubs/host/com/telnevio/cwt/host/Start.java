package com.telnevio.cwt.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the tracking-server replacement on 127.0.0.1 (unless --server HOST:PORT names one
 * already running), then the app under Robolectric, driven by typed commands ({@link HostSession}).
 * The port comes from the setting server.port (default 18081); -Dserver=HOST:PORT through Maven.
 */
public class Start {
	public static void main(String[] args) throws Exception {
		String server = System.getProperty("start.server", "");
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equals("--server")) {
				server = args[i + 1];
			}
		}
		TrackingServer own = null;
		if (server.isEmpty()) {
			own = TrackingServer.start(Integer.getInteger("server.port", 18081));
			server = "127.0.0.1:" + own.getPort();
			System.out.println("tracking-server replacement on " + server);
		}
		System.setProperty("gis.server", server);
		Result result = JUnitCore.runClasses(HostSession.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("host failure: " + failure.getTrace());
		}
		if (own != null) {
			own.stop();
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
