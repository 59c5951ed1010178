/*
 * Turns messages from the password-change work into callbacks: the EXCEPTION code carries an
 * Exception, ALTERED carries the car ID as a String, and a subclass overrides onException or
 * onAltered to react.
 */
package com.telnevio.cwt.gis;

import android.os.Handler;
import android.os.Message;

/**
 * 功能描述：车辆密码修改完成后返回结果处理。
 *
 */
public class CarPwdAlteringHandler extends Handler{
	/**
	 * The octal literal 000 equals 0.
	 */
	public static final int EXCEPTION = 000; //修改车辆密码异常编号
  public static final int ALTERED = 0x001; //修改车辆密码完成编号
	/**
	 * 对车载Android定位终端密码修改完成后返回结果进行处理，该方法在修改车辆定位终端密码结束后被调用，默认是
	 * 继承自Handler的同签名方法，在该方法中，针对对应密码修改处理结果编号，分别对象抛出异常和修改完成方法进
	 * 行调用，调用中对应参数分别是抛出的异常和返回的结果
	 * @param msg    修改车载Android定位终端密码返回的结果
	 */
  @Override
  public void handleMessage(Message msg) {
  	super.handleMessage(msg);
  	// A null message, an EXCEPTION without an Exception payload and an ALTERED without a String
  	// payload all become onException calls; other what codes are ignored.
  	if (msg == null) {
      onException(new NullPointerException("Message无效"));
      return;
    }
  	switch (msg.what) {
      case EXCEPTION :
        if ((msg.obj != null) && (msg.obj instanceof Exception)) { //从Message中提取异常
          onException((Exception)(msg.obj));
        }
        else {
          onException(new IllegalArgumentException("异常信息无效"));
        }
        break;
      case ALTERED :
        if ((msg.obj == null) || !(msg.obj instanceof String)) {
          onException(new IllegalArgumentException("CarID参数无效"));
        }
        else {
          onAltered((String)(msg.obj));
        }
        break;
  	}
  }
  /**
   * 车载Android定位终端密码修改抛出异常后被调用的监听方法，继承该类重载该方法以实现具体的响应方法，
   * 默认不做任何操作，该方法在UI响应线程中被调用
   * @param e      密码修改中抛出异常
   */
  protected void onException(Exception e) {}
  /**
   * 车载Android定位终端密码修改完成后被调用的监听方法，继承该类重载该方法以实现具体的响应方法，
   * 默认不做任何操作，该方法在UI响应线程中被调用
   * @param carID 密码被修改车载Android定位终端的ID
   */
  protected void onAltered(String carID) {}
}
