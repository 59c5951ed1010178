/*
 * Maps the same 28 Chinese weather descriptions to medium preview image drawable IDs. The
 * constructor fills a HashMap by pairing two arrays by position. getImageID returns the mapped ID,
 * or -1 when a description is absent.
 */
package com.telnevio.cwt.gis;

import java.util.HashMap;
import java.util.Map;

//根据天气描述获取天气中等图标
public class WeatherPreViewImageIDs {
	//<天气描述, 天气中等图标>
	protected Map<String, Integer> mPreViewImgIDs = null;
	
	/* Public Constructor */
	public WeatherPreViewImageIDs(){
		mPreViewImgIDs = new HashMap<String, Integer>();
		//晴、多云、阵雨、阵雪、雷阵雨伴有冰雹、阴、雾、小雨、中雨、小到中雨...
		//中到大雨、大雨、暴雨、大暴雨、大到暴雨、特大暴雨、
		//雷阵雨、小雪、中雪、大雪、暴雪、雨夹雪、冰雹、冻雨、
		//沙尘暴、浮尘、扬沙、强沙尘暴
		final String[] weatherDes = {"晴", "多云", "阵雨", "阵雪", "雷阵雨伴有冰雹", "阴", 
				"雾", "小雨", "中雨", "小到中雨", "中到大雨", "大雨", "暴雨", "大暴雨", 
				"大到暴雨", "特大暴雨", "雷阵雨", "小雪", "中雪", "大雪", "暴雪", 
				"雨夹雪", "冰雹", "冻雨", "沙尘暴", "浮尘", "扬沙", "强沙尘暴"};
		//相应描述的预览图像
		final int[] weatherPreViewImgIDs = {R.drawable.sun_preview, 
				R.drawable.sun_and_cloud_preview, R.drawable.sun_and_rain_preview, 
				R.drawable.sun_and_snow_preview, R.drawable.sun_and_snow_preview, 
				R.drawable.cloud_preview, R.drawable.fog_preview, R.drawable.rain_preview, 
				R.drawable.rain_preview, R.drawable.rain_preview, R.drawable.rain_heavy_preview, 
				R.drawable.rain_heavy_preview, R.drawable.rain_heavyx_preview, 
				R.drawable.rain_heavyx_preview, R.drawable.rain_heavyx_preview, 
				R.drawable.rain_heavyx_preview, R.drawable.thunder_preview, 
				R.drawable.snow_preview, R.drawable.snow_preview, R.drawable.snow_heavy_preview, 
				R.drawable.snow_heavy_preview, R.drawable.rain_and_snow_preview, 
				R.drawable.rain_and_snow_preview, R.drawable.rain_and_snow_preview, 
				R.drawable.sand_preview, R.drawable.sand_preview, 
				R.drawable.sand_preview, R.drawable.sand_preview};
		// The loop is driven by the description array's length, so the ID array must be at least
		// as long and in the same order. For example, index 0 pairs 晴 with sun_preview, and
		// indexes 24 to 27 all pair with sand_preview.
		for(int i=0; i<weatherDes.length; i++){
			mPreViewImgIDs.put(weatherDes[i], weatherPreViewImgIDs[i]);
		}
	}
	
	//给出天气预览图标的ID，找不到时返回-1
	public int getImageID(String weatherID){
		// An exact match on the description string is required. A null or unlisted string returns
		// -1, which callers must check before using the result as a drawable ID.
		Integer imageID = mPreViewImgIDs.get(weatherID);
		if(imageID == null)
			return -1;
		else
			return imageID;
	}
}
