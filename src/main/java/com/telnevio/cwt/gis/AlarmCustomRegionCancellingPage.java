/*
 * Screen that cancels a vehicle's custom alarm region. Setup reads the login name, device ID, app
 * version and the car passed in the intent, then starts an AlarmManaging loop; once it loops, the
 * car's alarm regions are loaded and the custom region's name and type are shown. Pressing the
 * button sends the cancel command with the entered car password, and a timer then polls the
 * command status until the terminal confirms, reports failure, or three failed or pending answers
 * arrive. The loading, error and form panels are shown one at a time, and each error panel retries
 * the step that failed.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.starnetgps.gis.android.asynchrony.LoopHandler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 功能描述：报警自定义区域取消界面，显示车辆当前设置的报警自定义区域，输入车辆密码后下发取消命令，
 * 再轮询命令状态直至终端响应。
 *
 */
public class AlarmCustomRegionCancellingPage extends Activity
{
	protected AlarmManaging mAlarmManaging = null;	//报警区域管理
	
	protected RelativeLayout mRLLoading = null;
	protected TableLayout mTLException = null;
	protected TableLayout mTLRegionCancelling = null;
	protected TextView mTVRetrying = null;
	protected TextView mTVCarNum = null;
	protected TextView mTVRegion = null;			//报警自定义区域
	protected TextView mTVRegionType = null;		//报警类型
	protected EditText mETCarPwd = null;			//车辆密码
	protected Button mBTNRegionCancelling = null;
	protected GPSClientProgressDialog mProgressDialog = null;
	protected Toast mToast = null;
	protected GPSClientSettings mSettings = null;
	
	protected Timer mTimer = null;
	/**
	 * At most one polling task exists: it is replaced for each new command and cancelled on
	 * failure or in onDestroy.
	 */
	protected TimerTask mRegionCancelledStatusChecking = null;	//轮询取消命令状态的定时任务
	protected AlarmManagingHandler mRegionCancelledStatusHandler = null;
	
	// Datas
	protected String mUserID = null;
	protected String mCarID = null;
	protected String mCarNum = null;
	protected String mIMEI = null;
	protected String mVersion = null;
	protected CustomRegion mRegion = null;
	/**
	 * -1 until the regions are loaded.
	 */
	protected int mRegionType = -1;
	/**
	 * Kept in a field because the timer task reads it on the timer thread.
	 */
	protected int mOrderID;
	
