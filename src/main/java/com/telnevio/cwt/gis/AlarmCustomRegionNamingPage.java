/*
 * Collects a name for a custom alarm region drawn on an earlier screen and registers it through
 * AlarmManaging. The region's points and a starting name come in the launching intent, and the
 * point count is checked before any view is looked up. The screen then shows a loading panel while
 * AlarmManaging starts, and its LoopHandler either shows an error panel with a retry action or
 * wires up the naming form. A successful add returns the stored points and name to the caller
 * through setResult and closes the screen; onDestroy stops AlarmManaging and cancels any pending
 * toast.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.content.Context;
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

import org.mapsforge.android.maps.GeoPoint;

public class AlarmCustomRegionNamingPage extends Activity
{
	protected GPSClientSettings mSettings = null;
	protected AlarmManaging mAlarmManaging = null;
	protected RelativeLayout mRLLoading = null;
	protected TableLayout mTLException = null;
	protected TableLayout mTLRegionNaming = null;
	protected TextView mTVRetrying = null;
	protected EditText mETRegionName = null;
	protected Button mBTNRegionAdding = null;
	protected CustomRegion mRegion = null;
	protected Toast mToast = null;
	/**
	 * Passed to addCustomRegion as the client's operating-system type.
	 */
	protected final int OS_TYPE_ANDROID = 1;
	/**
	 * The node check accepts MAX_NODE_COUNT + 1 points: 20 pass, 21 are rejected.
	 */
	protected final int MAX_NODE_COUNT = 19;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_custom_region_naming_page);
		
		initial();
	}
	
	/**
	 * Every failed check returns before the views are found and before initialAlarmManaging runs,
	 * so only the toast appears.
	 */
	protected void initial()
	{
		mSettings = new GPSClientSettings(this);
		
		Intent intent = this.getIntent();
		
		if(intent == null)
		{
			prompt("自定义区域图形获取失败，请返回上一个页面重新绘制");
			return;
		}
		
		// The points arrive as a serialized Object[] and are copied element by element into a
		// GeoPoint[] for CustomRegion.
		Object[] regionNodeObjs = (Object[]) intent.getSerializableExtra("RegionNodes");
		GeoPoint[] regionNodes = new GeoPoint[regionNodeObjs.length];
		System.arraycopy(regionNodeObjs, 0, regionNodes, 0, regionNodeObjs.length);
		String regionName = intent.getStringExtra("RegionName");
		
		mRegion = new CustomRegion(regionNodes, regionName, true);
		
		if(mRegion == null)
		{
			prompt("自定义区域图形无效，请返回上一个页面重新绘制");
			return;
		}
		else if(mRegion.getRegionNodes().size() < 3)
		{
			prompt("自定义区域图形无效，至少需三个节点，请返回上一个页面重新绘制");
			return;
		}
		else if(regionNodes.length > MAX_NODE_COUNT + 1)
		{
			prompt("自定义区域图形无效，节点数超过" + MAX_NODE_COUNT + "个，请返回上一个页面重新绘制");
			return;
		}
		
		// These lookups must come before initialAlarmManaging, since showLoading and the handlers
		// use these fields.
		mRLLoading = (RelativeLayout) findViewById(R.id.rlLoading);
		mTLException = (TableLayout) findViewById(R.id.tlException);
		mTLRegionNaming = (TableLayout) findViewById(R.id.tlRegionNaming);
		mTVRetrying = (TextView) findViewById(R.id.tvExCheckingAndRetrying);
		mETRegionName = (EditText) findViewById(R.id.etRegionName);
		mBTNRegionAdding = (Button) findViewById(R.id.btnRegionAdding);
		
		initialAlarmManaging();
	}
	
	/**
	 * Called once from initial and again from the retry action, and each call builds and starts a
	 * new AlarmManaging.
	 */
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
				
				// The error text is only made clickable after a failure, so a tap restarts the
				// whole startup sequence.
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
				
				initialRegionAdding();
			}
		});
		
		mAlarmManaging.start();
	}

	/**
	 * Runs after AlarmManaging has looped successfully, so the add button only becomes active once
	 * the manager is ready.
	 */
	protected void initialRegionAdding()
	{
		mBTNRegionAdding.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// An empty field only prompts and leaves the button enabled, so the user can
					// type a name and press again.
					String regionName = mETRegionName.getText().toString();
					
					if(regionName != null && regionName.length() > 0)
					{
						mRegion.setName(regionName);
						String userId = mSettings.getLoginName();
						String imei = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
						String version = getPackageManager().getPackageInfo("com.telnevio.cwt.gis", 0).versionName;
						
						// The button is disabled while the request runs, and both failure paths
						// enable it again.
						showRegionInNaming();
						
						mAlarmManaging.addCustomRegion(userId, mRegion, imei, version, OS_TYPE_ANDROID, new AlarmManagingHandler()
						{
							@Override
							protected void onException(Exception e)
							{
								super.onException(e);
								
								showRegionToNaming();
								prompt("预设自定义报警区域失败：" + e.getMessage());
							}
							
							@Override
							protected void onCustomRegionAdded(CustomRegion region)
							{
								super.onCustomRegionAdded(region);
								
								Intent data = new Intent();
								// The caller receives the stored region's way data and name rather
								// than the points this screen was given.
								data.putExtra("AddedRegionNodes", region.getWayData());
								data.putExtra("AddedRegionName", region.getName());
								
								setResult(RESULT_OK, data);
								finish();
							}
						});
					}
					else
					{
						prompt("请输入区域名称");
					}
					
				}
				catch(Exception e)
				{
					showRegionToNaming();
					prompt("预设自定义报警区域失败：" + e.getMessage());
				}
			}
		});
		
		showRegionNaming();
	}
	
	/**
	 * Reuses one Toast, so a new message replaces the visible text instead of queueing another
	 * toast.
	 */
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
		mTLRegionNaming.setVisibility(View.GONE);
	}
	
	protected void showException()
	{
		mRLLoading.setVisibility(View.GONE);
		mTLException.setVisibility(View.VISIBLE);
		mTLRegionNaming.setVisibility(View.GONE);
	}
	
	protected void showRegionNaming()
	{
		mRLLoading.setVisibility(View.GONE);
		mTLException.setVisibility(View.GONE);
		mTLRegionNaming.setVisibility(View.VISIBLE);
	}
	
	protected void showRegionInNaming()
	{
		mBTNRegionAdding.setEnabled(false);
		mBTNRegionAdding.setText("正在添加自定义区域，请稍候...");
	}
	
	protected void showRegionToNaming()
	{
		mBTNRegionAdding.setEnabled(true);
		mBTNRegionAdding.setText("预设");
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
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
