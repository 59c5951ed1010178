/*
 * Fetches child region lists from the web service on the Looping worker and posts each result to
 * the caller's DistrictsGettingHandler. getDistrictRegions queues the handler and submits the
 * request details as a map. onRunning takes the oldest queued handler for the request it runs, so
 * handlers and requests are matched by order. The request goes through executeWithConfirmLogon,
 * which logs in again once and retries when the service reports failure or a login timeout.
 * Success is posted as a map holding the parent key and a list of Place; failures are posted as
 * EXCEPTION messages.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.os.Message;

import com.telnevio.cwt.tools.ConstantTool;
import com.starnetgps.gis.android.asynchrony.LoopHandler;
import com.starnetgps.gis.android.asynchrony.Looping;
import com.starnetgps.gis.android.web.WebClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DistrictsGetting extends Looping
{
	public final int DISTRICT_REGIONS_GETTING=0;
	
	protected Context mContext = null;
	protected GPSClientSettings mSettings = null;
	/**
	 * First-in, first-out queue of handlers waiting for results. getDistrictRegions fills it and
	 * each onRunning call removes one. It is null until onInitializing runs.
	 */
	protected Vector<DistrictsGettingHandler> mHandlers = null;
	protected ConstantTool mConstantTool = null;
	protected WebClient mWebClient = null;
	
	public DistrictsGetting(Context context,LoopHandler handler) 
	{
		super(handler);
		
		if (context == null)
			throw new NullPointerException("Context无效");

		mContext = context;
	}
	
	public void getDistrictRegions(String higherDistrictKey,String userID,String version,int osType,DistrictsGettingHandler handler)
	{
		// Before onInitializing has created the queue, the call is dropped and the handler is
		// never answered.
		if(mHandlers!=null)
		{
			mHandlers.add(handler);
			
			Map<String,Object> districtRegionsGettingInfo=new HashMap<String,Object>();
			districtRegionsGettingInfo.put("HigherDistrictKey", higherDistrictKey);
			districtRegionsGettingInfo.put("UserID", userID);
			districtRegionsGettingInfo.put("Version", version);
			districtRegionsGettingInfo.put("OsType", osType);
			
			request(DISTRICT_REGIONS_GETTING,districtRegionsGettingInfo);
		}
	}
	
	@Override
	protected void onInitializing() 
	{
		super.onInitializing();

		mSettings = new GPSClientSettings(mContext);
		mHandlers = new Vector<DistrictsGettingHandler>();
		
		mConstantTool = new ConstantTool();
		String serviceUrl = mConstantTool.getServiceUrl(mContext);
		mWebClient = new WebClient(serviceUrl, 10 * 1000, 10 * 1000);
	}
	
	@Override
	protected void onRunning(int action, Object extra) 
	{
		if (mHandlers != null && mHandlers.size() > 0)
		{
			// Takes the oldest handler regardless of the request, so this depends on requests
			// running in the order they were submitted.
			DistrictsGettingHandler handler=mHandlers.remove(0);
			if(handler!=null)
			{
				try
				{
					switch(action)
					{
					case DISTRICT_REGIONS_GETTING:
						if(extra==null)
						{
							parseException(handler,new NullPointerException("获取行政区域列表参数无效"));
						}
						else
						{
							Map<String,Object> districtRegionsGettingInfo=(Map<String,Object>)extra;
							String higherDistrictKey=(String)districtRegionsGettingInfo.get("HigherDistrictKey");
							String userID=(String)districtRegionsGettingInfo.get("UserID");
							String version=(String)districtRegionsGettingInfo.get("Version");
							// Unboxes the Integer stored by getDistrictRegions. A missing value
							// throws, and the catch below reports it.
							int osType=(Integer)districtRegionsGettingInfo.get("OsType");
							parseDistrictRegionsGetting(handler,higherDistrictKey,userID,version,osType);
						}
						break;
					}
				}
				catch(Exception ex)
				{
					parseException(handler,ex);
				}	
			}
		}
	}
	
	protected void parseException(DistrictsGettingHandler handler,Exception ex)
	{
		if(handler!=null)
		{
			Message msg=handler.obtainMessage(DistrictsGettingHandler.EXCEPTION, ex);
			handler.sendMessage(msg);
		}
	}
	
	protected void parseDistrictRegionsGetting(DistrictsGettingHandler handler,String higherDistrictKey,String userID,String version,int osType)
	{
		if(handler!=null)
		{
			Message msg=null;
			try
			{
				List<NameValuePair> params=mConstantTool.getRegionListParams(higherDistrictKey,userID,version,osType);
				
				JSONObject result = executeWithConfirmLogon(params);
				if (result != null)
				{
					List<Place> districtRegions=new ArrayList<Place>();
					// Each RegionList entry becomes a Place built from its RegionName and Key
					// fields. A missing field throws and is posted as an exception.
					JSONArray regionList=result.getJSONArray("RegionList");	
					int count = regionList.length();
					for(int i=0;i<count;i++)
					{
						JSONObject info = regionList.getJSONObject(i);
						if(info!=null)
						{
							Place district=new Place(info.getString("RegionName"), info.getString("Key"));
							districtRegions.add(district);
						}
					}
					Map<String,Object> districtRegionsResult=new HashMap<String,Object>();
					districtRegionsResult.put("HigherDistrictKey", higherDistrictKey);
					districtRegionsResult.put("DistrictRegions", districtRegions);
					
					msg=handler.obtainMessage(DistrictsGettingHandler.DISTRICT_REGIONS_GOT, districtRegionsResult);
					handler.sendMessage(msg);
				}
				else
				{
					parseException(handler,new NullPointerException("获取行政区域列表失败：执行返回值无效"));
				}
			}
			catch(Exception ex)
			{
				msg=handler.obtainMessage(DistrictsGettingHandler.EXCEPTION, ex);
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Runs the request once. If isSuccess is false or CmdError equals the login_timeout string, it
	 * logs in with the stored credentials and repeats the request one time. A null reply or a
	 * second failure throws, with CmdError as the message where a failure result is returned.
	 */
	protected JSONObject executeWithConfirmLogon(List<NameValuePair> params) throws Exception
	{
		JSONObject result = mWebClient.executeForJsonWithGZip(params);

		if (result == null)
			throw new Exception("执行返回值无效");

		boolean isSuccess = result.getBoolean("isSuccess");
		String cmdError = result.getString("CmdError");
		
		if (!isSuccess|| (cmdError != null && cmdError.equals(mContext.getString(R.string.login_timeout))))
		{
			List<NameValuePair> authorityParams = mConstantTool.getAuthorityParams(
					mContext, mSettings.getLoginName(),	mSettings.getLoginPwd());
			result = mWebClient.executeForJsonWithGZip(authorityParams);
			if (result == null)
				throw new Exception("重登录返回值无效");

			isSuccess = result.getBoolean("isSuccess");
			cmdError = result.getString("CmdError");
			if (!isSuccess
					|| (cmdError != null && cmdError
							.equals(mContext.getString(R.string.login_timeout))))
				throw new Exception(cmdError);
			else
			{
				result = mWebClient.executeForJsonWithGZip(params);
				if (result == null)
					throw new Exception("执行返回值无效");

				isSuccess = result.getBoolean("isSuccess");
				cmdError = result.getString("CmdError");
				if (!isSuccess
						|| (cmdError != null && cmdError
								.equals(mContext.getString(R.string.login_timeout))))
					throw new Exception(cmdError);
			}
		}
		return result;
	}
}
