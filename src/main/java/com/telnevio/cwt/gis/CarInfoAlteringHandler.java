/*
 * Routes worker messages about a vehicle-info change to hooks that subclasses can override:
 * EXCEPTION passes msg.obj to onException, ALTERED calls onAltered, and any other code is ignored.
 */
package com.telnevio.cwt.gis;

import android.os.Handler;
import android.os.Message;

/**
 * 修改车辆信息返回值处理器
 */
public class CarInfoAlteringHandler extends Handler {
	
	/**
	 * 异常
	 */
	public static final int EXCEPTION = 0;
	/**
	 * 修改成功
	 */
	public static final int ALTERED = 1;
	
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		if(null == msg){
			onException(new NullPointerException("Message无效"));
			return;
		}

		switch (msg.what) {
		case EXCEPTION:{
			// A missing payload, or one that is not an Exception, is replaced by an
			// IllegalArgumentException, so onException is never given null from here.
			if(null == msg.obj
					|| !(msg.obj instanceof Exception)){
				onException(new IllegalArgumentException("异常信息无效"));
			}
			else{
				onException((Exception)msg.obj);
			}
		}
		break;
		case ALTERED:{
			onAltered();
		}
		break;
		}
	}
	
	/**
	 * 修改信息出现异常接口，在修改车辆信息过程中出现异常的时候被调用
	 * 
	 * @param ex ：异常
	 */
	protected void onException(Exception ex){};
	/**
	 * 修改信息成功接口，在修改车辆信息成功（车牌号和车主姓名均修改成功）的时候被调用
	 */
	protected void onAltered(){};
}
