/*
 * Maps the same 28 Chinese weather descriptions to full-size weather image drawable IDs. Two
 * arrays are paired by position in the constructor, and getImageID returns -1 for any string not
 * in the table.
 */
package com.telnevio.cwt.gis;

import java.util.HashMap;
import java.util.Map;

//依据天气描述获取天气图像
public class WeatherImageIDs {
	//<天气描述, 天气图片>
	protected Map<String, Integer> mImgIDs = null;
	
	/* Public Constructor */
	public WeatherImageIDs(){
		mImgIDs = new HashMap<String, Integer>();
		//晴、多云、阵雨、阵雪、雷阵雨伴有冰雹、阴、雾、小雨、中雨、小到中雨...
		//中到大雨、大雨、暴雨、大暴雨、大到暴雨、特大暴雨、
		//雷阵雨、小雪、中雪、大雪、暴雪、雨夹雪、冰雹、冻雨、
		//沙尘暴、浮尘、扬沙、强沙尘暴
		final String[] weatherDes = {"晴", "多云", "阵雨", "阵雪", "雷阵雨伴有冰雹", "阴", 
				"雾", "小雨", "中雨", "小到中雨", "中到大雨", "大雨", "暴雨", "大暴雨", 
				"大到暴雨", "特大暴雨", "雷阵雨", "小雪", "中雪", "大雪", "暴雪", 
				"雨夹雪", "冰雹", "冻雨", "沙尘暴", "浮尘", "扬沙", "强沙尘暴"};
		// This array must match the description array entry for entry. For example, entries 13 to
		// 16 (暴雨 through 特大暴雨) all map to rain_heavyx.
		final int[] weatherImgIDs = {R.drawable.sun, R.drawable.sun_and_cloud, 
				R.drawable.sun_and_rain, R.drawable.sun_and_snow, R.drawable.sun_and_snow, 
				R.drawable.cloud, R.drawable.fog, R.drawable.rain, R.drawable.rain, 
				R.drawable.rain, R.drawable.rain_heavy, R.drawable.rain_heavy, 
				R.drawable.rain_heavyx, R.drawable.rain_heavyx, R.drawable.rain_heavyx, 
				R.drawable.rain_heavyx, R.drawable.thunder, R.drawable.snow, R.drawable.snow, 
				R.drawable.snow_heavy, R.drawable.snow_heavy, R.drawable.rain_and_snow, 
				R.drawable.rain_and_snow, R.drawable.rain_and_snow, R.drawable.sand, 
				R.drawable.sand, R.drawable.sand, R.drawable.sand};
		// Any later duplicate description would overwrite the earlier mapping.
		for(int i=0; i<weatherDes.length; i++){
			mImgIDs.put(weatherDes[i], weatherImgIDs[i]);
		}
	}
	
	//依天气描述，给出天气对应的imgID，找不到时返回-1
	public int getImageID(String weatherID){
		// Only an exact description string matches. Null or unknown input gives -1.
		Integer imageID = mImgIDs.get(weatherID);
		if(imageID == null)
			return -1;
		else
			return imageID;
	}
}
