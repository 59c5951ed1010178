/*
 * Lists the user's preset custom alarm regions and adds new ones. Setup reads the login name,
 * device id and version and binds an ArrayAdapter over mRegions. It then starts an AlarmManaging
 * loop whose onLooped callback fetches the regions from the server. Tapping an item opens a page
 * with that region's nodes and name. The add button opens the drawing page, whose RESULT_OK reply
 * is appended to the list locally without reloading. Each loading step falls back to an error
 * panel whose retry reruns just that step.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.starnetgps.gis.android.asynchrony.LoopHandler;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.GeoPoint;

/**
 * 功能描述：报警自定义区域添加界面，列出用户预设的自定义区域，点击列表项查看区域图形，
 * 点击添加按钮进入区域绘制界面预设新的自定义区域。
 *
 */
public class AlarmCustomRegionsPage extends Activity
{
	protected AlarmManaging mAlarmManaging = null;	//报警区域管理
	
	protected RelativeLayout mRLLoading = null;
	protected TableLayout mTLException = null;
	protected TableLayout mTLRegions = null;
	protected TextView mTVRetrying = null;
	protected ListView mLVRegions = null;			//预设自定义区域列表
	protected Button mBTNRegionAdding = null;		//自定义区域添加
	protected Toast mToast = null;
	protected GPSClientSettings mSettings = null;
	
	/**
	 * Backing list of the adapter. After the adapter is built it is changed in place and followed
	 * by notifyDataSetChanged, so the two stay in step.
	 */
	protected List<CustomRegion> mRegions = null;
	protected ArrayAdapter<CustomRegion> mRegionsAdapter = null;
	
	// Datas
	protected String mUserID = null;
	protected String mIMEI = null;
	protected String mVersion = null;
	
	protected final int OS_TYPE_ANDROID = 1;
	protected final int REGION_ADDING = 0;	//区域添加应答码
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_custom_regions_page);
		
		initial();
	}
	
	protected void initial()
	{
		try
		{
			mRLLoading = (RelativeLayout)findViewById(R.id.rlLoading);
			mTLException = (TableLayout)findViewById(R.id.tlException);
			mTLRegions = (TableLayout)findViewById(R.id.tlRegions);
			mTVRetrying = (TextView)findViewById(R.id.tvExCheckingAndRetrying);
			
			mSettings = new GPSClientSettings(AlarmCustomRegionsPage.this);
			mUserID = mSettings.getLoginName();
			
			TelephonyManager manager = (TelephonyManager)this.getSystemService(Activity.TELEPHONY_SERVICE);
			mIMEI = manager.getDeviceId();
			
			mVersion = getPackageManager().getPackageInfo("com.telnevio.cwt.gis", 0).versionName;
			
			mRegions = new ArrayList<CustomRegion>();
			// simple_list_item_1 shows each region as its toString() text.
			mRegionsAdapter = new ArrayAdapter<CustomRegion>(this, android.R.layout.simple_list_item_1, mRegions);
			mLVRegions = (ListView)findViewById(R.id.lvRegions);
			mLVRegions.setAdapter(mRegionsAdapter);
			mLVRegions.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					CustomRegion region = mRegionsAdapter.getItem(position);
					
					Intent intent = new Intent(AlarmCustomRegionsPage.this, AlarmCustomRegionPage.class);
					// The nodes and name are passed as separate extras rather than the
					// CustomRegion object.
					intent.putExtra("RegionNodes", region.getWayData());
					intent.putExtra("RegionName", region.getName());
					startActivity(intent);
				}
			});
			
			mBTNRegionAdding = (Button)findViewById(R.id.btnRegionAdding);
			mBTNRegionAdding.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(AlarmCustomRegionsPage.this, AlarmCustomRegionDrawingPage.class);
					// The request code marks the drawing page's reply for onActivityResult.
					startActivityForResult(intent, REGION_ADDING);
				}
			});
			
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
				
				// Regions are fetched only once the loop is running.
				loadRegions();
			}
		});
		mAlarmManaging.start();
	}
	
	protected void loadRegions()
	{
		// Shows the loading panel again, so a retry after a failed load shows progress instead of
		// the error panel.
		showLoading();
		
		mAlarmManaging.getCustomRegions(mUserID, mIMEI, mVersion, OS_TYPE_ANDROID, new AlarmManagingHandler()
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
						loadRegions();
					}
				});
			}
			
			@Override
			protected void onCustomRegionsGot(List<CustomRegion> customRegions)
			{
				super.onCustomRegionsGot(customRegions);
				
				// Clearing first makes a reload replace the entries instead of appending
				// duplicates.
				mRegions.clear();
				mRegions.addAll(customRegions);
				mRegionsAdapter.notifyDataSetChanged();
				
				showRegions();
			}
		});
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
		mTLRegions.setVisibility(View.GONE);
	}
	
	protected void showException()
	{
		mRLLoading.setVisibility(View.GONE);
		mTLException.setVisibility(View.VISIBLE);
		mTLRegions.setVisibility(View.GONE);
	}
	
	protected void showRegions()
	{
		mRLLoading.setVisibility(View.GONE);
		mTLException.setVisibility(View.GONE);
		mTLRegions.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 区域绘制界面返回后，将预设成功的自定义区域加入列表
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// data is checked because a reply with RESULT_OK can carry no Intent. The drawing page
		// forwards the naming page's Intent, which holds both added-region extras.
		if(requestCode == REGION_ADDING && resultCode == RESULT_OK && data != null)
		{
			// The extra is read as Object[] and copied into a GeoPoint[]. arraycopy type-checks
			// each element and throws ArrayStoreException for any element that is not a GeoPoint.
			Object[] regionNodeObjs = (Object[])data.getSerializableExtra("AddedRegionNodes");
			GeoPoint[] regionNodes = new GeoPoint[regionNodeObjs.length];
			System.arraycopy(regionNodeObjs, 0, regionNodes, 0, regionNodeObjs.length);
			String regionName = data.getStringExtra("AddedRegionName");
			
			// The region is added to the local list only; nothing is reloaded from the server.
			mRegions.add(new CustomRegion(regionNodes, regionName));
			mRegionsAdapter.notifyDataSetChanged();
			
			prompt("预设自定义报警区域成功！");
		}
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
