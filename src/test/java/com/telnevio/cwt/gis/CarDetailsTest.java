/*
 * Checks the car and place details pages reached by tapping items on the main screen's map, the
 * two dialogs that alter a car's info and password, and what the server stores afterwards.
 * mainScreen logs in and closes both startup dialogs; tap finds a Car or POI by title in the map's
 * labelled-item overlays and touches the pixel the map's projection gives for it; waitForAddress
 * waits for the address lookup to replace its placeholder. The car shown as 闽A67890 is car 1002 on
 * the server.
 */
package com.telnevio.cwt.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.widget.SeekBar;

import com.stargis.android.gps.Car;
import com.stargis.android.gps.GPSMap;
import com.stargis.android.gps.LabeledItem;
import com.stargis.android.gps.LabeledItemsOverlay;
import com.stargis.android.gps.POI;

import org.junit.Test;
import org.mapsforge.android.maps.Overlay;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

/** A car's details from the map, its two alteration dialogs, and a place's details. */
public class CarDetailsTest extends AppTestCase {

	/** Logs in and closes the offline reminder and the update offer that the main screen opens. */
	private void mainScreen() throws Exception {
		login("13800000001", "abc123");
		// Waits until both startup dialogs are showing, so the loop below cannot end before the
		// second one appears.
		waitUntil(15, () -> ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count() == 2);
		while (mScreen.dialog() != null) {
			// Only the part of the screen dump before "under it:" is searched, so the choice
			// follows the topmost dialog; each click closes one, until none is left.
			mScreen.click(mScreen.show().split("under it:")[0].contains("以后再说") ? "\"以后再说\"" : "\"确定\"");
		}
	}

	/** Taps the car or place with the given title where the map draws it. */
	private void tap(String title) throws Exception {
		waitUntil(10, () -> item(title) != null);
		// Converts the item's geographic point to screen pixels with the map's current projection,
		// so the touch lands where the item is drawn.
		Point p = ((GPSMap) mScreen.view("map")).getProjection().toPixels(item(title).getPoint(), null);
		mScreen.touch("map", p.x, p.y, false);
	}

	private LabeledItem item(String title) {
		for (Overlay overlay : ((GPSMap) mScreen.view("map")).getOverlays()) {
			if (overlay instanceof LabeledItemsOverlay) {
				for (LabeledItem item : ((LabeledItemsOverlay) overlay).getItems()) {
					// Only cars and points of interest count; other labelled items with the same
					// title are skipped. Null while nothing matching is drawn, which tap waits
					// out.
					if ((item instanceof Car || item instanceof POI) && title.equals(item.getTitle())) {
						return item;
					}
				}
			}
		}
		return null;
	}

	private void waitForAddress() throws Exception {
		waitUntil(10, () -> !text("tvAddress").equals("地址查询中，请稍后..."));
	}

	private String lastToast() {
		List<String> toasts = mScreen.toasts();
		// Null when no toast has been shown yet, so the equality checks in waitUntil simply keep
		// waiting.
		return toasts.isEmpty() ? null : toasts.get(toasts.size() - 1);
	}

	@Test
	public void liveDetailsShowTheTappedCarsPositionRecordAndAddress() throws Exception {
		mainScreen();
		tap("闽A67890");
		assertTrue(mScreen.top() instanceof CarDetailsPage);
		waitForAddress();
		assertEquals("闽A67890", text("tvCarNum"));
		assertEquals("李四", text("tvOwner"));
		// These values come from the server's record of car 1002, the address from the server's
		// address lookup.
		assertEquals("56780km", text("tvMileage"));
		assertEquals("35.5km/h", text("tvSpeed"));
		assertEquals("有", text("tvGPSSignal"));
		assertEquals("开", text("tvACCOn"));
		assertEquals("无", text("tvWarning"));
		assertEquals("福建省福州市台江区", text("tvAddress"));
	}

