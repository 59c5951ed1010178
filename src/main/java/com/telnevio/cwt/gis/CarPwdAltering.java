/*
 * Worker that changes a vehicle's password on the server. alter queues the reply handler and
 * passes the action code and a parameter map to the Looping base. onRunning takes the oldest
 * queued handler and calls parseAltering. parseAltering posts either ALTERED with the vehicle ID
 * or EXCEPTION with the cause to that handler. A failed reply or a login timeout leads to one
 * re-login with the stored credentials and one retry.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.os.Message;

import com.telnevio.cwt.tools.ConstantTool;
import com.starnetgps.gis.android.asynchrony.LoopHandler;
import com.starnetgps.gis.android.asynchrony.Looping;
import com.starnetgps.gis.android.web.WebClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * 修改车辆密码的工具
 */
public class CarPwdAltering extends Looping {
	
	/**
	 * 修改车辆密码命令
	 */
	public static final int ALTERING = 0;
	
	/**
	 * Reply handlers in call order: alter appends and onRunning removes index 0, so the n-th
	 * request is answered to the n-th handler.
	 */
	protected Vector<CarPwdAlteringHandler> mHandlers = null;
	
	protected Context mContext = null;
	
	protected GPSClientSettings mSettings = null;
	protected ConstantTool mConstantTool = null;
	
	protected WebClient mWebClient = null;
	
	/**
	 * 构造函数
	 * 
	 * @param context ：上下文
	 * @param handler ：循环过程中出现异常的接收者
	 */
	public CarPwdAltering(Context context, LoopHandler handler) {
		super(handler);
		
		// A null context is rejected before any settings or web client are built.
		if(null == context){
			throw new NullPointerException("Context无效");
		}
		mContext = context;
		
		mSettings = new GPSClientSettings(mContext);
		
		mHandlers = new Vector<CarPwdAlteringHandler>();
		
		mConstantTool = new ConstantTool();
		
		String serviceUrl = mConstantTool.getServiceUrl(context);
		mWebClient = new WebClient(serviceUrl, 10000, 10000);
	}
	
	/**
	 * 修改车辆密码请求，并注册接收者
	 * 
	 * @param handler ：接收者
	 */
	public void alter(CarPwdAlteringHandler handler, String carid, String oldpwd, String newpwd){
		// The handler is queued before the request is made, so it is already waiting when
		// onRunning removes it.
		mHandlers.add(handler);
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("CarID", carid);
		params.put("OldPwd", oldpwd);
		params.put("NewPwd", newpwd);
		request(ALTERING, params);
	}

	/* (non-Javadoc)
	 * @see com.starnetgps.gis.android.asynchrony.Looping#onRunning(int, java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	protected void onRunning(int action, Object param) {
		// With no queued handler there is nothing to report to, so the request is dropped without
		// any message.
		if(null == mHandlers
				|| mHandlers.size() <= 0){
			return;
		}
		
		CarPwdAlteringHandler handler = mHandlers.remove(0);
		if(null == handler){
			return;
		}
		
		switch(action){
		case ALTERING:{
			// A payload that is not a Map is reported to the dequeued handler as an
			// IllegalArgumentException.
			if(null == param
					|| !(param instanceof Map)){
				parseException(handler, new IllegalArgumentException("ALTERING的Object无效"));
				return;
			}
			
			try{
				Map<String, Object> newPWDInfo = (Map<String, Object>)param;
				String carid = (String)newPWDInfo.get("CarID");
				String oldpwd = (String)newPWDInfo.get("OldPwd");
				String newpwd = (String)newPWDInfo.get("NewPwd");
				parseAltering(handler, carid, oldpwd, newpwd);
			}
			catch(Exception ex){
				parseException(handler, ex);
			}
		}
		break;
		}
	}
	
	/**
	 * 修改异常后的处理
	 * 
	 * @param handler ：异常的接收者
	 * @param ex ：异常
	 */
	protected void parseException(CarPwdAlteringHandler handler, Exception ex) {
		if(null == handler){
			throw new NullPointerException("CarPwdAlteringHandler无效");
		}
		
		// 0：异常
		Message msg = handler.obtainMessage(CarPwdAlteringHandler.EXCEPTION, ex);
		handler.sendMessage(msg);
	}

