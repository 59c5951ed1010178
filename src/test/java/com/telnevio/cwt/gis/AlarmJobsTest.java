/*
 * Drives the real car alarm pages end to end against the TrackingServer that AppTestCase starts,
 * and checks both what the pages show and what the server then stores for car 1001. Each test
 * begins with openCarManagement, which logs in and reaches CarMainManagementPage, then clicks
 * through views by id or quoted text, lets the main looper run through waitUntil, and asserts on
 * toasts, view texts and the server's car or user records.
 */
package com.telnevio.cwt.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telnevio.cwt.host.TrackingServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The alarm and terminal jobs of a car, each from the main screen's car list popup:
 * car → 报警管理 → CarMainManagementPage → region alarm / vibrate alarm / battery.
 * Terminal orders are answered by the server 5 s after they are sent, and the pages poll them with a
 * java.util.Timer (real time) first after 6 s: each polled job waits that once.
 */
public class AlarmJobsTest extends AppTestCase {

	/** Logs in, dismisses the offline reminder and the update offer, and opens car 1001's management hub. */
	private void openCarManagement() throws Exception {
		login("13800000001", "abc123");
		// The two startup prompts may appear in either order and at different times, so each is
		// clicked once when first seen and remembered in the set; the wait ends after both, or
		// fails after 15 s.
		final Set<String> dismissed = new HashSet<String>();
		waitUntil(15, () -> {
			for (String button : new String[] { "确定", "以后再说" }) {
				// The button is named by its text in quotes, the form used throughout for views
				// found by what they show.
				if (!dismissed.contains(button) && has("\"" + button + "\"")) {
					mScreen.click("\"" + button + "\"");
					dismissed.add(button);
				}
			}
			return dismissed.size() == 2;
		});
		mScreen.click("track_play_and_set");
		// The first row of the car list is the car whose server record car() reads back, 1001.
		mScreen.item("selected_cars_list", 0);
		mScreen.click("tvAlarmManagement");
		assertTrue(mScreen.top() instanceof CarMainManagementPage);
	}

