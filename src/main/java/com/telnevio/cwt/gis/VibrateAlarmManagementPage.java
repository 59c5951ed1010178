/*
 * Shows two table rows for vibration alarm settings. Each tap opens a settings page for
 * sensitivity or alarm rules, passing the car ID from this page's intent and waiting for a result.
 * A success toast appears only when that page returns RESULT_OK.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.Toast;

/**
 * 震动报警管理页面
 * @see VibrateSensitivitySettingsPage 灵敏度设置页面
 */
public class VibrateAlarmManagementPage extends Activity {
	private TableLayout mSensitivity;
	private TableLayout mAlarmRule;
	private String mCarId = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vibrate_alarm_management_page);
        
        // Null if the launching intent has no CarID extra; it is passed on to both settings pages
        // unchanged.
        mCarId = getIntent().getStringExtra("CarID");
        
        mSensitivity = (TableLayout)findViewById(R.id.sensitivity);
        mSensitivity.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VibrateAlarmManagementPage.this,VibrateSensitivitySettingsPage.class);
				intent.putExtra("CarID", mCarId);
				// Request code 0 must match the sensitivity case in onActivityResult.
				startActivityForResult(intent, 0);
			}
        	
        });
        
        mAlarmRule = (TableLayout)findViewById(R.id.alarmRule);
        mAlarmRule.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VibrateAlarmManagementPage.this,VibrateRulesSettingPage.class);
				intent.putExtra("CarID", mCarId);
				// Request code 1 must match the alarm rule case in onActivityResult.
				startActivityForResult(intent, 1);
			}
        	
        });
        
	}
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	    super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode){
	    case 0:
	    	// Only RESULT_OK shows a toast; a cancelled or failed return is ignored without a
	    	// message.
	    	if(resultCode == RESULT_OK){
	    		Toast.makeText(VibrateAlarmManagementPage.this, "设置终端灵敏度成功", Toast.LENGTH_SHORT).show();
	    	}	    	
	    	break;
	    case 1:
	    	if(resultCode == RESULT_OK){
	    		Toast.makeText(VibrateAlarmManagementPage.this, "设置终端报警规则成功", Toast.LENGTH_SHORT).show();
	    	}
	    	break;
	    default:
	    }
	      
	}  
}
