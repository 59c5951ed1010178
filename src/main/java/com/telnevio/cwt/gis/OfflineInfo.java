/*
 * Pairs a list of car numbers with an offline message; the constructor and setters keep the given
 * references as they are, without copying.
 */
package com.telnevio.cwt.gis;

import java.util.List;

//离线信息
public class OfflineInfo {

	protected List<String> mCarNums=null;
	protected String  mMsg=null;
	public OfflineInfo(List<String> carNums,String  msg){
		this.mCarNums = carNums;
		this.mMsg = msg; 
	}
	
	public String getMsg(){
		return mMsg;
	}
	
	public void setMsg(String msg){
		mMsg = msg;
	}
	
	public List<String> getCarNums(){
		return mCarNums;
	}
	
	public void setCarNums(List<String> carNums){
		 mCarNums = carNums;
	}
}
