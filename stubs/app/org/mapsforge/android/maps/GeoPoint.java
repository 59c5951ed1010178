package org.mapsforge.android.maps;

import java.io.Serializable;

/**
 * 代替旧版 mapsforge 地图库（0.2 版接口）的 org.mapsforge.android.maps.GeoPoint：
 * 一个经纬度坐标点（度），构造时纬度在前。可序列化，以便区域节点放入Intent中传递
 */
public class GeoPoint implements Comparable<GeoPoint>, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 本替代品把度数按double原样保存，而mapsforge把坐标存为整数微度，读出时只保留六位小数
	 */
	private final double mLatitude;
	private final double mLongitude;

	public GeoPoint(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/**
	 * 先比较经度，再比较纬度；返回0表示两点坐标相同
	 */
	@Override
	public int compareTo(GeoPoint other) {
		int result = Double.compare(mLongitude, other.mLongitude);
		return result != 0 ? result : Double.compare(mLatitude, other.mLatitude);
	}
}
