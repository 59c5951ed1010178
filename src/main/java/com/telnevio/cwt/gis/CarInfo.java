/*
 * Plain holder for one vehicle's identity, type, SIM number, area code, icon type and selection
 * flag. It implements Parcelable so it can travel in an Intent or Bundle. writeToParcel and
 * CREATOR must write and read the fields in the same order.
 */
package com.telnevio.cwt.gis;

import android.os.Parcel;
import android.os.Parcelable;

public class CarInfo implements Parcelable
{
	String mCarId = "";
	String mCarNum = "";
	String mCarType = "";
	String mSimNum = "";
	String mAreaCode = "";
	int mIconType = 0;
	/**
	 * Starts at 1; no constructor sets it, so only setSelected or unparcelling changes it.
	 */
	int mIsSelected = 1;

	public CarInfo()
	{
	}
	
	/**
	 * Leaves area code as "" and icon type as 0.
	 */
	public CarInfo(String carId, String carNum, String carType, String simNum)
	{
		mCarId = carId;
		mCarNum = carNum;
		mCarType = carType;
		mSimNum = simNum;
	}
	
	public CarInfo(String carId, String carNum, String carType, String simNum, String areaCode, int iconType)
	{
		mCarId = carId;
		mCarNum = carNum;
		mCarType = carType;
		mSimNum = simNum;
		mAreaCode = areaCode;
		mIconType = iconType;
	}
	
	public void setCarId(String id)
	{
		mCarId = id;
	}
	
	public String getCarId()
	{
		return mCarId;
	}
	
	public void setCarNum(String carNum)
	{
		mCarNum = carNum;
	}
	
	public String getCarNum()
	{
		return mCarNum;
	}
	
	public void setCarType(String carType)
	{
		mCarType = carType;
	}
	
	public String getCarType()
	{
		return mCarType;
	}
	
	public void setSimNum(String simNum)
	{
		mSimNum = simNum;
	}
	
	public String getSimNum()
	{
		return mSimNum;
	}

	public String getAreaCode()
	{
		return mAreaCode;
	}

	public void setAreaCode(String areaCode)
	{
		mAreaCode = areaCode;
	}

	public int getSelected()
	{
		return mIsSelected;
	}

	public void setSelected(int selected)
	{
		this.mIsSelected = selected;
	}

	public void setIconType(int iconType) 
	{
		mIconType = iconType;
	}
	
	public int getIconType()
	{
		return mIconType;
	}
	
	@Override
	public int describeContents()
	{
		// Returns 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Order is the five strings, then mIsSelected, then mIconType, which is not declaration
		// order. createFromParcel reads in exactly this order, so any change here must be mirrored
		// there.
		dest.writeString(mCarId);
		dest.writeString(mCarNum);
		dest.writeString(mCarType);
		dest.writeString(mSimNum);
		dest.writeString(mAreaCode);
		dest.writeInt(mIsSelected);
		dest.writeInt(mIconType);
	}
	
	public static final Parcelable.Creator<CarInfo> CREATOR = new Parcelable.Creator<CarInfo>()
	{

		@Override
		public CarInfo createFromParcel(Parcel source)
		{
			// Every field is overwritten from the parcel, and a null string written by writeString
			// comes back as null rather than the "" default.
			CarInfo newCarInfo = new CarInfo();
			newCarInfo.mCarId = source.readString();
			newCarInfo.mCarNum = source.readString();
			newCarInfo.mCarType = source.readString();
			newCarInfo.mSimNum = source.readString();
			newCarInfo.mAreaCode = source.readString();
			newCarInfo.mIsSelected = source.readInt();
			newCarInfo.mIconType = source.readInt();
			
			return newCarInfo;
		}

		@Override
		public CarInfo[] newArray(int size)
		{
			return new CarInfo[size];
		}
	};	
}
