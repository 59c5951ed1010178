/*
 * Shows a menu of three table rows, each of which opens another page for the same car. onCreate
 * inflates the layout and then calls initial, which copies the car's ID and number from the
 * launching intent into two fields and gives each row a click listener. Each listener reads those
 * fields when it is clicked and passes them on under the same "CarID" and "CarNum" keys.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;

/**
 * 功能描述：区域报警管理界面，其中包括列表项：报警自定义区域管理，报警行政区域管理，报警区域查看，
 * 每个列表项都启动其他的Activity进行相应的功能处理。
 *
 */
public class AlarmManagementPage extends Activity
{
	protected TableLayout mTLCustomRegion = null;		//报警自定义区域管理
	protected TableLayout mTLDistrictRegion = null;		//报警行政区域管理
	protected TableLayout mTLRegionDisplaying = null;	//报警区域查看
	
	/**
	 * Null when the page was started without these extras; the null is then passed on unchanged to
	 * whichever page is opened.
	 */
	protected String mCarID = null;		//车辆ID
	protected String mCarNum = null;	//车辆编号（注册号）
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_management_page);
		
		// Must follow setContentView, since initial looks up the three rows in the inflated layout
		// and findViewById finds nothing before it.
		initial();
	}
	
	protected void initial()
	{
		Intent intent = getIntent();
		if(intent != null)
		{
			mCarID = intent.getStringExtra("CarID");
			mCarNum = intent.getStringExtra("CarNum");
		}
		
		mTLCustomRegion = (TableLayout)findViewById(R.id.tlCustomRegion);
		mTLCustomRegion.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(AlarmManagementPage.this, CustomRegionAlarmManagementPage.class);
				intent.putExtra("CarID", mCarID);
				intent.putExtra("CarNum", mCarNum);
				startActivity(intent);
			}
		});
		
		mTLDistrictRegion = (TableLayout)findViewById(R.id.tlDistrictRegion);
		mTLDistrictRegion.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(AlarmManagementPage.this, DistrictRegionAlarmManagementPage.class);
				intent.putExtra("CarID", mCarID);
				intent.putExtra("CarNum", mCarNum);
				startActivity(intent);
			}
		});
		
		mTLRegionDisplaying = (TableLayout)findViewById(R.id.tlRegionDisplaying);
		mTLRegionDisplaying.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(AlarmManagementPage.this, AlarmRegionsPage.class);
				intent.putExtra("CarID", mCarID);
				intent.putExtra("CarNum", mCarNum);
				startActivity(intent);
			}
		});
	}
}
