/*
 * Asks a vehicle terminal for its battery level and shows it as a coloured percentage. onCreate
 * reads the car id from the intent, plus the login name, device id and app version, and starts a
 * TerminalManager. Once its loop runs, the query button is wired. A click shows a progress dialog
 * with a maximum of 3 and sends the command through setBatteryChk. The returned order id starts a
 * timer task that polls getBatteryChk. Each pending or failed poll adds one step of progress, and
 * the query is given up once the dialog reports it is completed. onDestroy stops the manager, the
 * task, the timer and the toast.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.starnetgps.gis.android.asynchrony.LoopHandler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 终端电量查询
 * 
 */
public class BatteryCheckPage extends Activity {

	private Button mBtnQuery;
	// 下发命令的ID
	private int mOrderID;
	private GPSClientProgressDialog mProgressDialog = null;
	private GPSClientSettings mSettings = null;
	private TerminalManager mTerminalManager = null;
	/**
	 * A single Timer serves the whole activity; it is cancelled in onDestroy and cannot schedule
	 * tasks after that.
	 */
	private Timer mTimer = null;
	private TextView mTextViewResult;
	// 轮询电量查询结果的定时任务
	private TimerTask mBatteryChkResultChecking = null;
	/**
	 * The same handler object receives the answer of every poll for the current order.
	 */
	private TerminalManagerHandler mBatteryChkHandle = null;
	private Toast mToast = null;
	private String mUserID = null;
	private String mCarId = null;
	private String mIMEI = null;
	private String mVersion = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.battery_check_page);
		mTimer = new Timer();
		initView();
		initTerminalManager();
	}

	private void initView() {
		mBtnQuery = (Button) findViewById(R.id.btnQuery);
		mTextViewResult = (TextView) findViewById(R.id.textViewResult);
		mCarId = getIntent().getStringExtra("CarID");

		mSettings = new GPSClientSettings(this);
		mUserID = mSettings.getLoginName();
		mIMEI = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
		try {
			// If this lookup fails, mVersion stays null and is still passed to every
			// TerminalManager call.
			mVersion = getPackageManager().getPackageInfo("com.telnevio.cwt.gis", 0).versionName;
		} catch (Exception e) {
			Toast.makeText(this, "无法获取版本信息", Toast.LENGTH_SHORT).show();
		}
	}

	private void initTerminalManager() {
		mTerminalManager = new TerminalManager(this, new LoopHandler() {

			@Override
			protected void onException(Exception exception) {
				super.onException(exception);
			}

			@Override
			protected void onLooped() {
				super.onLooped();
				// The button gets its listener only here, after the manager's loop is running, so
				// clicks before that do nothing.
				initQueryPage();
			}
		});

		mTerminalManager.start();
	}

	private void initQueryPage() {
		mBtnQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mProgressDialog == null) {
					mProgressDialog = new GPSClientProgressDialog(BatteryCheckPage.this);
				}
				// The maximum of 3 sets how many pending or failed answers are tolerated; the
				// handlers check isCompleted after each increment to decide whether to give up.
				mProgressDialog.setMax(3);
				mProgressDialog.setProgress(0);
				mProgressDialog.setTitle("查询终端电量");
				mProgressDialog.setMessage("正在下发命令，请稍候...");
				mProgressDialog.show();
				mTerminalManager.setBatteryChk(mUserID, mCarId, mIMEI, mVersion, new TerminalManagerHandler() {
					@Override
					protected void onException(Exception e) {
						super.onException(e);
						mProgressDialog.dismiss();
						prompt("查询终端电量失败：" + e.getMessage());
						String statisticString = String.format(
								getString(R.string.battery_check_failed_format), mSettings.getLoginName(), mCarId);
						// Each failure path logs the same statistics event, with the login name
						// and car id formatted into the failed-format string.
						StatService.onEvent(BatteryCheckPage.this,
								getString(R.string.battery_check_statistic_event), statisticString);
					}

					@Override
					protected void onBatteryChkSend(int orderId) {
						super.onBatteryChkSend(orderId);
						// The order id from a successful send is what the polling task later asks
						// about.
						getBatteryChkResult(orderId);
					}

				});
			}
		});
	}

	private void getBatteryChkResult(int orderID) {
		// Kept in a field because the TimerTask reads it on the timer's thread.
		mOrderID = orderID;
		mBatteryChkHandle = new TerminalManagerHandler() {
			@Override
			protected void onException(Exception e) {
				super.onException(e);
				mProgressDialog.incrementProgress(1);
				if (mProgressDialog.isCompleted()) {
					mProgressDialog.setMessage("查询终端电量失败！");
					String statisticString = String.format(
							getString(R.string.battery_check_failed_format), mSettings.getLoginName(), mCarId);
					StatService.onEvent(BatteryCheckPage.this,
							getString(R.string.battery_check_statistic_event), statisticString);
					mProgressDialog.dismiss();
					if (mProgressDialog != null) {
						mBatteryChkResultChecking.cancel();
					}
					prompt("查询终端电量失败，请检查您的网络和设置");
				}
			}

			@Override
			protected void onBatteryChkSendResult(boolean over, boolean isCallBack, String result) {
				/*
				 * 判断命令下发成功，并且终端已响应
				 */
				if (over && isCallBack) {
					mProgressDialog.setCompleted();
					mProgressDialog.setMessage("终端电量查询成功！");
					mBatteryChkResultChecking.cancel();
					String statisticString = String.format(
							getString(R.string.battery_check_success_format), mSettings.getLoginName(), mCarId);
					StatService.onEvent(BatteryCheckPage.this,
							getString(R.string.battery_check_statistic_event), statisticString);
					mProgressDialog.dismiss();
					/*
					 * 截取电量值
					 */
					int res = (int) Double.parseDouble(result.substring(result.indexOf("，") + 1, result.indexOf("%")));
					// For the truncated int: above 50 is green, 21 to 50 is yellow, and 20 or less
					// is red.
					if (res > 50) {
						mTextViewResult.setTextColor(getResources().getColor(R.color.green));
					} else if (res > 20) {
						mTextViewResult.setTextColor(getResources().getColor(R.color.yellow));
					} else {
						mTextViewResult.setTextColor(getResources().getColor(R.color.red));
					}
					mTextViewResult.setText(" " + res + "%");
				}
				/*
				 * 如果是因为命令下发成功，而引起的msg
				 */
				else if (false == over && false == isCallBack) {
					// Both flags false means the command was delivered but the terminal has not
					// answered yet, so this counts as one more waiting step.
					mProgressDialog.setMessage("命令下发成功，待终端响应...");
					mProgressDialog.incrementProgress(1);
					if (mProgressDialog.isCompleted()) {
						mProgressDialog.setMessage("终端电量查询失败！");
						String statisticString = String.format(
								getString(R.string.battery_check_failed_format), mSettings.getLoginName(), mCarId);
						StatService.onEvent(BatteryCheckPage.this,
								getString(R.string.battery_check_statistic_event), statisticString);
						mProgressDialog.dismiss();
						if (mBatteryChkResultChecking != null) {
							mBatteryChkResultChecking.cancel();
						}
						prompt("终端电量查询失败,终端未响应");
					} else if (over) {
						mProgressDialog.setMessage("命令下发成功，待终端响应...");
					}
				}
				/*
				 * 如果是由于命令下发失败，而引起的msg
				 */
				else if (over && !isCallBack) {
					// setCompleted ends the dialog at once, so a send failure reported by the
					// server is not retried.
					mProgressDialog.setCompleted();
					mProgressDialog.setMessage("终端电量查询失败！");
					mProgressDialog.dismiss();
					String statisticString = String.format(
							getString(R.string.battery_check_failed_format), mSettings.getLoginName(), mCarId);
					StatService.onEvent(BatteryCheckPage.this,
							getString(R.string.battery_check_statistic_event), statisticString);
					if (mBatteryChkResultChecking != null) {
						mBatteryChkResultChecking.cancel();
					}
					prompt("终端电量查询失败," + result);
				}
			}
		};
		// A second click gets a new order id, so any earlier polling task is cancelled; otherwise
		// two tasks would poll with the shared handler.
		if (mBatteryChkResultChecking != null) {
			mBatteryChkResultChecking.cancel();
		}
		mBatteryChkResultChecking = new TimerTask() {
			@Override
			public void run() {
				// The login name is read again on each run rather than taken from mUserID.
				String userID = mSettings.getLoginName();
				mTerminalManager.getBatteryChk(userID, mCarId, mIMEI, mVersion, String.valueOf(mOrderID),
						mBatteryChkHandle);
			}
		};
		// The first poll runs 6000 ms after the send, then every 15000 ms until a handler cancels
		// the task.
		mTimer.schedule(mBatteryChkResultChecking, 6000, 15000);
	}

	/**
	 * 提示操作结果
	 * 
	 * @param message
	 */
	protected void prompt(String message) {
		// A single Toast is reused so that a new message replaces the one on screen instead of
		// queuing behind it.
		if (mToast != null) {
			mToast.setText(message);
		} else {
			mToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		}
		mToast.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTerminalManager != null) {
			mTerminalManager.quit();
		}
		// The task is cancelled before the timer. Timer.cancel discards any scheduled tasks, and
		// purge drops cancelled ones from its queue.
		if (mBatteryChkResultChecking != null) {
			mBatteryChkResultChecking.cancel();
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		if (mToast != null) {
			mToast.cancel();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onPause and onResume are paired calls into the Baidu mobile statistics library, which
		// tracks the page session.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
