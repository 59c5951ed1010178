package com.starnetgps.gis.android.location;

import android.location.Location;

/**
 * SimpleLocator的定位结果监听器，各方法在定位器的Looper线程中被调用
 */
public interface SimpleLocationListener {

	/**
	 * 已获得位置
	 * 
	 * @param location ：位置
	 */
	void onLocated(Location location);

	/**
	 * 没有可用的定位服务（GPS和网络定位均未开启）
	 */
	void onNoProvider();

	/**
	 * 定位出现异常
	 * 
	 * @param e ：异常
	 */
	void onException(Exception e);
}
