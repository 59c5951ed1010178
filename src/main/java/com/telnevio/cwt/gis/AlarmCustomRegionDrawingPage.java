/*
 * Collects the nodes of a custom region on a map view and sends them to the naming page. When
 * naming returns RESULT_OK, the naming page's Intent is passed unchanged back to this page's
 * caller and this page closes.
 */
package com.telnevio.cwt.gis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.MapActivity;

/**
 * 功能描述：报警自定义区域绘制界面，在地图上长按添加区域节点，点击下一步进入区域命名界面预设该区域，
 * 预设成功后将区域返回给自定义区域列表界面。
 *
 */
public class AlarmCustomRegionDrawingPage extends MapActivity
{
	protected CustomRegionMap mMap = null;			//区域绘制地图
	protected Button mBTNRegionClearing = null;		//清除区域
	protected Button mBTNNext = null;				//下一步
	
	protected final int REGION_NAMING = 0;	//区域命名应答码
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_custom_region_drawing_page);
		
		initial();
	}
	
	protected void initial()
	{
		// 地图由布局生成，其构造函数不读取id，故从其容器中获取
		TableLayout tlRegionMap = (TableLayout)findViewById(R.id.tlRegionMap);
		// The cast only works while the map view stays the first child of that table, so
		// reordering the layout breaks it.
		mMap = (CustomRegionMap)tlRegionMap.getChildAt(0);
		
		mBTNRegionClearing = (Button)findViewById(R.id.btnRegionClearing);
		mBTNRegionClearing.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the map's drawing is reset; no request is sent and nothing is returned to
				// the caller.
				mMap.clear();
			}
		});
		
		mBTNNext = (Button)findViewById(R.id.btnNext);
		mBTNNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CustomRegion region = mMap.getRegion();
				// With no region drawn, an empty array is sent instead of skipping the extra, so
				// the naming page still gets a RegionNodes extra.
				GeoPoint[] regionNodes = region == null ? new GeoPoint[0] : region.getWayData();
				
				Intent intent = new Intent(AlarmCustomRegionDrawingPage.this, AlarmCustomRegionNamingPage.class);
				intent.putExtra("RegionNodes", regionNodes);
				// The request code lets onActivityResult pick out the naming page's reply.
				startActivityForResult(intent, REGION_NAMING);
			}
		});
	}
	
	/**
	 * 区域命名界面预设成功后，将预设的区域（AddedRegionNodes，AddedRegionName）返回
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == REGION_NAMING && resultCode == RESULT_OK)
		{
			// The naming Intent is forwarded as it is, so the region list page reads the added
			// region straight from it. A cancelled naming leaves this page open for more drawing.
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
