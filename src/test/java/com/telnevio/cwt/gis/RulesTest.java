/*
 * Three Robolectric tests of behaviour the screen tests miss. A Looping subclass records each
 * action it runs, so the order of the requests and the end of the thread after quit can be
 * checked. A WebClient aimed at a closed local port must throw HttpHostConnectException. A GPSMap
 * laid out at 480×800 must round-trip coordinates and fit a box with setExtent.
 */
package com.telnevio.cwt.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Point;

import com.stargis.android.gps.GPSMap;
import com.starnetgps.gis.android.asynchrony.Looping;
import com.starnetgps.gis.android.web.WebClient;

import org.apache.http.conn.HttpHostConnectException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.MapViewMode;
import org.mapsforge.android.maps.Projection;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Rules of the screens that the screen tests do not reach. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void loopingRunsRequestsInOrderAndQuitEndsTheLoop() throws Exception {
		final List<Integer> done = new ArrayList<Integer>();
		class Recording extends Looping {
			@Override
			protected void onRunning(int action, Object param) {
				synchronized (done) {
					done.add(action);
				}
			}

			void ask(int action) {
				request(action, null);
			}
		}
		Recording looping = new Recording();
		looping.start();
		for (int i = 0; i < 20; i++) {
			looping.ask(i);
		}
		// Waits at most five seconds; if actions are missing, done.get below throws instead of the
		// test hanging.
		long end = System.currentTimeMillis() + 5000;
		while (done.size() < 20 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		for (int i = 0; i < 20; i++) {
			assertEquals(i, (int) done.get(i));
		}
		// join is bounded, so a loop that ignores quit fails on isAlive instead of blocking the
		// test.
		looping.quit();
		looping.join(5000);
		assertFalse(looping.isAlive());
	}

	@Test
	public void aRefusedConnectionIsReported() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket closes at once, leaving nothing
		// listening there.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		try {
			new WebClient("http://127.0.0.1:" + port + "/SearchCarNet/Service.ashx", 2000, 2000).getByJson();
			fail("no error for a refused connection");
		} catch (HttpHostConnectException expected) {
			// the pages tell this one apart as "访问服务器失败"
		}
	}

	@Test
	public void projectionRoundTripAndZoomToFit() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GPSMap map = new GPSMap(activity, MapViewMode.GOOGLEMAPS_TILE_DOWNLOAD, 119.30, 26.08, 12);
		map.layout(0, 0, 480, 800);
		Projection projection = map.getProjection();
		Point p = projection.toPixels(new GeoPoint(26.10, 119.35), null);
		GeoPoint back = projection.fromPixels(p.x, p.y);
		assertEquals(26.10, back.getLatitude(), 1e-3);
		assertEquals(119.35, back.getLongitude(), 1e-3);

		// NaN bounds must leave the map unchanged, with the constructor's zoom of 12.
		map.setExtent(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
		assertEquals(12, map.getZoomLevel());
		// Screen y grows downward, so the south-west corner must have y ≤ 800 and the north-east
		// one y ≥ 0; the center longitude should be (119.0 + 119.6) / 2 = 119.3.
		map.setExtent(119.0, 25.9, 119.6, 26.3);
		Point min = map.getProjection().toPixels(new GeoPoint(25.9, 119.0), null);
		Point max = map.getProjection().toPixels(new GeoPoint(26.3, 119.6), null);
		assertTrue(min.x >= 0 && min.y <= 800 && max.x <= 480 && max.y >= 0);
		assertEquals(119.3, map.getMapCenter().getLongitude(), 1e-3);
	}
}
