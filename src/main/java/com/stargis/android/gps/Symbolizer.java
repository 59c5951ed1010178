/*
 * Static factories for the paints and round marker drawables the overlays use. The colors are
 * package constants, and each call returns a new object.
 */
package com.stargis.android.gps;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * 地图符号：图层绘制用的画笔和标记图标。标记图标是用代码画的纯色圆点，以颜色区分车辆、标注和轨迹
 */
public class Symbolizer {
	/** 车辆标记颜色 */
	static final int CAR_COLOR = 0xFF1565C0;
	/** 报警车辆标记颜色 */
	static final int WARNING_CAR_COLOR = 0xFFD50000;
	/** 标注（POI）标记颜色 */
	static final int FLAG_COLOR = 0xFFEF6C00;
	/** 高亮标注（如我的位置）标记颜色 */
	static final int HIGHLIGHT_FLAG_COLOR = 0xFF2E7D32;
	/** 轨迹点和轨迹线颜色 */
	static final int TRACK_COLOR = 0xFF7B1FA2;

	/**
	 * 面的填充画笔：半透明，以便看到下面的地图
	 * 
	 * @param color ：填充颜色
	 */
	public static Paint buildFillPaint(int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		// setAlpha after setColor overrides the color's own alpha, so every fill gets the same
		// transparency.
		paint.setAlpha(0x60);
		return paint;
	}

	/**
	 * 线和面的轮廓画笔
	 * 
	 * @param color ：线的颜色
	 */
	public static Paint buildLinePaint(int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setColor(color);
		return paint;
	}

	/**
	 * 标记图标：以所在点为圆心的纯色圆点
	 * 
	 * @param color ：颜色
	 * @param radius ：半径（像素）
	 */
	static Drawable buildMarkerSymbol(int color, int radius) {
		ShapeDrawable symbol = new ShapeDrawable(new OvalShape());
		symbol.getPaint().setColor(color);
		// The bounds are centered on the origin. The overlays translate to the item pixel, and tap
		// tests use these bounds, so radius 10 gives a 20-pixel hit square.
		symbol.setBounds(-radius, -radius, radius, radius);
		return symbol;
	}
}