	private boolean has(String name) {
		// Screen.view reports a missing view with IllegalArgumentException; turning that into
		// false lets waitUntil poll for a view that has not appeared yet.
		try {
			mScreen.view(name);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** Waits for the view (its pane shown once the page's worker runs), then clicks it. */
	private void clickWhenShown(String name) throws Exception {
		waitUntil(10, () -> has(name));
		mScreen.click(name);
	}

	private void waitForPage(double seconds, Class<?> page) throws Exception {
		waitUntil(seconds, () -> page.isInstance(mScreen.top()));
	}

	private Map<String, Object> car() {
		return mServer.getCar("1001");
	}

	/** From the district setting page: 福建省 → 福州市 → the district, through the selecting dialog. */
	private void chooseDistrict(String district) throws Exception {
		clickWhenShown("btnRegion");
		clickWhenShown("\"福建省\"");
		clickWhenShown("\"福州市\"");
		clickWhenShown("\"" + district + "\"");
	}

	/** The nodes drawn on the drawing page's map (no region after clearing) */
	private int drawnNodes() {
		// A map with nothing drawn returns null from getRegion, counted as zero nodes.
		CustomRegion region = ((AlarmCustomRegionDrawingPage) mScreen.top()).mMap.getRegion();
		return region == null ? 0 : region.getRegionNodes().size();
	}

	@Test
	public void districtAlarmIsSetAndCancelled() throws Exception {
		openCarManagement();
		mScreen.click("tlRegionAlarm");
		mScreen.click("tlDistrictRegion");
		mScreen.click("tlRegionSetting");
		chooseDistrict("鼓楼区");
		assertEquals("鼓楼区", text("btnRegion"));
		mScreen.check("rbRegionTypeOut");
		// The car password the server accepts; the refusal test below types 000000 instead.
		mScreen.type("etCarPwd", "111111");
		mScreen.click("btnRegionSetting");
		// Success returns to the district management page, with a success toast.
		waitForPage(10, DistrictRegionAlarmManagementPage.class);
		assertTrue(mScreen.toasts().contains("设置报警行政区域成功!"));
		// The server stores the district under its code, not its name, with the OUT type picked by
		// rbRegionTypeOut.
		assertEquals("350102", car().get("cityAlarmKey"));
		assertEquals(RegionAlarmType.OUT, ((Number) car().get("cityAlarmType")).intValue());

		mScreen.click("tlRegionCancelling");
		mScreen.type("etCarPwd", "111111");
		clickWhenShown("btnRegionCancelling");
		waitForPage(10, DistrictRegionAlarmManagementPage.class);
		assertTrue(mScreen.toasts().contains("取消报警行政区域成功！"));
		// Cancelling removes the server's cityAlarm entry.
		assertNull(car().get("cityAlarm"));
	}

	@Test
	public void customRegionIsShownAndANewOneDrawnAndNamed() throws Exception {
		openCarManagement();
		mScreen.click("tlRegionAlarm");
		mScreen.click("tlCustomRegion");
		mScreen.click("tlRegionAdding");
		waitUntil(10, () -> has("lvRegions"));
		// Row 0 is the region the server already holds for this user, drawn with four nodes; back
		// returns to the list.
		mScreen.item("lvRegions", 0);
		assertTrue(mScreen.top() instanceof AlarmCustomRegionPage);
		assertEquals("鼓楼办公区", text("tvRegionName"));
		assertEquals(4, ((AlarmCustomRegionPage) mScreen.top()).mMap.getRegion().getRegionNodes().size());
		mScreen.back();

		// 以逗号作小数点的语言下绘制，节点坐标仍须以小数点发送
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			mScreen.click("btnRegionAdding");
			// After btnRegionAdding each touch on the map adds one node, as the counts 2 and 3
			// below confirm.
			mScreen.touch("map", 100, 100, true);
			mScreen.touch("map", 200, 100, true);
			assertEquals(2, drawnNodes());
			// Clearing drops every drawn node, so drawing starts again from zero; three nodes
			// follow, the fewest the naming page accepts.
			mScreen.click("btnRegionClearing");
			assertEquals(0, drawnNodes());
			mScreen.touch("map", 100, 100, true);
			mScreen.touch("map", 200, 100, true);
			mScreen.touch("map", 150, 200, true);
			assertEquals(3, drawnNodes());
			mScreen.click("btnNext");
			waitUntil(10, () -> has("etRegionName"));
			mScreen.type("etRegionName", "仓库区");
			mScreen.click("btnRegionAdding");
			waitForPage(10, AlarmCustomRegionsPage.class);
		} finally {
			Locale.setDefault(locale);
		}
		assertTrue(mScreen.toasts().contains("预设自定义报警区域成功！"));
		ListView regions = (ListView) mScreen.view("lvRegions");
		// Two rows: the preset region at 0 and the new one at 1; the user's server record also
		// lists it by name.
		assertEquals(2, regions.getCount());
		assertEquals("仓库区", regions.getItemAtPosition(1).toString());
		assertTrue(((List<?>) mServer.getUser("13800000001").get("regions")).contains("仓库区"));
	}

	@Test
	public void draggingTheMapAlongOneAxisAddsNoNode() throws Exception {
		openCarManagement();
		mScreen.click("tlRegionAlarm");
		mScreen.click("tlCustomRegion");
		mScreen.click("tlRegionAdding");
		clickWhenShown("btnRegionAdding");
		// a finger pans the map to the right, held there past the long-press time
		View map = mScreen.view("map");
		long down = SystemClock.uptimeMillis();
		// Down at (100,100), then a move to (200,100) 50 ms later: x changes by 100 and y not at
		// all.
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 200, 100, 0));
		// Runs the main looper one second ahead, past the long-press delay, so a pending
		// long-press callback would fire now if the move had not cancelled it.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 200, 100, 0));
		// A pan, even one held this long, must leave the region empty.
		assertEquals(0, drawnNodes());
	}

	@Test
	public void districtListStaysWhenItsSubRegionsFailToLoad() throws Exception {
		openCarManagement();
		mScreen.click("tlRegionAlarm");
		mScreen.click("tlDistrictRegion");
		mScreen.click("tlRegionSetting");
		clickWhenShown("btnRegion");
		waitUntil(10, () -> has("\"福建省\""));
		// The app keeps using this port, so the server is later restarted on the same one.
		int port = mServer.getPort();
		mServer.stop();
		mScreen.click("\"福建省\"");
		// With the server down, loading the province's cities fails; up to 15 s are allowed for
		// the failure toast with its prefix.
		waitUntil(15, () -> mScreen.toasts().stream().anyMatch(t -> t.startsWith("获取行政区列表失败：")));
		// the provinces are shown again, and a second tap goes on
		mServer = TrackingServer.start(port);
		clickWhenShown("\"福建省\"");
		clickWhenShown("\"福州市\"");
		clickWhenShown("\"鼓楼区\"");
		assertEquals("鼓楼区", text("btnRegion"));
	}

