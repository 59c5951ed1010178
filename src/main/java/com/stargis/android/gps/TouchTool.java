package com.stargis.android.gps;

import android.view.MotionEvent;

/**
 * 地图触摸工具：安装到地图上后接收地图的触摸事件
 */
public interface TouchTool {
	/**
	 * 安装工具，建立工具所用的图层
	 */
	void install();

	/**
	 * 接收地图的触摸事件
	 */
	void onTapEvent(MotionEvent e);

	/**
	 * 清除工具在地图上绘制的内容
	 */
	void clear();

	/**
	 * 卸载工具，移除工具所用的图层
	 */
	void unInstall();
}
