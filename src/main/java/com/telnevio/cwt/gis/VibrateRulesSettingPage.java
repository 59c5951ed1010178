/*
 * Lets the user set how many vibrations within ten seconds make a terminal raise an alarm, using a
 * slider whose progress p stands for the rule value p + 1. The terminal manager's loop callback
 * first loads the current rule, then wires up the slider and both buttons. Either button sends a
 * rule and gets back an order ID, which a Timer task then polls. The poll handler moves a progress
 * dialog toward success, which finishes the activity with RESULT_OK, or toward failure. The login
 * name, car ID, device ID and app version kept in fields go with every request.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.starnetgps.gis.android.asynchrony.LoopHandler;

import java.util.Timer;
import java.util.TimerTask;

/***
 * 震动规则设置界面
 */
public class VibrateRulesSettingPage extends Activity {

	private SeekBar mSeekBarSetting = null;
	private Button mBtnReset = null;
	private Button mBtnOk = null;
	private TextView submitQuery = null;
	private GPSClientProgressDialog mProgressDialog = null;

	private GPSClientWaitingDialog mWaitDialog = null;

	private GPSClientSettings mSettings = null;
	private TerminalManager mTerminalManager = null;

	/**
	 * Created once in onCreate. onDestroy cancels it, and after that it takes no more tasks.
	 */
	private Timer mTimer = null;
	/**
	 * The polling task now scheduled. It is cancelled and replaced each time a new order ID
	 * arrives.
	 */
	private TimerTask mViblRuleResultChecking = null;
	private TerminalManagerHandler mViblRuleHandle = null;
	/**
	 * Order ID of the rule command sent last. The polling task reads it on every run.
	 */
	private int mOrderID;
	private Toast mToast = null;