	@Test
	public void alarmRegionsPageOffersRetryingWhenThePhoneStateIsRefused() throws Exception {
		openCarManagement();
		mScreen.click("tlRegionAlarm");
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Denies READ_PHONE_STATE in the shadow TelephonyManager, so the regions page meets the
		// refusal when it opens and offers its retry view.
		shadowOf(tm).setReadPhoneStatePermission(false);
		try {
			mScreen.click("tlRegionDisplaying");
			assertTrue(mScreen.top() instanceof AlarmRegionsPage);
			assertTrue(has("tvExCheckingAndRetrying"));
		} finally {
			// Granted again in finally, so the retry below, and later tests, have the permission.
			shadowOf(tm).setReadPhoneStatePermission(true);
		}
		mScreen.click("tvExCheckingAndRetrying");
		waitUntil(10, () -> has("tvCustomRegion"));
		// After a successful retry the page shows 无 for the custom region, since none is set for
		// the car yet.
		assertEquals("无", text("tvCustomRegion"));
	}

	@Test
	public void namingRefusesARegionOfFewerThanThreeNodes() throws Exception {
		openCarManagement();
		mScreen.click("tlRegionAlarm");
		mScreen.click("tlCustomRegion");
		mScreen.click("tlRegionAdding");
		clickWhenShown("btnRegionAdding");
		mScreen.touch("map", 100, 100, true);
		mScreen.touch("map", 200, 100, true);
		// With only two nodes the naming page still opens, but it shows the refusal toast and no
		// name field.
		mScreen.click("btnNext");
		assertTrue(mScreen.top() instanceof AlarmCustomRegionNamingPage);
		assertTrue(mScreen.toasts().contains("自定义区域图形无效，至少需三个节点，请返回上一个页面重新绘制"));
		assertFalse(has("etRegionName"));
		// The server still holds only the one region it started with.
		assertEquals(1, ((List<?>) mServer.getUser("13800000001").get("regions")).size());
	}

	@Test
	public void customAlarmIsSetAndCancelledFromTheAlarmRegionsPage() throws Exception {
		openCarManagement();
		mScreen.click("tlRegionAlarm");
		mScreen.click("tlCustomRegion");
		mScreen.click("tlRegionSetting");
		clickWhenShown("btnRegion");
		clickWhenShown("\"鼓楼办公区\"");
		mScreen.check("rbRegionTypeOut");
		mScreen.type("etCarPwd", "111111");
		mScreen.click("btnRegionSetting");
		// 20 s, since custom region orders are polled before the page returns.
		waitForPage(20, CustomRegionAlarmManagementPage.class);
		assertTrue(mScreen.toasts().contains("设置自定义报警区域成功!"));
		assertEquals("鼓楼办公区", car().get("customAlarm"));
		assertEquals(RegionAlarmType.OUT, ((Number) car().get("customAlarmType")).intValue());

		mScreen.back();
		mScreen.click("tlRegionDisplaying");
		waitUntil(10, () -> has("tvCustomRegion"));
		assertEquals("鼓楼办公区", text("tvCustomRegion"));
		// The OUT type is shown as 越出区域.
		assertEquals("越出区域", text("tvCustomRegionType"));
		// Cancelling from the regions page opens the cancelling page for the same region, named in
		// tvRegion.
		mScreen.click("btnCustomRegionCancelling");
		waitUntil(10, () -> has("tvRegion"));
		assertEquals("鼓楼办公区", text("tvRegion"));
		mScreen.type("etCarPwd", "111111");
		mScreen.click("btnRegionCancelling");
		waitForPage(20, AlarmRegionsPage.class);
		assertTrue(mScreen.toasts().contains("取消报警自定义区域成功！"));
		// Back on the regions page, the entry reads 无 again.
		assertEquals("无", text("tvCustomRegion"));
		assertNull(car().get("customAlarm"));
	}

	@Test
	public void alarmRegionsPageShowsTheDistrictAlarmAndCancelsIt() throws Exception {
		openCarManagement();
		mScreen.click("tlRegionAlarm");
		mScreen.click("tlDistrictRegion");
		mScreen.click("tlRegionSetting");
		// No type is checked before setting, and the regions page below shows 进入区域, so the
		// district setting defaults to entering.
		chooseDistrict("台江区");
		mScreen.type("etCarPwd", "111111");
		mScreen.click("btnRegionSetting");
		waitForPage(10, DistrictRegionAlarmManagementPage.class);
		mScreen.back();

		mScreen.click("tlRegionDisplaying");
		waitUntil(10, () -> has("tvDistrictRegion"));
		assertEquals("台江区", text("tvDistrictRegion"));
		assertEquals("进入区域", text("tvDistrictRegionType"));
		// Only the district alarm is set, so the custom entry reads 无.
		assertEquals("无", text("tvCustomRegion"));
		mScreen.click("btnDistrictRegionCancelling");
		mScreen.type("etCarPwd", "111111");
		clickWhenShown("btnRegionCancelling");
		waitForPage(10, AlarmRegionsPage.class);
		assertTrue(mScreen.toasts().contains("取消报警行政区域成功！"));
		assertEquals("无", text("tvDistrictRegion"));
		assertNull(car().get("cityAlarm"));
	}

