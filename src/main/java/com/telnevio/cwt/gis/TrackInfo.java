/*
 * A mutable bean for one point on a vehicle track. It holds speed, distance difference,
 * coordinates, ACC and GPS flags, a time string, and display data such as direction, icon, line
 * type, address and warnings. The class only stores and returns values, with no checks or
 * conversions.
 */
package com.telnevio.cwt.gis;

public class TrackInfo {
	/**
	 * -1 means no index has been set yet. The field is protected, so subclasses can read it
	 * directly.
	 */
	protected long mIndex = -1;
	private float mSpeed = 0;
	private long mDistanceDiff = 0;
	private double mLatitude = 0;
	private double mLongitude = 0;
	private boolean mIsAcc = false;
	private boolean mHasGpsSignal = false;
	private boolean mIsTranSport = false;
	private String mGpsTime = null;

	/**
	 * Direction and icon type are plain ints that default to 0, with no range checks.
	 */
	private int mDirect = 0;
	private int mIconType = 0;
	// 宫格对应的经度间距
	private double mOffsetLongitude = 0;
	// 宫格对应的纬度间距
	private double mOffsetLatitude = 0;
	// 车牌
	private String mCarNum = null;
	// 线段类别
	private int mLineType = 0;
	// 位置信息
	private String mAddress = null;
	// 是否有报警
	private boolean mHasWarning = false;
	// 当有多条报警时，存储报警信息
	private String mWarningMessages = null;

	/**
	 * Leaves every field at its declared default: index -1, numbers 0, flags false, strings null.
	 */
	public TrackInfo() {
	}

	/**
	 * Sets only the eight motion and position fields. Index stays -1, and grid offsets, car
	 * number, line type, address and warnings keep their defaults until their setters are called.
	 */
	public TrackInfo(float speed, long distanceDiff, double latitude,
			double longitude, boolean isAcc, boolean hasGpsSignal,
			boolean isTranSport, String gpsTime) {
		this.mSpeed = speed;
		this.mDistanceDiff = distanceDiff;
		this.mLatitude = latitude;
		this.mLongitude = longitude;
		this.mIsAcc = isAcc;
		this.mHasGpsSignal = hasGpsSignal;
		this.mIsTranSport = isTranSport;
		this.mGpsTime = gpsTime;
	}

	public long getIndex() {
		return this.mIndex;
	}

	public void setIndex(long index) {
		this.mIndex = index;
	}

	public void setHasWarning(boolean hasWarning) {
		this.mHasWarning = hasWarning;
	}

	public boolean getHasWarning() {
		return this.mHasWarning;
	}

	public void setWarningMessages(String warningMessages) {
		this.mWarningMessages = warningMessages;
	}

	public String getWarningMessages() {
		return this.mWarningMessages;
	}

	public void setSpeed(float speed) {
		this.mSpeed = speed;
	}

	public float getSpeed() {
		return this.mSpeed;
	}

	public void setDistanceDiff(long distanceDiff) {
		this.mDistanceDiff = distanceDiff;
	}

	public long getDistanceDiff() {
		return this.mDistanceDiff;
	}

	public void setLatitude(double latitude) {
		this.mLatitude = latitude;
	}

	public double getLatitude() {
		return this.mLatitude;
	}

	public void setLongitude(double longitude) {
		this.mLongitude = longitude;
	}

	public double getLongitude() {
		return this.mLongitude;
	}

	/**
	 * The getter for this flag is named getAcc rather than isAcc; the same pattern holds for the
	 * GPS and transport flags.
	 */
	public void setAcc(boolean isAcc) {
		this.mIsAcc = isAcc;
	}

	public boolean getAcc() {
		return this.mIsAcc;
	}

	public void setGpsSignal(boolean hasGpsSignal) {
		this.mHasGpsSignal = hasGpsSignal;
	}

	public boolean getGpsSignal() {
		return this.mHasGpsSignal;
	}

	public void setTranSport(boolean isTranSport) {
		this.mIsTranSport = isTranSport;
	}

	public boolean getTranSport() {
		return this.mIsTranSport;
	}

	public void setGpsTime(String gpsTime) {
		this.mGpsTime = gpsTime;
	}

	public String getGpsTime() {
		return this.mGpsTime;
	}

	public void setDirect(int direct) {
		this.mDirect = direct;
	}

	public int getDirect() {
		return this.mDirect;
	}

	public void setIconType(int iconType) {
		this.mIconType = iconType;
	}

	public int getIconType() {
		return this.mIconType;
	}

	public void setOffsetLongitude(double offsetLongitude) {
		this.mOffsetLongitude = offsetLongitude;
	}

	public double getOffsetLongitude() {
		return this.mOffsetLongitude;
	}

	public void setOffsetLatitude(double offsetLatitude) {
		this.mOffsetLatitude = offsetLatitude;
	}

	public double getOffsetLatitude() {
		return this.mOffsetLatitude;
	}

	public void setCarNum(String carNum) {
		this.mCarNum = carNum;
	}

	public String getCarNum() {
		return this.mCarNum;
	}

	public void setLineType(int lineType) {
		this.mLineType = lineType;
	}

	public int getLineType() {
		return this.mLineType;
	}

	public void setAddress(String address) {
		this.mAddress = address;
	}

	public String getAddress() {
		return this.mAddress;
	}

}
