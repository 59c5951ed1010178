/*
 * Holds one tree child, a type code plus an info object, and carries it through a Parcel by
 * writing and reading the fields of a CarInfo or AreaInfo in one fixed order.
 */
package com.telnevio.cwt.gis;

import android.os.Parcel;
import android.os.Parcelable;

public class Child implements Parcelable {
	

	/**
	 * Read back as 2 for a car and 1 for an area; any other value yields a null info.
	 */
	int childType;
	Object childInfo; // 子节点信息

	public Child()
	{
	}
	
	
	
	public Child(int type,Object info)
	{
		childType=type;
		childInfo=info;
	}
	
	public void setChildType(int type)
	{
		childType=type;
	}
	
	public int getChildType()
	{
		return childType;
	}
	
	public void setChildInfo(Object child)
	{
		childInfo=child;
	}
	
	public Object getChildInfo()
	{
		return childInfo;
	}
	




	@Override
	public int describeContents() {
		return 0;
	}
	
	//注意读写的顺序
	//注意childInfo是Object 类
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The type goes first because createFromParcel reads it to decide which info object to
		// build and which fields follow.
		dest.writeInt(childType);
		//子节点信息是车辆信息
		if(childInfo instanceof CarInfo)
		{
			// Five strings and then an int; the reader takes them in this same order into the
			// CarInfo fields.
			dest.writeString(((CarInfo)childInfo).getCarId());
			dest.writeString(((CarInfo)childInfo).getAreaCode());
			dest.writeString(((CarInfo)childInfo).getCarNum());
			dest.writeString(((CarInfo)childInfo).getCarType());
			dest.writeString(((CarInfo)childInfo).getSimNum());
			dest.writeInt(((CarInfo)childInfo).getIconType());
			
		}
		//区域信息
		else if(childInfo instanceof AreaInfo)
		{
			// Three strings, in the order the reader expects for an AreaInfo.
			dest.writeString(((AreaInfo)childInfo).getAreaId());
			dest.writeString(((AreaInfo)childInfo).getAreaCode());
			dest.writeString(((AreaInfo)childInfo).getAreaName());
		}
		
	}
	
	
	public static final Parcelable.Creator<Child> CREATOR = new Creator<Child>() {
        @Override
        public Child createFromParcel(Parcel source) {
        	
        	Child child=new Child();
        	child.childType=source.readInt();
        	//类型1是地区，类型2是车辆
        	child.childInfo=(child.childType==2)? new CarInfo() : (child.childType==1)? new AreaInfo() : null;
    		if(child.childInfo instanceof CarInfo)
    		{
    			((CarInfo)child.childInfo).mCarId = source.readString();
    			((CarInfo)child.childInfo).mAreaCode = source.readString();
    			((CarInfo)child.childInfo).mCarNum = source.readString();
    			((CarInfo)child.childInfo).mCarType = source.readString();
    			((CarInfo)child.childInfo).mSimNum = source.readString();
    			((CarInfo)child.childInfo).mIconType = source.readInt();
    		}
    		else if(child.childInfo instanceof AreaInfo)
    		{
    			((AreaInfo)child.childInfo).mAreaId = source.readString();
    			((AreaInfo)child.childInfo).mAreaCode = source.readString();
    			((AreaInfo)child.childInfo).mAreaName = source.readString();
    		}
    		
			return child;
        }
        @Override
        public Child[] newArray(int size) {
            return new Child[size];
        }
    };
	
	
}
