/*
 * Builds the 6-pixel-radius dot for measuring nodes, which is smaller than the car and flag dots.
 */
package com.stargis.android.gps;

import android.graphics.drawable.Drawable;

/**
 * 量算符号：量算和区域绘制时节点的标记图标
 */
public class MeasuringSymbolizer {
	/** 节点标记颜色 */
	private static final int MEASURING_NODE_COLOR = 0xFFFFD600;

	/**
	 * 节点标记：黄色圆点，与红色区域面和黑色轮廓区分
	 */
	public static Drawable buildMeasuringNodeSymbol() {
		return Symbolizer.buildMarkerSymbol(MEASURING_NODE_COLOR, 6);
	}
}
