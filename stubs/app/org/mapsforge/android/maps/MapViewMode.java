package org.mapsforge.android.maps;

/**
 * 代替旧版 mapsforge 地图库（0.2 版接口）的 org.mapsforge.android.maps.MapViewMode：
 * 地图视图的底图来源。本替代品不下载也不绘制瓦片，只记下所选的方式
 */
public enum MapViewMode {
	/** 从谷歌地图下载瓦片 */
	GOOGLEMAPS_TILE_DOWNLOAD
}
