/*
 * Turns messages from DistrictsGetting into calls to onException or onDistrictRegionsGot. Callers
 * subclass it and override those empty hooks.
 */
package com.telnevio.cwt.gis;

import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Map;

public class DistrictsGettingHandler extends Handler
{
	public static final int EXCEPTION = 0;// 异常
	public static final int DISTRICT_REGIONS_GOT=1;// 行政区域已获取
	
	@Override
	public void handleMessage(Message msg) 
	{
		super.handleMessage(msg);
		
		if(msg==null)
		{
			onException(new NullPointerException("Message无效"));
		}	
		else
		{
			int action=msg.what;
			switch (action) 
			{
				case EXCEPTION:
					// A missing or wrong payload becomes an IllegalArgumentException passed to
					// onException.
					if(msg.obj!=null && msg.obj instanceof Exception)
					{
						onException((Exception)msg.obj);
					}
					else
					{
						onException(new IllegalArgumentException("异常信息无效"));
					}
					break;
				case DISTRICT_REGIONS_GOT:
					if(msg.obj==null)
					{
						onException(new NullPointerException("行政报警区域列表无效"));
					}
					else
					{
						// A payload of the wrong shape throws ClassCastException here and is
						// passed to onException.
						try
						{
							Map<String,Object> districtRegionResult=(Map<String,Object>)msg.obj;
							String higherDistrictKey=(String)districtRegionResult.get("HigherDistrictKey");
							List<Place> districtRegions=(List<Place>)districtRegionResult.get("DistrictRegions");
							
							onDistrictRegionsGot(higherDistrictKey,districtRegions);
						}
						catch(Exception ex)
						{
							onException(ex);
						}
					}
					break;
			}
		}
	}
	
	protected void onException(Exception ex)
	{
		
	}

	protected void onDistrictRegionsGot(String higherDistrictKey,List<Place> districtRegions)
	{
		
	}
}
