/*
 * Shows which custom region and which district region alarms are set on for one vehicle, and opens
 * pages that cancel each one. onCreate calls initial(), which reads the user, device and vehicle
 * identifiers, wires the views, then creates and starts an AlarmManaging whose loop callback calls
 * loadRegions. The reply fills four labels. The show methods switch between three panels (loading,
 * exception, regions). Each failure point rewires the retry text to rerun only the step that
 * failed. Results from the cancelling pages reset the matching labels locally, and onDestroy quits
 * the managing object and cancels any toast.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.starnetgps.gis.android.asynchrony.LoopHandler;

public class AlarmRegionsPage extends Activity {

	/**
	 * Replaced by a new instance on every initialAlarmManaging call, including retries; onDestroy
	 * quits only the instance held here at that time.
	 */
	protected AlarmManaging mAlarmManaging = null;
	
	protected RelativeLayout mRLLoading = null;
	protected TableLayout mTLException = null;
	protected TableLayout mTLRegions = null;
	protected TextView mTVRetrying = null;
	protected TextView mTVCarNum = null;
	protected TextView mTVCustomRegion = null;
	protected TextView mTVCustomRegionType = null;
	protected TextView mTVDistrictRegion = null;
	protected TextView mTVDistrictRegionType = null;
	protected Button mBTNCustomRegionCancelling = null;
	protected Button mBTNDistrictRegionCancelling = null;
	protected Toast mToast = null;
	protected GPSClientSettings mSettings = null;
	
	// Datas
	protected String mUserID = null;
	protected String mCarID = null;
	protected String mCarNum = null;
	protected String mIMEI = null;
	protected String mVersion = null;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. Being
	 * compile-time constants is what lets them serve as switch case labels.
	 */
	protected final int CUSTOM_REGION_CANCELLING = 0;
	protected final int DISTRICT_REGION_CANCELLING = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_regions_page);
		
		initial();
	}
	
	protected void initial() {
		// Any exception raised here lands in the catch, whether from a view lookup, the settings,
		// the telephony service or getPackageInfo's name lookup. The retry then reruns all of
		// initial().
		try {
			mRLLoading = (RelativeLayout)findViewById(R.id.rlLoading);
			mTLException = (TableLayout)findViewById(R.id.tlException);
			mTLRegions = (TableLayout)findViewById(R.id.tlRegions);
			mTVRetrying = (TextView)findViewById(R.id.tvExCheckingAndRetrying);
			
			mSettings = new GPSClientSettings(AlarmRegionsPage.this);
			mUserID = mSettings.getLoginName();
			
			TelephonyManager manager = (TelephonyManager)this.getSystemService(Activity.TELEPHONY_SERVICE);
			mIMEI = manager.getDeviceId();
			
			// Looked up by a fixed package name, then sent with every region request.
			mVersion = getPackageManager().getPackageInfo("com.telnevio.cwt.gis", 0).versionName;
			
			mTVCarNum = (TextView)findViewById(R.id.tvCarNum);
			
			Intent intent = getIntent();
			// CarID and CarNum come only from these extras. If they are absent, both stay null and
			// are forwarded as null to the cancelling pages and to the region request.
			if (null!=intent) {
				mCarID = intent.getStringExtra("CarID");
				mCarNum = intent.getStringExtra("CarNum");
				mTVCarNum.setText(mCarNum);
			}
			
			mTVCustomRegion = (TextView)findViewById(R.id.tvCustomRegion);
			mTVCustomRegionType = (TextView)findViewById(R.id.tvCustomRegionType);
			mTVDistrictRegion = (TextView)findViewById(R.id.tvDistrictRegion);
			mTVDistrictRegionType = (TextView)findViewById(R.id.tvDistrictRegionType);
			
			mBTNCustomRegionCancelling = (Button)findViewById(R.id.btnCustomRegionCancelling);
			mBTNCustomRegionCancelling.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent(AlarmRegionsPage.this, AlarmCustomRegionCancellingPage.class);
					intent.putExtra("CarID", mCarID);
					intent.putExtra("CarNum", mCarNum);
					startActivityForResult(intent, CUSTOM_REGION_CANCELLING);
				}
			});
			
			
			mBTNDistrictRegionCancelling = (Button)findViewById(R.id.btnDistrictRegionCancelling);
			mBTNDistrictRegionCancelling.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent(AlarmRegionsPage.this, AlarmDistrictRegionCancellingPage.class);
					intent.putExtra("CarID", mCarID);
					intent.putExtra("CarNum", mCarNum);
					startActivityForResult(intent, DISTRICT_REGION_CANCELLING);
				}
			});
			
			initialAlarmManaging();
		} catch (Exception e) {
			
			showException();
			// mTVRetrying is reused by every failure path, so each path replaces this listener
			// with one that restarts its own step.
			mTVRetrying.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					initial();
				}
			});
		}
		
	}
	
	protected void initialAlarmManaging() {
		
		showLoading();
    	// The first region load starts from onLooped, not right after start() returns. An
    	// exception reported here leaves the loading panel replaced by the exception panel.
    	mAlarmManaging = new AlarmManaging(AlarmRegionsPage.this, new LoopHandler() {
			
			@Override
			protected void onException(Exception e) {
				
				super.onException(e);
				
				showException();
				mTVRetrying.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Retrying at this stage builds and starts a fresh AlarmManaging rather
						// than reusing the failed one.
						initialAlarmManaging();
					}
				});
				
			}
			
			@Override
			protected void onLooped() {
				
				super.onLooped();
				
				loadRegions();
			}
			
		});
    	mAlarmManaging.start();
	}
	
	protected void loadRegions() {
		
		showLoading();
		// The request carries the login name, car ID, device ID and version. A failure retries
		// only this request and keeps the existing AlarmManaging.
		mAlarmManaging.getAlarmRegions(mUserID, mCarID, mIMEI, mVersion, new AlarmManagingHandler() {
			
			@Override
			protected void onException(Exception e) {
				
				super.onException(e);
				
				showException();
				mTVRetrying.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						loadRegions();
					}
				});
				
			}
			
			@Override
			protected void onAlarmRegionsGot(CustomRegion alarmCustomRegion,
					int alarmCustomRegionType, Place alarmDistrictRegion,
					int alarmDistrictRegionType) {
				
				super.onAlarmRegionsGot(alarmCustomRegion, alarmCustomRegionType, alarmDistrictRegion, alarmDistrictRegionType);
				
				// A region name falls back to the placeholder when the region is null or its name
				// is null or empty. For example, a custom region named "" shows the placeholder.
				String customRegionName = "无";
				if (null!=alarmCustomRegion) {
					customRegionName = alarmCustomRegion.getName();
					if (null==customRegionName || customRegionName.length()<=0) {
						customRegionName = "无";
					}
				}
				
				// Numeric type codes are mapped to text through RegionAlarmType.NAMES. A code with
				// no entry, or with empty text, shows the unknown-type placeholder.
				String customRegionTypeDes = RegionAlarmType.NAMES.get(alarmCustomRegionType);
				if (null==customRegionTypeDes || customRegionTypeDes.length()<=0) {
					customRegionTypeDes = "未知";
				}
				
				mTVCustomRegion.setText(customRegionName);
				mTVCustomRegionType.setText(customRegionTypeDes);
				
				String districtRegionName = "无";
				if (null!=alarmDistrictRegion) {
					districtRegionName = alarmDistrictRegion.getName();
					if (null==districtRegionName || districtRegionName.length()<=0) {
						districtRegionName = "无";
					}
				}
				
				String districtRegionTypeDes = RegionAlarmType.NAMES.get(alarmDistrictRegionType);
				if (null==districtRegionTypeDes || districtRegionTypeDes.length()<=0) {
					districtRegionTypeDes = "未知";
				}
				
				mTVDistrictRegion.setText(districtRegionName);
				mTVDistrictRegionType.setText(districtRegionTypeDes);
				
				// The regions panel appears only after all four labels are set.
				showRegions();
			}
			
		});
	}
	
	/**
	 * Keeps a single Toast, so a new prompt replaces the text of one already on screen instead of
	 * queuing another.
	 */
	protected void prompt(String message) {
		if (null!=mToast) {
			mToast.setText(message);
		} else {
			mToast = Toast.makeText(AlarmRegionsPage.this, message, Toast.LENGTH_LONG);
		}
		mToast.show();
	}
	
	/**
	 * Each show method leaves exactly one of the three panels visible.
	 */
	protected void showLoading() {
		
		mRLLoading.setVisibility(View.VISIBLE);
		mTLException.setVisibility(View.GONE);
		mTLRegions.setVisibility(View.GONE);
	}
	
	protected void showException() {
		
		mRLLoading.setVisibility(View.GONE);
		mTLException.setVisibility(View.VISIBLE);
		mTLRegions.setVisibility(View.GONE);
	}
	
	protected void showRegions() {
		
		mRLLoading.setVisibility(View.GONE);
		mTLException.setVisibility(View.GONE);
		mTLRegions.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			
			case CUSTOM_REGION_CANCELLING: {
				
				switch (resultCode) {
					
					// Only RESULT_OK clears the labels, using the same placeholders shown for a
					// missing region; nothing is reloaded from the server. Any other result leaves
					// the labels unchanged.
					case Activity.RESULT_OK: {
						
						mTVCustomRegion.setText("无");
						mTVCustomRegionType.setText("未知");
						prompt("取消报警自定义区域成功！");
						
						break;
					}
					
					default: break;
				}
				
				break;
			}
			
			case DISTRICT_REGION_CANCELLING: {
				
				switch (resultCode) {
					
					case Activity.RESULT_OK: {
						
						mTVDistrictRegion.setText("无");
						mTVDistrictRegionType.setText("未知");
						prompt("取消报警行政区域成功！");
						
						break;
					}
					default: break;
				}
				
				break;
			}
			default: break;
		}
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		// Null when initial() failed before initialAlarmManaging ran.
		if (null!=mAlarmManaging) {
			mAlarmManaging.quit();
		}
		
		if (null!=mToast) {
			mToast.cancel();
		}
	}

}
