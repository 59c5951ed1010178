/*
 * A vehicle on the map. It is a labeled item that also keeps the vehicle ID it was shown with.
 */
package com.stargis.android.gps;

import org.mapsforge.android.maps.GeoPoint;

/**
 * 地图上的车辆：标题为车牌号，说明为车辆的提示文字
 */
public class Car extends LabeledItem {
	private final String mCarId;

	Car(GeoPoint point, String carNum, String hint, String carId) {
		super(point, carNum, hint);
		mCarId = carId;
	}

	/**
	 * 车辆ID，即显示车辆时给出的ID
	 */
	public String getCarId() {
		return mCarId;
	}
}
