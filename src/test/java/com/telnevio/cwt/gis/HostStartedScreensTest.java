/*
 * Robolectric tests that start Activities directly through mScreen.startActivity with hand-built
 * Intents, then drive them by view id and check view text, the view-tree dump from mScreen.show(),
 * toasts and the top Activity. Most tests first call mainScreen() so that a logged-in session
 * exists and the startup dialogs are closed. The helpers extras and cars build the extras.
 * pickDate, step and chooseThreeHoursUpToNow drive the date, time and period pickers by tapping +
 * or − until the shown value matches. Data comes from mServer off the main thread, so results are
 * awaited with waitUntil rather than read at once.
 */
package com.telnevio.cwt.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;

/** The Activities no other class starts, started as the host starts them, with the extras their code reads. */
public class HostStartedScreensTest extends AppTestCase {

	@Test
	public void areaAndCarListDrillsIntoAnAreaAndShowsTheSelectionLive() throws Exception {
		// A session is needed first; without one the screen gives up, as
		// areaAndCarListWithoutASessionSaysSoAndCloses shows.
		mainScreen();
		// The group_name extra is the one String extra this screen is started with here; the title
		// then shows the top group from the server.
		mScreen.startActivity("AreaAndCarList", extras("group_name", "车队"));
		assertEquals("福州顺达物流", text("group_title"));
		// show() prints each list row as "row N: text", with rows after the first on a new line
		// indented by four spaces, so this matches the two areas in order.
		assertTrue(mScreen.show().contains("row 0: 福州车队\n    row 1: 闽侯车队"));

		// "list:row:id" addresses a view inside a given row of the list; tapping an area's name
		// drills into it.
		mScreen.click("expand_list:0:child_name");
		// The area's cars load in the background, and the title switches to the area name only
		// once they are in.
		waitUntil(10, () -> text("group_title").equals("福州车队"));
		assertTrue(mScreen.show().contains("row 0: 闽A12345\n    row 1: 闽A67890"));
		// Ticking row 0's box selects one car, so the live view opened next has a car to show.
		mScreen.check("expand_list:0:child_selected");
		mScreen.click("track_play_and_set");
		// From the list, track_play_and_set opens the live view; its bar title carries the
		// logged-in user's name.
		waitUntil(10, () -> mScreen.top() instanceof TracksPlayActivity);
		assertEquals("实时显示(13800000001)", text("bar_title"));
	}

	@Test
	public void areaAndCarListPlaysACarsTrack() throws Exception {
		mainScreen();
		mScreen.startActivity("AreaAndCarList", extras("group_name", "车队"));
		mScreen.click("expand_list:0:child_name");
		waitUntil(10, () -> text("group_title").equals("福州车队"));
		// After drilling in, row 0 is a car, so tapping its name opens that car's panel instead of
		// drilling further.
		mScreen.click("expand_list:0:child_name");
		assertEquals("闽A12345", text("car_info_title"));

		// the replay opens on its period dialog
		mScreen.click("play_track_menu");
		assertTrue(mScreen.top() instanceof TracksPlayActivity);
		// The replay screen first shows the startup prompt; it is closed before the period can be
		// chosen.
		waitUntil(10, () -> mScreen.show().contains("以后再说"));
		mScreen.click("\"以后再说\"");
		chooseThreeHoursUpToNow();
		// The replay has started once the track's first point, a LabeledItem titled with the
		// plate, is on the map.
		waitUntil(20, () -> mScreen.show().contains("LabeledItem \"闽A12345\" at 119.30142,26.06892"));
		assertEquals("轨迹播放(13800000001)", text("bar_title"));
	}

	@Test
	public void areaAndCarListWithoutASessionSaysSoAndCloses() throws Exception {
		// No login has happened, so the screen has no areas or cars to show and returns to the
		// login screen.
		mScreen.startActivity("AreaAndCarList", extras("group_name", "车队"));
		waitUntil(10, () -> mScreen.top() instanceof GPSLoginActivity);
		assertTrue(mScreen.toasts().contains("没有地区和车辆信息"));
	}

	@Test
	public void areaAndCarListAsksItsLimitWithoutWaitingOnTheServer() throws Exception {
		mainScreen();
		// Holding mServer's monitor while the screen starts means that anything the server does
		// under that lock waits until the screen is up.
		synchronized (mServer) { // the server is busy while the screen comes up
			mScreen.startActivity("AreaAndCarList", extras("group_name", "车队"));
		}
		// The limit text is expected as soon as the lock is released, and the area rows are
		// checked after it.
		waitUntil(10, () -> text("car_selected_count").equals("友情提醒：最多可以实时显示50辆车！"));
		assertTrue(mScreen.show().contains("row 0: 福州车队\n    row 1: 闽侯车队"));
	}

