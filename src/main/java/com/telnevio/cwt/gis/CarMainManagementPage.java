/*
 * Hub screen for one vehicle. It reads the vehicle ID and plate number from the extras of the
 * starting Intent. Tapping a table row opens the region-alarm, vibration-alarm or battery page.
 * Every target page gets the vehicle ID, and only the region-alarm page also gets the plate
 * number.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;

public class CarMainManagementPage extends Activity {
	private String mCarId;
	private String mCarNum;
	
	private TableLayout mRegionAlarm;
	private TableLayout mVibrateAlarm;
	private TableLayout mBatteryCheck;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_main_management_page);

		Intent startIntent = this.getIntent();
		if(startIntent != null) {
			Bundle data = startIntent.getExtras();
			// These keys must match the extras of the Intent that opened this page; a missing key
			// leaves the field null, and it is passed on as null.
			mCarId = data.getString("CarID");
			mCarNum = data.getString("CarNum");
		}
		
		/*
		 * 区域报警
		 */
		mRegionAlarm = (TableLayout)findViewById(R.id.tlRegionAlarm);
		mRegionAlarm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CarMainManagementPage.this, AlarmManagementPage.class);
				intent.putExtra("CarID", mCarId);
				intent.putExtra("CarNum", mCarNum);
				
				startActivity(intent);
			}
		});
		
		/*
		 * 震动报警
		 */
		mVibrateAlarm = (TableLayout)findViewById(R.id.tlVibrateAlarm);
		mVibrateAlarm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CarMainManagementPage.this, VibrateAlarmManagementPage.class);
				intent.putExtra("CarID", mCarId);
				
				startActivity(intent);
			}
		});
		
		/*
		 * 电池查看
		 */
		mBatteryCheck = (TableLayout)findViewById(R.id.tlBatteryCheck);
		mBatteryCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CarMainManagementPage.this, BatteryCheckPage.class);
				intent.putExtra("CarID", mCarId);
				
				startActivity(intent);
			}
		});
	}
}