	/**
	 * Zero-based slider position. The value sent to the terminal is this plus one.
	 */
	private int mCurrentProgress = 0;
	private String mUserID = null;
	private String mCarId = null;
	private String mIMEI = null;
	private String mVersion = null;
	private TextView mSettingInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vibrate_rules_settings_page);
		initView();
		initTerminalManager();
		mTimer = new Timer();

	}

	private void initView() {
		mSettingInfo = (TextView) findViewById(R.id.vibrate_rules_setting_info);
		mSettingInfo.setText(Html.fromHtml("10秒内产生<font color='red'>1</font>次振动发出报警"));
		mSeekBarSetting = (SeekBar) findViewById(R.id.seekBarSetting);
		mBtnReset = (Button) findViewById(R.id.btnReset);
		mBtnOk = (Button) findViewById(R.id.btnOk);
		submitQuery = (TextView) findViewById(R.id.submitQuery);
		// getStringExtra gives null when the intent has no "CarID" extra.
		mCarId = getIntent().getStringExtra("CarID");
		
		mSettings = new GPSClientSettings(this);
		mUserID = mSettings.getLoginName();
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// The device ID goes into every terminal request as mIMEI.
		mIMEI = tm.getDeviceId();
		
		//获取版本号
		try {
			// If this lookup throws, mVersion stays null and is still passed to every request.
			mVersion = getPackageManager().getPackageInfo("com.telnevio.cwt.gis",
					0).versionName;
		} catch (Exception e) {
			Toast.makeText(this, "无法获取版本信息", Toast.LENGTH_SHORT).show();
		}
	}

	private void initTerminalManager() {
		mTerminalManager = new TerminalManager(this, new LoopHandler() {
			@Override
			protected void onException(Exception e) {
				super.onException(e);
			}

			@Override
			protected void onLooped() {
				super.onLooped();
				// initSettingPage runs only from this callback, so nothing loads and no button
				// responds until the manager reports its loop.
				initSettingPage();
			}
		});
		mTerminalManager.start();
	}

	private void initSettingPage() {
		// The waiting dialog is built once and reused if this runs again.
		if (mWaitDialog == null) {
			mWaitDialog = new GPSClientWaitingDialog(this);
		}
		mWaitDialog.setTitle("信息提示");
		mWaitDialog.setMessage("正在加载数据,请稍后");
		mWaitDialog.show();
		mTerminalManager.getTerminalDefViblRule(mUserID, mCarId,
				mIMEI, mVersion, new TerminalManagerHandler() {
					@Override
					protected void onException(Exception e) {
						super.onException(e);
						if (mWaitDialog != null) {
							mWaitDialog.dismiss();
						}
						// When loading fails, the slider falls back to progress 1, which shows and
						// would send a rule of 2 vibrations.
						mSeekBarSetting.setProgress(1);
					}

					@Override
					protected void onViblRuleConfigResultGot(int result) {
						super.onViblRuleConfigResultGot(result);
						if (mWaitDialog != null) {
							mWaitDialog.dismiss();
						}
						// The server value is one-based. A result of 3 puts the slider at 2, and
						// onProgressChanged then shows 3 again.
						mSeekBarSetting.setProgress(result - 1);

					}
				});
		mSeekBarSetting.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Kept for the OK button. The text adds one, so progress 0 reads as 1 vibration.
				mCurrentProgress = progress;
				mSettingInfo.setText(Html.fromHtml("10秒内产生<font color='red'>"
						+ (progress + 1) + "</font>次振动发出报警"));
			}
		});
		mBtnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mProgressDialog == null) {
					mProgressDialog = new GPSClientProgressDialog(VibrateRulesSettingPage.this);
				}
				// Three steps in all. Each poll error or pending reply in getVibrateRuleResult
				// adds one, and once isCompleted reports true the attempt counts as failed.
				mProgressDialog.setMax(3);
				mProgressDialog.setProgress(0);
				mProgressDialog.setTitle("设置终端报警规则");
				mProgressDialog.setMessage("正在下发命令，请稍候...");
				mProgressDialog.show();
				// Sends the one-based value as a string, so progress 4 sends "5". A returned order
				// ID starts polling through getVibrateRuleResult.
				mTerminalManager.setTerminalViblRule(mUserID, mCarId, mIMEI,
						mVersion, String.valueOf(mCurrentProgress + 1),
						new TerminalManagerHandler() {
							@Override
							protected void onException(Exception e) {
								super.onException(e);
								mProgressDialog.dismiss();
								prompt("设置终端报警规则失败：" + e.getMessage());
								StatService.onEvent(
										VibrateRulesSettingPage.this,
										getString(R.string.vibrate_rules_statistic_event),
										String.format(
												getString(R.string.vibrate_rules_failed_format),
												mSettings.getLoginName(),
												mCarId)
								);
							}

							@Override
							protected void onVibrateRuleSend(int orderID) {
								super.onVibrateRuleSend(orderID);
								getVibrateRuleResult(orderID);
							}
						});
			}
		});

		mBtnReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reset moves the slider to progress 1 and sends "2" at once, without waiting for
				// OK.
				mCurrentProgress = 1;
				mSeekBarSetting.setProgress(mCurrentProgress);
				if (mProgressDialog == null) {
					mProgressDialog = new GPSClientProgressDialog(VibrateRulesSettingPage.this);
				}
				mProgressDialog.setMax(3);
				mProgressDialog.setProgress(0);
				mProgressDialog.setTitle("设置终端报警规则");
				mProgressDialog.setMessage("正在下发命令，请稍候...");
				mProgressDialog.show();
				mTerminalManager.setTerminalViblRule(mUserID,
						mCarId, mIMEI, mVersion,
						String.valueOf(mCurrentProgress + 1),
						new TerminalManagerHandler() {
							@Override
							protected void onException(Exception e) {
								super.onException(e);
								mProgressDialog.dismiss();
								prompt("设置终端报警规则失败：" + e.getMessage());
								StatService.onEvent(
										VibrateRulesSettingPage.this,
										getString(R.string.vibrate_rules_statistic_event),
										String.format(
												getString(R.string.vibrate_rules_failed_format),
												mSettings.getLoginName(),
												mCarId)
								);
							}

							@Override
							protected void onVibrateRuleSend(int orderID) {
								super.onVibrateRuleSend(orderID);
								getVibrateRuleResult(orderID);
							}
						});
			}
		});

	}

	private void getVibrateRuleResult(int orderID) {
		// Kept in a field because the TimerTask reads it later, on the Timer thread.
		mOrderID = orderID;
		mViblRuleHandle = new TerminalManagerHandler() {
			@Override
			protected void onException(Exception e) {
				super.onException(e);
				// A failed poll uses up one of the three dialog steps. It only gives up when
				// isCompleted reports true.
				mProgressDialog.incrementProgress(1);
				if (mProgressDialog.isCompleted()) {
					mProgressDialog.setMessage("设置终端报警规则失败！");
					mProgressDialog.dismiss();
					StatService.onEvent(
							VibrateRulesSettingPage.this,
							getString(R.string.vibrate_rules_statistic_event),
							String.format(
									getString(R.string.vibrate_rules_failed_format),
									mSettings.getLoginName(), mCarId)
					);
					if (mProgressDialog != null) {
						mViblRuleResultChecking.cancel();
					}
					prompt("设置终端报警规则失败，请检查您的网络和设置");
				}
			}

			@Override
			protected void onViblRuleSendResult(boolean isOver,
					boolean isCallBack, String result) {
				// Both flags set means the terminal confirmed the rule, so the page reports
				// success and closes with RESULT_OK.
				if (isOver && isCallBack) {
					mProgressDialog.setCompleted();
					mProgressDialog.setMessage("设置终端报警规则成功！");
					mProgressDialog.dismiss();
					StatService.onEvent(
							VibrateRulesSettingPage.this,
							getString(R.string.vibrate_rules_statistic_event),
							String.format(
									getString(R.string.vibrate_rules_success_format),
									mSettings.getLoginName(), mCarId,
									String.valueOf(mCurrentProgress + 1)));
					setResult(RESULT_OK);
					finish();
				} else if (!isOver && !isCallBack) {
					mProgressDialog.setMessage("命令下发成功，待终端响应...");
					mProgressDialog.incrementProgress(1);
					if (mProgressDialog.isCompleted()) {
						mProgressDialog.setMessage("设置终端报警规则失败！");
						mProgressDialog.dismiss();
						StatService.onEvent(
								VibrateRulesSettingPage.this,
								getString(R.string.vibrate_rules_statistic_event),
								String.format(
										getString(R.string.vibrate_rules_failed_format),
										mSettings.getLoginName(), mCarId)
						);
						if (mViblRuleResultChecking != null) {
							mViblRuleResultChecking.cancel();
						}
						prompt("设置终端报警规则失败,终端未响应");
					} else {
						if (isOver) {
							mProgressDialog.setMessage("命令下发成功，待终端响应...");
						}
					}
				} else if (isOver && !isCallBack) {
					mProgressDialog.setCompleted();
					mProgressDialog.setMessage("设置终端报警规则失败！");
					mProgressDialog.dismiss();
					StatService.onEvent(
							VibrateRulesSettingPage.this,
							getString(R.string.vibrate_rules_statistic_event),
							String.format(
									getString(R.string.vibrate_rules_failed_format),
									mSettings.getLoginName(), mCarId)
					);
					if (mViblRuleResultChecking != null) {
						mViblRuleResultChecking.cancel();
					}
					prompt("设置终端报警规则失败," + result);

				}
			}
		};
		// Cancels any earlier task, so that only one polls, and always for the latest order ID.
		if (mViblRuleResultChecking != null) {
			mViblRuleResultChecking.cancel();
		}
		mViblRuleResultChecking = new TimerTask() {

			@Override
			public void run() {

				String userID = mSettings.getLoginName();
				// Runs on the Timer's background thread and reuses the single mViblRuleHandle, so
				// every poll for this order goes to the same handler.
				mTerminalManager.getTerminalViblRule(userID, mCarId, mIMEI,
						mVersion, String.valueOf(mOrderID), mViblRuleHandle);

			}
		};
		// first check after 6s, then every 15s
		mTimer.schedule(mViblRuleResultChecking, 1000 * 6, 1000 * 15);
	}

	protected void prompt(String msg) {
		// Reuses one Toast, so a new message replaces the text on screen instead of queuing
		// another toast.
		if (mToast != null) {
			mToast.setText(msg);
		} else {
			mToast = Toast.makeText(VibrateRulesSettingPage.this, msg,
					Toast.LENGTH_LONG);
		}
		mToast.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the manager, the poll task and the timer, so that no poll fires after the activity
		// is gone.
		if (mTerminalManager != null) {
			mTerminalManager.quit();
		}
		if (mViblRuleResultChecking != null) {
			mViblRuleResultChecking.cancel();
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
		// Baidu StatService needs onPause and onResume paired for each activity to track the page.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
