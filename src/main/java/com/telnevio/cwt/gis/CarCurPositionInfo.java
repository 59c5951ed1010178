package com.telnevio.cwt.gis;

import java.io.Serializable;

/**
 * 车辆实时信息
 * 
 */
public class CarCurPositionInfo implements Serializable {

	private static final long serialVersionUID = 7855893242245625839L;

	private long mMileage = 0;
	private String mAddress = null;
	private String mCarNum = null;
	protected String mOwner = null;
	private int mDirect = 0;
	private String mGpsTime = null;
	private boolean mHasGpsSignal = false;
	private boolean mIsAcc = false;
	private boolean mIsTranSport = false;
	private double mLatitude = 0;
	private double mLongitude = 0;
	private float mSpeed = 0;
	/**
	 * 图标类型
	 */
	private int mIconType = 0;
	private double mOffsetLongitude = 0;
	private double mOffsetLatitude = 0;
	/**
	 * 是否有报警信息，标记
	 */
	private boolean mHasWarning = false;
	/**
	 * 报警信息
	 */
	private String mWarningMessages = null;
    /**
     * 终端ID
     */
    private String mCarId = null;
    /**
     * SIM卡号
     */
    private String mSimNum = null;
    /**
     * 判断是否拉去实时信息成功
     */
    private boolean mIsSuccess = true;

	public CarCurPositionInfo() {

	}

	/**
	 * 构造一个新实例
	 * 
	 * @param mileage
	 *            里程
	 * @param address
	 *            地址
	 * @param carNum
	 *            车牌号
	 * @param owner
	 *            车主
	 * @param direct
	 *            方向
	 * @param gpsTime
	 *            GPS时间
	 * @param hasGpsSignal
	 *            是否有GPS信号
	 * @param isAcc
	 *            是否打火
	 * @param isTransport
	 *            是否载重
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 * @param speed
	 *            速度
	 */
	public CarCurPositionInfo(long mileage, String address, String carNum, String owner, int direct, String gpsTime,
			boolean hasGpsSignal, boolean isAcc, boolean isTransport, double latitude, double longitude, float speed) {
		mMileage = mileage;
		mAddress = address;
		mCarNum = carNum;
		mOwner = owner;
		mDirect = direct;
		mGpsTime = gpsTime;
		mHasGpsSignal = hasGpsSignal;
		mIsAcc = isAcc;
		mIsTranSport = isTransport;
		mLatitude = latitude;
		mLongitude = longitude;
		mSpeed = speed;
	}

	/**
	 * 设置公里数
	 * @param mileage
	 */
	public void setMileage(long mileage) {
		this.mMileage = mileage;
	}
	
	/**
	 * 获取公里数
	 * 
	 * @return
	 */
	public long getMileage() {
		return mMileage;
	}

	/**
	 * 设置具体地址
	 * 
	 * @param address
	 */
	public void setAddress(String address) {
		this.mAddress = address;
	}
	
	/**
	 * 获取具体地址
	 * 
	 * @return
	 */
	public String getAddress() {
		return mAddress;
	}

	/**
	 * 设置车牌号
	 * 
	 * @param carNum
	 */
	public void setCarNum(String carNum) {
		this.mCarNum = carNum;
	}
	
	/**
	 * 获取车牌号
	 * 
	 * @return
	 */
	public String getCarNum() {
		return mCarNum;
	}

	/**
	 * 设置车辆所有者
	 * 
	 * @param owner
	 */
	public void setOwner(String owner) {
		this.mOwner = owner;
	}
	
	/**
	 * 获取车辆所有者
	 * 
	 * @return
	 */
	public String getOwner() {
		return mOwner;
	}

	/**
	 * 设置方向
	 * 
	 * @param direct
	 */
	public void setDirect(int direct) {
		this.mDirect = direct;
	}
	
	/**
	 * 获取方向
	 * 
	 * @return
	 */
	public int getDirect() {
		return mDirect;
	}

	/**
	 * 设置Gps时间
	 * 
	 * @param gpsTime
	 */
	public void setGpsTime(String gpsTime) {
		this.mGpsTime = gpsTime;
	}
	
	/**
	 * 获取GPS时间
	 * 
	 * @return
	 */
	public String getGpsTime() {
		return mGpsTime;
	}

