/*
 * Shows a menu of three table rows that open the add, set and cancel pages for a car's custom
 * alarm regions, passing on the CarID and CarNum extras this page was started with. Adding is
 * started without a result; setting and cancelling are started for a result with their own request
 * codes, and onActivityResult shows a success Toast when either returns RESULT_OK. A single Toast
 * is reused for these messages.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.Toast;

/**
 * 功能描述：报警自定义区域管理界面，主要显示TableLayout界面，其中包括列表项：报警自定义区域添加，报警自定义
 * 区域设置，报警自定义区域取消，每个列表项都启动其他的Activity进行相应的功能处理。
 *
 */
public class CustomRegionAlarmManagementPage extends Activity{
	protected TableLayout            mTLRegionAdding       = null; //报警自定义区域添加
	protected TableLayout            mTLRegionSetting      = null; //报警自定义区域设置
	protected TableLayout            mTLRegionCancelling   = null; //报警自定义区域取消
	protected Toast                  mToast                = null;   //消息提示对象
	/**
	 * Null when the starting intent did not carry the extra; passed on unchanged either way.
	 */
	protected String                 mCarID                = null; //车辆ID
	protected String                 mCarNum               = null; //车辆编号（注册号）
	/**
	 * Request codes 0 and 1 (octal literals) that tell onActivityResult which page returned.
	 */
	protected final int              REGION_SETTING        = 000; //区域设置应答码
	protected final int              REGION_CANCELLING     = 001; //区域取消应答码
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_region_alarm_management_page);
		initial();
	}
	/**
	 * 初始化系统所需的各个组件，主要包括各个页面布局，页面跳转，页面返回结果处理和标识变量等
	 */
	protected void initial() {
		Intent intent = getIntent();
    if (intent != null) {
    	// Both extras are read once here and reused by all three click handlers.
    	mCarID = intent.getStringExtra("CarID");
    	mCarNum = intent.getStringExtra("CarNum");
    }		
		mTLRegionAdding = (TableLayout)findViewById(R.id.tlRegionAdding);
		mTLRegionAdding.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CustomRegionAlarmManagementPage.this, AlarmCustomRegionsPage.class);
				intent.putExtra("CarID", mCarID);
				intent.putExtra("CarNum", mCarNum);
				// Started without a request code, so the adding page returns nothing to
				// onActivityResult.
				startActivity(intent);
			}
		});
		mTLRegionSetting = (TableLayout)findViewById(R.id.tlRegionSetting);
		mTLRegionSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CustomRegionAlarmManagementPage.this, AlarmCustomRegionSettingPage.class);
				intent.putExtra("CarID", mCarID);
				intent.putExtra("CarNum", mCarNum);
				startActivityForResult(intent, REGION_SETTING);
			}
		});
		mTLRegionCancelling = (TableLayout)findViewById(R.id.tlRegionCancelling);
		mTLRegionCancelling.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CustomRegionAlarmManagementPage.this, AlarmCustomRegionCancellingPage.class);
				intent.putExtra("CarID", mCarID);
				intent.putExtra("CarNum", mCarNum);
				startActivityForResult(intent, REGION_CANCELLING);
			}
		});
	}
	/**
	 * 向用户提示指定的字符串消息
	 * @param message             指定提示的字符串消息
	 */
	protected void prompt(String message) {
		// Reusing the Toast replaces the visible text instead of queuing another message.
		if (mToast != null) {
		  mToast.setText(message);
	  }
	  else {
    	mToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
	  }
    mToast.show();
	}
	/**
	 * 从其他操作返回后获取操作返回结果，根据不同的应答码进行不同的Toast提示，
	 * 该方法在其他Activity返回后被调用
	 * @param requestCode      调用的Activity启始时指派的应答码
	 * @param resultCode       调用的Activity返回时的结果应答码
	 * @param data             调用的Activity返回结果数据对象
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		  case REGION_SETTING :
		  	// Only RESULT_OK gives feedback; a cancelled or other result returns silently.
		  	switch (resultCode) {
		  		case RESULT_OK :
		  			prompt("设置自定义报警区域成功!");
		  			break;
		  	}
		  	break;
		  case REGION_CANCELLING :
		  	switch (resultCode) {
		  		case RESULT_OK :
		  			prompt("取消自定义报警区域成功！");
		  			break;
		  	}
		  	break;
		}
	}

}
