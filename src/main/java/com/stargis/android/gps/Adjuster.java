package com.stargis.android.gps;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.Projection;

/**
 * 纠偏对象：把定位得到的原始经纬度换算为地图所用坐标系中的经纬度（只有正向换算）。
 * 本库没有可用的纠偏表，原始坐标即按地图坐标使用（恒等换算）：应用把在地图上画出的区域不经反纠偏就保存，
 * 再显示时又纠偏一次，只有恒等换算能让保存的区域原样显示在画出的位置
 */
public class Adjuster {
	/**
	 * @param projection ：地图投影（恒等换算用不到它）
	 */
	public Adjuster(Projection projection) {
	}

	/**
	 * 纠偏
	 * 
	 * @param raw ：原始经纬度
	 * @return 地图坐标系中的经纬度；原始坐标无效时返回null
	 */
	public GeoPoint adjust(GeoPoint raw) {
		return raw == null ? null : adjust(raw.getLongitude(), raw.getLatitude());
	}

	/**
	 * 纠偏
	 * 
	 * @param lon ：原始经度
	 * @param lat ：原始纬度
	 * @return 地图坐标系中的经纬度；坐标无效（NaN）时返回null
	 */
	public GeoPoint adjust(double lon, double lat) {
		if (Double.isNaN(lon) || Double.isNaN(lat))
			return null;
		return new GeoPoint(lat, lon);
	}
}
