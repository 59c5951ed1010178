/*
 * Sends a custom-region alarm setting for one car, then polls until the terminal reports an
 * outcome. Setup reads the login name, device id and app version, then starts an AlarmManaging
 * loop. Only after the loop's onLooped callback are the region picker and send button wired and
 * the form shown. Sending passes the chosen region, IN/OUT type and password. The returned order
 * id starts a Timer task that queries status with the same parameters, and a progress dialog with
 * a max of 3 counts failed or pending replies. Success sets RESULT_OK and finishes; onDestroy
 * releases the task, timer, loop and toast.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.starnetgps.gis.android.asynchrony.LoopHandler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 功能描述：报警自定义区域设置界面，选择预设的自定义区域、报警类型（进入/越出）并输入车辆密码后，
 * 下发设置命令，再轮询命令状态直至终端响应。
 *
 */
public class AlarmCustomRegionSettingPage extends Activity
{
	protected AlarmManaging mAlarmManaging = null;	//报警区域管理
	
	protected RelativeLayout mRLLoading = null;
	protected TableLayout mTLException = null;
	protected TableLayout mTLRegionSetting = null;
	protected TextView mTVRetrying = null;
	protected TextView mTVCarNum = null;
	protected Button mBTNRegion = null;				//自定义区域选择
	protected RadioGroup mRGRegionType = null;		//报警类型
	protected EditText mETCarPwd = null;			//车辆密码
	protected Button mBTNRegionSetting = null;
	protected CustomRegionSelectingDialog mDlgRegionSelecting = null;
	protected GPSClientProgressDialog mProgressDialog = null;
	protected Toast mToast = null;
	protected GPSClientSettings mSettings = null;
	
	/**
	 * Created once in onCreate and shared by every polling task; onDestroy cancels it, after which
	 * no task can be scheduled on it.
	 */
	protected Timer mTimer = null;
	protected TimerTask mRegionSetStatusChecking = null;		//轮询设置命令状态的定时任务
	protected AlarmManagingHandler mRegionSetStatusHandler = null;
	
	// Datas
	protected String mUserID = null;
	protected String mCarID = null;
	protected String mCarNum = null;
	protected String mIMEI = null;
	protected String mVersion = null;
	protected CustomRegion mRegion = null;
	/**
	 * Kept as a field, like mRegion, because the polling task resends both with every status
	 * query.
	 */
	protected int mRegionType = RegionAlarmType.IN;
	/**
	 * Set by getRegionSetStatus before the task is scheduled; the task reads it on every run.
	 */
	protected int mOrderID;
	
