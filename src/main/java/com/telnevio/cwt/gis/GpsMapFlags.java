/*
 * Plain value holder for one map flag: an id, a pin image id, flag, type and area names, and
 * longitude and latitude offsets. Fields start at zero or null. Each setter stores its argument
 * unchecked, and nothing ties the values together.
 */
package com.telnevio.cwt.gis;

public class GpsMapFlags{
	private int mId=0;
	private int mPinImageId=0;
	private String mName = null;
	private String mTypeName = null;
	private String mAreaName = null;
	/**
	 * Both offsets default to 0.0, so a flag whose offsets are never set has none.
	 */
	private double mOffsetLongitude = 0.0;
	private double mOffsetLatitude = 0.0;
	public void setFlagId(int id) {
		mId = id;
	}
	public int getFlagId() {
		return mId;
	}
	public void setPinImageId(int pinImageId) {
		mPinImageId = pinImageId;
	}
	public int getPinImageId() {
		return mPinImageId;
	}
	public void setFlagName(String name) {
		this.mName = name;
	}
	public String getFlagName() {
		return mName;
	}
	public void setTypeName(String typeName) {
		mTypeName = typeName;
	}
	public String getTypeName() {
		return mTypeName;
	}
	public void setAreaName(String areaName) {
		mAreaName = areaName;
	}
	public String getAreaName() {
		return mAreaName;
	}
	public void setOffsetLongitude(double longitude){
		this.mOffsetLongitude = longitude;
	}
	public double getOffsetLongitude(){
		return mOffsetLongitude;
	}
	public void setOffsetLatitude(double latitude){
		this.mOffsetLatitude = latitude;
	}
	public double getOffsetLatitude(){
		return mOffsetLatitude;
	}
}
