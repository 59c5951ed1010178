/*
 * Queues requests to change a car's number and owner, and runs them through the Looping base. Each
 * alter call appends its handler to a queue and posts the values under the ALTERING action.
 * onRunning takes the oldest handler, so handlers are matched to runs by queue position. The
 * server call reports ALTERED or EXCEPTION to that handler. If the change fails, or reports a
 * login timeout, it logs in again once with the stored credentials and retries the change once.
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

//修改车辆信息队列
public class CarInfoAltering extends Looping
{
	/**
	 * Action code given to request and matched in onRunning.
	 */
	public static final int ALTERING = 0x00;
	
	/**
	 * FIFO of pending callers; a run removes the head whatever its outcome.
	 */
	protected Vector<CarInfoAlteringHandler> mHandlers = null;
	
	protected Context mContext = null;
	protected GPSClientSettings mSettings = null;
	protected ConstantTool mConstantTool = null;
	/**
	 * One client, with both timeouts set to 10000, shared by every request this instance runs.
	 */
	protected WebClient mWebClient = null;

	public CarInfoAltering(Context context, LoopHandler loopHandler)
	{
		super(loopHandler);
		if (context == null)
			throw new NullPointerException("Context无效");
			
		mContext = context;
		mSettings = new GPSClientSettings(mContext);
		mHandlers = new Vector<CarInfoAlteringHandler>();
		mConstantTool = new ConstantTool();
		String serviceUrl = mConstantTool.getServiceUrl(context);
		mWebClient = new WebClient(serviceUrl, 10000, 10000);
	}

	public void alter(CarInfoAlteringHandler handler, String carId, String carNum, String ownerName)
	{
		// The handler is queued before request is called, so it is already waiting when the
		// matching run takes the head. A null handler is accepted here and its run is then dropped
		// silently.
		mHandlers.add(handler);
		
		Map<String, Object> newCarInfo = new HashMap<String, Object>();
		newCarInfo.put("CarID", carId);
		newCarInfo.put("CarNum", carNum);
		newCarInfo.put("CarOwner", ownerName);
		request(ALTERING, newCarInfo);
	}
	
	@Override
	protected void onRunning(int action, Object obj)
	{
		// With an empty queue the run is discarded and nobody is notified.
		if (mHandlers == null || mHandlers.size() <= 0)
			return;
		
		CarInfoAlteringHandler handler = mHandlers.remove(0);
		if (handler == null)
			return;
		
		switch(action)
		{
		case ALTERING:
			// An object that is not a Map is reported to the handler as an
			// IllegalArgumentException.
			if (obj != null && obj instanceof Map<?, ?>)
			{
				try
				{
					// The values are cast to String; a non-String value throws ClassCastException,
					// which is caught and reported as EXCEPTION.
					@SuppressWarnings("unchecked")
					Map<String, Object> newCarInfo = (Map<String, Object>)obj;
					String carID = (String)newCarInfo.get("CarID");
					String carNum = (String)newCarInfo.get("CarNum");
					String owner = (String)newCarInfo.get("CarOwner");
					parseAltering(handler, carID, carNum, owner);
				}
				catch(Exception e)
				{
					parseException(handler, e);
				}
			}
			else
			{
				parseException(handler, new IllegalArgumentException("ALTERING的Object无效"));
			}
			
			break;
		}
	}
	
	protected void parseException(CarInfoAlteringHandler handler, Exception e)
	{
		if (handler == null)
			throw new NullPointerException("CarInfoAlteringHandler无效");
		
		Message msg = handler.obtainMessage(CarInfoAlteringHandler.EXCEPTION, e);
		handler.sendMessage(msg);
	}
	
	protected void parseAltering(CarInfoAlteringHandler handler, String carId, String carNum, String ownerName)
	{
		if (handler == null)
			throw new NullPointerException("CarInfoAlteringHandler无效");
		
		// Locking the application context serialises these server calls with any other code that
		// locks the same object.
		synchronized(mContext.getApplicationContext())
		{
			Message msg = null;
			try
			{
				//主账号
				String userID = mSettings.getLoginName();
					
				//生成修改车辆信息参数
				List<NameValuePair> params = mConstantTool.getAlterCarInfoParams(mContext
																				, carId
																				, carNum
																				, ownerName
																				, userID);
				//执行修改车辆信息
				JSONObject result = mWebClient.executeForJsonWithGZip(params);
				if (result == null)
				{
					//返回值无效异常
					msg = handler.obtainMessage(CarInfoAlteringHandler.EXCEPTION
							, new NullPointerException("修改车辆信息返回值无效"));
					handler.sendMessage(msg);
				}
				else
				{
					//解析执行修改车辆信息返回结果
					boolean isSuccess = result.getBoolean("isSuccess");
					// A missing CmdError key makes getString throw; the outer catch reports that
					// as EXCEPTION.
					String cmdError = result.getString("CmdError");
					
					// The relogin path is taken whenever isSuccess is false, not only on a
					// timeout. It is also taken when isSuccess is true but CmdError matches the
					// login-timeout string.
					if (!isSuccess
							|| (cmdError != null && cmdError.equals(mContext.getString(R.string.login_timeout))))
					{
						//登录超时，重新登录，生成授权账号参数
						GPSClientSettings settings = new GPSClientSettings(mContext);
						// Credentials come from a fresh settings instance, so the values currently
						// stored are used.
						List<NameValuePair> authorityParams = mConstantTool.getAuthorityParams(mContext
																								, settings.getLoginName()
																								, settings.getLoginPwd());
						//执行授权账号
						result = mWebClient.executeForJsonWithGZip(authorityParams);
						if (result == null)
						{
							//返回值无效异常
							msg = handler.obtainMessage(CarInfoAlteringHandler.EXCEPTION
									, new NullPointerException("重登录返回值无效"));
							handler.sendMessage(msg);
							return;
						}
						
						//授权账号返回结果
						isSuccess = result.getBoolean("isSuccess");
						cmdError = result.getString("CmdError");
						
						if (!isSuccess
								|| (cmdError != null && cmdError.equals(mContext.getString(R.string.login_timeout))))
						{
							//重登录失败
							String failedDes = "重登录失败";
							// The server's CmdError is used when it is non-empty; otherwise a
							// fixed default message is sent.
							if (cmdError != null && cmdError.length() > 0)
								failedDes = cmdError;
							
							msg = handler.obtainMessage(CarInfoAlteringHandler.EXCEPTION
									, new Exception(failedDes));
							handler.sendMessage(msg);
							return;
						}
						
						//执行修改车辆信息
						result = mWebClient.executeForJsonWithGZip(params);
						if (result == null)
						{
							//返回值无效异常
							msg = handler.obtainMessage(CarInfoAlteringHandler.EXCEPTION
									, new NullPointerException("修改车辆信息返回值无效"));
							handler.sendMessage(msg);
							return;
						}
						
						//解析执行修改车辆信息返回结果
						isSuccess = result.getBoolean("isSuccess");
						cmdError = result.getString("CmdError");
						
						if (!isSuccess
								|| (cmdError != null && cmdError.equals(mContext.getString(R.string.login_timeout))))
						{
							//修改车辆信息失败
							String failedDes = "修改车辆信息失败";
							if (cmdError != null && cmdError.length() > 0)
								failedDes = cmdError;
							
							msg = handler.obtainMessage(CarInfoAlteringHandler.EXCEPTION
									, new Exception(failedDes));
							handler.sendMessage(msg);
							return;
						}
					}
		
					//修改车辆信息成功
					msg = handler.obtainMessage(CarInfoAlteringHandler.ALTERED);
					handler.sendMessage(msg);
				}
			}
			catch(Exception e)
			{
				// Network failures and JSON errors such as a missing isSuccess key end up here as
				// EXCEPTION.
				msg = handler.obtainMessage(CarInfoAlteringHandler.EXCEPTION, e);
				handler.sendMessage(msg);
			}
		}
	}

}
