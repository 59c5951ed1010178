/*
 * Tests of the login screen and the flows it opens: server setting, login, remember-password,
 * pre-registration, password reset and exit. The results are checked against the stored
 * GPSClientSettings and against what mServer recorded. The helpers find views by id or by quoted
 * text through mScreen. refused taps a button and expects a given toast.
 */
package com.telnevio.cwt.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** 登录界面的各项工作：设置、登录、预注册、重设密码、退出（关于见LauncherTest） */
public class LoginScreenTest extends AppTestCase {

	/**
	 * A new GPSClientSettings on each call, so every check reads what is stored at that moment.
	 */
	private GPSClientSettings settings() {
		return new GPSClientSettings(RuntimeEnvironment.getApplication());
	}

	/** 视图当前是否可见 */
	private boolean shows(String name) {
		// mScreen.view throws IllegalArgumentException when no such view is showing, which is
		// taken to mean it is hidden.
		try {
			mScreen.view(name);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** 点击后应出现的提示 */
	private void refused(String button, String toast) {
		// The toasts shown so far are read first, so that the check after the tap only concerns
		// toasts shown after it.
		mScreen.toasts();
		mScreen.click(button);
		assertTrue(mScreen.toasts().contains(toast));
	}

	private void openServerDialog() {
		mScreen.click("btnSettings");
		mScreen.click("set_server_item");
		assertTrue(mScreen.dialog() instanceof AlertDialog);
	}

	@Test
	public void settingsStoresTheServerAddress() {
		String old = settings().getServerIP();
		openServerDialog();
		// The address field is found by its current text, the stored address in quotes.
		mScreen.type("\"" + old + "\"", "127.0.0.1:18199");
		mScreen.click("\"确定\"");
		assertEquals("127.0.0.1:18199", text("server_url"));
		assertEquals("127.0.0.1:18199", settings().getServerIP());
	}

	@Test
	public void settingsRefusesAnEmptyAddress() {
		String old = settings().getServerIP();
		openServerDialog();
		mScreen.type("\"" + old + "\"", "  ");
		refused("\"确定\"", "服务端IP和端口不能为空，请重新设置");
		// A blank address leaves both the stored value and the shown value as they were.
		assertEquals(old, settings().getServerIP());
		assertEquals(old, text("server_url"));
	}

	@Test
	public void loginRemembersTheUserAndOpensTheMainScreen() throws Exception {
		mScreen.type("gps_login_name_value", "13800000001");
		mScreen.type("gps_login_pwd_value", "abc123");
		// With both fields filled, ticking the box stores the password at once; unticking clears
		// both name and password; the box is ticked again before login.
		mScreen.check("remember_pwd");
		assertEquals("abc123", settings().getLoginPwd());
		mScreen.check("remember_pwd");
		assertNull(settings().getLoginName());
		assertNull(settings().getLoginPwd());
		mScreen.check("remember_pwd");
		mScreen.click("gps_login_ok");
		waitUntil(10, () -> mScreen.top() instanceof TracksPlayActivity);
		boolean waited = false;
		// All dialogs ever shown are scanned, since the waiting dialog is gone by the time the
		// main screen is up.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			waited |= d instanceof GPSClientWaitingDialog;
		}
		assertTrue(waited);
		assertTrue(settings().getRememberPwd());
		assertEquals("13800000001", settings().getLoginName());
		assertEquals("abc123", settings().getLoginPwd());
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
		refused("gps_login_ok", RuntimeEnvironment.getApplication().getString(R.string.login_empty_note));
		// Tapping the box with empty fields is refused with a toast and leaves it unticked.
		refused("remember_pwd", "用户名或密码为空，请输入！");
		assertFalse(((CheckBox) mScreen.view("remember_pwd")).isChecked());
		mScreen.type("gps_login_name_value", "13800000001");
		mScreen.type("gps_login_pwd_value", "abc124");
		mScreen.toasts();
		mScreen.click("gps_login_ok");
		waitUntil(10, () -> mScreen.toasts().contains("用户名或密码错误"));
		assertTrue(mScreen.top() instanceof GPSLoginActivity);
		// After the failed login, the button is enabled again for another try.
		assertTrue(mScreen.view("gps_login_ok").isEnabled());
	}

	@Test
	public void registerSendsThePreRegistration() throws Exception {
		mScreen.click("tvRegistering");
		mScreen.type("etUser", "王五");
		mScreen.type("etTel", "13700000003");
		mScreen.click("btnCity");
		waitUntil(10, () -> shows("\"福建省\""));
		mScreen.click("\"福建省\"");
		waitUntil(10, () -> shows("\"福州市\""));
		mScreen.click("\"福州市\"");
		waitUntil(10, () -> shows("\"鼓楼区\""));
		// tvHigherRegion goes back up one level, from the districts of one city to the province's
		// cities.
		mScreen.click("tvHigherRegion");
		assertTrue(shows("\"厦门市\"") && !shows("\"鼓楼区\""));
		mScreen.click("\"厦门市\"");
		waitUntil(10, () -> shows("\"思明区\""));
		mScreen.click("\"思明区\"");
		assertEquals("思明区", text("btnCity"));
		mScreen.click("btnRegistering");
		waitUntil(10, () -> mScreen.top() instanceof GPSLoginActivity && mScreen.dialog() instanceof GPSClientAlertDialog);
		assertTrue(mScreen.show().contains("预注册成功,工作人员将于近日电话联系您"));
		// The server records a registration as name, phone and the chosen district's code.
		assertEquals("[王五,13700000003,350203]", mServer.getRegistrations().toString());
	}

	@Test
	public void registerRefusesMissingNameTelAndCity() throws Exception {
		mScreen.click("tvRegistering");
		waitUntil(10, () -> shows("btnRegistering"));
		refused("btnRegistering", "请输入用户名！");
		mScreen.type("etUser", "王五");
		refused("btnRegistering", "请输入手机号码！");
		mScreen.type("etTel", "13700000003");
		refused("btnRegistering", "请选择所在城市！");
		assertTrue(mServer.getRegistrations().isEmpty());
	}

	@Test
	public void passwordResetLetsTheUserLogInWithTheNewPassword() throws Exception {
		mScreen.type("gps_login_name_value", "13800000001");
		mScreen.click("btnPwdResetting");
		waitUntil(10, () -> shows("ivCAPTCHA"));
		// Each new captcha replaces the server's last one, so a different value shows the
		// replacement really was fetched.
		String first = mServer.getLastCaptcha();
		mScreen.click("btnCAPTCHAReplacing");
		waitUntil(10, () -> shows("ivCAPTCHA") && !first.equals(mServer.getLastCaptcha()));
		mScreen.type("etCAPTCHA", mServer.getLastCaptcha());
		mScreen.click("btnTelVerifyingNext");
		waitUntil(10, () -> shows("etSMSCode"));
		// The SMS code is read from the server's record for the user.
		mScreen.type("etSMSCode", (String) mServer.getUser("13800000001").get("sms"));
		mScreen.click("btnSMSVerifyingNext");
		mScreen.type("etNewPassword", "new123");
		mScreen.type("etNewPasswordEnsuring", "new123");
		mScreen.click("btnPWDResettingSubmit");
		waitUntil(10, () -> mScreen.dialog() instanceof GPSClientAlertDialog);
		assertTrue(mScreen.show().contains("密码重设成功，您的新密码已生效！"));
		mScreen.click("\"确定\"");
		// Logging in with the new password proves the reset took effect.
		login("13800000001", "new123");
	}

	@Test
	public void passwordResetRefusesWrongInputs() throws Exception {
		mScreen.click("btnPwdResetting");
		waitUntil(10, () -> shows("ivCAPTCHA"));
		refused("btnTelVerifyingNext", "请输入手机号");
		mScreen.type("etTel", "13800000001");
		refused("btnTelVerifyingNext", "请输入验证码");
		// 验证码和短信验证码都由服务端核对，核对过的图片验证码作废，换一张
		mScreen.type("etCAPTCHA", "x" + mServer.getLastCaptcha());
		mScreen.click("btnTelVerifyingNext");
		waitUntil(10, () -> mScreen.toasts().contains("请按图输入正确验证码"));
		// Each check makes the server issue a new captcha, so the next try waits for it.
		waitUntil(10, () -> shows("ivCAPTCHA") && mServer.getLastCaptcha() != null);
		mScreen.type("etTel", "13700000009");
		mScreen.type("etCAPTCHA", mServer.getLastCaptcha());
		mScreen.click("btnTelVerifyingNext");
		waitUntil(10, () -> mScreen.toasts().contains("该手机号尚未注册"));
		waitUntil(10, () -> shows("ivCAPTCHA") && mServer.getLastCaptcha() != null);
		mScreen.type("etTel", "13800000001");
		mScreen.type("etCAPTCHA", mServer.getLastCaptcha());
		mScreen.click("btnTelVerifyingNext");
		waitUntil(10, () -> shows("etSMSCode"));
		refused("btnSMSVerifyingNext", "请输入您通过短信获取的验证码");
		String sms = (String) mServer.getUser("13800000001").get("sms");
		mScreen.type("etSMSCode", sms + "0");
		mScreen.click("btnSMSVerifyingNext");
		mScreen.type("etNewPassword", "new123");
		mScreen.type("etNewPasswordEnsuring", "new123");
		mScreen.click("btnPWDResettingSubmit");
		waitUntil(10, () -> mScreen.toasts().contains("短信验证码错误或已过期"));
		mScreen.type("etSMSCode", sms);
		mScreen.click("btnSMSVerifyingNext");
		mScreen.type("etNewPassword", "");
		mScreen.type("etNewPasswordEnsuring", "");
		refused("btnPWDResettingSubmit", "请输入新密码");
		mScreen.type("etNewPassword", "ab12");
		refused("btnPWDResettingSubmit", "密码强度太弱，请输入6~32位密码");
		mScreen.type("etNewPassword", "ab(123");
		refused("btnPWDResettingSubmit", "新密码输入有误，密码不能包含 \"#?%+\\|/';:<>《》() 等字符，请输入有效的新密码");
		mScreen.type("etNewPassword", "abcdefg");
		refused("btnPWDResettingSubmit", "密码强度太弱，应至少包含字母、数字及其它字符中的两种");
		mScreen.type("etNewPassword", "abc-def");
		refused("btnPWDResettingSubmit", "请再次输入新密码");
		mScreen.type("etNewPasswordEnsuring", "abc-deg");
		refused("btnPWDResettingSubmit", "两次密码输入不一致，请一致输入您的新密码");
		// None of the refused attempts changed the stored password.
		assertEquals("abc123", mServer.getUser("13800000001").get("password"));
	}

	@Test
	public void backAsksBeforeExiting() {
		// Back asks for confirmation; the negative answer keeps the login screen open and the
		// positive one leaves no Activity on top.
		mScreen.back();
		assertTrue(mScreen.show().contains("确定要退出程序吗？"));
		mScreen.click("\"否\"");
		assertTrue(mScreen.top() instanceof GPSLoginActivity);
		assertFalse(mScreen.top().isFinishing());
		mScreen.back();
		mScreen.click("\"是\"");
		assertNull(mScreen.top());
	}
}
