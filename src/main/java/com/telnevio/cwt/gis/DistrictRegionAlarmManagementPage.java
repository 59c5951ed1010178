/*
 * Offers two tappable rows that open the district alarm region setting page and the cancelling
 * page for one vehicle. Both pages get the CarID and CarNum extras this activity was started with.
 * Each launch uses its own request code, and onActivityResult maps that code back to a success
 * toast when the child page returns RESULT_OK.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.Toast;

public class DistrictRegionAlarmManagementPage extends Activity
{
	protected TableLayout mTLRegionSetting = null;
	protected TableLayout mTLRegionCancelling = null;
	
	protected Toast mToast = null;
	
	/**
	 * Copied from the starting intent in initial. They stay null if the extras are absent and are
	 * passed unchanged to both child pages.
	 */
	protected String mCarID = null;
	protected String mCarNum = null;
	
	/**
	 * Request codes that onActivityResult switches on to tell which child page returned.
	 */
	protected final int REGION_SETTING=0;
	protected final int REGION_CANCELLING=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.district_region_alarm_managment_page);  
        
        initial();
    }
	
	protected void initial()
	{
		Intent intent=getIntent();
		if(intent!=null)
		{
			mCarID=intent.getStringExtra("CarID");
			mCarNum=intent.getStringExtra("CarNum");
		}
		
		mTLRegionSetting = (TableLayout)findViewById(R.id.tlRegionSetting);
		mTLRegionSetting.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				Intent intent=new Intent(DistrictRegionAlarmManagementPage.this,AlarmDistrictRegionSettingPage.class);
				intent.putExtra("CarID", mCarID);
				intent.putExtra("CarNum", mCarNum);
				startActivityForResult(intent,REGION_SETTING);
			}	
		});
		
		mTLRegionCancelling = (TableLayout)findViewById(R.id.tlRegionCancelling);
		mTLRegionCancelling.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				Intent intent=new Intent(DistrictRegionAlarmManagementPage.this,AlarmDistrictRegionCancellingPage.class);
				intent.putExtra("CarID", mCarID);
				intent.putExtra("CarNum", mCarNum);
				startActivityForResult(intent,REGION_CANCELLING);
			}	
		});
	}
	
	/**
	 * Reuses one Toast, so a new message replaces the text of a visible one instead of queueing
	 * another.
	 */
	protected void prompt(String prompt)
	{
		if (mToast != null)
			mToast.setText(prompt);
		else
			mToast = Toast.makeText(this, prompt, Toast.LENGTH_LONG);
		mToast.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode)
		{
		case REGION_SETTING:
			// Any result other than RESULT_OK, such as a cancelled child page, shows nothing.
			switch(resultCode)
			{
			case RESULT_OK:
				prompt("设置报警行政区域成功!");
				break;
			}
			break;
		case REGION_CANCELLING:
			switch(resultCode)
			{
			case RESULT_OK:
				prompt("取消报警行政区域成功！");
				break;
			}
			break;
		}
	}
}