	@Test
	public void settingPagesRefuseNoRegionAndAWrongCarPassword() throws Exception {
		openCarManagement();
		mScreen.click("tlRegionAlarm");
		mScreen.click("tlDistrictRegion");
		mScreen.click("tlRegionSetting");
		mScreen.type("etCarPwd", "111111");
		// Setting with no district chosen is refused by the page with a toast, even with a
		// password typed.
		clickWhenShown("btnRegionSetting");
		assertTrue(mScreen.toasts().contains("请选择报警行政区域！"));
		chooseDistrict("鼓楼区");
		// A wrong car password is refused by the server: the page stays open, shows the reason,
		// and nothing is stored.
		mScreen.type("etCarPwd", "000000");
		mScreen.click("btnRegionSetting");
		waitUntil(10, () -> mScreen.toasts().contains("设置报警行政区域失败：车辆密码错误"));
		assertTrue(mScreen.top() instanceof AlarmDistrictRegionSettingPage);
		assertNull(car().get("cityAlarm"));

		// Two backs leave the district setting and management pages and return to the region alarm
		// hub.
		mScreen.back();
		mScreen.back();
		mScreen.click("tlCustomRegion");
		mScreen.click("tlRegionSetting");
		mScreen.type("etCarPwd", "111111");
		clickWhenShown("btnRegionSetting");
		assertTrue(mScreen.toasts().contains("请选择预设的自定义区域！"));
		clickWhenShown("btnRegion");
		clickWhenShown("\"鼓楼办公区\"");
		mScreen.type("etCarPwd", "000000");
		mScreen.click("btnRegionSetting");
		waitUntil(10, () -> mScreen.toasts().contains("设置自定义报警区域失败：车辆密码错误"));
		assertTrue(mScreen.top() instanceof AlarmCustomRegionSettingPage);
		// No dialog is left open after the refusal.
		assertNull(mScreen.dialog());
		assertNull(car().get("customAlarm"));
	}

	@Test
	public void vibrateSensitivityIsReadSetAndPolled() throws Exception {
		openCarManagement();
		mScreen.click("tlVibrateAlarm");
		mScreen.click("sensitivity");
		// The seek bar first shows the sensitivity read from the server, 5; the 8 set next is
		// stored as vibl.
		waitUntil(10, () -> ((SeekBar) mScreen.view("seekBarSetting")).getProgress() == 5);
		mScreen.seek("seekBarSetting", 8);
		mScreen.click("btnOk");
		waitForPage(20, VibrateAlarmManagementPage.class);
		assertTrue(mScreen.toasts().contains("设置终端灵敏度成功"));
		assertEquals(8, ((Number) car().get("vibl")).intValue());
	}

	@Test
	public void vibrateRuleIsReadSetAndPolledWithItsOwnReceiver() throws Exception {
		openCarManagement();
		mScreen.click("tlVibrateAlarm");
		mScreen.click("alarmRule");
		// The rule read from the server is 3 vibrations in 10 seconds; moving the bar to 4 changes
		// the text to 5 vibrations before anything is sent.
		waitUntil(10, () -> text("vibrate_rules_setting_info").equals("10秒内产生3次振动发出报警"));
		mScreen.seek("seekBarSetting", 4);
		assertEquals("10秒内产生5次振动发出报警", text("vibrate_rules_setting_info"));
		mScreen.click("btnOk");
		waitForPage(20, VibrateAlarmManagementPage.class);
		assertTrue(mScreen.toasts().contains("设置终端报警规则成功"));
		// The server stores the rule as seconds and count, 10:5.
		assertEquals("10:5", car().get("vibchk"));
	}

	@Test
	public void batteryIsQueriedPolledAndShownInItsColour() throws Exception {
		openCarManagement();
		mScreen.click("tlBatteryCheck");
		mScreen.click("btnQuery");
		// Waits until any result is written; the text begins with a space, and 85% is drawn in the
		// green colour resource.
		waitUntil(20, () -> text("textViewResult").length() > 0);
		assertEquals(" 85%", text("textViewResult"));
		assertEquals(mScreen.top().getResources().getColor(R.color.green),
				((TextView) mScreen.view("textViewResult")).getCurrentTextColor());
		// No dialog remains once the result is shown.
		assertNull(mScreen.dialog());
	}
}
