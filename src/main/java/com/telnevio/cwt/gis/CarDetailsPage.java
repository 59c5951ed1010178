/*
 * Shows one vehicle's live details, read from the launching intent's extras, and resolves its
 * street address on a background thread that hands the text to a Handler for display. Two buttons
 * open dialogs, created on first use and reused after that. One edits the car number and owner.
 * The other changes the car password. A successful info edit updates the fields and views and
 * returns the new values to the caller through setResult. StatService events are logged on create,
 * on each dialog outcome, and on resume and pause.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.telnevio.cwt.tools.ConstantTool;
import com.starnetgps.gis.android.web.WebClient;

import org.json.JSONObject;

public class CarDetailsPage extends Activity
{
	/**
	 * Created in initializeAddress, which runs from onCreate on the UI thread, so handleMessage
	 * runs on that thread and may touch views.
	 */
	protected Handler mAddressLoadHandler = null;
	protected Thread mAddressLoading = null;
	/**
	 * Set in onDestroy. The loader thread reads it once, just before it sends the request.
	 */
	protected boolean mCancelAddressLoading = false;

	/**
	 * Stay NaN when the intent has no coordinates, and are passed unchecked into the address URL.
	 */
	protected double mLongitude = Double.NaN;
	protected double mLatitude = Double.NaN;
	
	/**
	 * Hold the latest values; the info dialog's onAltered updates number and owner, so a reopened
	 * dialog starts from what was last saved.
	 */
	protected String mCarID = null;
	protected String mCarNum = null;
	protected String mCarOwner = null;
	
	protected Button mBTNInfoAltering = null;
	protected Button mBTNPwdAltering = null;
	protected TextView mTVCarNum = null;
	protected TextView mTVCarOwner = null;

	protected CarInfoAlteringDialog mDlgCarInfoAltering = null;
	protected CarPwdAlteringDialog mDlgCarPwdAltering = null;
	
	/**
	 * Created on the first successful password change and reused, with title and message reset
	 * each time.
	 */
	protected GPSClientAlertDialog mDlgAlert = null;
	protected GPSClientSettings mSettings = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before initialViews, because it looks up every view with
		// findViewById.
		setContentView(R.layout.car_details_page);
		
		initialViews();
		
		StatService.onEvent(this
			, getString(R.string.show_live_car_detail_statistic_event)
			, getString(R.string.show_live_car_detail_label));
	}
	
	protected void initialViews()
	{
		Intent intent = getIntent();
		// With no intent, no view is filled in, the buttons get no listeners and no address lookup
		// starts.
		if (intent != null)
		{
			mCarID = intent.getStringExtra("CarID");
			mCarNum = intent.getStringExtra("CarNum");
			mCarOwner = intent.getStringExtra("Owner");
			// Missing extras fall back to 0 mileage, 0 speed and false for every flag.
			long mileage = intent.getLongExtra("Mileage", 0L);
			float speed = intent.getFloatExtra("Speed", 0f);
			String gpsTime = intent.getStringExtra("GPSTime");
			boolean gpsSignal = intent.getBooleanExtra("GPSSignal", false);
			boolean accOn = intent.getBooleanExtra("ACCOn", false);
			intent.getBooleanExtra("Fill", false);
			boolean warning = intent.getBooleanExtra("Warning", false);
			
			mLongitude = intent.getDoubleExtra("Longitude", Double.NaN);
			mLatitude = intent.getDoubleExtra("Latitude", Double.NaN);
			
			mSettings = new GPSClientSettings(this);
			
			mTVCarNum = (TextView)findViewById(R.id.tvCarNum);
			mTVCarNum.getPaint().setFakeBoldText(true);
			mTVCarNum.setText(mCarNum);
			
			TextView tvFakeBold = (TextView)findViewById(R.id.tvOwnerCaption);
			tvFakeBold.getPaint().setFakeBoldText(true);
			mTVCarOwner = (TextView)findViewById(R.id.tvOwner);
			mTVCarOwner.setText(mCarOwner);
			
			tvFakeBold = (TextView)findViewById(R.id.tvMileageCaption);
			tvFakeBold.getPaint().setFakeBoldText(true);
			TextView tvNonFakeBold = (TextView)findViewById(R.id.tvMileage);
			// For example, mileage 1234 gives "1234km" and speed 45.67 gives "45.7km/h";
			// String.format uses the default locale for the decimal separator.
			tvNonFakeBold.setText(String.format("%dkm", mileage));
			
			tvFakeBold = (TextView)findViewById(R.id.tvSpeedCaption);
			tvFakeBold.getPaint().setFakeBoldText(true);
			tvNonFakeBold = (TextView)findViewById(R.id.tvSpeed);
			tvNonFakeBold.setText(String.format("%.1fkm/h", speed));
			
			tvFakeBold = (TextView)findViewById(R.id.tvGPSTimeCaption);
			tvFakeBold.getPaint().setFakeBoldText(true);
			tvNonFakeBold = (TextView)findViewById(R.id.tvGPSTime);
			tvNonFakeBold.setText(gpsTime);
			
			tvFakeBold = (TextView)findViewById(R.id.tvGPSSignalCaption);
			tvFakeBold.getPaint().setFakeBoldText(true);
			tvNonFakeBold = (TextView)findViewById(R.id.tvGPSSignal);
			tvNonFakeBold.setText(gpsSignal ? "有" : "无");
			
			tvFakeBold = (TextView)findViewById(R.id.tvACCOnCaption);
			tvFakeBold.getPaint().setFakeBoldText(true);
			tvNonFakeBold = (TextView)findViewById(R.id.tvACCOn);
			tvNonFakeBold.setText(accOn ? "开" : "关");
			
			tvFakeBold = (TextView)findViewById(R.id.tvWarningCaption);
			tvFakeBold.getPaint().setFakeBoldText(true);
			tvNonFakeBold = (TextView)findViewById(R.id.tvWarning);
			// The WarningMessage extra is read only when Warning is true; otherwise the fixed
			// "none" label is shown.
			tvNonFakeBold.setText(warning ? intent.getStringExtra("WarningMessage") : "无");
			
			tvFakeBold = (TextView)findViewById(R.id.tvAddressCaption);
			tvFakeBold.getPaint().setFakeBoldText(true);
			tvNonFakeBold = (TextView)findViewById(R.id.tvAddress);
			// Placeholder until the loader thread posts either an address or an error text.
			tvNonFakeBold.setText("地址查询中，请稍后...");
			
			//加载位置信息
			initializeAddress();

			mBTNInfoAltering = (Button)findViewById(R.id.btnInfoAltering);
			mBTNInfoAltering.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The first click builds the dialog with the current values; later clicks
					// re-initialise the same dialog with whatever the fields now hold.
					if (mDlgCarInfoAltering == null)
					{
						mDlgCarInfoAltering = new CarInfoAlteringDialog(CarDetailsPage.this, mCarID, mCarNum, mCarOwner)
						{
							@Override
							protected void onException(Exception e)
							{
								super.onException(e);
								
								//统计参数错误事件
								StatService.onEvent(CarDetailsPage.this
									, CarDetailsPage.this.getString(R.string.alter_car_info_statistic_event)
									, String.format(CarDetailsPage.this.getString(R.string.car_info_altering_failed_format)
											, CarDetailsPage.this.mSettings.getLoginName()
											, e != null ? e.getMessage() : "未知"));
							}
							
							@Override
							protected void onAltered(String carID, String carNum,
									String carOwner)
							{
								super.onAltered(carID, carNum, carOwner);
								
								// Fields and views are updated before the result intent is built.
								// Each successful edit replaces the previous RESULT_OK data, so
								// the caller sees only the last change.
								CarDetailsPage.this.mCarNum = carNum;
								CarDetailsPage.this.mCarOwner = carOwner;
								
								CarDetailsPage.this.mTVCarNum.setText(carNum);
								CarDetailsPage.this.mTVCarOwner.setText(carOwner);
								
								Intent intent = new Intent();
								intent.putExtra("CarID", carID);
								intent.putExtra("CarNum", carNum);
								intent.putExtra("CarOwner", carOwner);
								CarDetailsPage.this.setResult(Activity.RESULT_OK, intent);
								
								// The dialog is closed only on success; on failure onException
								// leaves it open.
								super.dismiss();
								
								//统计修改车辆信息成功事件
								StatService.onEvent(CarDetailsPage.this
									, CarDetailsPage.this.getString(R.string.alter_car_info_statistic_event)
									, String.format(CarDetailsPage.this.getString(R.string.car_info_altering_success_format)
											, CarDetailsPage.this.mSettings.getLoginName()
											, carID
											, carNum
											, carOwner));
							}
						};
					}
					else
					{
						mDlgCarInfoAltering.initial(mCarID, mCarNum, mCarOwner);
					}
					
					mDlgCarInfoAltering.show();
				}
			});
			
			mBTNPwdAltering = (Button)findViewById(R.id.btnPwdAltering);
			mBTNPwdAltering.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mDlgCarPwdAltering == null)
					{
						mDlgCarPwdAltering = new CarPwdAlteringDialog(CarDetailsPage.this, mCarID)
						{
							@Override
							protected void onException(Exception e)
							{
								super.onException(e);
								
								//统计参数错误事件
								StatService.onEvent(CarDetailsPage.this
									, CarDetailsPage.this.getString(R.string.alter_car_password_statistic_event)
									, String.format(CarDetailsPage.this.getString(R.string.car_password_altering_failed_format)
											, CarDetailsPage.this.mSettings.getLoginName()
											, e != null ? e.getMessage() : "未知"));
							}
							
							@Override
							protected void onAltered(String carID)
							{
								super.onAltered(carID);
								
								// A null car number becomes an empty string in the success message
								// instead of the text "null".
								if (CarDetailsPage.this.mDlgAlert == null)
									CarDetailsPage.this.mDlgAlert = new GPSClientAlertDialog(CarDetailsPage.this);
								CarDetailsPage.this.mDlgAlert.setTitle("修改车辆密码");
								CarDetailsPage.this.mDlgAlert.setMessage(new StringBuilder("车辆").append(CarDetailsPage.this.mCarNum != null ? CarDetailsPage.this.mCarNum : "").append("密码修改成功，新密码已生效！").toString());
								CarDetailsPage.this.mDlgAlert.setPositiveButton("确定", new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										CarDetailsPage.this.mDlgAlert.dismiss();
									}
								});
								CarDetailsPage.this.mDlgAlert.show();
								
								super.dismiss();
								
								//统计修改车辆密码成功事件
								StatService.onEvent(CarDetailsPage.this
										, CarDetailsPage.this.getString(R.string.alter_car_password_statistic_event)
										, String.format(CarDetailsPage.this.getString(R.string.car_password_altering_success_format)
												, CarDetailsPage.this.mSettings.getLoginName()
												, carID));
							}
						};
					}
					else
					{
						mDlgCarPwdAltering.initial(mCarID);
					}
					
					mDlgCarPwdAltering.show();
				}
			});
		}
	}
	
	/**
	 * The handler is assigned before the thread starts, because the thread posts every outcome to
	 * it.
	 */
	protected void initializeAddress()
	{
		//加载位置信息
		mAddressLoadHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Every outcome arrives with what 0 and a String payload, so an address, the
				// server's CmdError text and the fixed failure text all land in the same view.
				if (msg != null && msg.obj != null && msg.obj instanceof String)
				{
					String address = (String)msg.obj;
					TextView tvAddress = (TextView)findViewById(R.id.tvAddress);
					tvAddress.setText(address);
				}
			}
		};

		mAddressLoading = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					super.run();
					
					ConstantTool consTool = new ConstantTool();
					
					final String addressUrl = consTool.getAddressUrl(CarDetailsPage.this
																		, mLongitude, mLatitude);
					
					WebClient webClient = new WebClient(addressUrl);
					// Cancellation is checked after the URL and WebClient are built but before the
					// blocking request. If onDestroy runs after this point, the result is still
					// posted.
					if (!mCancelAddressLoading)
					{
						JSONObject addressObj = webClient.getByJson();
						// When isSuccess is false, the server's CmdError text is shown in place of
						// an address.
						boolean success = addressObj.getBoolean("isSuccess");
						if (!success)
						{
							//服务器解析存储错误信息
							String errDes = addressObj.getString("CmdError");
							Message msg = mAddressLoadHandler.obtainMessage(0, errDes);
							mAddressLoadHandler.sendMessage(msg);
						}
						else
						{
							//成功获取地址
							String address = addressObj.getString("Address");
							Message msg = mAddressLoadHandler.obtainMessage(0, address);
							mAddressLoadHandler.sendMessage(msg);
						}
					}
					else
					{
						//释放资源
						webClient.release();
					}
				}
				catch (Exception e)
				{
					// Any failure, including a network error or a missing JSON key, is logged and
					// replaced by a fixed failure message in the address view.
					Log.e("DetailsPage", "加载位置信息失败：" + e.getMessage());
					Message msg = mAddressLoadHandler.obtainMessage(0, "地址查询失败：访问地址解析服务失败");
					mAddressLoadHandler.sendMessage(msg);
				}
			}
		};
		mAddressLoading.start();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		StatService.onPause(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Only raises the flag; the loader thread is not interrupted.
		mCancelAddressLoading = true;
	}
	
}
