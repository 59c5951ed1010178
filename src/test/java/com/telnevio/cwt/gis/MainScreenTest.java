/*
 * Tests of the main screen reached after login: the live map, the offline reminder and update
 * offer, the car list, map taps, track download and playback, the weather bar and details, and
 * restored state. Helpers find map items in the overlays of the GPSMap view, and tap them at their
 * projected pixel. started matches Intents from the shadow application's queue of started
 * Activities. relay puts a local HttpServer between the app and mServer, so a Hook can answer or
 * alter single requests. leaveTheMainScreen backs out after each test.
 */
package com.telnevio.cwt.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.widget.SeekBar;

import com.stargis.android.gps.Car;
import com.stargis.android.gps.GPSMap;
import com.stargis.android.gps.LabeledItem;
import com.stargis.android.gps.LabeledItemsOverlay;
import com.stargis.android.gps.POI;
import com.starnetgps.gis.android.updating.UpdatingMode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telnevio.cwt.host.Screen;
import com.telnevio.cwt.host.TrackingServer;
import com.telnevio.cwt.tools.ConstantTool;

import org.junit.After;
import org.junit.Test;
import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.Overlay;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The main screen after login (TracksPlayActivity) and what it opens. */
public class MainScreenTest extends AppTestCase {
	/**
	 * The application is used for system services, package info, settings and the queue of started
	 * Activities.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Every toast read by waitForToast is kept here, so a toast read in an earlier poll still
	 * counts.
	 */
	private final List<String> mToasts = new ArrayList<String>();

	/** Leaves the main screen as a user would, so its timers stop before the next test. */
	@After
	public void leaveTheMainScreen() {
		// At most eight backs, stopping at the login screen or when no Activity is left.
		for (int i = 0; i < 8 && mScreen.top() != null && !(mScreen.top() instanceof GPSLoginActivity); i++) {
			mScreen.back();
		}
	}

	// ---- helpers ----

	/** Logs in and closes the offline reminder and the update offer that the main screen opens. */
	private void mainScreen() throws Exception {
		loginUntilTheStartupDialogs();
		// Clicks until no dialog is left: the offline reminder (a GPSClientAlertDialog) takes its
		// OK button, any other dialog its "later" button.
		while (mScreen.dialog() != null) {
			mScreen.click(mScreen.dialog() instanceof GPSClientAlertDialog ? "\"确定\"" : "\"以后再说\"");
		}
	}

	/** Logs in and waits for the offline reminder and the update offer (in either order). */
	private void loginUntilTheStartupDialogs() throws Exception {
		login("13800000001", "abc123");
		// Login is done once both startup dialogs are showing together.
		waitUntil(15, () -> ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count() == 2);
	}

	private void waitForToast(String text) throws Exception {
		waitUntil(15, () -> {
			// Each poll adds the toasts read so far, and success means the text appeared in any
			// poll.
			mToasts.addAll(mScreen.toasts());
			return mToasts.contains(text);
		});
	}

	private GPSMap map() {
		return (GPSMap) mScreen.view("map");
	}

	/** The map's items of the given kind (LabeledItem: the points of a track), or the one with the title. */
	private List<LabeledItem> items(Class<?> kind, String title) {
		// The class must match exactly, so LabeledItem.class finds plain items only (track
		// points), not Car or POI items. A null title accepts every title.
		List<LabeledItem> found = new ArrayList<LabeledItem>();
		for (Overlay overlay : map().getOverlays()) {
			if (overlay instanceof LabeledItemsOverlay) {
				for (LabeledItem item : ((LabeledItemsOverlay) overlay).getItems()) {
					if (item.getClass() == kind && (title == null || title.equals(item.getTitle()))) {
						found.add(item);
					}
				}
			}
		}
		return found;
	}

	private void tap(Class<?> kind, String title) throws Exception {
		waitUntil(10, () -> !items(kind, title).isEmpty());
		// The item's geo point is projected to map pixels and the map is touched there.
		Point p = map().getProjection().toPixels(items(kind, title).get(0).getPoint(), null);
		mScreen.touch("map", p.x, p.y, false);
	}