	@Test
	public void theAddressIsFoundWhereTheLocaleWritesDecimalCommas() throws Exception {
		mainScreen();
		Locale locale = Locale.getDefault();
		// German writes decimals with a comma; the lookup must still resolve the car's position to
		// the same address.
		Locale.setDefault(Locale.GERMANY);
		try {
			tap("闽A67890");
			waitForAddress();
			assertEquals("福建省福州市台江区", text("tvAddress"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void playbackDetailsShowThePointAtTheSeekBar() throws Exception {
		mainScreen();
		mScreen.click("track_play_and_set");
		mScreen.item("selected_cars_list", 0);
		mScreen.click("play_track_menu");
		// a start a day and three hours back (each button holds at its lowest value)
		mScreen.click("start_date_btn");
		mScreen.click("minus_day");
		mScreen.click("set_date_over");
		mScreen.click("start_time_btn");
		for (int i = 0; i < 3; i++) {
			mScreen.click("minus_hour");
		}
		mScreen.click("set_time_over");
		mScreen.click("set_time_ok");
		// Plays until the seek bar passes 5, then pauses so the shown point stays fixed; its time
		// is kept to compare with the details page.
		waitUntil(20, () -> ((SeekBar) mScreen.view("track_process")).getProgress() > 5);
		mScreen.click("track_pause_btn");
		String pointTime = text("tvCurTime");
		tap("闽A12345");
		assertTrue(mScreen.top() instanceof CarDetailsPage);
		assertEquals("闽A12345", text("tvCarNum"));
		// The details show the paused playback point's time, not the live position's.
		assertEquals(pointTime, text("tvGPSTime"));
		waitForAddress();
		assertTrue(text("tvAddress"), text("tvAddress").startsWith("福建省福州市"));
	}

	@Test
	public void aFailedAddressLookupSaysSo() throws Exception {
		mainScreen();
		// With the server down the lookup cannot connect, and the page shows the failure text in
		// place of an address.
		mServer.stop();
		tap("闽A67890");
		waitForAddress();
		assertEquals("地址查询失败：访问地址解析服务失败", text("tvAddress"));
	}

	@Test
	public void alteredCarInfoShowsOnThePageAndOnTheMainScreen() throws Exception {
		mainScreen();
		tap("闽A67890");
		mScreen.click("btnInfoAltering");
		mScreen.type("etCarNum", "闽A66666");
		mScreen.type("etCarOwner", "李小四");
		mScreen.click("btnCarInfoAltering");
		waitUntil(10, () -> text("tvCarNum").equals("闽A66666"));
		assertEquals("李小四", text("tvOwner"));
		// The change reaches the server, then the map item and the car list row once back on the
		// main screen.
		assertEquals("闽A66666", mServer.getCar("1002").get("num"));
		assertEquals("李小四", mServer.getCar("1002").get("owner"));

		mScreen.back();
		assertTrue(mScreen.top() instanceof TracksPlayActivity);
		assertTrue(item("闽A66666") instanceof Car);
		mScreen.click("track_play_and_set");
		assertTrue(mScreen.show().contains("row 1: 闽A66666"));
	}

	@Test
	public void carInfoAlteringRefusesAMissingOrInvalidPlateOrOwner() throws Exception {
		mainScreen();
		tap("闽A67890");
		mScreen.click("btnInfoAltering");
		// Each row is plate, owner and the expected toast; they are asserted without waiting, so
		// the page refuses them before any request.
		String[][] refused = {
				{ "", "李四", "请输入车牌号" },
				{ "闽A(67)", "李四", "车牌号不能包含 \"#?%+\\|/';:<>《》() 等字符，请输入有效车牌号" },
				{ "闽A66666", "", "请输入车主姓名" },
				{ "闽A66666", "李'四", "车主姓名不能包含 ' 字符，请输入有效车主姓名" } };
		for (String[] input : refused) {
			mScreen.type("etCarNum", input[0]);
			mScreen.type("etCarOwner", input[1]);
			mScreen.click("btnCarInfoAltering");
			assertEquals(input[2], lastToast());
		}
		// the server refuses a plate another car has
		mScreen.type("etCarNum", "闽A12345");
		mScreen.type("etCarOwner", "李四");
		mScreen.click("btnCarInfoAltering");
		waitUntil(10, () -> "车牌号已存在".equals(lastToast()));
		// The refused plate is neither stored nor shown.
		assertEquals("闽A67890", mServer.getCar("1002").get("num"));
		assertEquals("闽A67890", text("tvCarNum"));
	}

	@Test
	public void alteredCarPasswordIsConfirmed() throws Exception {
		mainScreen();
		tap("闽A67890");
		mScreen.click("btnPwdAltering");
		mScreen.type("etCarOldPwd", "222222");
		mScreen.type("etCarNewPwd", "123456");
		mScreen.type("etCarNewEnsuringPwd", "123456");
		mScreen.click("btnCarPwdAltering");
		// Success is reported in a GPSClientAlertDialog naming the car, and the server then holds
		// the new password.
		waitUntil(10, () -> mScreen.dialog() instanceof GPSClientAlertDialog);
		assertTrue(mScreen.show().contains("TextView \"车辆闽A67890密码修改成功，新密码已生效！\""));
		assertEquals("123456", mServer.getCar("1002").get("carPwd"));
	}

	@Test
	public void carPasswordAlteringRefusesMissingOrMismatchedPasswordsAndAWrongOldOne() throws Exception {
		mainScreen();
		tap("闽A67890");
		mScreen.click("btnPwdAltering");
		// Each row is old, new and repeated password with the expected toast, checked at once as
		// above.
		String[][] refused = {
				{ "", "123456", "123456", "请输入车辆平台旧密码" },
				{ "222222", "", "123456", "请输入车辆平台新密码" },
				{ "222222", "12'34", "12'34", "车辆平台新密码输入有误，车辆平台密码不能含有 ' 字符，请输入有效的车辆平台新密码" },
				{ "222222", "123456", "", "请再次输入车辆平台新密码" },
				{ "222222", "123456", "123457", "车辆新密码两次输入不一致，请一致输入车辆平台新密码" } };
		for (String[] input : refused) {
			mScreen.type("etCarOldPwd", input[0]);
			mScreen.type("etCarNewPwd", input[1]);
			mScreen.type("etCarNewEnsuringPwd", input[2]);
			mScreen.click("btnCarPwdAltering");
			assertEquals(input[3], lastToast());
		}
		// the server refuses a wrong old password
		mScreen.type("etCarOldPwd", "999999");
		// etCarNewPwd still holds 123456 from the last row, so only the repeat is retyped to match
		// it.
		mScreen.type("etCarNewEnsuringPwd", "123456");
		mScreen.click("btnCarPwdAltering");
		waitUntil(10, () -> "原密码错误".equals(lastToast()));
		assertEquals("222222", mServer.getCar("1002").get("carPwd"));
	}

	@Test
	public void placeDetailsShowMyPositionAndItsAddress() throws Exception {
		// the phone is a little north-east of the cars
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(119.3050);
		location.setLatitude(26.0850);
		// The fix is set before mainScreen so that it is already known when the main screen opens
		// and draws 我的位置.
		location.setTime(System.currentTimeMillis() + 1000);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		mainScreen();
		tap("我的位置");
		assertTrue(mScreen.top() instanceof DetailsPage);
		assertEquals("我的位置", text("tvName"));
		waitForAddress();
		assertTrue(text("tvAddress"), text("tvAddress").startsWith("福建省福州市鼓楼区"));
	}
}