	/**
	 * Passed as the OS type argument of the cancel and status calls.
	 */
	protected final int OS_TYPE_ANDROID = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_custom_region_cancelling_page);
		
		initial();
		
		// The timer is only used after a command is sent, which needs loaded regions and a button
		// press.
		mTimer = new Timer();
	}
	
	protected void initial()
	{
		try
		{
			mRLLoading = (RelativeLayout)findViewById(R.id.rlLoading);
			mTLException = (TableLayout)findViewById(R.id.tlException);
			mTLRegionCancelling = (TableLayout)findViewById(R.id.tlRegionCancelling);
			mTVRetrying = (TextView)findViewById(R.id.tvExCheckingAndRetrying);
			
			mSettings = new GPSClientSettings(AlarmCustomRegionCancellingPage.this);
			mUserID = mSettings.getLoginName();
			
			TelephonyManager manager = (TelephonyManager)this.getSystemService(Activity.TELEPHONY_SERVICE);
			mIMEI = manager.getDeviceId();
			
			mVersion = getPackageManager().getPackageInfo("com.telnevio.cwt.gis", 0).versionName;
			
			mTVCarNum = (TextView)findViewById(R.id.tvCarNum);
			mTVRegion = (TextView)findViewById(R.id.tvRegion);
			mTVRegionType = (TextView)findViewById(R.id.tvRegionType);
			mETCarPwd = (EditText)findViewById(R.id.etCarPwd);
			mBTNRegionCancelling = (Button)findViewById(R.id.btnRegionCancelling);
			
			Intent intent = getIntent();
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
			// Any exception during setup shows the error panel, and tapping retry reruns the whole
			// of initial().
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
						// A loop failure retries from creating a new AlarmManaging.
						initialAlarmManaging();
					}
				});
			}
			
			@Override
			protected void onLooped()
			{
				super.onLooped();
				
				// Regions are loaded from onLooped rather than directly after start().
				loadRegion();
			}
		});
		mAlarmManaging.start();
	}
	
	/**
	 * 获取车辆当前设置的报警自定义区域，取消命令需要其名称和类型
	 */
	protected void loadRegion()
	{
		showLoading();
		
		mAlarmManaging.getAlarmRegions(mUserID, mCarID, mIMEI, mVersion, new AlarmManagingHandler()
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
						loadRegion();
					}
				});
			}
			
			@Override
			protected void onAlarmRegionsGot(CustomRegion alarmCustomRegion, int alarmCustomRegionType,
					Place alarmDistrictRegion, int alarmDistrictRegionType)
			{
				super.onAlarmRegionsGot(alarmCustomRegion, alarmCustomRegionType, alarmDistrictRegion, alarmDistrictRegionType);
				
				mRegion = alarmCustomRegion;
				mRegionType = alarmCustomRegionType;
				
				// A missing region or an empty name shows a placeholder; only a null region makes
				// the button refuse to send.
				String regionName = "无";
				if(mRegion != null && mRegion.getName() != null && mRegion.getName().length() > 0)
				{
					regionName = mRegion.getName();
				}
				
				// A type with no name, or an empty one, shows an unknown placeholder.
				String regionTypeDes = RegionAlarmType.NAMES.get(mRegionType);
				if(regionTypeDes == null || regionTypeDes.length() <= 0)
				{
					regionTypeDes = "未知";
				}
				
				mTVRegion.setText(regionName);
				mTVRegionType.setText(regionTypeDes);
				
				initialRegionCancelling();
			}
		});
	}
	
	protected void initialRegionCancelling()
	{
		mBTNRegionCancelling.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mRegion == null)
				{
					prompt("该车辆未设置报警自定义区域！");
					return;
				}
				
				String carPwd = mETCarPwd.getText().toString();
				
				if(mProgressDialog == null)
				{
					mProgressDialog = new GPSClientProgressDialog(AlarmCustomRegionCancellingPage.this);
				}
				// Max 3 matches the three failed or pending status answers allowed before the
				// cancel is declared failed.
				mProgressDialog.setMax(3);
				mProgressDialog.setProgress(0);
				mProgressDialog.setTitle("取消自定义报警区域");
				mProgressDialog.setMessage("正在下发命令，请稍候...");
				mProgressDialog.show();
				// A successful send only returns an order ID; whether the terminal applied the
				// cancel is learned by polling.
				mAlarmManaging.cancelCustomRegion(mUserID, mCarID, mRegion, mRegionType, mIMEI, mVersion, OS_TYPE_ANDROID, carPwd, new AlarmManagingHandler()
				{
					@Override
					protected void onException(Exception e)
					{
						super.onException(e);
						
						mProgressDialog.dismiss();
						prompt("取消自定义报警区域失败：" + e.getMessage());
					}
					
					@Override
					protected void onCustomRegionCancelled(int orderId)
					{
						super.onCustomRegionCancelled(orderId);
						
						getRegionCancelledStatus(orderId);
					}
				});
			}
		});
		
		showRegionCancelling();
	}
	
	/**
	 * 首次6秒后，之后每15秒查询一次取消命令状态，最多3次
	 * @param orderId 命令序号
	 */
	protected void getRegionCancelledStatus(int orderId)
	{
		mOrderID = orderId;
		
		mRegionCancelledStatusHandler = new AlarmManagingHandler()
		{
			@Override
			protected void onException(Exception e)
			{
				super.onException(e);
				
				// Each failed status query uses up one of the three attempts; the third closes the
				// dialog and stops polling.
				mProgressDialog.incrementProgress(1);
				if(mProgressDialog.isCompleted())
				{
					mProgressDialog.setMessage("取消自定义报警区域失败！");
					mProgressDialog.dismiss();
					
					if(mRegionCancelledStatusChecking != null)
					{
						mRegionCancelledStatusChecking.cancel();
					}
					prompt("取消自定义报警区域失败，请检查您的网络和设置");
				}
			}
			
			@Override
			protected void onCustomRegionCancelledStatusGot(boolean isOver, boolean isCallBack)
			{
				super.onCustomRegionCancelledStatusGot(isOver, isCallBack);
				
				// Both flags true means confirmed, both false means still pending, and over
				// without callback means the terminal failed; not over with a callback changes
				// nothing and polling continues.
				if(isOver && isCallBack)
				{
					mProgressDialog.setCompleted();
					mProgressDialog.setMessage("取消自定义报警区域成功！");
					mProgressDialog.dismiss();
					
					// RESULT_OK tells the caller the region was cancelled; finish() leads to
					// onDestroy, which cancels the polling task.
					setResult(RESULT_OK);
					finish();
				}
				else if(!isOver && !isCallBack)
				{
					mProgressDialog.setMessage("命令下发成功，待终端响应...");
					// Pending answers at 6 s, 21 s and 36 s bring the progress to 3 and end the
					// wait with a no-response message.
					mProgressDialog.incrementProgress(1);
					if(mProgressDialog.isCompleted())
					{
						mProgressDialog.setMessage("取消自定义报警区域失败！");
						mProgressDialog.dismiss();
						
						if(mRegionCancelledStatusChecking != null)
						{
							mRegionCancelledStatusChecking.cancel();
						}
						prompt("取消自定义报警区域失败,终端未响应");
					}
				}
				else if(isOver && !isCallBack)
				{
					mProgressDialog.setCompleted();
					mProgressDialog.setMessage("取消自定义报警区域失败！");
					mProgressDialog.dismiss();
					
					if(mRegionCancelledStatusChecking != null)
					{
						mRegionCancelledStatusChecking.cancel();
					}
					prompt("取消自定义报警区域失败,终端执行失败");
				}
			}
		};
		
		// Cancels an earlier polling task so a second submission does not leave two pollers
		// running.
		if(mRegionCancelledStatusChecking != null)
		{
			mRegionCancelledStatusChecking.cancel();
		}
		
		mRegionCancelledStatusChecking = new TimerTask()
		{
			@Override
			public void run()
			{
				// Runs on the Timer's thread; results come back through
				// mRegionCancelledStatusHandler.
				mAlarmManaging.getCustomRegionCancelledStatus(mUserID, mCarID, mOrderID, mRegion, mRegionType,
						mIMEI, mVersion, OS_TYPE_ANDROID, mRegionCancelledStatusHandler);
			}
		};
		// First query after 6 seconds, then every 15 seconds until the task is cancelled.
		mTimer.schedule(mRegionCancelledStatusChecking, 6000, 15000);
	}
	
	protected void prompt(String message)
	{
		// One Toast is reused so a new message replaces the one on screen instead of queueing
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
	 * Each of these three methods makes exactly one of the loading, error and form panels visible.
	 */
	protected void showLoading()
	{
		mRLLoading.setVisibility(View.VISIBLE);
		mTLException.setVisibility(View.GONE);
		mTLRegionCancelling.setVisibility(View.GONE);
	}
	
	protected void showException()
	{
		mRLLoading.setVisibility(View.GONE);
		mTLException.setVisibility(View.VISIBLE);
		mTLRegionCancelling.setVisibility(View.GONE);
	}
	
	protected void showRegionCancelling()
	{
		mRLLoading.setVisibility(View.GONE);
		mTLException.setVisibility(View.GONE);
		mTLRegionCancelling.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Stops the loop, the polling task and the timer thread, and cancels any toast, so polling
		// ends with the page.
		if(mAlarmManaging != null)
		{
			mAlarmManaging.quit();
		}
		
		if(mRegionCancelledStatusChecking != null)
		{
			mRegionCancelledStatusChecking.cancel();
		}
		
		if(mTimer != null)
		{
			mTimer.cancel();
			mTimer.purge();
		}
		
		if(mToast != null)
		{
			mToast.cancel();
		}
	}
}
