/*
 * Holds one area's id, code, name and an int selection flag, and can be sent between Android
 * components as a Parcel. The fields are written and read back in one fixed order: three strings,
 * then the int.
 */
package com.telnevio.cwt.gis;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 区域
 * 
 */
public class AreaInfo implements Parcelable {

	String mAreaId = "";
	String mAreaCode = "";
	String mAreaName = "";
    /**
     * Starts at 1, and neither constructor changes it, so a new area holds 1 until setSelected is
     * called.
     */
    int mIsSelected = 1;

    public AreaInfo(){

	}

	public AreaInfo(String id, String code, String name){
		mAreaId = id;
		mAreaCode = code;
		mAreaName = name;
	}

	public void setAreaId(String id){
		mAreaId = id;
	}

	public String getAreaId(){
		return mAreaId ;
	}

	public void setAreaCode(String code){
		mAreaCode = code;
	}

	public String getAreaCode(){
		return mAreaCode;
	}

	public void setAreaName(String name){
		mAreaName = name;
	}

	public String getAreaName(){
		return mAreaName;
	}

    public int getSelected(){
        return mIsSelected;
    }

    public void setSelected(int selected){
        mIsSelected = selected;
    }

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {

		// The order here must match the reads in createFromParcel, or values land in the wrong
		// fields after unparcelling.
		dest.writeString(mAreaId);
		dest.writeString(mAreaCode);
		dest.writeString(mAreaName);
        dest.writeInt(mIsSelected);
	}

	public static final Parcelable.Creator<AreaInfo> CREATOR = new Parcelable.Creator<AreaInfo>() {

		public AreaInfo createFromParcel(Parcel param) {
			// The no-arg constructor is used, and then each field is overwritten straight from the
			// parcel in its written order.
			AreaInfo info = new AreaInfo();
			info.mAreaId = param.readString();
			info.mAreaCode = param.readString();
			info.mAreaName = param.readString();
            info.mIsSelected = param.readInt();
			return info;
		}

		@Override
		public AreaInfo[] newArray(int size) {
			return new AreaInfo[size];
		}
	};
}
