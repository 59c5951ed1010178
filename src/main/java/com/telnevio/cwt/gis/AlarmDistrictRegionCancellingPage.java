/*
 * Cancels a car's district alarm region after the user enters the car password. Setup reads the
 * login name, device id, app version and the car from the starting Intent, then starts an
 * AlarmManaging loop. The cancel button is wired and the form shown only after the loop's onLooped
 * callback. While a request runs the button is disabled. A failure re-enables it and shows the
 * error message; success returns RESULT_OK and closes the page.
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

/**
 * 功能描述：报警行政区域取消界面，输入车辆密码后取消车辆的报警行政区域。
 *
 */
public class AlarmDistrictRegionCancellingPage extends Activity
{
	protected AlarmManaging mAlarmManaging = null;	//报警区域管理
	
	protected RelativeLayout mRLLoading = null;
	protected TableLayout mTLException = null;
	protected TableLayout mTLRegionCancelling = null;
	protected TextView mTVRetrying = null;
	protected TextView mTVCarNum = null;
	protected EditText mETCarPwd = null;			//车辆密码
	protected Button mBTNRegionCancelling = null;
	protected Toast mToast = null;
	protected GPSClientSettings mSettings = null;
	
	// Datas
	protected String mUserID = null;
	protected String mCarID = null;
	protected String mCarNum = null;
	protected String mIMEI = null;
	protected String mVersion = null;
	
	protected final int OS_TYPE_ANDROID = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_district_region_cancelling_page);
		
		initial();
	}
	
	protected void initial()
	{
		// Any setup exception shows the error panel, whose retry reruns the whole of initial();
		// this includes a missing package entry or a telephony failure.
		try
		{
			mRLLoading = (RelativeLayout)findViewById(R.id.rlLoading);
			mTLException = (TableLayout)findViewById(R.id.tlException);
			mTLRegionCancelling = (TableLayout)findViewById(R.id.tlRegionCancelling);
			mTVRetrying = (TextView)findViewById(R.id.tvExCheckingAndRetrying);
			
			mSettings = new GPSClientSettings(AlarmDistrictRegionCancellingPage.this);
			mUserID = mSettings.getLoginName();
			
			TelephonyManager manager = (TelephonyManager)this.getSystemService(Activity.TELEPHONY_SERVICE);
			mIMEI = manager.getDeviceId();
			
			mVersion = getPackageManager().getPackageInfo("com.telnevio.cwt.gis", 0).versionName;
			
			mTVCarNum = (TextView)findViewById(R.id.tvCarNum);
			mETCarPwd = (EditText)findViewById(R.id.etCarPwd);
			mBTNRegionCancelling = (Button)findViewById(R.id.btnRegionCancelling);
			
			Intent intent = getIntent();
			if(intent != null)
			{
				// If the Intent lacks these extras they stay null and are sent as null.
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
		// The loading panel stays until the loop calls back.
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
				
				// The button is wired only after the loop runs, because its click posts the cancel
				// request to that loop.
				initialRegionCancelling();
			}
		});
		mAlarmManaging.start();
	}
	
	protected void initialRegionCancelling()
	{
		mBTNRegionCancelling.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The password is sent as typed, with no local check for an empty field.
				String carPwd = mETCarPwd.getText().toString();
				
				// Disabling the button first stops a second tap from sending another cancel before
				// the first one is answered.
				showInRegionCancelling();
				mAlarmManaging.cancelDistrictRegion(mUserID, mCarID, mIMEI, mVersion, OS_TYPE_ANDROID, carPwd, new AlarmManagingHandler()
				{
					@Override
					protected void onException(Exception e)
					{
						super.onException(e);
						
						// Restores the button's text and enabled state so the user can try again.
						showToRegionCancelling();
						prompt("取消报警行政区域失败：" + e.getMessage());
					}
					
					@Override
					protected void onDistrictRegionCancelled()
					{
						super.onDistrictRegionCancelled();
						
						// No result data is sent; the caller learns only that the cancel
						// succeeded.
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		});
		
		showRegionCancelling();
	}
	
	protected void prompt(String message)
	{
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
	
	/**
	 * Busy state of the cancel button; showToRegionCancelling undoes it.
	 */
	protected void showInRegionCancelling()
	{
		mBTNRegionCancelling.setEnabled(false);
		mBTNRegionCancelling.setText("正在取消报警行政区域，请稍候...");
	}
	
	protected void showToRegionCancelling()
	{
		mBTNRegionCancelling.setEnabled(true);
		mBTNRegionCancelling.setText("取消报警");
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if(mAlarmManaging != null)
		{
			// Ends the loop started in initialAlarmManaging.
			mAlarmManaging.quit();
		}
		
		if(mToast != null)
		{
			mToast.cancel();
		}
	}
}
