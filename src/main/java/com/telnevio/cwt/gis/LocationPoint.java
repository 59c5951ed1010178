/*
 * Supplies a fixed sample track for testing as parallel longitude and latitude arrays, where index
 * i of the two arrays together forms one point.
 */
package com.telnevio.cwt.gis;

import java.util.ArrayList;
import java.util.Random;

/**
 * 轨迹测试数据生成类
 */
public class LocationPoint {

	/**
	 * 经度
	 * */
	double[] longitude; 
	/**
	 * 纬度
	 * */
	double[] latitude ; 

	public double[] getLongitude() {
		return longitude;
	}

	public double[] getLatitude() {
		return latitude;
	} 
	
	/**
	 * The arrays are stored by reference rather than copied, and the getters return those same
	 * arrays.
	 */
	public void setLongitude(double[] longitude){
		this.longitude = longitude;
	}
	
	public void setLatitude(double[] latitude){
		this.latitude = latitude;
	}

	// 生成一组点
	public static LocationPoint getTracksViaTime() {
		ArrayList<Double> arrLongitude = new ArrayList<Double>();
		ArrayList<Double> arrLatitude = new ArrayList<Double>();
		int nTimes = 19;
		final int MAX_NUM = 20;

		if (nTimes > MAX_NUM) {
			nTimes = MAX_NUM;
		} 
		for (int i = 0; i < nTimes; ++i) {
			Random random = new Random();
			
			if (i % 2 == 0) {
				arrLongitude.add(119.3 + random.nextDouble());
				arrLatitude.add(119.3 + random.nextDouble());
			} else {
				arrLongitude.add(119.3 - random.nextDouble());
				arrLatitude.add(119.3 - random.nextDouble());
			}
		}
		
		// The returned object holds twelve hard-coded points. The entries at index 2 and 6 are
		// zero in both arrays, so anything drawing this track will meet two zero coordinates.
		LocationPoint locPoint = new LocationPoint();
		
		locPoint.setLongitude(new double[]{ 
				119.2318766667, 119.2317833333,
				0, 119.2318916667, 119.231795,
				119.2322983333, 0, 119.2318683333,
				119.231695, 119.23183, 119.231825,
				119.2318533333});
		
		locPoint.setLatitude(new double[]{
				26.0560883333,
				26.0560866667,
				0, 26.0561316667, 26.0558766667,
				26.0558333333,
				0, 26.0562233333, 26.05646, 26.0560883333,
				26.0564683333, 26.056295});
		
		return locPoint;
	}  
}
