/*
 * Holds the node array and optional fill and outline paints for one line or polygon. The fields
 * are volatile and are replaced whole, so the drawing thread reads either the old array or the new
 * one.
 */
package com.stargis.android.gps;

import android.graphics.Paint;

import org.mapsforge.android.maps.GeoPoint;

/**
 * 可见的路径：按节点顺序连成的线或面，加入VisibilityWaysOverlay后绘制
 */
public class VisibilityWay {
	private volatile GeoPoint[] mWayData = null;
	private volatile Paint mFillPaint = null;
	private volatile Paint mOutlinePaint = null;

	public VisibilityWay() {
	}

	/**
	 * 设置绘制用的画笔，为null时使用图层的默认画笔
	 * 
	 * @param fillPaint ：填充画笔
	 * @param outlinePaint ：轮廓画笔
	 */
	public void setPaint(Paint fillPaint, Paint outlinePaint) {
		mFillPaint = fillPaint;
		mOutlinePaint = outlinePaint;
	}

	Paint getFillPaint() {
		return mFillPaint;
	}

	Paint getOutlinePaint() {
		return mOutlinePaint;
	}

	/**
	 * 设置路径节点（首尾相同即为闭合的面）
	 */
	public void setWayData(GeoPoint[] wayData) {
		mWayData = wayData;
	}

	/**
	 * 最近一次设置的路径节点，未设置时为null
	 */
	public GeoPoint[] getWayData() {
		return mWayData;
	}
}