	@Test
	public void areaAndCarListTurnedDuringItsDownloadLoadsItAgain() throws Exception {
		mainScreen();
		// A controller is used here instead of mScreen so that the test can call setup and
		// recreate itself.
		ActivityController<AreaAndCarList> page = Robolectric.buildActivity(AreaAndCarList.class, extras("group_name", "车队"));
		synchronized (mServer) { // the screen turns while the server has not answered yet
			page.setup();
			// The latest dialog just after setup is the download's progress dialog.
			Dialog progress = ShadowDialog.getLatestDialog();
			// recreate stands for a screen turn; the old progress dialog must be gone afterwards,
			// not left behind by the destroyed Activity.
			page.recreate();
			assertFalse(progress.isShowing());
		}
		// page.get() now returns the recreated Activity, so the list checked is the new one,
		// filled once the lock is released.
		ListView list = (ListView) page.get().findViewById(R.id.expand_list);
		// Two rows are the two areas of the group; the adapter is null until the reload finishes.
		waitUntil(10, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void listRowsComeBackFromAParcelAsWritten() {
		// Round-trips two Child rows, a car (type 2) and an area (type 1), through one Parcel in
		// the order they were written.
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(new Child(2, new CarInfo("1001", "闽A12345", "轿车", "13800000009", "0101", 3)), 0);
		parcel.writeParcelable(new Child(1, new AreaInfo("1", "0101", "福州车队")), 0);
		// Rewinding to 0 is needed because writing leaves the position at the end, where a read
		// would find nothing.
		parcel.setDataPosition(0);
		Child car = parcel.readParcelable(Child.class.getClassLoader());
		Child area = parcel.readParcelable(Child.class.getClassLoader());
		CarInfo c = (CarInfo) car.getChildInfo();
		AreaInfo a = (AreaInfo) area.getChildInfo();
		// Every field is joined into one string so that a swapped or lost field shows up in the
		// failure message with the whole record.
		assertEquals("2 1001 0101 闽A12345 轿车 13800000009 3", car.getChildType() + " " + c.getCarId() + " "
				+ c.getAreaCode() + " " + c.getCarNum() + " " + c.getCarType() + " " + c.getSimNum() + " " + c.getIconType());
		assertEquals("1 1 0101 福州车队", area.getChildType() + " " + a.getAreaId() + " " + a.getAreaCode() + " " + a.getAreaName());
	}

	@Test
	public void mapPageShowsTheSelectedCarsAndPlaysATrack() throws Exception {
		mainScreen();
		Intent live = extras("real_time_show_car", true);
		// One car is chosen directly and area 0101 is chosen as well; the map shows that car plus
		// the area's two cars, three in all.
		live.putParcelableArrayListExtra("SelectedCarItems", cars(new CarInfo("1003", "闽A3C456", "", "")));
		ArrayList<AreaInfo> areas = new ArrayList<AreaInfo>();
		areas.add(new AreaInfo("1", "0101", "福州车队"));
		live.putParcelableArrayListExtra("SelectedAreaItems", areas);
		mScreen.startActivity("MapPage", live);
		// The prompt changes only after every position has been loaded, so the three cars can be
		// checked together.
		waitUntil(10, () -> text("show_car_prompt").equals("加载完毕！"));
		String map = mScreen.show();
		assertTrue(map.contains("Car \"闽A3C456\" at 119.13130,26.15010"));
		assertTrue(map.contains("Car \"闽A12345\" at 119.29650,26.07450"));
		assertTrue(map.contains("Car \"闽A67890\" at 119.31460,26.05270"));
		mScreen.click("track_play_and_set");
		// Row 2 of the title-bar list is the third car; choosing it centres the map on that car's
		// position.
		mScreen.item("selected_cars_list", 2);
		assertTrue(mScreen.show().contains("GPSMap centre=119.31460,26.05270"));

		// Without real_time_show_car the same screen opens in replay mode, as the bar title shows.
		Intent replay = new Intent();
		replay.putParcelableArrayListExtra("SelectedCarItems", cars(new CarInfo("1001", "闽A12345", "", "")));
		mScreen.startActivity("MapPage", replay);
		assertEquals("轨迹播放(13800000001)", text("bar_title"));
		chooseThreeHoursUpToNow();
		waitUntil(20, () -> mScreen.show().contains("LabeledItem \"闽A12345\" at 119.30142,26.06892"));
	}

	// ---- MapPage: replay controls, cars without a position, the live refresh ----

	@Test
	public void mapPageReplayGoesOnFromTheNextPointAfterPauseAndRewindsToTheDraggedPoint() throws Exception {
		mainScreen();
		Intent replay = new Intent();
		replay.putParcelableArrayListExtra("SelectedCarItems", cars(new CarInfo("1001", "闽A12345", "", "")));
		mScreen.startActivity("MapPage", replay);
		chooseThreeHoursUpToNow();
		// Waits until at least five points have been played, so the pause below lands mid-track.
		waitUntil(20, () -> replayProgress() >= 5);
		mScreen.click("track_pause_btn");
		mScreen.click("track_play_btn");
		// Pause and Play again while the replay waits between two points (100 ms a point by default)
		mScreen.view("track_pause_btn").performClick();
		long resumed = System.currentTimeMillis();
		int from = replayProgress();
		mScreen.click("track_play_btn");
		mScreen.settle(1500);
		// At 100 ms a point the replay may move at most one point per 100 ms since Play, plus 2
		// for rounding. For example, 1500 ms after resuming allows at most 17 points beyond from.
		// A replay that caught up on the points it skipped while paused would exceed this.
		assertTrue(replayProgress() - from <= (System.currentTimeMillis() - resumed) / 100 + 2);
		waitUntil(20, this::replayOver);
		// The test track has 60 points; a finished replay draws all of them.
		assertEquals(60, trackPoints());

		// Dragging the bar to 20 leaves points 0 through 20 drawn, which is 21 points.
		mScreen.seek("track_process", 20);
		assertEquals(21, trackPoints());
		// a new period after the drag is played from its first point
		mScreen.click("track_setting_btn");
		chooseThreeHoursUpToNow();
		waitUntil(20, this::replayOver);
		assertEquals(60, trackPoints());
	}

	@Test
	public void mapPageCentresOnTheTappedCarWhenAnotherHasNoPosition() throws Exception {
		mainScreen();
		Intent live = extras("real_time_show_car", true);
		// a car the server no longer has, then the two cars of the area
		live.putParcelableArrayListExtra("SelectedCarItems", cars(new CarInfo("1004", "闽A55555", "", "")));
		ArrayList<AreaInfo> areas = new ArrayList<AreaInfo>();
		areas.add(new AreaInfo("1", "0101", "福州车队"));
		live.putParcelableArrayListExtra("SelectedAreaItems", areas);
		mScreen.startActivity("MapPage", live);
		waitUntil(10, () -> text("show_car_prompt").equals("加载完毕！"));
		mScreen.click("track_play_and_set");
		// Row 1 is the first car with a position; the car in row 0 must not stop the map from
		// centring on it.
		mScreen.item("selected_cars_list", 1);
		assertTrue(mScreen.show().contains("GPSMap centre=119.29650,26.07450"));
		mScreen.click("track_play_and_set");
		mScreen.item("selected_cars_list", 2);
		assertTrue(mScreen.show().contains("GPSMap centre=119.31460,26.05270"));
		mScreen.back(); // its refresh, with the toast for 1004, stops
	}

	/** Each minute the live view asks for its cars' positions again, and a view that was left asks no more. */
	@Test
	public void mapPageAsksForThePositionsEachMinuteUntilLeft() throws Exception {
		// The first view shows one car the server lacks, so each position request it makes
		// produces a toast; this makes its requests visible.
		mainScreen();
		// each time the position of a car the server no longer has is asked for, its answer is shown
		Intent left = extras("real_time_show_car", true);
		left.putParcelableArrayListExtra("SelectedCarItems", cars(new CarInfo("1004", "闽A55555", "", "")));
		// The opening time is the base for the minute timing below.
		long opened = System.currentTimeMillis();
		mScreen.startActivity("MapPage", left);
		waitUntil(10, () -> mScreen.toasts().contains("车辆不存在"));
		mScreen.back();
		// Waits 10 s after leaving, so the second view opens at least 10 s after the first.
		mScreen.settle(10000);

		Intent live = extras("real_time_show_car", true);
		ArrayList<CarInfo> selected = cars(new CarInfo("1004", "闽A55555", "", ""));
		selected.add(new CarInfo("1002", "闽A67890", "", ""));
		live.putParcelableArrayListExtra("SelectedCarItems", selected);
		mScreen.startActivity("MapPage", live);
		waitUntil(10, () -> text("show_car_prompt").equals("加载完毕！"));
		// The toasts shown so far are read here so that the check below only covers toasts from
		// later on.
		mScreen.toasts();
		// a minute after the first view opened, ten seconds before the second one refreshes
		mScreen.settle(opened + 64000 - System.currentTimeMillis());
		assertFalse(mScreen.toasts().contains("车辆不存在"));
		waitUntil(15, () -> mScreen.toasts().contains("车辆不存在"));
		mScreen.back();
	}

	@Test
	public void showCarPositionShowsTheCarsWhereTheServerHasThem() throws Exception {
		mainScreen();
		Intent intent = new Intent();
		// ShowCarPosition reads its cars under "SelectedItems", not the "SelectedCarItems" key
		// that MapPage uses. Only the id is given; the plate shown comes from the server.
		intent.putParcelableArrayListExtra("SelectedItems", cars(new CarInfo("1002", "", "", "")));
		mScreen.startActivity("ShowCarPosition", intent);
		waitUntil(10, () -> mScreen.show().contains("Car \"闽A67890\" at 119.31460,26.05270"));
		assertEquals("实时显示(13800000001)", text("bar_title"));
		mScreen.click("track_play_and_set");
		assertTrue(mScreen.top() instanceof PlayCarTracks);
	}

	@Test
	public void playCarTracksShowsItsMapAndSwitchesToTheLiveView() throws Exception {
		mainScreen();
		// Started with no extras, the page opens on its default centre and zoom level 13.
		mScreen.startActivity("PlayCarTracks", new Intent());
		assertEquals("轨迹播放(13800000001)", text("bar_title"));
		assertTrue(mScreen.show().contains("GPSMap centre=119.30000,26.03000 zoom=13"));
		mScreen.click("track_play_and_set");
		assertTrue(mScreen.top() instanceof ShowCarPosition);
	}

	@Test
	public void dateSettingsReturnsTheChosenPeriod() throws Exception {
		// loginName is the one extra passed in, and it is returned unchanged in the result.
		Activity page = mScreen.startActivity("DateSettings", extras("loginName", "13800000001"));
		// The start date field shows year-month-day, so its first part is the current year.
		String year = text("gps_start_date").split("-")[0];
		// September to October: the months' digits do not sort as the dates do
		pickDate("start_date_btn", Integer.parseInt(year), 9, 1);
		pickDate("stop_date_btn", Integer.parseInt(year), 10, 1);
		mScreen.click("set_time_ok");
		assertTrue(page.isFinishing());
		Bundle result = shadowOf(page).getResultIntent().getExtras();
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		// Months are written without a leading zero, hence "-9-" and "-10-".
		assertTrue(result.getString("track_start_time").startsWith(year + "-9-"));
		assertTrue(result.getString("track_stop_time").startsWith(year + "-10-"));
		assertEquals("13800000001", result.getString("loginName"));
	}

	@Test
	public void dateSettingsRefusesAStopNotAfterTheStart() throws Exception {
		Activity page = mScreen.startActivity("DateSettings", extras("loginName", "13800000001"));
		// The dialog opens with start and stop equal, which is refused in the same way as a stop
		// before the start.
		mScreen.click("set_time_ok");
		assertEquals("[开始时间必须早于结束时间，请重新设置]", mScreen.toasts().toString());
		int year = Integer.parseInt(text("gps_start_date").split("-")[0]);
		pickDate("start_date_btn", year, 10, 1);
		pickDate("stop_date_btn", year, 9, 1);
		mScreen.click("set_time_ok");
		assertEquals("[开始时间必须早于结束时间，请重新设置]", mScreen.toasts().toString());
		// Refusals leave the screen open and set no result.
		assertFalse(page.isFinishing());
	}

	@Test
	public void dateSettingsKeepsTheChosenTimesWhenATimeDialogIsCancelled() throws Exception {
		Activity page = mScreen.startActivity("DateSettings", extras("loginName", "13800000001"));
		int year = Integer.parseInt(text("gps_start_date").split("-")[0]);
		pickDate("start_date_btn", year, 9, 1);
		pickDate("stop_date_btn", year, 10, 1);
		// Twelve hours from now always differs from the current hour, so step has to tap and the
		// time really changes.
		int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
		for (String which : new String[] {"start", "stop"}) {
			mScreen.click(which + "_time_btn");
			step("hour_value", hour, "add_hour", "minus_hour");
			// set_time_over confirms the new hour; then the dialog is opened again and cancelled,
			// which must keep the confirmed time.
			mScreen.click("set_time_over");
			mScreen.click(which + "_time_btn");
			mScreen.click("set_time_cancel");
		}
		// The result writes times with '!' instead of ':' and joins date and time with '$', as in
		// "YYYY-9-1$HH!MM".
		String start = text("gps_start_time").replace(':', '!'), stop = text("gps_stop_time").replace(':', '!');
		mScreen.click("set_time_ok");
		Bundle result = shadowOf(page).getResultIntent().getExtras();
		assertEquals(year + "-9-1$" + start, result.getString("track_start_time"));
		assertEquals(year + "-10-1$" + stop, result.getString("track_stop_time"));
	}

	@Test
	public void placeSettingPageListsEveryPlaceOfEachGroup() throws Exception {
		// No login is needed for the city list.
		mScreen.startActivity("PlaceSettingPage", new Intent());
		assertEquals("选择城市", text("bar_title"));
		String list = mScreen.show();
		// One row per group, ten in all; each row lists the group's places separated by spaces.
		assertTrue(list.contains("[lvPlaces] ListView rows=10"));
		assertTrue(list.contains("row 1: 福州 闽清 闽侯 罗源 连江 马祖 永泰 平潭 长乐 福清\n"));
		assertTrue(list.contains("row 8: 三明 宁化 清流 泰宁 将乐 建宁 明溪 沙县 尤溪 永安 大田\n"));
	}

	/** Logs in and closes the offline reminder and the update prompt the main screen brings up. */
	private void mainScreen() throws Exception {
		// Both dialogs may open in either order, so each of the two rounds waits for a dialog and
		// presses whichever button it has.
		login("13800000001", "abc123");
		for (int i = 0; i < 2; i++) {
			waitUntil(10, () -> mScreen.dialog() != null);
			mScreen.click(mScreen.show().contains("以后再说") ? "\"以后再说\"" : "\"确定\"");
		}
	}

	/**
	 * Boolean values go in with putBoolean; any other value is cast to String.
	 */
	private static Intent extras(String key, Object value) {
		Bundle bundle = new Bundle();
		if (value instanceof Boolean) {
			bundle.putBoolean(key, (Boolean) value);
		} else {
			bundle.putString(key, (String) value);
		}
		return new Intent().putExtras(bundle);
	}

	private static ArrayList<CarInfo> cars(CarInfo car) {
		ArrayList<CarInfo> cars = new ArrayList<CarInfo>();
		cars.add(car);
		return cars;
	}

	/** In the open period dialog: from three hours ago (the server's track lies in the 2.5 h before it started) to now. */
	private void chooseThreeHoursUpToNow() {
		// The start is now minus three hours; the stop keeps the dialog's default, now. Only the
		// start's date and hour are set, and its minutes stay as they open.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.HOUR_OF_DAY, -3);
		// Calendar.MONTH counts from 0 while the picker shows 1 to 12, hence the +1. Taking the
		// date from start covers a start that falls on the previous day.
		pickDate("start_date_btn", start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, start.get(Calendar.DAY_OF_MONTH));
		mScreen.click("start_time_btn");
		step("hour_value", start.get(Calendar.HOUR_OF_DAY), "add_hour", "minus_hour");
		mScreen.click("set_time_over");
		mScreen.click("set_time_ok");
	}

	/** Opens a date picker and steps it to the given date. */
	private void pickDate(String button, int year, int month, int day) {
		mScreen.click(button);
		step("year_value", year, "add_year", "minus_year");
		step("month_value", month, "add_month", "minus_month");
		step("day_value", day, "add_day", "minus_day");
		// set_date_over confirms the picked date and closes the picker.
		mScreen.click("set_date_over");
	}

	/** Taps the picker's + or - until its value is the given one. */
	private void step(String value, int target, String add, String minus) {
		// The shown value is re-read after every tap, so the loop ends only when it equals target
		// exactly.
		while (Integer.parseInt(text(value)) != target) {
			mScreen.view(Integer.parseInt(text(value)) < target ? add : minus).performClick();
		}
	}

	private int replayProgress() {
		return ((SeekBar) mScreen.view("track_process")).getProgress();
	}

	/** The replay has drawn its last point and Play can be pressed again. */
	private boolean replayOver() {
		// 60 is the number of points in the test track; Play being enabled again marks the end of
		// the replay rather than a pause at the last point.
		return replayProgress() == 60 && mScreen.view("track_play_btn").isEnabled();
	}

	/** The points of 闽A12345's track drawn on the map. */
	private int trackPoints() {
		// Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
		// number of times the title occurs.
		return mScreen.show().split("LabeledItem \"闽A12345\"", -1).length - 1;
	}
}