	/**
	 * 修改指定车辆的密码，登录超时则重登录后再试一次
	 * 
	 * @param handler ：修改结果的接收者
	 * @param carid ：被修改密码的车辆的编号
	 */
	protected void parseAltering(CarPwdAlteringHandler handler, String carid, String oldpwd, String newpwd) {
		if(null == handler){
			throw new NullPointerException("CarPwdAlteringHandler无效");
		}
		
		try{
			String userID = mSettings.getLoginName();
			List<NameValuePair> params = mConstantTool.getAlterCarPwdParams(mContext, carid, oldpwd, newpwd, userID);
			// A missing isSuccess or CmdError key makes org.json throw, and the outer catch posts
			// that as EXCEPTION.
			JSONObject jsonReturn = mWebClient.executeForJsonWithGZip(params);
			if(null == jsonReturn){
				Message msg = handler.obtainMessage(CarPwdAlteringHandler.EXCEPTION, new NullPointerException("修改车辆密码返回值无效"));
				handler.sendMessage(msg);
				return;
			}
			
			boolean isSuccess = jsonReturn.getBoolean("isSuccess");
			String cmdError = jsonReturn.getString("CmdError");
			// Any failed reply leads to a re-login and one retry, not only the login-timeout text.
			// For example, isSuccess false with CmdError equal to login_timeout logs in again and
			// resends the same params; if the resend succeeds, ALTERED is posted.
			if(!isSuccess
					|| (null != cmdError
					&& cmdError.equals(mContext.getString(R.string.login_timeout)))){
				//尝试重登录
				GPSClientSettings settings = new GPSClientSettings(mContext);
				// Settings are read again so the re-login uses the stored login name and password.
				List<NameValuePair> authorityParams = mConstantTool.getAuthorityParams(mContext, settings.getLoginName(), settings.getLoginPwd());
				jsonReturn = mWebClient.executeForJsonWithGZip(authorityParams);
				if(null == jsonReturn){
					Message msg = handler.obtainMessage(CarPwdAlteringHandler.EXCEPTION, new NullPointerException("重登录返回值无效"));
					handler.sendMessage(msg);
					return;
				}
				
				isSuccess = jsonReturn.getBoolean("isSuccess");
				cmdError = jsonReturn.getString("CmdError");
				if(!isSuccess
						|| (null != cmdError
								&& cmdError.equals(mContext.getString(R.string.login_timeout)))){
					
					// The server's CmdError is used as the message when it is non-empty; otherwise
					// the generic re-login failure text is used.
					String failedDes = "重登录失败";
					if(null != cmdError
							&& cmdError.length() > 0){
						failedDes = cmdError;
					}
					
					Message msg = handler.obtainMessage(CarPwdAlteringHandler.EXCEPTION, new Exception(failedDes));
					handler.sendMessage(msg);
					return;
				}
				
				// Resends the original params list; no further attempt follows this one.
				jsonReturn = mWebClient.executeForJsonWithGZip(params);
				if(null == jsonReturn){
					Message msg = handler.obtainMessage(CarPwdAlteringHandler.EXCEPTION, new NullPointerException("修改车辆密码返回值无效"));
					handler.sendMessage(msg);
					return;
				}
				
				isSuccess = jsonReturn.getBoolean("isSuccess");
				cmdError = jsonReturn.getString("CmdError");
				if(!isSuccess
						|| (null != cmdError
						&& cmdError.equals(mContext.getString(R.string.login_timeout)))){
					
					String failedDes = "修改车辆密码失败";
					if(null != cmdError
							&& cmdError.length() > 0){
						failedDes = cmdError;
					}
					
					Message msg = handler.obtainMessage(CarPwdAlteringHandler.EXCEPTION, new Exception(failedDes));
					handler.sendMessage(msg);
					return;
				}
			}
			
			// 1：修改成功
			Message msg = handler.obtainMessage(CarPwdAlteringHandler.ALTERED, carid);
			handler.sendMessage(msg);
		}
		catch(Exception ex){
			// Network and JSON errors end here and reach the handler as EXCEPTION instead of
			// leaving the worker.
			Message msg = handler.obtainMessage(CarPwdAlteringHandler.EXCEPTION, ex);
			handler.sendMessage(msg);
		}
	}

}
