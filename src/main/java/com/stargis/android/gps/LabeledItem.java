/*
 * A map point with a fixed title and snippet, plus a marker and a hide-labels flag. The marker and
 * flag can change after creation, and they are volatile so the drawing thread sees new values.
 */
package com.stargis.android.gps;

import android.graphics.drawable.Drawable;

import org.mapsforge.android.maps.GeoPoint;

/**
 * 带标注的地图要素：一个点、它的标题和说明文字，以及标记图标。
 * 加入LabeledItemsOverlay后在点上绘制标记，并在旁边显示标题和说明（提示文字），除非设置了隐藏提示
 */
public class LabeledItem {
	private final GeoPoint mPoint;
	private final String mTitle;
	private final String mSnippet;
	private volatile Drawable mMarker = null;
	private volatile boolean mHintHiding = false;

	/**
	 * @param point ：要素所在的经纬度
	 * @param title ：标题
	 * @param snippet ：说明
	 */
	public LabeledItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/**
	 * 设置标记图标，为null时使用图层的默认标记。图标的边界以要素所在点为原点
	 */
	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/**
	 * Null here makes the overlay fall back to its own default marker.
	 */
	Drawable getMarker() {
		return mMarker;
	}

	/**
	 * 设置是否隐藏标题和说明（提示文字）
	 */
	public void setHintHiding(boolean hintHiding) {
		mHintHiding = hintHiding;
	}

	boolean isHintHiding() {
		return mHintHiding;
	}
}
