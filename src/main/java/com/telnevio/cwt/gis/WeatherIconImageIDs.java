/*
 * Maps Chinese weather description strings to small icon drawable IDs. The constructor pairs a
 * 28-entry description array with a 28-entry ID array by position, and several descriptions share
 * one icon. getImageID looks a description up by exact string match and returns -1 when it is
 * absent.
 */
package com.telnevio.cwt.gis;

import java.util.HashMap;
import java.util.Map;

//根据天气描述获取相应的天气小图标
public class WeatherIconImageIDs {
	//<天气描述, 天气小图标>
	protected Map<String, Integer> mIconImgIDs = null;
	
	/* Public Constructor */
	public WeatherIconImageIDs(){
		mIconImgIDs = new HashMap<String, Integer>();
		//晴、多云、阵雨、阵雪、雷阵雨伴有冰雹、阴、雾、小雨、中雨、小到中雨...
		//中到大雨、大雨、暴雨、大暴雨、大到暴雨、特大暴雨、
		//雷阵雨、小雪、中雪、大雪、暴雪、雨夹雪、冰雹、冻雨、
		//沙尘暴、浮尘、扬沙、强沙尘暴
		final String[] weatherDes = {"晴", "多云", "阵雨", "阵雪", "雷阵雨伴有冰雹", "阴", 
				"雾", "小雨", "中雨", "小到中雨", "中到大雨", "大雨", "暴雨", "大暴雨", 
				"大到暴雨", "特大暴雨", "雷阵雨", "小雪", "中雪", "大雪", "暴雪", 
				"雨夹雪", "冰雹", "冻雨", "沙尘暴", "浮尘", "扬沙", "强沙尘暴"};
		//相应描述的小图标的ID
		final int[] weatherIconImgIDs = {R.drawable.sun_icon, R.drawable.sun_and_cloud_icon, 
				R.drawable.sun_and_rain_icon, R.drawable.sun_and_snow_icon, 
				R.drawable.sun_and_snow_icon, R.drawable.cloud_icon, R.drawable.fog_icon, 
				R.drawable.rain_icon, R.drawable.rain_icon, R.drawable.rain_icon, 
				R.drawable.rain_heavy_icon, R.drawable.rain_heavy_icon, 
				R.drawable.rain_heavyx_icon, R.drawable.rain_heavyx_icon, 
				R.drawable.rain_heavyx_icon, R.drawable.rain_heavyx_icon, 
				R.drawable.thunder_icon, R.drawable.snow_icon, R.drawable.snow_icon, 
				R.drawable.snow_heavy_icon, R.drawable.snow_heavy_icon, 
				R.drawable.rain_and_snow_icon, R.drawable.rain_and_snow_icon, 
				R.drawable.rain_and_snow_icon, R.drawable.sand_icon, 
				R.drawable.sand_icon, R.drawable.sand_icon, R.drawable.sand_icon};
		// Pairing is by index, so both arrays must keep the same length and order. An extra
		// description without an ID would throw ArrayIndexOutOfBoundsException. For example, index
		// 7 pairs 小雨 with rain_icon.
		for(int i=0; i<weatherDes.length; i++){
			mIconImgIDs.put(weatherDes[i], weatherIconImgIDs[i]);
		}
	}
	
	//给出天气小图标的ID，找不到时返回-1
	public int getImageID(String weatherID){
		// Matching is exact and case- and space-sensitive. A null or unknown string returns -1, so
		// callers must check before using the result as a drawable ID.
		Integer imageID = mIconImgIDs.get(weatherID);
		if(imageID == null)
			return -1;
		else
			return imageID;
	}
}