	private void assertAt(double lon, double lat, GeoPoint point) {
		// Coordinates are compared to within 1e-6 degrees.
		assertEquals(lon, point.getLongitude(), 1e-6);
		assertEquals(lat, point.getLatitude(), 1e-6);
	}

	/** The next Activity the app asked for with the given class name (or action), skipping others. */
	private Intent started(String what) {
		Intent intent;
		// Started Intents are taken off the queue until one matches by action or by class name
		// suffix, so any skipped ones are gone for later calls.
		while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
			if (what.equals(intent.getAction())
					|| (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("." + what))) {
				return intent;
			}
		}
		return null;
	}

	/** Car row N of the title bar's car list, then the action with the given id. */
	private void carAction(int row, String action) {
		mScreen.click("track_play_and_set");
		mScreen.item("selected_cars_list", row);
		mScreen.click(action);
	}

	/** In the open period dialog: the start an hour before the stop (which opens at now), then confirm. */
	private void chooseTheLastHour() {
		if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 0) {
			// just after midnight the start is yesterday
			mScreen.click("start_date_btn");
			mScreen.click("minus_day");
			mScreen.click("set_date_over");
		}
		mScreen.click("start_time_btn");
		mScreen.click("minus_hour");
		mScreen.click("set_time_over");
		mScreen.click("set_time_ok");
	}

	private SeekBar bar() {
		return (SeekBar) mScreen.view("track_process");
	}

	/** Plays the first car's track of the last hour and waits until it is downloaded and playing. */
	private void playTheLastHour() throws Exception {
		carAction(0, "play_track_menu");
		chooseTheLastHour();
		// The download dialog has closed and at least three points have been played, so playback
		// is under way.
		waitUntil(15, () -> mScreen.dialog() == null && bar().getProgress() >= 3);
	}

	// ---- live map, offline reminder ----

	@Test
	public void liveMapShowsTheUsersCarsFramedOnTheFirstPass() throws Exception {
		// no location provider: nothing but the cars moves the map
		LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, no my-position flag appears and only the cars decide the
		// framing.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		login("13800000001", "abc123");
		// A zoom level above 3 shows the map has been fitted to the cars.
		waitUntil(10, () -> items(Car.class, null).size() == 3 && map().getZoomLevel() > 3);
		assertEquals("实时显示(13800000001)", text("bar_title"));
		assertAt(119.3146, 26.0527, items(Car.class, "闽A67890").get(0).getPoint());
		assertTrue(items(POI.class, "我的位置").isEmpty());
		for (LabeledItem car : items(Car.class, null)) {
			Point p = map().getProjection().toPixels(car.getPoint(), null);
			// Each car's pixel position must lie within the map view's bounds.
			assertTrue(car.getTitle() + " at " + p, p.x >= 0 && p.x <= map().getWidth() && p.y >= 0 && p.y <= map().getHeight());
		}
	}

	@Test
	public void myPositionFlagCentresTheMapOnTheFirstFix() throws Exception {
		login("13800000001", "abc123");
		waitUntil(10, () -> !items(POI.class, "我的位置").isEmpty());
		assertAt(Screen.DEVICE_LONGITUDE, Screen.DEVICE_LATITUDE, items(POI.class, "我的位置").get(0).getPoint());
		assertAt(Screen.DEVICE_LONGITUDE, Screen.DEVICE_LATITUDE, map().getMapCenter());
		assertEquals(13, map().getZoomLevel());
	}

	@Test
	public void offlineReminderNamesTheOfflineCar() throws Exception {
		loginUntilTheStartupDialogs();
		// The two dialogs may come in either order; if the reminder is not on top, the update
		// offer is closed first.
		if (!(mScreen.dialog() instanceof GPSClientAlertDialog)) {
			mScreen.click("\"以后再说\"");
		}
		assertTrue(mScreen.show().contains("dialog: GPSClientAlertDialog \"车辆离线\""));
		assertTrue(mScreen.show().contains("您有1辆车处于离线状态：闽A3C456，请检查终端电源和信号。"));
		mScreen.click("\"确定\"");
		assertFalse(mScreen.show().contains("车辆离线"));
	}

	// ---- version check ----

	@Test
	public void optionalUpdateDownloadsThePackageAndAsksToInstallIt() throws Exception {
		loginUntilTheStartupDialogs();
		if (mScreen.dialog() instanceof GPSClientAlertDialog) {
			mScreen.click("\"确定\"");
		}
		assertTrue(mScreen.show().contains("版本更新，欢迎升级至最新版本1.1"));
		mScreen.click("\"升级\"");
		// A one-element array lets the lambda pass out the Intent it found.
		Intent[] install = new Intent[1];
		waitUntil(10, () -> (install[0] = started(Intent.ACTION_VIEW)) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The downloaded package on disk is 6144 bytes.
		assertEquals(6144, new File(install[0].getData().getPath()).length());
		assertEquals(UpdatingMode.HAS_UNNECESSARY_NEW, new GPSClientSettings(mApp).getUpdatingMode());
	}

	@Test
	public void necessaryUpdateOffersOnlyUpgradingOrLeaving() throws Exception {
		// an installed version older than the server's lowest usable one
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionCode = 0;
		loginUntilTheStartupDialogs();
		if (mScreen.dialog() instanceof GPSClientAlertDialog) {
			mScreen.click("\"确定\"");
		}
		assertTrue(mScreen.show().contains("重要更新，请升级至最新版本1.1，否则将无法继续使用"));
		assertEquals(UpdatingMode.HAS_NECESSARY_NEW, new GPSClientSettings(mApp).getUpdatingMode());
		mScreen.click("\"退出\"");
		assertTrue(mScreen.top() instanceof GPSLoginActivity);
	}

	// ---- the car list ----

	@Test
	public void carListFollowsACarAndStopsFollowingIt() throws Exception {
		mainScreen();
		mScreen.click("track_play_and_set");
		assertTrue(mScreen.show().contains("row 0: 闽A12345\n    row 1: 闽A67890\n    row 2: 闽A3C456"));
		mScreen.item("selected_cars_list", 1);
		mScreen.click("show_car_position");
		// Choosing an action closes the car list popup.
		assertNull(mScreen.popup());
		assertAt(119.3146, 26.0527, map().getMapCenter());
		assertTrue(map().isTrackingCar("1002"));

		carAction(1, "tvCarPositionCancelling");
		assertFalse(map().isTrackingCar("1002"));
		carAction(1, "show_car_position");
		assertTrue(map().isTrackingCar("1002"));
	}

	@Test
	public void carButtonWaitsForTheListAndSaysWhenThereIsNoCar() throws Exception {
		// no answer yet: the list is still loading
		int port = mServer.getPort();
		mServer.stop();
		mScreen.startActivity("TracksPlayActivity", new Intent().putExtra("real_time_show_car", true));
		mScreen.click("track_play_and_set");
		waitForToast("车辆正在加载，请稍等.");
		mScreen.back();

		// the session cannot be renewed (nobody logged in): the list is empty
		mServer = TrackingServer.start(port);
		mScreen.startActivity("TracksPlayActivity", new Intent().putExtra("real_time_show_car", true));
		waitForToast("用户名或密码错误");
		waitUntil(10, () -> mScreen.show().contains("以后再说"));
		mScreen.click("\"以后再说\"");
		mScreen.click("track_play_and_set");
		waitForToast("没有可选车辆！");
		assertNull(mScreen.popup());
	}

	@Test
	public void carListOpensTheChosenCarsManagement() throws Exception {
		mainScreen();
		carAction(1, "tvAlarmManagement");
		assertTrue(mScreen.top() instanceof CarMainManagementPage);
		// started also confirms that the car's id and plate were passed as extras.
		Intent intent = started("CarMainManagementPage");
		assertEquals("1002", intent.getStringExtra("CarID"));
		assertEquals("闽A67890", intent.getStringExtra("CarNum"));
	}

	// ---- map taps ----

	@Test
	public void tapsOnACarAndOnMyPositionOpenTheirDetails() throws Exception {
		// the phone a little north-east of the cars, so that no car covers its flag
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(119.3050);
		location.setLatitude(26.0850);
		// A fix time just after now gives the last known location a time after the current moment.
		location.setTime(System.currentTimeMillis() + 1000);
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		mainScreen();
		tap(Car.class, "闽A67890");
		assertTrue(mScreen.top() instanceof CarDetailsPage);
		Intent car = started("CarDetailsPage");
		assertEquals("1002", car.getStringExtra("CarID"));
		assertEquals("闽A67890", car.getStringExtra("CarNum"));
		assertEquals("李四", car.getStringExtra("Owner"));
		// The speed extra is a float read back from the car's data.
		assertEquals(35.5f, car.getFloatExtra("Speed", 0), 1e-6);
		mScreen.back();

		tap(POI.class, "我的位置");
		assertTrue(mScreen.top() instanceof DetailsPage);
		Intent place = started("DetailsPage");
		assertEquals("我的位置", place.getStringExtra("Name"));
		assertEquals(119.3050, place.getDoubleExtra("Longitude", 0), 1e-6);
		assertEquals(26.0850, place.getDoubleExtra("Latitude", 0), 1e-6);
	}

	// ---- track playback ----

	@Test
	public void trackDownloadsAndPlaysByItself() throws Exception {
		mainScreen();
		carAction(0, "play_track_menu");
		assertTrue(mScreen.dialog() instanceof GpsDateSettings);
		chooseTheLastHour();
		waitForToast("轨迹播放完毕");
		GPSClientProgressDialog download = null;
		// The last GPSClientProgressDialog shown is the download's.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof GPSClientProgressDialog) {
				download = (GPSClientProgressDialog) d;
			}
		}
		assertEquals("正在下载车辆闽A12345的轨迹...", download.getMessage());
		// Progress equal to max means every page of the track was downloaded.
		assertEquals(download.getMax(), download.getProgress());
		assertEquals("轨迹播放(13800000001)", text("bar_title"));
		// every downloaded point is drawn, and the bar counts one step more than the points
		assertEquals(download.getMax(), items(LabeledItem.class, "闽A12345").size());
		// For example, a track of N points gives a bar maximum of N+1, and a finished replay
		// leaves the bar at that maximum.
		assertEquals(download.getMax() + 1, bar().getMax());
		assertEquals(bar().getMax(), bar().getProgress());
		assertEquals(text("tvEndTime"), text("tvCurTime"));
		assertTrue(mScreen.view("track_play_btn").isEnabled());
		assertFalse(mScreen.view("track_pause_btn").isEnabled());
	}

	@Test
	public void playbackPausesSeeksPlaysOnAndStops() throws Exception {
		mainScreen();
		playTheLastHour();
		mScreen.click("track_pause_btn");
		assertTrue(mScreen.view("track_play_btn").isEnabled());
		assertFalse(mScreen.view("track_pause_btn").isEnabled());

		// back to the 2nd point: the track is cut there
		mScreen.seek("track_process", 2);
		assertEquals(2, items(LabeledItem.class, "闽A12345").size());
		// forward by one point, then to the last one: the track is drawn up to there
		mScreen.seek("track_process", 3);
		assertEquals(3, items(LabeledItem.class, "闽A12345").size());
		// bar().getMax() - 1 is the number of points, so seeking there draws the whole track.
		int last = bar().getMax() - 1;
		mScreen.seek("track_process", last);
		assertEquals(last, items(LabeledItem.class, "闽A12345").size());

		mScreen.click("track_play_btn");
		waitForToast("轨迹播放完毕");
		mScreen.click("track_stop_btn");
		// Stop disables itself, and the next Play starts from the beginning again.
		assertFalse(mScreen.view("track_stop_btn").isEnabled());
		// play after stop starts over
		mScreen.click("track_play_btn");
		assertTrue(bar().getProgress() < last);
		assertTrue(items(LabeledItem.class, "闽A12345").size() < last);
	}

	@Test
	public void speedPanelStoresTheInterval() throws Exception {
		mainScreen();
		playTheLastHour();
		mScreen.menu("menu_speed");
		// The speed bar opens at 50. Moving it to 10 stores a 500 ms interval and moving it to 0
		// stores 5000 ms, so a lower setting means a slower replay.
		assertEquals(50, ((SeekBar) mScreen.view("speed_seekbar")).getProgress());
		mScreen.seek("speed_seekbar", 10);
		assertEquals(500, new GPSClientSettings(mApp).getTrackPlaySpeed());
		mScreen.seek("speed_seekbar", 0);
		assertEquals(5000, new GPSClientSettings(mApp).getTrackPlaySpeed());
		mScreen.click("btnSettingsClosing");
		assertFalse(mScreen.show().contains("speed_seekbar"));
	}

	@Test
	public void periodMustEndAfterItsStartAndSpanAtMostSevenDays() throws Exception {
		mainScreen();
		carAction(0, "play_track_menu");
		// the dialog opens with the start equal to the stop
		mScreen.click("set_time_ok");
		waitForToast("轨迹播放时间设置有误，结束时间应该晚于起始时间，请重新设置");
		mScreen.click("start_date_btn");
		// A start one year back gives a span longer than seven days.
		mScreen.click("minus_year");
		mScreen.click("set_date_over");
		mScreen.click("set_time_ok");
		waitForToast("轨迹播放时间间隔不能超过7日，请重新设置");
		// the dialog stays and nothing is asked of the server
		assertTrue(mScreen.dialog() instanceof GpsDateSettings);
		// The title still reads live mode, so no download was started.
		assertEquals("实时显示(13800000001)", text("bar_title"));
	}

	@Test
	public void noTrackOrNoServerLeavesNothingToPlay() throws Exception {
		mainScreen();
		// Row 1's car has no track in this period.
		carAction(1, "play_track_menu");
		chooseTheLastHour();
		waitForToast("没有可以播放的轨迹");
		assertFalse(mScreen.view("track_play_btn").isEnabled());
		assertTrue(mScreen.view("track_setting_btn").isEnabled());

		mToasts.clear();
		// With the server gone, the download fails with the same toast, and its dialog must still
		// close.
		mServer.stop();
		mScreen.click("track_setting_btn");
		chooseTheLastHour();
		waitForToast("没有可以播放的轨迹");
		waitUntil(5, () -> mScreen.dialog() == null);
		assertTrue(mScreen.view("track_setting_btn").isEnabled());
	}

	@Test
	public void anExpiredSessionIsRenewedForTheDownload() throws Exception {
		mainScreen();
		// The login helper leaves a session that the download can renew, and the whole track still
		// arrives.
		mServer.expireSessions();
		carAction(0, "play_track_menu");
		chooseTheLastHour();
		waitForToast("轨迹播放完毕");
		// Once playback ends, every point is drawn, one fewer than the bar's maximum.
		assertEquals(bar().getMax() - 1, items(LabeledItem.class, "闽A12345").size());
	}

	@Test
	public void backLeavesPlaybackForLiveModeThenTheScreenForLogin() throws Exception {
		mainScreen();
		playTheLastHour();
		mScreen.back();
		assertEquals("实时显示(13800000001)", text("bar_title"));
		waitUntil(10, () -> items(Car.class, null).size() == 3);
		assertTrue(items(LabeledItem.class, null).isEmpty());
		mScreen.back();
		assertTrue(mScreen.top() instanceof GPSLoginActivity);
	}

	// ---- weather ----

	@Test
	public void weatherBarShowsTodayAndRefreshes() throws Exception {
		// the place chosen last time
		new GPSClientSettings(mApp).setPlaceCode("101230201");
		new GPSClientSettings(mApp).setPlaceName("厦门");
		mainScreen();
		waitUntil(10, () -> mScreen.view("imgBTNWeatherRefreshing").isEnabled());
		assertEquals("厦门", text("tvPlace"));
		assertEquals("晴", text("tvWeather"));
		assertEquals("20℃~27℃", text("tvTemperature"));

		int port = mServer.getPort();
		mServer.stop();
		mScreen.click("imgBTNWeatherRefreshing");
		// With the server stopped, a refresh shows the failure text in its own view.
		waitUntil(15, () -> mScreen.show().contains("[tvWeatherLoadingFailed]"));
		assertEquals("访问服务器失败", text("tvWeatherLoadingFailed"));
		// The restarted server on the same port lets the next refresh succeed.
		mServer = TrackingServer.start(port);
		mScreen.click("imgBTNWeatherRefreshing");
		waitUntil(15, () -> mScreen.show().contains("[tvTemperature] TextView \"20℃~27℃\""));
	}

	@Test
	public void weatherDetailsShowFourDaysAndChangeThePlace() throws Exception {
		mainScreen();
		// Without a saved place the weather is asked for by position, which gives Fuzhou's values.
		waitUntil(10, () -> mScreen.show().contains("[tvTemperature] TextView \"18℃~26℃\""));
		mScreen.click("tlWeatherStatus");
		assertTrue(mScreen.top() instanceof WeatherDetailsPage);
		assertEquals("福州", text("tvPlace"));
		assertEquals("多云转晴", text("tvWeatherDesToday"));
		assertEquals("阴", text("tvWeatherDesDay4"));

		mScreen.click("btnPlaceChanging");
		assertTrue(mScreen.dialog() instanceof PlaceSettingDialog);
		mScreen.click("\"厦门\"");
		waitUntil(10, () -> text("tvWeatherDesToday").equals("晴"));
		assertEquals("厦门", text("tvPlace"));
		// Choosing a place in the dialog also saves its code.
		assertEquals("101230201", new GPSClientSettings(mApp).getPlaceCode());

		// "locate" forgets the place and asks by the phone's position
		mScreen.click("btnPlaceChanging");
		// Locating clears the chosen place, and the position decides the weather again.
		mScreen.click("tvLocating");
		waitUntil(15, () -> text("tvWeatherDesToday").equals("多云转晴"));
		assertEquals("福州", text("tvPlace"));
		mScreen.back();
		assertTrue(mScreen.top() instanceof TracksPlayActivity);
		assertEquals("18℃~26℃", text("tvTemperature"));
	}

	@Test
	public void theCityPickedBeforeLocatingCanBePickedAgain() throws Exception {
		mainScreen();
		mScreen.click("tlWeatherStatus");
		waitUntil(10, () -> mScreen.show().contains("[tvWeatherDesToday] TextView \"多云转晴\""));
		mScreen.click("btnPlaceChanging");
		mScreen.click("\"厦门\"");
		waitUntil(10, () -> mScreen.show().contains("[tvWeatherDesToday] TextView \"晴\""));
		mScreen.click("btnPlaceChanging");
		mScreen.click("tvLocating");
		waitUntil(15, () -> mScreen.show().contains("[tvWeatherDesToday] TextView \"多云转晴\""));
		// picked again, it is asked for (its weather waits for the locating task's minute on the timer)
		mScreen.click("btnPlaceChanging");
		mScreen.click("\"厦门\"");
		assertEquals("厦门", text("tvPlace"));
		assertEquals("101230201", new GPSClientSettings(mApp).getPlaceCode());
	}

	// ---- help ----

	@Test
	public void helpMenuOpensAbout() throws Exception {
		mainScreen();
		mScreen.menu("menu_help");
		assertTrue(mScreen.top() instanceof AboutPage);
		mScreen.back();
		assertTrue(mScreen.top() instanceof TracksPlayActivity);
	}

	// ---- a restored screen, and a track download the network or the login interrupts ----

	@Test
	public void aRestoredScreenRecordsTheOfflineCarsWithoutRemindingAgain() throws Exception {
		// what onCreate sets when the screen comes back from its saved state (the reminder was shown)
		ConstantTool.SHOW_ALERT = true;
		login("13800000001", "abc123");
		TracksPlayActivity screen = (TracksPlayActivity) mScreen.top();
		// mOfflineInfo is set in the background, so it is awaited before its car plates are read.
		waitUntil(10, () -> screen.mOfflineInfo != null);
		assertEquals(Arrays.asList("闽A3C456"), screen.mOfflineInfo.getCarNums());
		assertFalse(mScreen.show().contains("车辆离线"));
	}

	/** Answers a request itself (true), or leaves it to the server (false). */
	private interface Hook {
		/**
		 * Runs on the relay's thread, once for each request.
		 */
		boolean answer(HttpExchange exchange) throws IOException;
	}

	/** Points the app at a relay to the server that lets the hook see each request first. */
	private HttpServer relay(Hook hook) throws IOException {
		// Port 0 lets the system choose a free port, which is read back when the app is pointed at
		// it.
		HttpServer relay = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		relay.createContext("/", exchange -> {
			if (!hook.answer(exchange)) {
				// Unanswered requests go to mServer with the same method, path and query, the two
				// headers copied below and the body. The reply's status, body and encoding are
				// copied back.
				HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + mServer.getPort()
						+ exchange.getRequestURI()).openConnection();
				conn.setRequestMethod(exchange.getRequestMethod());
				for (String name : new String[] { "Accept-Encoding", "Content-Type" }) {
					if (exchange.getRequestHeaders().getFirst(name) != null) {
						conn.setRequestProperty(name, exchange.getRequestHeaders().getFirst(name));
					}
				}
				byte[] body = exchange.getRequestBody().readAllBytes();
				if (body.length > 0) {
					conn.setDoOutput(true);
					conn.getOutputStream().write(body);
				}
				byte[] reply = conn.getInputStream().readAllBytes();
				if (conn.getContentEncoding() != null) {
					exchange.getResponseHeaders().set("Content-Encoding", conn.getContentEncoding());
				}
				// HttpServer takes -1 as the length for a reply with no body.
				exchange.sendResponseHeaders(conn.getResponseCode(), reply.length > 0 ? reply.length : -1);
				exchange.getResponseBody().write(reply);
			}
			// Every exchange is closed, whether the hook answered it or the server did.
			exchange.close();
		});
		relay.start();
		// From here on, every request the app makes goes through the relay.
		new GPSClientSettings(mApp).setServerIP("127.0.0.1:" + relay.getAddress().getPort());
		return relay;
	}

	/** The page a track page request asks for (…/GetTrackInfo/…/page/size/imei), else 0. */
	private static int page(HttpExchange exchange) {
		// For a path such as ".../GetTrackInfo/a/2/50/b", the third part from the end is 2. Any
		// path without GetTrackInfo gives 0.
		String[] path = exchange.getRequestURI().getPath().split("/");
		return path.length > 3 && exchange.getRequestURI().getPath().contains("/GetTrackInfo/")
				? Integer.parseInt(path[path.length - 3]) : 0;
	}

	@Test
	public void anEmptyPageReplyIsAskedAgainAndTheTrackStillPlays() throws Exception {
		mainScreen();
		// Array counters can be changed from inside the lambda.
		int[] emptied = { 0 };
		HttpServer relay = relay(exchange -> {
			// Only the first request for page 2 gets an empty 200 reply. A count of 2 afterwards
			// shows that the page was asked for again.
			if (page(exchange) == 2 && emptied[0]++ == 0) {
				exchange.sendResponseHeaders(200, -1);
				return true;
			}
			return false;
		});
		try {
			carAction(0, "play_track_menu");
			chooseTheLastHour();
			waitForToast("轨迹播放完毕");
			assertEquals(2, emptied[0]);
			assertEquals(bar().getMax() - 1, items(LabeledItem.class, "闽A12345").size());
		} finally {
			relay.stop(0);
		}
	}

	@Test
	public void aFailedReloginDuringTheDownloadEndsIt() throws Exception {
		// the password is not remembered, so the session cannot be renewed
		mScreen.type("gps_login_name_value", "13800000001");
		mScreen.type("gps_login_pwd_value", "abc123");
		mScreen.click("gps_login_ok");
		waitUntil(15, () -> ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count() == 2);
		while (mScreen.dialog() != null) {
			mScreen.click(mScreen.dialog() instanceof GPSClientAlertDialog ? "\"确定\"" : "\"以后再说\"");
		}
		int[] asked = { 0 };
		HttpServer relay = relay(exchange -> {
			// Sessions expire on the first request for page 2, so that page's reply needs a
			// relogin, and the relogin fails.
			if (page(exchange) == 2 && asked[0]++ == 0) {
				mServer.expireSessions();
			}
			return false;
		});
		try {
			carAction(0, "play_track_menu");
			chooseTheLastHour();
			waitForToast("没有可以播放的轨迹");
			mScreen.settle(1000);
			// One request for page 2 shows that the download ended after the failed relogin
			// instead of asking again, and no dialog is left open.
			assertEquals(1, asked[0]);
			assertNull(mScreen.dialog());
		} finally {
			relay.stop(0);
		}
	}
}