	protected final int OS_TYPE_ANDROID = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_custom_region_setting_page);
		
		initial();
		
		// Created after initial(), even when setup fell back to the error view, so onDestroy can
		// cancel it.
		mTimer = new Timer();
	}
	
	protected void initial()
	{
		// Any exception during setup switches to the error panel, and retry reruns the whole
		// setup. This includes a missing package entry or a telephony failure.
		try
		{
			mRLLoading = (RelativeLayout)findViewById(R.id.rlLoading);
			mTLException = (TableLayout)findViewById(R.id.tlException);
			mTLRegionSetting = (TableLayout)findViewById(R.id.tlRegionSetting);
			mTVRetrying = (TextView)findViewById(R.id.tvExCheckingAndRetrying);
			
			mSettings = new GPSClientSettings(AlarmCustomRegionSettingPage.this);
			mUserID = mSettings.getLoginName();
			
			TelephonyManager manager = (TelephonyManager)this.getSystemService(Activity.TELEPHONY_SERVICE);
			// On Android, reading the device id without the phone-state permission throws
			// SecurityException, which the catch below turns into the error panel.
			mIMEI = manager.getDeviceId();
			
			mVersion = getPackageManager().getPackageInfo("com.telnevio.cwt.gis", 0).versionName;
			
			mTVCarNum = (TextView)findViewById(R.id.tvCarNum);
			mBTNRegion = (Button)findViewById(R.id.btnRegion);
			mRGRegionType = (RadioGroup)findViewById(R.id.rgRegionType);
			mETCarPwd = (EditText)findViewById(R.id.etCarPwd);
			mBTNRegionSetting = (Button)findViewById(R.id.btnRegionSetting);
			
			Intent intent = getIntent();
			// CarID and CarNum come from the starting Intent; if either extra is absent,
			// getStringExtra yields null and that null is sent later.
			if(intent != null)
			{
				mCarID = intent.getStringExtra("CarID");
				mCarNum = intent.getStringExtra("CarNum");
				mTVCarNum.setText(mCarNum);
			}
			
			initialAlarmManaging();
		}
		catch(Exception e)
		{
			showException();
			mTVRetrying.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					initial();
				}
			});
		}
	}
	
	protected void initialAlarmManaging()
	{
		// The loading panel stays up until the loop calls back with onLooped or onException.
		showLoading();
		
		mAlarmManaging = new AlarmManaging(this, new LoopHandler()
		{
			@Override
			protected void onException(Exception e)
			{
				super.onException(e);
				
				showException();
				mTVRetrying.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						initialAlarmManaging();
					}
				});
			}
			
			@Override
			protected void onLooped()
			{
				super.onLooped();
				
				// Controls are wired only once the AlarmManaging loop is running, because both
				// buttons post requests to it.
				initialRegionSetting();
			}
		});
		mAlarmManaging.start();
	}
	
	protected void initialRegionSetting()
	{
		mBTNRegion.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A loaded dialog is reused across taps. dismiss() drops it while mLoaded is
				// false, so the next tap builds a fresh dialog and loads again.
				if(mDlgRegionSelecting == null)
				{
					mDlgRegionSelecting = new CustomRegionSelectingDialog(AlarmCustomRegionSettingPage.this, mAlarmManaging)
					{
						@Override
						protected void onRegionSelected(CustomRegion region)
						{
							super.onRegionSelected(region);
							
							// The chosen region is kept on the button's tag, which the send
							// handler reads back.
							mBTNRegion.setTag(region);
							mBTNRegion.setText(region.getName());
							
							mDlgRegionSelecting.dismiss();
						}
						
						@Override
						public void dismiss()
						{
							super.dismiss();
							
							if(!mLoaded)
							{
								mDlgRegionSelecting = null;
							}
						}
					};
				}
				mDlgRegionSelecting.show();
			}
		});
		
		mBTNRegionSetting.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Object regionObj = mBTNRegion.getTag();
				// Without a selected region nothing is sent, and the user is only prompted.
				if(regionObj == null || !(regionObj instanceof CustomRegion))
				{
					prompt("请选择预设的自定义区域！");
					return;
				}
				mRegion = (CustomRegion)regionObj;
				
				// Reset to IN on every send, so OUT is used only while the OUT radio button is
				// checked.
				mRegionType = RegionAlarmType.IN;
				if(mRGRegionType.getCheckedRadioButtonId() == R.id.rbRegionTypeOut)
				{
					mRegionType = RegionAlarmType.OUT;
				}
				
				// The password is sent as typed; an empty field is not blocked here.
				String carPwd = mETCarPwd.getText().toString();
				
				if(mProgressDialog == null)
				{
					mProgressDialog = new GPSClientProgressDialog(AlarmCustomRegionSettingPage.this);
				}
				// The dialog is reused across sends, so max and progress are reset each time. The
				// max of 3 is the number of failed or pending status replies counted before giving
				// up.
				mProgressDialog.setMax(3);
				mProgressDialog.setProgress(0);
				mProgressDialog.setTitle("设置自定义报警区域");
				mProgressDialog.setMessage("正在下发命令，请稍候...");
				mProgressDialog.show();
				mAlarmManaging.setCustomRegion(mUserID, mCarID, mRegion, mRegionType, mIMEI, mVersion, OS_TYPE_ANDROID, carPwd, new AlarmManagingHandler()
				{
					@Override
					protected void onException(Exception e)
					{
						super.onException(e);
						
						// A failed send ends here; no polling is started.
						mProgressDialog.dismiss();
						prompt("设置自定义报警区域失败：" + e.getMessage());
					}
					
					@Override
					protected void onCustomRegionSet(int orderId)
					{
						super.onCustomRegionSet(orderId);
						
						// Polling starts only after the server acknowledges the command with an
						// order id.
						getRegionSetStatus(orderId);
					}
				});
			}
		});
		
		showRegionSetting();
	}
	
	/**
	 * 首次6秒后，之后每15秒查询一次设置命令状态，最多3次
	 * @param orderId 命令序号
	 */
	protected void getRegionSetStatus(int orderId)
	{
		// Stored in a field because the TimerTask reads it on each run.
		mOrderID = orderId;
		
		// One new handler per command, shared by every run of the task below.
		mRegionSetStatusHandler = new AlarmManagingHandler()
		{
			@Override
			protected void onException(Exception e)
			{
				super.onException(e);
				
				// Each failed query advances the dialog by one. Once isCompleted() reports true,
				// polling is cancelled and the user is told to check network and settings.
				mProgressDialog.incrementProgress(1);
				if(mProgressDialog.isCompleted())
				{
					mProgressDialog.setMessage("设置自定义报警区域失败！");
					mProgressDialog.dismiss();
					
					if(mRegionSetStatusChecking != null)
					{
						mRegionSetStatusChecking.cancel();
					}
					prompt("设置自定义报警区域失败，请检查您的网络和设置");
				}
			}
			
			@Override
			protected void onCustomRegionSetStatusGot(boolean isOver, boolean isCallBack)
			{
				super.onCustomRegionSetStatusGot(isOver, isCallBack);
				
				// Over and acknowledged is the only success case. The task keeps its schedule
				// until onDestroy, which runs after finish(), cancels it. A reply that is not over
				// but acknowledged matches no branch and just waits for the next poll.
				if(isOver && isCallBack)
				{
					mProgressDialog.setCompleted();
					mProgressDialog.setMessage("设置自定义报警区域成功！");
					mProgressDialog.dismiss();
					
					setResult(RESULT_OK);
					finish();
				}
				else if(!isOver && !isCallBack)
				{
					// A pending reply counts as an attempt, like a failure. With the max of 3,
					// three pending replies end as a terminal-not-responding failure.
					mProgressDialog.setMessage("命令下发成功，待终端响应...");
					mProgressDialog.incrementProgress(1);
					if(mProgressDialog.isCompleted())
					{
						mProgressDialog.setMessage("设置自定义报警区域失败！");
						mProgressDialog.dismiss();
						
						if(mRegionSetStatusChecking != null)
						{
							mRegionSetStatusChecking.cancel();
						}
						prompt("设置自定义报警区域失败,终端未响应");
					}
				}
				else if(isOver && !isCallBack)
				{
					// Over but not acknowledged means the terminal ran the command and failed, so
					// polling stops at once without using up the remaining attempts.
					mProgressDialog.setCompleted();
					mProgressDialog.setMessage("设置自定义报警区域失败！");
					mProgressDialog.dismiss();
					
					if(mRegionSetStatusChecking != null)
					{
						mRegionSetStatusChecking.cancel();
					}
					prompt("设置自定义报警区域失败,终端执行失败");
				}
			}
		};
		
		// Cancelling the previous task stops an earlier command's polling from running beside this
		// one.
		if(mRegionSetStatusChecking != null)
		{
			mRegionSetStatusChecking.cancel();
		}
		
		mRegionSetStatusChecking = new TimerTask()
		{
			@Override
			public void run()
			{
				// Runs on the Timer's own thread and reads the current field values each time.
				mAlarmManaging.getCustomRegionSetStatus(mUserID, mCarID, mOrderID, mRegion, mRegionType,
						mIMEI, mVersion, OS_TYPE_ANDROID, mRegionSetStatusHandler);
			}
		};
		// The first query runs after 6 s, then one every 15 s. With three counted attempts, the
		// third query runs at 6 + 2 × 15 = 36 s.
		mTimer.schedule(mRegionSetStatusChecking, 6000, 15000);
	}
	
	protected void prompt(String message)
	{
		// A single Toast is reused, so a new message replaces the one on screen instead of queuing
		// behind it.
		if(mToast != null)
		{
			mToast.setText(message);
		}
		else
		{
			mToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		}
		mToast.show();
	}
	
	/**
	 * Each of the three show methods makes exactly one of the three panels visible.
	 */
	protected void showLoading()
	{
		mRLLoading.setVisibility(View.VISIBLE);
		mTLException.setVisibility(View.GONE);
		mTLRegionSetting.setVisibility(View.GONE);
	}
	
	protected void showException()
	{
		mRLLoading.setVisibility(View.GONE);
		mTLException.setVisibility(View.VISIBLE);
		mTLRegionSetting.setVisibility(View.GONE);
	}
	
	protected void showRegionSetting()
	{
		mRLLoading.setVisibility(View.GONE);
		mTLException.setVisibility(View.GONE);
		mTLRegionSetting.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if(mAlarmManaging != null)
		{
			// Ends the AlarmManaging loop started in initialAlarmManaging.
			mAlarmManaging.quit();
		}
		
		if(mRegionSetStatusChecking != null)
		{
			mRegionSetStatusChecking.cancel();
		}
		
		if(mTimer != null)
		{
			// cancel() stops the timer thread; purge() removes cancelled tasks from its queue.
			mTimer.cancel();
			mTimer.purge();
		}
		
		if(mToast != null)
		{
			mToast.cancel();
		}
	}
}
