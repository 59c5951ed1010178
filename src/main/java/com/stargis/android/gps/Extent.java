/*
 * A longitude/latitude bounding box whose corners are stored as given. Width and centers are
 * computed from those corners.
 */
package com.stargis.android.gps;

/**
 * 经纬度范围（外包矩形）
 */
public class Extent {
	private final double mMinLongitude;
	private final double mMinLatitude;
	private final double mMaxLongitude;
	private final double mMaxLatitude;

	public Extent(double minLon, double minLat, double maxLon, double maxLat) {
		mMinLongitude = minLon;
		mMinLatitude = minLat;
		mMaxLongitude = maxLon;
		mMaxLatitude = maxLat;
	}

	/**
	 * 经度跨度（度）
	 */
	public double getLongitudeWidth() {
		return mMaxLongitude - mMinLongitude;
	}

	public double getCenterLongitude() {
		// The center is the midpoint of the corners; for example, 120 and 122 give 121.
		return (mMinLongitude + mMaxLongitude) / 2;
	}

	public double getCenterLatitude() {
		return (mMinLatitude + mMaxLatitude) / 2;
	}
}
