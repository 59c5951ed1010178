/*
 * Shows a saved custom alarm region on a map with its name above it. It reads the points and the
 * name from the launching intent, builds a CustomRegion from them, and passes that region to a
 * CustomRegionMap added to the layout. The map is zoomed to the region's extent when one can be
 * computed.
 */
package com.telnevio.cwt.gis;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TableLayout;
import android.widget.TextView;

import com.stargis.android.gps.Extent;

import java.io.Serializable;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.MapActivity;

public class AlarmCustomRegionPage extends MapActivity
{
	protected CustomRegionMap mMap = null;
	protected CustomRegion mRegion = null;
	protected TextView mTVRegionName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_custom_region_page);
		
		initial();
	}
	
	protected void initial()
	{
		TableLayout tlRegionMap = (TableLayout)findViewById(R.id.tlRegionMap);
		mMap = new CustomRegionMap(this, true);
		mTVRegionName = (TextView) findViewById(R.id.tvRegionName);
		// The map is added before the intent is read, so it still appears when there is no intent.
		tlRegionMap.addView(mMap);
		
		Intent intent = this.getIntent();
		
		if(intent != null)
		{
			GeoPoint[] regionNodes = null;
			Serializable regionNodesSer = intent.getSerializableExtra("RegionNodes");
			
			// A missing extra or one that is not an Object[] leaves regionNodes null, and it is
			// passed to CustomRegion as null.
			if(regionNodesSer != null && regionNodesSer instanceof Object[])
			{
				Object[] regionNodeObjs = (Object[]) regionNodesSer;
				regionNodes = new GeoPoint[regionNodeObjs.length];
				System.arraycopy(regionNodeObjs, 0, regionNodes, 0, regionNodeObjs.length);
			}
			
			String regionName = intent.getStringExtra("RegionName");
			mRegion = new CustomRegion(regionNodes, regionName);
			
			Extent extent = mRegion.getExtent();
			mMap.setRegion(mRegion);
			
			// A null extent leaves the map at its default view.
			if(extent != null)
			{
				mMap.setExtent(extent);
			}
			
			mTVRegionName.setText(regionName);
		}
	}
}