	/**
	 * 设置有无GPS信号
	 * 
	 * @param hasGpsSignal
	 */
	public void setGpsSignal(boolean hasGpsSignal) {
		this.mHasGpsSignal = hasGpsSignal;
	}
	
	/**
	 * 获取是否有GPS信号
	 * 
	 * @return
	 */
	public boolean getGpsSignal() {
		return mHasGpsSignal;
	}

	/**
	 * 设置是否打火
	 * 
	 * @param isAcc
	 */
	public void setAccOn(boolean isAcc) {
		this.mIsAcc = isAcc;
	}
	
	/**
	 * 获取是否打火
	 * 
	 * @return
	 */
	public boolean getAccOn() {
		return mIsAcc;
	}

	/**
	 * 设置是否载重
	 * 
	 * @param isTranSport
	 */
	public void setTranSport(boolean isTranSport) {
		this.mIsTranSport = isTranSport;
	}
	
	/**
	 * 获取是否载重
	 * 
	 * @return
	 */
	public boolean getTranSport() {
		return mIsTranSport;
	}

	/**
	 * 设置纬度
	 * 
	 * @param latitude
	 */
	public void setLatitude(double latitude) {
		this.mLatitude = latitude;
	}
	
	/**
	 * 获取纬度
	 * 
	 * @return
	 */
	public double getLatitude() {
		return mLatitude;
	}

	/**
	 * 设置经度
	 * 
	 * @param longitude
	 */
	public void setLongitude(double longitude) {
		this.mLongitude = longitude;
	}
	
	/**
	 * 获取经度
	 * 
	 * @return
	 */
	public double getLongitude() {
		return mLongitude;
	}

	/**
	 * 设置速度
	 * 
	 * @param speed
	 */
	public void setSpeed(float speed) {
		this.mSpeed = speed;
	}
	
	/**
	 * 获取速度
	 * 
	 * @return
	 */
	public float getSpeed() {
		return mSpeed;
	}

	/**
	 * 设置类型
	 * 
	 * @param type
	 */
	public void setIconType(int type) {
		this.mIconType = type;
	}
	
	/**
	 * 获取类型
	 * 
	 * @return
	 */
	public int getIconType() {
		return mIconType;
	}

	/**
	 * 设置偏移量
	 */
	public void setOffsetLongitude(double offsetLongitude) {
		mOffsetLongitude = offsetLongitude;
	}
	
	/**
	 * 获取偏移量
	 * 
	 * @return
	 */
	public double getOffsetLongitude() {
		return mOffsetLongitude;
	}

	/**
	 * 设置偏移量
	 */
	public void setOffsetLatitude(double offsetLatitude) {
		mOffsetLatitude = offsetLatitude;
	}
	
	/**
	 * 获取偏移量
	 * 
	 * @return
	 */
	public double getOffsetLatitude() {
		return mOffsetLatitude;
	}

	/**
	 * 设置是否有告警信息
	 * 
	 * @param hasWarning
	 */
	public void setHasWarning(boolean hasWarning) {
		this.mHasWarning = hasWarning;
	}
	
	/**
	 * 获取是否有报警信息
	 * 
	 * @return
	 */
	public boolean getHasWarning() {
		return mHasWarning;
	}

	/**
	 * 设置报警信息
	 * 
	 * @param warnMessage
	 */
	public void setWarningMessage(String warnMessage) {
		this.mWarningMessages = warnMessage;
	}
	
	/**
	 * 获取报警信息
	 * 
	 * @return
	 */
	public String getWarningMessage() {
		return mWarningMessages;
	}

    /**
     * 设置终端ID
     *
     * @param carId
     */
    public void setCarId(String carId) {
        this.mCarId = carId;
    }

    /**
     * 获取终端ID
     *
     * @return
     */
    public String getCarId() {
        return mCarId;
    }

    /**
     * 设置SIM卡号
     */
    public void setSimNum(String simNum) {
        this.mSimNum = simNum;
    }

    /**
     * 获取SIM卡号
     *
     * @return SIM卡号
     */
    public String getSimNum() {
        return mSimNum;
    }

    /**
     * 判断是否拉去实时信息成功
     *
     * @return
     */
    public boolean getIsSuccess() {
        return mIsSuccess;
    }

    /**
     * 设置是否拉去实时信息成功
     *
     * @param isSuccess
     */
    public void setIsSuccess(boolean isSuccess) {
        this.mIsSuccess = isSuccess;
    }

}
