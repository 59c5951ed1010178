/*
 * Lets the user choose a vibration sensitivity for one car's terminal with a seek bar and sends
 * that value through TerminalManager. onCreate reads the views and identity values (login name,
 * car ID from the intent, device ID, app version) and starts TerminalManager. Only when its loop
 * reports onLooped does initSettingPage load the current value and wire up the buttons. Either
 * button sends a value; the send returns an order ID, and getVibrateSensitivityResult then polls
 * for that order on a shared Timer until the result handler reports success or failure or the
 * progress dialog fills. StatService records each outcome and the page's pause and resume.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.starnetgps.gis.android.asynchrony.LoopHandler;

import java.util.Timer;
import java.util.TimerTask;

public class VibrateSensitivitySettingsPage extends Activity {

    private SeekBar mSeekBarSetting = null;
	private Button mBtnReset = null;
	private Button mBtnOk = null;
    private GPSClientProgressDialog mProgressDialog = null;
    private GPSClientWaitingDialog mWaitDialog = null;
	private GPSClientSettings mSettings = null;
	private TerminalManager mTerminalManager = null;
    private Timer mTimer = null;
    /**
     * At most one polling task is kept here; scheduling a new one first cancels the old one, and
     * the result handler and onDestroy cancel it too.
     */
    private TimerTask mViblSensitivityResultChecking = null;
    private TerminalManagerHandler mViblSensitivityHandle = null;
    private Toast mToast = null;
    /**
     * Last value reported by the seek bar and the value the OK button sends; the reset button
     * overwrites it with 6.
     */
    private int mCurrentProgress = 0;
    /**
     * Order ID from the latest send, read again by the polling task on every run.
     */
    private int mOrderID;
    private String mUserID = null;
    private String mCarId = null;
    private String mIMEI = null;
    private String mVersion = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vibrate_sensitivity_setting_page);

        initView();

        initTerminalManager();

        // One Timer runs every polling task this page schedules, and onDestroy cancels it.
        mTimer = new Timer();
    }
    
    private void initView() {
        mSeekBarSetting = (SeekBar)findViewById(R.id.seekBarSetting);
        mBtnReset = (Button) findViewById(R.id.btnReset);
        mBtnOk = (Button) findViewById(R.id.btnOk);
        mCarId = getIntent().getStringExtra("CarID");
        mSettings = new GPSClientSettings(this);
        mUserID = mSettings.getLoginName();
        mIMEI = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
        // If the version lookup fails, mVersion stays null and is still passed to every
        // TerminalManager call.
        try {
            mVersion = getPackageManager().getPackageInfo("com.telnevio.cwt.gis", 0).versionName;
        } catch (Exception e) {
            Toast.makeText(this, "无法获取版本信息", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void initTerminalManager() {
        mTerminalManager = new TerminalManager(this, new LoopHandler() {

            @Override
            protected void onException(Exception ex) {
                super.onException(ex);
            }

            @Override
            protected void onLooped() {
                super.onLooped();

                // The settings page is set up only after the manager's loop has started, so the
                // first request goes to a running manager.
                initSettingPage();
            }
        });

        mTerminalManager.start(); 
    }
    
    private void initSettingPage() {
        if (mWaitDialog == null) {
            mWaitDialog = new GPSClientWaitingDialog(this);
        } 
        mWaitDialog.setTitle("信息提示");
        mWaitDialog.setMessage("正在加载数据,请稍后");
        mWaitDialog.setCancelable(false);
        mWaitDialog.show();

        // Loads the terminal's current sensitivity into the seek bar; on error the bar falls back
        // to 5 so the page still has a value.
        mTerminalManager.getTerminalDefVibl(mUserID, mCarId, mIMEI, mVersion, new TerminalManagerHandler(){
            @Override 
            protected void onException(Exception ex) {
                super.onException(ex);
                if (mWaitDialog != null) {
                    mWaitDialog.dismiss();
                }
                mSeekBarSetting.setProgress(5);
            }
            
            @Override
            protected void onViblConfigResultGot(int result) {
                super.onViblConfigResultGot(result);

                if (mWaitDialog != null) {
                    mWaitDialog.dismiss();
                }
                mSeekBarSetting.setProgress(result);
            }
        });

        // Once this listener is attached, setProgress calls, including the loaded value, also pass
        // through onProgressChanged into mCurrentProgress.
        mSeekBarSetting.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stored whether or not the change came from the user, so a loaded or fallback
                // value is what OK sends if the bar is never touched.
                mCurrentProgress = progress;
            }
        });

        mBtnOk.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mProgressDialog == null) {
                    mProgressDialog = new GPSClientProgressDialog(VibrateSensitivitySettingsPage.this);
                }    

                // The maximum of 3 bounds polling: the polling handler adds 1 for each failed or
                // still-pending poll and gives up once isCompleted returns true.
                mProgressDialog.setMax(3);
                mProgressDialog.setProgress(0);
                mProgressDialog.setTitle("设置终端灵敏度");
                mProgressDialog.setMessage("正在下发命令，请稍候...");
                mProgressDialog.show();
                // The value goes out as a string; when the send returns an order ID, polling for
                // that order's result begins.
                mTerminalManager.setTerminalVibl(mUserID, mCarId, mIMEI, mVersion,  
                        String.valueOf(mCurrentProgress), new TerminalManagerHandler() {
                    
                    @Override
                    protected void onException(Exception ex) {
                        super.onException(ex);

                        mProgressDialog.dismiss();

                        prompt("设置终端灵敏度失败：" + ex.getMessage());

                        StatService.onEvent(VibrateSensitivitySettingsPage.this, getString(R.string.vibrate_sensitivity_statistic_event), String.format(getString(R.string.vibrate_sensitivity_failed_format), mSettings.getLoginName(), mCarId));
                    }

                    @Override
                    protected void onVibrateSensitivitySend(int orderId) {
                        super.onVibrateSensitivitySend(orderId);
                        
                        getVibrateSensitivityResult(orderId);
                    }
                });
            }
        });

        mBtnReset.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reset sends the fixed value 6 without moving the seek bar.
                mCurrentProgress = 6;

                if (mProgressDialog == null) {
                    mProgressDialog = new GPSClientProgressDialog(VibrateSensitivitySettingsPage.this);
                }    

                mProgressDialog.setMax(3);
                mProgressDialog.setProgress(0);
                mProgressDialog.setTitle("设置终端灵敏度");
                mProgressDialog.setMessage("正在下发命令，请稍候...");
                mProgressDialog.show();
                mTerminalManager.setTerminalVibl(mUserID, mCarId, mIMEI, mVersion,
                        String.valueOf(mCurrentProgress), new TerminalManagerHandler() {
                    
                    @Override
                    protected void onException(Exception ex) {
                        super.onException(ex);
                        ex.printStackTrace();
                        mProgressDialog.dismiss();

                        prompt("设置终端灵敏度失败：" + ex.getMessage());

                        StatService.onEvent(VibrateSensitivitySettingsPage.this, getString(R.string.vibrate_sensitivity_statistic_event), String.format(getString(R.string.vibrate_sensitivity_failed_format), mSettings.getLoginName(), mCarId));
                    }

                    @Override
                    protected void onVibrateSensitivitySend(int orderId) {
                        super.onVibrateSensitivitySend(orderId);

                        getVibrateSensitivityResult(orderId);
                    }
                });
            }
        });
    }
    
    /**
     * Builds one result handler and one TimerTask for the given order. Each run asks
     * TerminalManager for the order's status and passes the answer to that handler.
     */
    private void getVibrateSensitivityResult(int orderId) {
        mOrderID = orderId;

        mViblSensitivityHandle = new TerminalManagerHandler(){
            

            @Override
            protected void onException(Exception ex) {
                super.onException(ex);

                // Each failed poll counts as one step toward the dialog's maximum. The attempt is
                // reported as failed only when isCompleted returns true.
                mProgressDialog.incrementProgress(1);

                if (mProgressDialog.isCompleted()) {
                    mProgressDialog.setMessage("设置终端灵敏度失败！");
                    mProgressDialog.dismiss();

                    StatService.onEvent(VibrateSensitivitySettingsPage.this, getString(R.string.vibrate_sensitivity_statistic_event), String.format(getString(R.string.vibrate_sensitivity_failed_format), mSettings.getLoginName(), mCarId));

                    if (mProgressDialog != null) {
                        mViblSensitivityResultChecking.cancel();
                    }
                    prompt("设置终端灵敏度失败，请检查您的网络和设置");
                }
            }

            @Override
            protected void onViblSenseSendResult(boolean isOver, boolean isCallBack, String result) {
                // The terminal answered: the page records success, returns RESULT_OK to its caller
                // and closes.
                if (isOver && isCallBack) {
                    
                    mProgressDialog.setCompleted();
                    mProgressDialog.setMessage("设置终端灵敏度成功！");
                    mProgressDialog.dismiss();
                    StatService.onEvent(VibrateSensitivitySettingsPage.this, getString(R.string.vibrate_sensitivity_statistic_event), String.format(getString(R.string.vibrate_sensitivity_success_format), mSettings.getLoginName(), mCarId, String.valueOf(mCurrentProgress)));
                    setResult(RESULT_OK);

                    finish();
                } else if (!isOver && !isCallBack) {
                    mProgressDialog.setMessage("命令下发成功，待终端响应...");
                    mProgressDialog.incrementProgress(1);
                    if (mProgressDialog.isCompleted()) {
                        mProgressDialog.setMessage("设置终端灵敏度失败！");
                        mProgressDialog.dismiss();

                        StatService.onEvent(VibrateSensitivitySettingsPage.this, getString(R.string.vibrate_sensitivity_statistic_event), String.format(getString(R.string.vibrate_sensitivity_failed_format), mSettings.getLoginName(), mCarId));

                        if (mViblSensitivityResultChecking != null) {
                            mViblSensitivityResultChecking.cancel();
                        }
                        prompt("设置终端灵敏度失败,终端未响应");
                        return;
                    } 
                    if (isOver) {
                        mProgressDialog.setMessage("命令下发成功，待终端响应...");
                    }
                } 
                // Separate from the chain above. This case means the order finished without an
                // answer from the terminal, so it fails and shows the returned result text. When
                // isOver is false and isCallBack is true, no branch runs and polling simply
                // continues.
                if (isOver && !isCallBack) {
                    
                    mProgressDialog.setCompleted();
                    mProgressDialog.setMessage("设置终端灵敏度失败！");
                    mProgressDialog.dismiss();

                    StatService.onEvent(VibrateSensitivitySettingsPage.this, getString(R.string.vibrate_sensitivity_statistic_event), String.format(getString(R.string.vibrate_sensitivity_failed_format), mSettings.getLoginName(), mCarId));

                    if (mViblSensitivityResultChecking != null) {
                        mViblSensitivityResultChecking.cancel(); 
                    }
                   
                    prompt("设置终端灵敏度失败," + result);
                } 
            }
        };

        // Cancels any earlier task so that a second send does not leave two polls running for
        // different orders.
        if (mViblSensitivityResultChecking != null) {
            mViblSensitivityResultChecking.cancel();
        }

        mViblSensitivityResultChecking = new TimerTask() {
            @Override
            public void run() {
                // Reads the login name again from settings on each run rather than using mUserID.
                String userId = mSettings.getLoginName();
                mTerminalManager.getTerminalVibl(
                         userId, mCarId, mIMEI, mVersion,  String.valueOf(mOrderID), mViblSensitivityHandle);
            }
        };
        // First poll after 6000 ms, then every 15000 ms, on the Timer's own background thread.
        mTimer.schedule(mViblSensitivityResultChecking, 6000, 15000);
    }

    /**
     * Reuses one Toast so that a new prompt replaces the text of the current one instead of
     * queuing behind it.
     */
    protected void prompt(String strPrompt) {
        if (mToast != null) {
            mToast.setText(strPrompt);
        } else {
            mToast = Toast.makeText(this, strPrompt, Toast.LENGTH_LONG); 
        }
        mToast.show(); 
    }
    @Override
    protected void onDestroy() {
        // Stops the manager, the pending poll and the Timer so that no request or callback
        // outlives the page; purge removes the cancelled tasks from the Timer's queue.
        super.onDestroy();

        if (mTerminalManager != null) {
            mTerminalManager.quit();
        }

        if (mViblSensitivityResultChecking != null) {
            mViblSensitivityResultChecking.cancel(); 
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
        // StatService's pause and resume calls are paired so it can track how long the page is in
        // view.
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
