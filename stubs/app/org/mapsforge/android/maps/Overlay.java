package org.mapsforge.android.maps;

import android.graphics.Canvas;

/**
 * 代替旧版 mapsforge 地图库（0.2 版接口）的 org.mapsforge.android.maps.Overlay：
 * 地图图层。加入MapView.getOverlays()后由地图视图按顺序绘制（后加入的在上层），
 * 地图上的点击从最上层起交给各图层，直到某个图层处理为止
 */
public abstract class Overlay {
	/**
	 * 图层所在的地图视图，加入图层集时设置，移出时清空
	 */
	volatile MapView mMapView = null;

	/**
	 * 请求重绘图层所在的地图视图，可在任意线程中调用
	 */
	public void requestRedraw() {
		MapView mapView = mMapView;
		if (mapView != null)
			mapView.postInvalidate();
	}

	/**
	 * 在画布上绘制图层
	 * 
	 * @param canvas ：地图视图的画布
	 * @param projection ：地图视图的投影，用于把经纬度换算为屏幕坐标
	 */
	protected abstract void drawOverlay(Canvas canvas, Projection projection);

	/**
	 * 地图被点击时调用
	 * 
	 * @param tapPoint ：点击处的经纬度
	 * @param mapView ：被点击的地图视图
	 * @return 图层处理了此次点击时返回true，下层图层不再收到它
	 */
	protected boolean onTap(GeoPoint tapPoint, MapView mapView) {
		return false;
	}
}
