/*
 * Both conversions place the point and the map centre in one world pixel space at the current zoom
 * and take the difference from the view's middle, and the zoom helpers take the base-2 log of the
 * view length over a span measured at zoom 0, rounded down and held between 0 and
 * MapView.MAX_ZOOM_LEVEL.
 */
package org.mapsforge.android.maps;

import android.graphics.Point;

/**
 * 代替旧版 mapsforge 地图库（0.2 版接口）的 org.mapsforge.android.maps.Projection：
 * 地图视图的投影，按Web墨卡托投影（256像素瓦片，第z级全世界宽高为256×2^z像素）
 * 在经纬度与视图的屏幕坐标之间换算。每次换算都读取地图视图当前的中心点、缩放级别和大小
 */
public class Projection {
	/** 瓦片边长（像素） */
	static final int TILE_SIZE = 256;
	/** Web墨卡托投影能表示的最大纬度 */
	static final double MAX_LATITUDE = 85.05112877980659;

	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * 屏幕坐标换算为经纬度
	 * 
	 * @param x ：视图内的横坐标（像素）
	 * @param y ：视图内的纵坐标（像素）
	 * @return 该点的经纬度
	 */
	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mMapView.getMapCenter();
		double worldSize = worldSize(mMapView.getZoomLevel());
		double worldX = longitudeToX(center.getLongitude()) * worldSize + x - width() / 2.0;
		double worldY = latitudeToY(center.getLatitude()) * worldSize + y - height() / 2.0;
		double longitude = Math.max(-180, Math.min(180, worldX / worldSize * 360 - 180));
		double relativeY = Math.max(0, Math.min(1, worldY / worldSize));
		double latitude = 90 - 360 * Math.atan(Math.exp((relativeY - 0.5) * 2 * Math.PI)) / Math.PI;
		return new GeoPoint(latitude, longitude);
	}

	/**
	 * 经纬度换算为屏幕坐标
	 * 
	 * @param in ：经纬度
	 * @param out ：存放结果的点，为null时新建
	 * @return 该经纬度在视图内的坐标（像素）
	 */
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		GeoPoint center = mMapView.getMapCenter();
		double worldSize = worldSize(mMapView.getZoomLevel());
		double dx = (longitudeToX(in.getLongitude()) - longitudeToX(center.getLongitude())) * worldSize;
		double dy = (latitudeToY(in.getLatitude()) - latitudeToY(center.getLatitude())) * worldSize;
		out.set((int) Math.round(width() / 2.0 + dx), (int) Math.round(height() / 2.0 + dy));
		return out;
	}

	/**
	 * 计算能在视图宽度内完整显示给定经度跨度的最大缩放级别
	 * 
	 * @param longitudeWidth ：经度跨度（度）；为0时返回最大级别，无效（NaN）时返回当前级别
	 * @return 缩放级别
	 */
	public int calculateZoomLevel(double longitudeWidth) {
		if (Double.isNaN(longitudeWidth))
			return mMapView.getZoomLevel();
		return fit(longitudeWidth / 360 * TILE_SIZE, width());
	}

	/**
	 * 计算以两点经纬度的中点为中心时，能在视图内完整显示这两点所围范围的最大缩放级别
	 * 
	 * @param minPoint ：范围的西南角
	 * @param maxPoint ：范围的东北角
	 * @return 缩放级别；坐标无效（NaN）时返回当前级别
	 */
	public int calculateZoomLevel(GeoPoint minPoint, GeoPoint maxPoint) {
		double centerLatitude = (minPoint.getLatitude() + maxPoint.getLatitude()) / 2;
		double centerY = latitudeToY(centerLatitude);
		// 第0级时范围宽度和以中心为准较远一侧的两倍高度（像素）
		double width = (longitudeToX(maxPoint.getLongitude()) - longitudeToX(minPoint.getLongitude())) * TILE_SIZE;
		double height = 2 * Math.max(centerY - latitudeToY(maxPoint.getLatitude()),
				latitudeToY(minPoint.getLatitude()) - centerY) * TILE_SIZE;
		if (Double.isNaN(width) || Double.isNaN(height))
			return mMapView.getZoomLevel();
		return Math.min(fit(width, width()), fit(height, height()));
	}

	/**
	 * 第0级时长为length像素的距离，放大到不超过viewLength像素的最大缩放级别
	 */
	private static int fit(double length, int viewLength) {
		if (length <= 0)
			return MapView.MAX_ZOOM_LEVEL;
		int zoom = (int) Math.floor(Math.log(viewLength / length) / Math.log(2));
		return Math.max(0, Math.min(MapView.MAX_ZOOM_LEVEL, zoom));
	}

	private static double worldSize(int zoom) {
		return TILE_SIZE * Math.pow(2, zoom);
	}

	/**
	 * 经度换算为全世界宽度中的比例（0～1）
	 */
	private static double longitudeToX(double longitude) {
		return (longitude + 180) / 360;
	}

	/**
	 * 纬度换算为全世界高度中的比例（0在北，1在南）
	 */
	private static double latitudeToY(double latitude) {
		double sinLatitude = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
		return 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
	}

	/**
	 * 视图宽度；视图尚未布局时用屏幕宽度（地图视图总是横向铺满屏幕）
	 */
	private int width() {
		int width = mMapView.getWidth();
		return width > 0 ? width : mMapView.getResources().getDisplayMetrics().widthPixels;
	}

	private int height() {
		int height = mMapView.getHeight();
		return height > 0 ? height : mMapView.getResources().getDisplayMetrics().heightPixels;
	}
}
