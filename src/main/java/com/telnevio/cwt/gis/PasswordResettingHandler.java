/*
 * Turns Message objects from the password reset steps into callbacks: handleMessage switches on
 * msg.what, one of four constants, validates the payload where there is one and calls the matching
 * on... method, whose default does nothing. No try surrounds the callbacks here, so an exception
 * thrown by one leaves handleMessage.
 */
package com.telnevio.cwt.gis;

import java.util.Map;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

/**
 * 重设密码返回值处理器
 */
public class PasswordResettingHandler extends Handler {
	
	/**
	 * 异常
	 */
	public static final int EXCEPTION = 0;
	/**
	 * 获取到验证码
	 */
	public static final int CAPTCHA_GOT = 1;
	/**
	 * 验证短信已发送
	 */
	public static final int VERIFYING_SMS_GOT = 2;
	/**
	 * 密码重设成功
	 */
	public static final int PASSWORD_RESET = 3;
	
	@SuppressWarnings("unchecked")
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		if(null == msg){
			onException(new NullPointerException("Message无效"));
			return;
		}

		switch (msg.what) {
		case EXCEPTION:{
			if(null == msg.obj
					|| !(msg.obj instanceof Exception)){
				onException(new IllegalArgumentException("异常信息无效"));
			}
			else{
				onException((Exception)msg.obj);
			}
		}
		break;
		case CAPTCHA_GOT:{
			// The map is read only under "CAPTCHAImg"; a missing entry passes null to
			// onCAPTCHAGot, and a value that is not a Drawable throws ClassCastException out of
			// handleMessage.
			if(null == msg.obj
					|| !(msg.obj instanceof Map)){
				onException(new IllegalArgumentException("验证码信息无效"));
			}
			else{
				Map<String, Object> captchaInfo = (Map<String, Object>)msg.obj;
				onCAPTCHAGot((Drawable)captchaInfo.get("CAPTCHAImg"));
			}
		}
		break;
		case VERIFYING_SMS_GOT:{
			// Neither remaining step carries a payload, so obj is ignored.
			onVerifyingSMSGot();
		}
		break;
		case PASSWORD_RESET:{
			onPasswordReset();
		}
		break;
		}
	}
	
	/**
	 * 重设密码过程中出现异常的时候被调用
	 * 
	 * @param ex ：异常
	 */
	protected void onException(Exception ex){};
	/**
	 * 获取到图片验证码的时候被调用
	 * 
	 * @param captchaImg ：验证码图片
	 */
	protected void onCAPTCHAGot(Drawable captchaImg){};
	/**
	 * 验证短信已发送的时候被调用
	 */
	protected void onVerifyingSMSGot(){};
	/**
	 * 密码重设成功的时候被调用
	 */
	protected void onPasswordReset(){};
}
