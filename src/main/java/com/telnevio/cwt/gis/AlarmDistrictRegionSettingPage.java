/*
 * Sets a district alarm region for a car: the user picks a district and an IN or OUT type, and
 * enters the car password. Startup is a chain. initial reads the login name, device id, version
 * and car, then starts a DistrictsGetting loop. That loop's onLooped wires the district picker and
 * starts an AlarmManaging loop, whose onLooped wires the send button and shows the form. Each
 * stage's error panel retries from that stage. The send button is disabled while a request runs;
 * success returns RESULT_OK and closes the page.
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

/**
 * 功能描述：报警行政区域设置界面，选择行政区域、报警类型（进入/越出）并输入车辆密码后，为车辆设置报警行政区域。
 *
 */
public class AlarmDistrictRegionSettingPage extends Activity
{
	/**
	 * Started first; the district dialog gets its places through it.
	 */
	protected DistrictsGetting mDistrictsGetting = null;	//行政区域获取
	protected AlarmManaging mAlarmManaging = null;			//报警区域管理
	
	protected RelativeLayout mRLLoading = null;
	protected TableLayout mTLException = null;
	protected TableLayout mTLRegionSetting = null;
	protected TextView mTVRetrying = null;
	protected TextView mTVCarNum = null;
	protected Button mBTNRegion = null;				//行政区域选择
	protected RadioGroup mRGRegionType = null;		//报警类型
	protected EditText mETCarPwd = null;			//车辆密码
	protected Button mBTNRegionSetting = null;
	protected DistrictSelectingDialog mDlgDistrictSelecting = null;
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
		setContentView(R.layout.alarm_district_region_setting_page);
		
		initial();
	}
	
	protected void initial()
	{
		try
		{
			mRLLoading = (RelativeLayout)findViewById(R.id.rlLoading);
			mTLException = (TableLayout)findViewById(R.id.tlException);
			mTLRegionSetting = (TableLayout)findViewById(R.id.tlRegionSetting);
			mTVRetrying = (TextView)findViewById(R.id.tvExCheckingAndRetrying);
			
			mSettings = new GPSClientSettings(AlarmDistrictRegionSettingPage.this);
			mUserID = mSettings.getLoginName();
			
			TelephonyManager manager = (TelephonyManager)this.getSystemService(Activity.TELEPHONY_SERVICE);
			mIMEI = manager.getDeviceId();
			
			mVersion = getPackageManager().getPackageInfo("com.telnevio.cwt.gis", 0).versionName;
			
			mTVCarNum = (TextView)findViewById(R.id.tvCarNum);
			mBTNRegion = (Button)findViewById(R.id.btnRegion);
			mRGRegionType = (RadioGroup)findViewById(R.id.rgRegionType);
			mETCarPwd = (EditText)findViewById(R.id.etCarPwd);
			mBTNRegionSetting = (Button)findViewById(R.id.btnRegionSetting);
			
			Intent intent = getIntent();
			if(intent != null)
			{
				mCarID = intent.getStringExtra("CarID");
				mCarNum = intent.getStringExtra("CarNum");
				mTVCarNum.setText(mCarNum);
			}
			
			// The district loop must run before the alarm loop, because the picker it wires
			// depends on it.
			initialDistrictsGetting();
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
	
	protected void initialDistrictsGetting()
	{
		// The loading panel stays through both loop stages, because the next stage shows it again.
		showLoading();
		
		mDistrictsGetting = new DistrictsGetting(this, new LoopHandler()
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
						// Retrying this stage also reruns the alarm stage, because the districts
						// onLooped chains into it.
						initialDistrictsGetting();
					}
				});
			}
			
			@Override
			protected void onLooped()
			{
				super.onLooped();
				
				// Wires the picker and then chains to initialAlarmManaging, so the form appears
				// only after both loops run.
				initialDistrictSelecting();
			}
		});
		mDistrictsGetting.start();
	}
	
	protected void initialDistrictSelecting()
	{
		mBTNRegion.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A loaded dialog is reused. dismiss() drops it while mLoaded is false, so the
				// next tap builds and loads a fresh one.
				if(mDlgDistrictSelecting == null)
				{
					mDlgDistrictSelecting = new DistrictSelectingDialog(AlarmDistrictRegionSettingPage.this, mDistrictsGetting, "请选择报警行政区域")
					{
						@Override
						protected void onRegionSelected(Place district)
						{
							super.onRegionSelected(district);
							
							// The chosen Place is kept on the button's tag, which the send handler
							// reads back.
							mBTNRegion.setTag(district);
							mBTNRegion.setText(district.getName());
							
							mDlgDistrictSelecting.dismiss();
						}
						
						@Override
						public void dismiss()
						{
							super.dismiss();
							
							if(!mLoaded)
							{
								mDlgDistrictSelecting = null;
							}
						}
					};
				}
				mDlgDistrictSelecting.show();
			}
		});
		
		// Started from the districts loop's onLooped, so this runs only after the district loop is
		// up.
		initialAlarmManaging();
	}
	
	protected void initialAlarmManaging()
	{
		// Shown again because this stage can also be entered from its own retry, after the error
		// panel was visible.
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
				
				// The send button posts to the alarm loop, so it is wired only once that loop
				// runs.
				initialRegionSetting();
			}
		});
		mAlarmManaging.start();
	}
	
	protected void initialRegionSetting()
	{
		mBTNRegionSetting.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Object districtObj = mBTNRegion.getTag();
				// Without a selected district nothing is sent, and the user is only prompted.
				if(districtObj == null || !(districtObj instanceof Place))
				{
					prompt("请选择报警行政区域！");
					return;
				}
				Place district = (Place)districtObj;
				
				// Worked out fresh on each click: IN unless the OUT radio button is checked.
				int regionType = RegionAlarmType.IN;
				if(mRGRegionType.getCheckedRadioButtonId() == R.id.rbRegionTypeOut)
				{
					regionType = RegionAlarmType.OUT;
				}
				
				// The password is sent as typed, and an empty field is not blocked here.
				String carPwd = mETCarPwd.getText().toString();
				
				// The button is disabled before sending, so a second tap cannot post another
				// request while this one is pending.
				showInRegionSetting();
				mAlarmManaging.setDistrictRegion(mUserID, mCarID, district, regionType, mIMEI, mVersion, OS_TYPE_ANDROID, carPwd, new AlarmManagingHandler()
				{
					@Override
					protected void onException(Exception e)
					{
						super.onException(e);
						
						// Re-enables the button with its normal label so the user can retry.
						showToRegionSetting();
						prompt("设置报警行政区域失败：" + e.getMessage());
					}
					
					@Override
					protected void onDistrictRegionSet()
					{
						super.onDistrictRegionSet();
						
						// No result data is sent; the caller learns only that the setting
						// succeeded.
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		});
		
		showRegionSetting();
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
	
	/**
	 * Busy state of the send button; showToRegionSetting undoes it.
	 */
	protected void showInRegionSetting()
	{
		mBTNRegionSetting.setEnabled(false);
		mBTNRegionSetting.setText("正在设置报警行政区域，请稍候...");
	}
	
	protected void showToRegionSetting()
	{
		mBTNRegionSetting.setEnabled(true);
		mBTNRegionSetting.setText("设置");
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Both loops are quit here; either can still be null if setup stopped before it was
		// created.
		if(mDistrictsGetting != null)
		{
			mDistrictsGetting.quit();
		}
		
		if(mAlarmManaging != null)
		{
			mAlarmManaging.quit();
		}
		
		if(mToast != null)
		{
			mToast.cancel();
		}
	}
}
