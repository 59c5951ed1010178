/*
 * Sends alarm-region commands for a user's vehicles to a web service and reports each outcome
 * asynchronously to a callback handler. Each public method queues its handler and packs its
 * arguments into a map, which it passes with an action code to request. onRunning later removes
 * the oldest queued handler, unpacks the map for that action and calls the matching parse method.
 * Each parse method builds form parameters through ConstantTool and calls executeWithConfirmLogon,
 * which re-logs in and retries once on failure. It then posts either a result or an EXCEPTION
 * Message to the handler. The handler queue, settings, tool and client are all created in
 * onInitializing, and requests made before then are dropped.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.telnevio.cwt.tools.ConstantTool;
import com.starnetgps.gis.android.asynchrony.LoopHandler;
import com.starnetgps.gis.android.asynchrony.Looping;
import com.starnetgps.gis.android.web.WebClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.android.maps.GeoPoint;

/**
 * The action codes and operation types are final int fields set from literals, so Java treats them
 * as constant variables. That lets them serve as case labels in onRunning even though they are not
 * static. Each action code ties one public request method to one switch case and one parse method.
 */
public class AlarmManaging extends Looping
{
	//	==============================================================
	//	消息类型定义
	//	==============================================================
	
	/**
	 * 自定义区域列表获取
	 */
	public final int CUSTOM_REGIONS_GETTING = 0;
	
	/**
	 * 自定义区域预设
	 */
	public final int CUSTOM_REGION_ADDING = 1;
	
	/**
	 * 自定义预设区域删除
	 */
	public final int CUSTOM_REGION_DELETING = 2;
	
	/**
	 * 自定义区域报警设置
	 */
	public final int CUSTOM_REGION_SETTING = 3;
	
	/**
	 * 自定义区域报警设置状态获取
	 */
	public final int CUSTOM_REGION_SET_STATUS_GETTING = 4;
	
	/**
	 * 自定义区域报警取消
	 */
	public final int CUSTOM_REGION_CANCELLING = 5;
	
	/**
	 * 自定义区域报警取消状态获取
	 */
	public final int CUSTOM_REGION_CANCELLED_STATUS_GETTING = 6;
	
	/**
	 * 行政区域报警设置
	 */
	public final int DISTRICT_REGION_SETTING = 7;
	
	/**
	 * 行政区域报警取消
	 */
	public final int DISTRICT_REGION_CANCELLING = 8;
	
	/**
	 * 获取报警区域状态
	 */
	public final int ALARM_REGIONS_GETTING = 9;
	
	/**
	 * 预设操作
	 */
	protected final int OPT_TYPE_SET = 0;
	
	/**
	 * 取消操作
	 */
	protected final int OPT_TYPE_CANCELLED = 1;
	
	//	==============================================================
	//	变量定义
	//	==============================================================
	
	/**
	 * 上下文
	 */
	protected Context mContext = null;
	
	/**
	 * 运行设置
	 */
	protected GPSClientSettings mSettings = null;
	
	/**
	 * 异步回调句柄队列
	 */
	protected Vector<AlarmManagingHandler> mHandlers = null;
	
	/**
	 * 常量工具类实例
	 */
	protected ConstantTool mConstantTool = null;
	
	/**
	 * 网络通信实例
	 */
	protected WebClient mWebClient = null;
	
	//	==============================================================
	//	函数定义
	//	==============================================================
	
	/**
	 * 构造函数
	 * @param context 		上下文
	 * @param loopHandler	循环事件句柄
	 */
	public AlarmManaging(Context context, LoopHandler loopHandler)
	{
		// The Looping base must be constructed first; the context check follows, and a null
		// context aborts construction with NullPointerException.
		super(loopHandler);
		
		if(context == null)
		{
			throw new NullPointerException("Context无效");
		}
		// The context is kept for onInitializing, which uses it for settings and the service URL,
		// and for reading the login-timeout string resource in executeWithConfirmLogon.
		mContext = context;
	}
	
	/**
	 * 获取自定义报警区域列表
	 * @param userId 用户ID
	 * @param imei IMEI号
	 * @param version 版本号
	 * @param osType 操作系统类型
	 * @param handler 异步回调句柄
	 */
	public void getCustomRegions(String userId, String imei, String version, int osType, AlarmManagingHandler handler)
	{
		// mHandlers stays null until onInitializing runs, so a call made before then is dropped
		// silently: nothing is queued and the handler never gets a message. The same guard opens
		// every public request method below.
		if(mHandlers != null)
		{
			// The handler is queued before the request is issued, and onRunning takes handlers
			// from the front of this queue. Each reply therefore reaches the handler queued with
			// it only while requests are processed in the order they were made. A null handler is
			// still queued, which keeps that pairing aligned, and its request is later consumed
			// with no reply.
			mHandlers.add(handler);
    		
			// Arguments travel to onRunning in a map whose keys must match the ones read in the
			// CUSTOM_REGIONS_GETTING case; osType is autoboxed to Integer here and unboxed there.
			Map<String, Object> customRegionsGettingInfo = new HashMap<String, Object>();
			customRegionsGettingInfo.put("UserID", userId);
    		customRegionsGettingInfo.put("IMEI", imei);
    		customRegionsGettingInfo.put("Version", version);
    		customRegionsGettingInfo.put("OsType", osType);
    		
    		// The same action code that goes to request selects the branch of the switch in
    		// onRunning.
    		request(CUSTOM_REGIONS_GETTING, customRegionsGettingInfo);
		}
	}
	
	/**
	 * 预设自定义报警区域
	 * @param userId 用户ID
	 * @param customRegion 自定义报警区域
	 * @param imei IMEI号
	 * @param version 版本号
	 * @param osType 操作系统类型
	 * @param handler 异步回调句柄
	 */
	public void addCustomRegion(String userId, CustomRegion customRegion, String imei, String version, int osType, AlarmManagingHandler handler)
	{
		if(mHandlers != null)
		{
			mHandlers.add(handler);
    		
			Map<String, Object> customRegionAddingInfo = new HashMap<String, Object>();
			customRegionAddingInfo.put("UserID", userId);
    		// Stored under "CustomRegion", the key the ADDING case reads back. The alarm set and
    		// cancel methods use "Region" instead, so keys cannot be swapped between branches.
    		customRegionAddingInfo.put("CustomRegion", customRegion);
    		customRegionAddingInfo.put("IMEI", imei);
    		customRegionAddingInfo.put("Version", version);
    		customRegionAddingInfo.put("OsType", osType);
    		
    		request(CUSTOM_REGION_ADDING, customRegionAddingInfo);
		}
	}
	
	/**
	 * 删除自定义预设报警区域
	 * @param userId 用户ID
	 * @param customRegion 自定义报警区域
	 * @param imei IMEI号
	 * @param version 版本号
	 * @param handler 异步回调句柄
	 */
	public void deleteCustomRegion(String userId, CustomRegion customRegion, String imei, String version, AlarmManagingHandler handler)
	{
		if(mHandlers != null)
		{
			mHandlers.add(handler);
    		
			// No OsType is packed for deleting, and the DELETING case reads none.
			Map<String, Object> customRegionDeletingInfo = new HashMap<String, Object>();
			customRegionDeletingInfo.put("UserID", userId);
    		customRegionDeletingInfo.put("CustomRegion", customRegion);
    		customRegionDeletingInfo.put("IMEI", imei);
    		customRegionDeletingInfo.put("Version", version);
    		
    		request(CUSTOM_REGION_DELETING, customRegionDeletingInfo);
		}
	}
	
	/**
	 * 设置制定的车辆的工作区域
	 * @param userId 用户ID
	 * @param carId 车辆ID
	 * @param region 自定义报警区域
	 * @param regionType 报警类型
	 * @param imei IMEI号
	 * @param version 版本号
	 * @param osType 操作系统类型
	 * @param carPwd 车辆通讯密码
	 * @param handler 异步回调句柄
	 */
	public void setCustomRegion(String userId, String carId, CustomRegion region, int regionType, 
			String imei, String version, int osType, String carPwd, AlarmManagingHandler handler)
	{
		if(mHandlers != null)
		{
			mHandlers.add(handler);
    		
			Map<String, Object> customRegionSettingInfo = new HashMap<String, Object>();
			customRegionSettingInfo.put("UserID", userId);
			customRegionSettingInfo.put("CarID", carId);
    		customRegionSettingInfo.put("Region", region);
    		customRegionSettingInfo.put("RegionType", regionType);
    		customRegionSettingInfo.put("IMEI", imei);
    		customRegionSettingInfo.put("Version", version);
    		customRegionSettingInfo.put("OsType", osType);
    		// The password goes under "CarPassword" here but under "CarPwd" in cancelCustomRegion.
    		// Each case in onRunning reads the key its own method writes, so a key renamed in only
    		// one place arrives as null.
    		customRegionSettingInfo.put("CarPassword", carPwd);
    		
    		request(CUSTOM_REGION_SETTING, customRegionSettingInfo);
		}
	}
	
	/**
	 * 获取自定义区域报警设置状态
	 * @param userId 用户ID
	 * @param carId 车辆ID
	 * @param orderId 命令序号
	 * @param region 自定义报警区域
	 * @param regionType 报警类型
	 * @param imei IMEI号
	 * @param version 版本号
	 * @param osType 操作系统类型
	 * @param handler 异步回调句柄
	 */
	public void getCustomRegionSetStatus(String userId, String carId, int orderId, CustomRegion region, int regionType,
			String imei, String version, int osType, AlarmManagingHandler handler)
	{
		if(mHandlers != null)
		{
			mHandlers.add(handler);
    		
			Map<String, Object> customRegionSetStatusGettingInfo = new HashMap<String, Object>();
			customRegionSetStatusGettingInfo.put("UserID", userId);
			customRegionSetStatusGettingInfo.put("CarID", carId);
    		// The int orderId is boxed into the map and unboxed again by the matching case in
    		// onRunning.
    		customRegionSetStatusGettingInfo.put("OrderId", orderId);
    		customRegionSetStatusGettingInfo.put("Region", region);
    		customRegionSetStatusGettingInfo.put("RegionType", regionType);
    		customRegionSetStatusGettingInfo.put("IMEI", imei);
    		customRegionSetStatusGettingInfo.put("Version", version);
    		customRegionSetStatusGettingInfo.put("OsType", osType);
    		
    		request(CUSTOM_REGION_SET_STATUS_GETTING, customRegionSetStatusGettingInfo);
		}
	}
	
	/**
	 * 取消制定的车辆的工作区域
	 * @param userId 用户ID
	 * @param carId 车辆ID
	 * @param region 自定义报警区域
	 * @param regionType 报警类型
	 * @param imei IMEI号
	 * @param version 版本号
	 * @param osType 操作系统类型
	 * @param carPwd 车辆通讯密码
	 * @param handler 异步回调句柄
	 */
	public void cancelCustomRegion(String userId, String carId, CustomRegion region, int regionType,
			String imei, String version, int osType, String carPwd, AlarmManagingHandler handler)
	{
		if(mHandlers != null)
		{
			mHandlers.add(handler);
    		
			Map<String, Object> customRegionCancellingInfo = new HashMap<String, Object>();
			customRegionCancellingInfo.put("UserID", userId);
    		customRegionCancellingInfo.put("CarID", carId);
    		// Stored as "CarPwd", which is the key the CUSTOM_REGION_CANCELLING case reads.
    		customRegionCancellingInfo.put("CarPwd", carPwd);
    		customRegionCancellingInfo.put("Region", region);
    		customRegionCancellingInfo.put("RegionType", regionType);
    		customRegionCancellingInfo.put("IMEI", imei);
    		customRegionCancellingInfo.put("Version", version);
    		customRegionCancellingInfo.put("OsType", osType);
    		
    		request(CUSTOM_REGION_CANCELLING, customRegionCancellingInfo);
		}
	}
	
	/**
	 * 获取自定义区域取消状态
	 * @param userId 用户ID
	 * @param carId 车辆ID
	 * @param orderId 命令序号
	 * @param region 自定义报警区域
	 * @param regionType 报警类型
	 * @param imei IMEI号
	 * @param version 版本号
	 * @param osType 操作系统类型
	 * @param handler 异步回调句柄
	 */
	public void getCustomRegionCancelledStatus(String userId, String carId, int orderId, CustomRegion region, int regionType,
			String imei, String version, int osType, AlarmManagingHandler handler)
	{
		if(mHandlers != null)
		{
			mHandlers.add(handler);
    		
			Map<String, Object> customRegionCancelledStatusGettingInfo = new HashMap<String, Object>();
			customRegionCancelledStatusGettingInfo.put("UserID", userId);
			customRegionCancelledStatusGettingInfo.put("CarID", carId);
    		customRegionCancelledStatusGettingInfo.put("OrderId", orderId);
    		customRegionCancelledStatusGettingInfo.put("Region", region);
    		customRegionCancelledStatusGettingInfo.put("RegionType", regionType);
    		customRegionCancelledStatusGettingInfo.put("IMEI", imei);
    		customRegionCancelledStatusGettingInfo.put("Version", version);
    		customRegionCancelledStatusGettingInfo.put("OsType", osType);
    		
    		request(CUSTOM_REGION_CANCELLED_STATUS_GETTING, customRegionCancelledStatusGettingInfo);
		}
	}
	
	/**
	 * 设置指定的车辆的行政区域
	 * @param userId 用户ID
	 * @param carId 车辆ID
	 * @param region 行政区域
	 * @param regionType 报警类型
	 * @param imei IMEI号
	 * @param version 版本号
	 * @param osType 操作系统类型
	 * @param carPassword 车辆通讯密码
	 * @param handler 异步回调句柄
	 */
	public void setDistrictRegion(String userId, String carId, Place region, int regionType, 
			String imei, String version, int osType, String carPassword, AlarmManagingHandler handler)
	{
		if(mHandlers != null)
		{
			mHandlers.add(handler);
    		
			Map<String, Object> districtRegionSettingInfo = new HashMap<String, Object>();
			districtRegionSettingInfo.put("UserID", userId);
			districtRegionSettingInfo.put("CarID", carId);
    		// Here "Region" holds a Place, not a CustomRegion. The DISTRICT_REGION_SETTING case
    		// casts it back to Place, so the same key carries different types depending on the
    		// action.
    		districtRegionSettingInfo.put("Region", region);
    		districtRegionSettingInfo.put("RegionType", regionType);
    		districtRegionSettingInfo.put("IMEI", imei);
    		districtRegionSettingInfo.put("Version", version);
    		districtRegionSettingInfo.put("OsType", osType);
    		districtRegionSettingInfo.put("CarPassword", carPassword);
    		
    		request(DISTRICT_REGION_SETTING, districtRegionSettingInfo);
		}
	}
	
	/**
	 * 取消指定的车辆的行政区域
	 * @param userId 用户ID
	 * @param carId 车辆ID
	 * @param imei IMEI号
	 * @param version 版本号
	 * @param osType 操作系统类型
	 * @param carPassword 车辆通讯密码
	 * @param handler 异步回调句柄
	 */
	public void cancelDistrictRegion(String userId, String carId, String imei, String version, 
			int osType, String carPassword, AlarmManagingHandler handler)
	{
		if(mHandlers != null)
		{
			mHandlers.add(handler);
    		
			// No region is packed: cancelling a district alarm sends only user, car, device and
			// password data.
			Map<String, Object> districtRegionCancellingInfo = new HashMap<String, Object>();
			districtRegionCancellingInfo.put("UserID", userId);
			districtRegionCancellingInfo.put("CarID", carId);
    		districtRegionCancellingInfo.put("IMEI", imei);
    		districtRegionCancellingInfo.put("Version", version);
    		districtRegionCancellingInfo.put("OsType", osType);
    		districtRegionCancellingInfo.put("CarPassword", carPassword);
    		
    		request(DISTRICT_REGION_CANCELLING, districtRegionCancellingInfo);
		}
	}
	
	/**
	 * 获取车辆的报警区域
	 * @param userId 用户ID
	 * @param carId 车辆ID
	 * @param imei IMEI号
	 * @param version 版本号
	 * @param handler 异步回调句柄
	 */
	public void getAlarmRegions(String userId, String carId, String imei, String version, AlarmManagingHandler handler)
	{
		if(mHandlers != null)
		{
			mHandlers.add(handler);
    		
			// This query carries no OsType; the ALARM_REGIONS_GETTING case reads only the four
			// keys placed here.
			Map<String, Object> alarmRegionsGettingInfo = new HashMap<String, Object>();
			alarmRegionsGettingInfo.put("UserID", userId);
			alarmRegionsGettingInfo.put("CarID", carId);
    		alarmRegionsGettingInfo.put("IMEI", imei);
    		alarmRegionsGettingInfo.put("Version", version);
    		
    		request(ALARM_REGIONS_GETTING, alarmRegionsGettingInfo);
		}
	}
	
	//	==============================================================
	//	继承函数区
	//	==============================================================

	@Override
	protected void onInitializing()
	{
		// The base initialisation runs before any field here is built.
		super.onInitializing();
		
		// Every collaborator is created here rather than in the constructor. Until this runs,
		// mHandlers, mConstantTool and mWebClient are null, and the only guard against that is the
		// mHandlers check in the public methods.
		mSettings = new GPSClientSettings(mContext);
		mHandlers = new Vector<AlarmManagingHandler>();
		mConstantTool = new ConstantTool();
		// The service URL is resolved when initialisation runs, so a URL changed later takes
		// effect only if this runs again.
		String serviceUrl = mConstantTool.getServiceUrl(mContext);
		// Every server call below, including re-logins, goes through this one client bound to that
		// URL.
		mWebClient = new WebClient(serviceUrl, 10000, 10000);
	}

	@Override
	protected void onRunning(int action, Object obj)
	{
		// Java switch cases share one scope, so these locals are declared once and reused. Each
		// case assigns every local it passes on before using it.
		Map<String, Object> customRegionsGettingInfo;
		String userId;
		String imei;
		String version;
		int osType;
		
		Map<String, Object> customRegionAddingInfo;
		CustomRegion customRegion;
		
		Map<String, Object> customRegionDeletingInfo;
		
		Map<String, Object> customRegionSettingInfo;
		String carId;
		CustomRegion region;
		int regionType;
		String carPassword;
		
		Map<String, Object> customRegionSetStatusGettingInfo;
		int orderId;
		
		Map<String, Object> customRegionCancellingInfo;
		String carPwd;
		
		Map<String, Object> customRegionCancelledStatusGettingInfo;
		
		Map<String, Object> districtRegionSettingInfo;
		Place district;
		
		Map<String, Object> districtRegionCancellingInfo;
		
		Map<String, Object> alarmRegionsGettingInfo;
		
		// With an empty or not yet created queue nothing happens, and the request is dropped
		// without any callback.
		if(mHandlers != null && mHandlers.size() > 0)
		{
			// The oldest handler is removed whatever the action, which pairs it with this request
			// under the first-in, first-out order of the public methods. It is removed even when
			// it is null or the action has no case, and then no message is sent.
			AlarmManagingHandler handler = mHandlers.remove(0);
			if(handler != null)
			{
				// Only the ten action codes have cases; any other value leaves the switch without
				// a reply.
				switch(action)
				{
				case CUSTOM_REGIONS_GETTING:
					// A null payload is reported as EXCEPTION through parseException instead of
					// being dereferenced.
					if(obj == null)
					{
						parseException(handler, new NullPointerException("获取自定义报警区域列表参数无效"));
						break;
					}
					
					try
					{
						// The unchecked cast throws ClassCastException if obj is not a Map, and
						// unboxing a missing OsType throws NullPointerException. The catch turns
						// either into an EXCEPTION message on the same handler.
						customRegionsGettingInfo = (Map<String, Object>)obj;
						userId = (String)customRegionsGettingInfo.get("UserID");
						imei = (String)customRegionsGettingInfo.get("IMEI");
			    		version = (String)customRegionsGettingInfo.get("Version");
			    		osType = (Integer)customRegionsGettingInfo.get("OsType");
			    		
			    		parseCustomRegionsGetting(handler, userId, imei, version, osType);
					}
					catch(Exception e)
					{
						parseException(handler, e);
					}
					break;
				case CUSTOM_REGION_ADDING:
					if(obj == null)
					{
						parseException(handler, new NullPointerException("预设自定义报警区域参数无效"));
						break;
					}
					
					try
					{
						customRegionAddingInfo = (Map<String, Object>)obj;
						userId = (String)customRegionAddingInfo.get("UserID");
						customRegion = (CustomRegion)customRegionAddingInfo.get("CustomRegion");
			    		imei = (String)customRegionAddingInfo.get("IMEI");
			    		version = (String)customRegionAddingInfo.get("Version");
			    		osType = (Integer)customRegionAddingInfo.get("OsType");
			    		
			    		parseCustomRegionAdding(handler, userId, customRegion, imei, version, osType);
					}
					catch(Exception e)
					{
						parseException(handler, e);
					}
					
					break;
				case CUSTOM_REGION_DELETING:
					if(obj == null)
					{
						parseException(handler, new NullPointerException("删除自定义报警区域参数无效"));
						break;
					}
					
					try
					{
						customRegionDeletingInfo = (Map<String, Object>)obj;
						userId = (String)customRegionDeletingInfo.get("UserID");
						customRegion = (CustomRegion)customRegionDeletingInfo.get("CustomRegion");
			    		imei = (String)customRegionDeletingInfo.get("IMEI");
			    		version = (String)customRegionDeletingInfo.get("Version");
			    		
			    		// parseCustomRegionDeleting takes the handler as its last argument, unlike
			    		// parseCustomRegionAdding above.
			    		parseCustomRegionDeleting(userId, customRegion, imei, version, handler);
					}
					catch(Exception e)
					{
						parseException(handler, e);
					}
					
					break;
				case CUSTOM_REGION_SETTING:
					if(obj == null)
					{
						parseException(handler, new NullPointerException("设置自定义报警区域参数无效"));
						break;
					}
					
					try
					{
						customRegionSettingInfo = (Map<String, Object>)obj;
						userId = (String)customRegionSettingInfo.get("UserID");
						carId = (String)customRegionSettingInfo.get("CarID");
			    		// region is read as a CustomRegion; a Place stored under "Region" would
			    		// fail this cast and be reported as EXCEPTION.
			    		region = (CustomRegion)customRegionSettingInfo.get("Region");
			    		regionType = (Integer)customRegionSettingInfo.get("RegionType");
			    		imei = (String)customRegionSettingInfo.get("IMEI");
			    		version = (String)customRegionSettingInfo.get("Version");
			    		osType = (Integer)customRegionSettingInfo.get("OsType");
			    		carPassword = (String)customRegionSettingInfo.get("CarPassword");
			    		
			    		parseCustomRegionSetting(handler, userId, carId, region, regionType, imei, version, osType, carPassword);
					}
					catch(Exception e)
					{
						parseException(handler, e);
					}
					
					break;
				case CUSTOM_REGION_SET_STATUS_GETTING:
					if(obj == null)
					{
						parseException(handler, new NullPointerException("获取自定义报警区域设置状态参数无效"));
						break;
					}
					
					try
					{
						customRegionSetStatusGettingInfo = (Map<String, Object>)obj;
						userId = (String)customRegionSetStatusGettingInfo.get("UserID");
						carId = (String)customRegionSetStatusGettingInfo.get("CarID");
			    		orderId = (Integer)customRegionSetStatusGettingInfo.get("OrderId");
			    		region = (CustomRegion)customRegionSetStatusGettingInfo.get("Region");
			    		regionType = (Integer)customRegionSetStatusGettingInfo.get("RegionType");
			    		imei = (String)customRegionSetStatusGettingInfo.get("IMEI");
			    		version = (String)customRegionSetStatusGettingInfo.get("Version");
			    		osType = (Integer)customRegionSetStatusGettingInfo.get("OsType");
			    		
			    		parseCustomRegionSetStatusGetting(handler, userId, carId, orderId, region, regionType, imei, version, osType);
					}
					catch(Exception e)
					{
						parseException(handler, e);
					}
					
					break;
				case CUSTOM_REGION_CANCELLING:
					if(obj == null)
					{
						parseException(handler, new NullPointerException("取消自定义报警区域参数无效"));
						break;
					}
					
					try
					{
						customRegionCancellingInfo = (Map<String, Object>)obj;
						userId = (String)customRegionCancellingInfo.get("UserID");
						carId = (String)customRegionCancellingInfo.get("CarID");
			    		carPwd = (String)customRegionCancellingInfo.get("CarPwd");
			    		region = (CustomRegion)customRegionCancellingInfo.get("Region");
			    		regionType = (Integer)customRegionCancellingInfo.get("RegionType");
			    		imei = (String)customRegionCancellingInfo.get("IMEI");
			    		version = (String)customRegionCancellingInfo.get("Version");
			    		osType = (Integer)customRegionCancellingInfo.get("OsType");
			    		
			    		// In this parse method carPwd comes before region, whereas
			    		// parseCustomRegionSetting takes the password last.
			    		parseCustomRegionCancelling(handler, userId, carId, carPwd, region, regionType, imei, version, osType);
					}
					catch(Exception e)
					{
						parseException(handler, e);
					}
					
					break;
				case CUSTOM_REGION_CANCELLED_STATUS_GETTING:
					if(obj == null)
					{
						parseException(handler, new NullPointerException("获取自定义报警区域取消状态参数无效"));
						break;
					}
					
					try
					{
						customRegionCancelledStatusGettingInfo = (Map<String, Object>)obj;
						userId = (String)customRegionCancelledStatusGettingInfo.get("UserID");
						carId = (String)customRegionCancelledStatusGettingInfo.get("CarID");
			    		orderId = (Integer)customRegionCancelledStatusGettingInfo.get("OrderId");
			    		region = (CustomRegion)customRegionCancelledStatusGettingInfo.get("Region");
			    		regionType = (Integer)customRegionCancelledStatusGettingInfo.get("RegionType");
			    		imei = (String)customRegionCancelledStatusGettingInfo.get("IMEI");
			    		version = (String)customRegionCancelledStatusGettingInfo.get("Version");
			    		osType = (Integer)customRegionCancelledStatusGettingInfo.get("OsType");
			    		
			    		parseCustomRegionCancelledStatusGetting(handler, userId, carId, orderId, region, regionType, imei, version, osType);
					}
					catch(Exception e)
					{
						parseException(handler, e);
					}
					
					break;
				case DISTRICT_REGION_SETTING:
					if(obj == null)
					{
						parseException(handler, new NullPointerException("设置行政报警区域参数无效"));
						break;
					}
					
					try
					{
						districtRegionSettingInfo = (Map<String, Object>)obj;
						userId = (String)districtRegionSettingInfo.get("UserID");
						carId = (String)districtRegionSettingInfo.get("CarID");
			    		// district is read as a Place; a CustomRegion under this key would fail
			    		// the cast and be reported as EXCEPTION.
			    		district = (Place)districtRegionSettingInfo.get("Region");
			    		regionType = (Integer)districtRegionSettingInfo.get("RegionType");
			    		imei = (String)districtRegionSettingInfo.get("IMEI");
			    		version = (String)districtRegionSettingInfo.get("Version");
			    		osType = (Integer)districtRegionSettingInfo.get("OsType");
			    		carPassword = (String)districtRegionSettingInfo.get("CarPassword");
			    		
			    		parseDistrictRegionSetting(handler, userId, carId, district, regionType, imei, version, osType, carPassword);
					}
					catch(Exception e)
					{
						parseException(handler, e);
					}
					
					break;
				case DISTRICT_REGION_CANCELLING:
					if(obj == null)
					{
						parseException(handler, new NullPointerException("取消行政报警区域参数无效"));
						break;
					}
					
					try
					{
						districtRegionCancellingInfo = (Map<String, Object>)obj;
						userId = (String)districtRegionCancellingInfo.get("UserID");
						carId = (String)districtRegionCancellingInfo.get("CarID");
			    		imei = (String)districtRegionCancellingInfo.get("IMEI");
			    		version = (String)districtRegionCancellingInfo.get("Version");
			    		osType = (Integer)districtRegionCancellingInfo.get("OsType");
			    		carPassword = (String)districtRegionCancellingInfo.get("CarPassword");
			    		
			    		parseDistrictRegionCancelling(handler, userId, carId, imei, version, osType, carPassword);
					}
					catch(Exception e)
					{
						parseException(handler, e);
					}
					
					break;
				case ALARM_REGIONS_GETTING:
					if(obj == null)
					{
						parseException(handler, new NullPointerException("获取报警区域参数无效"));
						break;
					}
					
					try
					{
						alarmRegionsGettingInfo = (Map<String, Object>)obj;
						userId = (String)alarmRegionsGettingInfo.get("UserID");
						carId = (String)alarmRegionsGettingInfo.get("CarID");
			    		imei = (String)alarmRegionsGettingInfo.get("IMEI");
			    		version = (String)alarmRegionsGettingInfo.get("Version");
			    		
			    		// The handler is passed last, as for parseCustomRegionDeleting.
			    		parseAlarmRegionsGetting(userId, carId, imei, version, handler);
					}
					catch(Exception e)
					{
						parseException(handler, e);
					}
					
					break;
				}
			}
		}
	}
	
	/**
	 * 执行获取自定义报警区域列表
	 * @param handler 异步回调句柄
	 * @param userId 用户ID
	 * @param imei IMEI号
	 * @param version 版本号
	 * @param osType 操作系统类型
	 */
	protected void parseCustomRegionsGetting(AlarmManagingHandler handler, String userId, String imei, String version, int osType)
	{
		// With a null handler the whole request is skipped, including the server call.
		if(handler != null)
		{
			Message msg;
			try
			{
				// executeWithConfirmLogon may send these parameters twice, with a re-login between
				// the two attempts.
				List<NameValuePair> params = mConstantTool.getCustomRegionListParams(userId, imei, version, osType);
				JSONObject result = executeWithConfirmLogon(params);
				
				if(result == null)
				{
					parseException(handler, new NullPointerException("获取自定义报警区域列表失败：执行返回值无效"));
				}
				else
				{
					List<CustomRegion> customRegions = new ArrayList<CustomRegion>();
					
					// getJSONArray throws JSONException when CustomRegions is absent or not an
					// array, and the outer catch reports that as EXCEPTION. An empty array yields
					// an empty list that is still delivered as CUSTOM_REGIONS_GOT.
					JSONArray customRegionJSONArray = result.getJSONArray("CustomRegions");
					if(customRegionJSONArray != null && customRegionJSONArray.length() > 0)
					{
						int count = customRegionJSONArray.length();
						for(int i = 0; i< count; i++)
						{
							// Each entry is parsed under its own try, so a malformed entry is
							// logged and skipped while the rest are still returned.
							try
							{
								JSONObject customRegionJSONObj = customRegionJSONArray.getJSONObject(i);
								if(customRegionJSONObj != null)
								{
									// RegionDot holds vertices as longitude and latitude separated
									// by a backslash, with '*' after or between vertices.
									String regionDot = customRegionJSONObj.getString("RegionDot");
									if(regionDot != null && regionDot.length() > 0)
									{
										// The regex \* matches a literal asterisk. String.split
										// drops trailing empty strings, so
										// "116.1\39.9*116.2\39.9*116.2\40.0*" gives three pieces,
										// not four.
										String[] regionCoordStrs = regionDot.split("\\*");
										// Fewer than three pieces cannot form a polygon, so such
										// an entry is skipped without a log line.
										if(regionCoordStrs != null && regionCoordStrs.length >= 3)
										{
											List<GeoPoint> regionPoints = new ArrayList<GeoPoint>();
											for(String regionCoordStr: regionCoordStrs)
											{
												if(regionCoordStr != null && regionCoordStr.length() > 0)
												{
													// The regex \\ matches one backslash, so
													// "116.1\39.9" splits into "116.1" and "39.9". A
													// piece with no backslash is ignored, and fields
													// after the second are ignored too.
													String[] regionXYStrs = regionCoordStr.split("\\\\");
													if(regionXYStrs != null && regionXYStrs.length >= 2)
													{
														// Bad number text throws NumberFormatException. That
														// abandons the whole entry through the per-entry
														// catch rather than skipping just this vertex.
														double longitude = Double.parseDouble(regionXYStrs[0]);
														double latitude = Double.parseDouble(regionXYStrs[1]);
														// GeoPoint takes latitude first, the reverse of the
														// order in the string.
														regionPoints.add(new GeoPoint(latitude, longitude));
													}
												}
											}
											// The count is checked again because unusable pieces
											// were skipped. For example, "1\2*3\4*5" has three
											// pieces but only two points, so that entry is
											// dropped.
											if(regionPoints.size() >= 3)
											{
												GeoPoint[] regionPointArray = new GeoPoint[regionPoints.size()];
												regionPointArray = regionPoints.toArray(regionPointArray);
												// getString throws if RegionName is missing, which
												// discards this entry even though its points parsed.
												String regionName = customRegionJSONObj.getString("RegionName");
												CustomRegion customRegion = new CustomRegion(regionPointArray, regionName);
												customRegions.add(customRegion);
											}
										}
									}
								}
							}
							catch(Exception e)
							{
								Log.e("AlarmManaging", "获取自定义区域列表失败：" + e.getMessage());
							}
						}
					}
					// The list can be shorter than the array, and it is sent even if every entry
					// failed.
					msg = handler.obtainMessage(AlarmManagingHandler.CUSTOM_REGIONS_GOT, customRegions);
					handler.sendMessage(msg);
				}
			}
			catch(Exception e)
			{
				// Failures from building parameters, from the server call or from re-login all end
				// here as an EXCEPTION message.
				msg = handler.obtainMessage(AlarmManagingHandler.EXCEPTION, e);
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 执行预设自定义报警区域
	 * @param handler 异步回调句柄
	 * @param userId 用户ID
	 * @param customRegion 自定义报警区域
	 * @param imei IMEI号
	 * @param version 版本号
	 * @param osType 操作系统类型
	 */
	protected void parseCustomRegionAdding(AlarmManagingHandler handler, String userId, CustomRegion customRegion, String imei, String version, int osType)
	{
		if(handler != null)
		{
			Message msg;
			try
			{
				String regionStr = "";
				// A null customRegion throws NullPointerException here, which the catch reports as
				// EXCEPTION.
				GeoPoint[] regionNodes = customRegion.getWayData();
				if(regionNodes != null && regionNodes.length > 0)
				{
					// 最后一个节点与首节点重合，不发送
					int noClosedCount = regionNodes.length - 1;
					// The loop drops the closing vertex. With nodes A, B, C, A the bound is 3, so
					// only A, B and C are sent; a single-node array gives 0 and an empty string.
					for(int i = 0; i < noClosedCount; i++)
					{
						GeoPoint regionNode = regionNodes[i];
						// Locale.US forces '.' as the decimal mark, matching what
						// parseCustomRegionsGetting parses. %f prints six decimals, so longitude
						// 116.1 and latitude 39.9 become "116.100000\39.900000*", and the "\\" in
						// the literal emits one backslash.
						regionStr += String.format(Locale.US, "%f\\%f*", regionNode.getLongitude(), regionNode.getLatitude());
					}
				}
				
				// Only the encoded vertices and the name are sent; deleting and alarm setting
				// later pass getName() alone.
				List<NameValuePair> params = mConstantTool.getSetCustomRegionParams(userId, regionStr, customRegion.getName(), imei, version, osType);
				JSONObject result = executeWithConfirmLogon(params);
				
				if(result == null)
				{
					parseException(handler, new NullPointerException("添加自定义报警区域失败：执行返回值无效"));
				}
				else
				{
					// The success message carries the caller's region object back, not anything
					// read from the response.
					msg = handler.obtainMessage(AlarmManagingHandler.CUSTOM_REGION_ADDED, customRegion);
					handler.sendMessage(msg);
				}
			}
			catch(Exception e)
			{
				msg = handler.obtainMessage(AlarmManagingHandler.EXCEPTION, e);
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 执行删除自定义预设报警区域
	 * @param userId 用户ID
	 * @param customRegion 自定义报警区域
	 * @param imei IMEI号
	 * @param version 版本号
	 * @param handler 异步回调句柄
	 */
	protected void parseCustomRegionDeleting(String userId, CustomRegion customRegion, String imei, String version, AlarmManagingHandler handler)
	{
		if(handler != null)
		{
			Message msg;
			try
			{
				// Deleting sends only the region name; a null region throws here and reaches the
				// handler as EXCEPTION.
				List<NameValuePair> params = mConstantTool.getDeleteCustomRegionParams(userId, customRegion.getName(), imei, version);
				JSONObject result = executeWithConfirmLogon(params);
				
				if(result == null)
				{
					parseException(handler, new NullPointerException("删除自定义报警区域失败：执行返回值无效"));
				}
				else
				{
					msg = handler.obtainMessage(AlarmManagingHandler.CUSTOM_REGION_DELETED, customRegion);
					handler.sendMessage(msg);
				}
			}
			catch(Exception e)
			{
				msg = handler.obtainMessage(AlarmManagingHandler.EXCEPTION, e);
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 执行设置自定义报警区域
	 * @param handler 异步回调句柄
	 * @param userId 用户ID
	 * @param carId 车辆ID
	 * @param region 自定义报警区域
	 * @param regionType 报警类型
	 * @param imei IMEI号
	 * @param version 版本号
	 * @param osType 操作系统类型
	 * @param carPwd 车辆通讯密码
	 */
	protected void parseCustomRegionSetting(AlarmManagingHandler handler, String userId, String carId, CustomRegion region,
			int regionType, String imei, String version, int osType, String carPwd)
	{
		// Unlike the add, delete and cancel paths, a null region here returns without sending any
		// message, so the caller gets no reply.
		if(handler != null && region != null)
		{
			Message msg;
			try
			{
				// The region is passed to the server by name only; its vertices are not sent.
				List<NameValuePair> params = mConstantTool.getSetCustomRegionAlarmParams(userId, carId, carPwd, region.getName(), regionType, imei, version, osType);
				JSONObject result = executeWithConfirmLogon(params);
				
				if(result == null)
				{
					parseException(handler, new NullPointerException("设置自定义报警区域失败：执行返回值无效"));
				}
				else
				{
					// getInt throws JSONException if OrderId is missing or not numeric, which
					// turns a successful reply into an EXCEPTION message. Otherwise the order id
					// reaches the handler boxed as Integer.
					msg = handler.obtainMessage(AlarmManagingHandler.CUSTOM_REGION_SET, Integer.valueOf(result.getInt("OrderId")));
					handler.sendMessage(msg);
				}
			}
			catch(Exception e)
			{
				msg = handler.obtainMessage(AlarmManagingHandler.EXCEPTION, e);
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 执行获取自定义区域报警设置状态
	 * @param handler 异步回调句柄
	 * @param userId 用户ID
	 * @param carId 车辆ID
	 * @param orderId 命令序号
	 * @param region 自定义报警区域
	 * @param regionType 报警类型
	 * @param imei IMEI号
	 * @param version 版本号
	 * @param osType 操作系统类型
	 */
	protected void parseCustomRegionSetStatusGetting(AlarmManagingHandler handler, String userId, String carId, int orderId,
			CustomRegion region, int regionType, String imei, String version, int osType)
	{
		if(handler != null && region != null)
		{
			Message msg;
			try
			{
				// The same status builder serves both queries. OPT_TYPE_SET, 0, is passed here,
				// and the cancelled-status query passes OPT_TYPE_CANCELLED, 1.
				List<NameValuePair> params = mConstantTool.getCheckCmdStatusParams(userId, carId, orderId, OPT_TYPE_SET, region.getName(), regionType, imei, version, osType);
				JSONObject result = executeWithConfirmLogon(params);
				
				if(result == null)
				{
					parseException(handler, new NullPointerException("查询自定义区域报警设置命令下发状态失败：执行返回值无效"));
				}
				else
				{
					// Both flags must be present in the reply; getBoolean throws otherwise, and
					// the handler gets EXCEPTION instead of a status map.
					boolean isOver = result.getBoolean("IsOver");
					boolean isCallBack = result.getBoolean("IsCallBack");
					
					// The handler receives a map with Boolean values under IsOver and IsCallBack,
					// the same names as the server fields.
					Map<String, Object> customRegionSettingStatusResult = new HashMap<String, Object>();
					customRegionSettingStatusResult.put("IsOver", isOver);
					customRegionSettingStatusResult.put("IsCallBack", isCallBack);
					
					msg = handler.obtainMessage(AlarmManagingHandler.CUSTOM_REGION_SET_STATUS_GOT, customRegionSettingStatusResult);
					handler.sendMessage(msg);
				}
			}
			catch(Exception e)
			{
				msg = handler.obtainMessage(AlarmManagingHandler.EXCEPTION, e);
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 执行取消自定义区域报警
	 * @param handler 异步回调句柄
	 * @param userId 用户ID
	 * @param carId 车辆ID
	 * @param carPwd 车辆通讯密码
	 * @param region 自定义报警区域
	 * @param regionType 报警类型
	 * @param imei IMEI号
	 * @param version 版本号
	 * @param osType 操作系统类型
	 */
	protected void parseCustomRegionCancelling(AlarmManagingHandler handler, String userId, String carId, String carPwd, 
			CustomRegion region, int regionType, String imei, String version, int osType)
	{
		// Only the handler is checked here. A null region throws NullPointerException at getName
		// and is reported as EXCEPTION, whereas parseCustomRegionSetting sends nothing in that
		// case.
		if(handler != null)
		{
			Message msg;
			try
			{
				List<NameValuePair> params = mConstantTool.getCancelCustomRegionAlarmParams(userId, carId, carPwd, region.getName(), regionType, imei, version, osType);
				JSONObject result = executeWithConfirmLogon(params);
				
				if(result == null)
				{
					parseException(handler, new NullPointerException("取消自定义报警区域失败：执行返回值无效"));
				}
				else
				{
					// As with setting, a missing or non-numeric OrderId becomes an EXCEPTION
					// message rather than CUSTOM_REGION_CANCELLED.
					msg = handler.obtainMessage(AlarmManagingHandler.CUSTOM_REGION_CANCELLED, Integer.valueOf(result.getInt("OrderId")));
					handler.sendMessage(msg);
				}
			}
			catch(Exception e)
			{
				msg = handler.obtainMessage(AlarmManagingHandler.EXCEPTION, e);
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 执行获取自定义区域取消状态
	 * @param handler 异步回调句柄
	 * @param userId 用户ID
	 * @param carId 车辆ID
	 * @param orderId 命令序号
	 * @param region 自定义报警区域
	 * @param regionType 报警类型
	 * @param imei IMEI号
	 * @param version 版本号
	 * @param osType 操作系统类型
	 */
	protected void parseCustomRegionCancelledStatusGetting(AlarmManagingHandler handler, String userId, String carId, int orderId, 
			CustomRegion region, int regionType, String imei, String version, int osType)
	{
		if(handler != null && region != null)
		{
			Message msg;
			try
			{
				// OPT_TYPE_CANCELLED, 1, is what separates this query from the set-status query,
				// which otherwise builds identical parameters.
				List<NameValuePair> params = mConstantTool.getCheckCmdStatusParams(userId, carId, orderId, OPT_TYPE_CANCELLED, region.getName(), regionType, imei, version, osType);
				JSONObject result = executeWithConfirmLogon(params);
				
				if(result == null)
				{
					parseException(handler, new NullPointerException("查询自定义区域报警取消命令下发状态失败：执行返回值无效"));
				}
				else
				{
					boolean isOver = result.getBoolean("IsOver");
					boolean isCallBack = result.getBoolean("IsCallBack");
					
					Map<String, Object> customRegionCancelledStatusResult = new HashMap<String, Object>();
					customRegionCancelledStatusResult.put("IsOver", isOver);
					customRegionCancelledStatusResult.put("IsCallBack", isCallBack);
					
					// The payload has the same two keys as the set-status reply; only the message
					// code differs.
					msg = handler.obtainMessage(AlarmManagingHandler.CUSTOM_REGION_CANCELLED_STATUS_GOT, customRegionCancelledStatusResult);
					handler.sendMessage(msg);
				}
			}
			catch(Exception e)
			{
				msg = handler.obtainMessage(AlarmManagingHandler.EXCEPTION, e);
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 执行设置行政区域报警
	 * @param handler 异步回调句柄
	 * @param userId 用户ID
	 * @param carId 车辆ID
	 * @param region 行政区域
	 * @param regionType 报警类型
	 * @param imei IMEI号
	 * @param version 版本号
	 * @param osType 操作系统类型
	 * @param carPassword 车辆通讯密码
	 */
	protected void parseDistrictRegionSetting(AlarmManagingHandler handler, String userId, String carId, 
			Place region, int regionType, String imei, String version, int osType, String carPassword)
	{
		if(handler != null && region != null)
		{
			Message msg;
			try
			{
				// District alarms send both the code and the name of the Place, whereas
				// custom-region alarms send only a name.
				List<NameValuePair> params = mConstantTool.getSetCityRegionAlarmParams(userId, carId, carPassword,
					region.getCode(), region.getName(), regionType, imei, version, osType);
				JSONObject result = executeWithConfirmLogon(params);
				
				if(result == null)
				{
					parseException(handler, new NullPointerException("设置行政报警区域失败：执行返回值无效"));
				}
				else
				{
					// DISTRICT_REGION_SET carries no payload; beyond passing the success checks,
					// nothing from the response is used.
					msg = handler.obtainMessage(AlarmManagingHandler.DISTRICT_REGION_SET, null);
					handler.sendMessage(msg);
				}
			}
			catch(Exception e)
			{
				msg = handler.obtainMessage(AlarmManagingHandler.EXCEPTION, e);
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 执行取消行政区域报警
	 * @param handler 异步回调句柄
	 * @param userId 用户ID
	 * @param carId 车辆ID
	 * @param imei IMEI号
	 * @param version 版本号
	 * @param osType 操作系统类型
	 * @param carPassword 车辆通讯密码
	 */
	protected void parseDistrictRegionCancelling(AlarmManagingHandler handler, String userId, String carId, String imei, String version, 
			int osType, String carPassword)
	{
		if(handler != null)
		{
			Message msg;
			try
			{
				// This builder takes the car password last and no region at all.
				List<NameValuePair> params = mConstantTool.getCancelCityRegionAlarmParams(userId, carId, imei, version, osType, carPassword);
				JSONObject result = executeWithConfirmLogon(params);
				
				if(result == null)
				{
					parseException(handler, new NullPointerException("取消行政报警区域失败：执行返回值无效"));
				}
				else
				{
					// DISTRICT_REGION_CANCELLED also carries no payload.
					msg = handler.obtainMessage(AlarmManagingHandler.DISTRICT_REGION_CANCELLED, null);
					handler.sendMessage(msg);
				}
			}
			catch(Exception e)
			{
				msg = handler.obtainMessage(AlarmManagingHandler.EXCEPTION, e);
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 执行获取报警区域参数
	 * @param userId 用户ID
	 * @param carId 车辆ID
	 * @param imei IMEI号
	 * @param version 版本号
	 * @param handler 异步回调句柄
	 */
	protected void parseAlarmRegionsGetting(String userId, String carId, String imei, String version, AlarmManagingHandler handler)
	{
		if(handler != null)
		{
			Message msg;
			try
			{
				List<NameValuePair> params = mConstantTool.getCheckCarAlarmStatusParams(userId, carId, imei, version);
				JSONObject result = executeWithConfirmLogon(params);
				
				if(result == null)
				{
					parseException(handler, new NullPointerException("查询车辆区域报警设置状态失败：执行返回值无效"));
				}
				else
				{
					// Null and -1 mark an absent alarm, so the handler can tell an unset
					// custom-region alarm from a set one.
					CustomRegion alarmCustomRegion = null;
					int alarmCustomRegionType = -1;
					boolean hasAlarmCustomRegion = result.getBoolean("HasCustomRegionAlarm");
					if(hasAlarmCustomRegion)
					{
						// Only the name comes from this response, so the CustomRegion is built
						// empty and given just that name, with no vertices.
						String alarmCustomRegionName = result.getString("CustomRegionAlarmName");
						alarmCustomRegion = new CustomRegion();
						alarmCustomRegion.setName(alarmCustomRegionName);
						alarmCustomRegionType = result.getInt("CustomRegionAlarmType");
					}
					
					Place alarmDistrictRegion = null;
					int alarmDistrictRegionType = -1;
					// The district flag is read independently of the custom one, so both, either
					// or neither alarm may be reported.
					boolean hasAlarmCityRegion = result.getBoolean("HasCityRegionAlarm");
					if(hasAlarmCityRegion)
					{
						String alarmCityRegionName = result.getString("CityRegionAlarmName");
						alarmDistrictRegion = new Place();
						// The Place gets only its name; no district code is read from the
						// response.
						alarmDistrictRegion.setName(alarmCityRegionName);
						alarmDistrictRegionType = result.getInt("CityRegionAlarmType");
					}
					
					// The handler receives four keys. The region entries may be null, and the type
					// entries are -1 when the matching alarm is absent.
					Map<String, Object> alarmRegionsResult = new HashMap<String, Object>();
					alarmRegionsResult.put("AlarmCustomRegion", alarmCustomRegion);
					alarmRegionsResult.put("AlarmCustomRegionType", alarmCustomRegionType);
					alarmRegionsResult.put("AlarmDistrictRegion", alarmDistrictRegion);
					alarmRegionsResult.put("AlarmDistrictRegionType", alarmDistrictRegionType);
					msg = handler.obtainMessage(AlarmManagingHandler.ALARM_REGIONS_GOT, alarmRegionsResult);
					handler.sendMessage(msg);
				}
			}
			catch(Exception e)
			{
				msg = handler.obtainMessage(AlarmManagingHandler.EXCEPTION, e);
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 异常处理
	 * @param handler 异步回调句柄
	 * @param e 异常
	 */
	protected void parseException(AlarmManagingHandler handler, Exception e)
	{
		// With a null handler the exception is dropped silently.
		if(handler != null)
		{
			Message msg = handler.obtainMessage(AlarmManagingHandler.EXCEPTION, e);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 执行并确认登录状态
	 * @param params 执行参数
	 * @return JSONObject 正确返回下列值：【isSuccess：true表示成功；false表示失败】
     */
	protected JSONObject executeWithConfirmLogon(List<NameValuePair> params) throws  Exception
	{
		// Every server call in this class goes through this method; a null first reply throws at
		// once.
		JSONObject result = mWebClient.executeForJsonWithGZip(params);
    	if(result == null)
    	{
    		throw new Exception("执行返回值无效");
    	}
    	
    	// getBoolean and getString throw JSONException when isSuccess or CmdError is absent, so
    	// every reply, failures included, must carry both keys.
    	boolean isSuccess = result.getBoolean("isSuccess");
    	String cmdError = result.getString("CmdError");
    	// Any failed reply triggers one re-login and one retry, not only a login timeout;
    	// isSuccess false alone is enough. The timeout test needs CmdError to equal the string
    	// resource exactly.
    	if(isSuccess == false || (cmdError != null && cmdError.equals(mContext.getString(R.string.login_timeout))))    // 用户登录超时
    	{
    		// 重新登录
    		List<NameValuePair> authorityParams = mConstantTool.getAuthorityParams(mContext, mSettings.getLoginName(), mSettings.getLoginPwd());
    		// Re-login uses the login name and password stored in GPSClientSettings. Its reply
    		// replaces result, so the first failure's details are not kept.
    		result = mWebClient.executeForJsonWithGZip(authorityParams);
        	if(result == null)
        	{
        		throw new Exception("重登录返回值无效");
        	}
        	
        	isSuccess = result.getBoolean("isSuccess");
        	cmdError = result.getString("CmdError");
        	// If re-login fails, its CmdError becomes the exception message and the original
        	// request is not sent again.
        	if(isSuccess == false || (cmdError != null && cmdError.equals(mContext.getString(R.string.login_timeout))))
        	{
        		throw new Exception(cmdError);
        	}
        	else
        	{
        		// 重新执行
        		result = mWebClient.executeForJsonWithGZip(params);
            	// The original parameters are sent once more, and this is the last attempt: at
            	// most three requests are made per call.
            	if(result == null)
            	{
            		throw new Exception("执行返回值无效");
            	}
            	
            	isSuccess = result.getBoolean("isSuccess");
            	cmdError = result.getString("CmdError");
            	// A second failure is thrown with its CmdError rather than retried.
            	if(isSuccess == false || (cmdError != null && cmdError.equals(mContext.getString(R.string.login_timeout))))
            	{
            		throw new Exception(cmdError);
            	}
        	}
    	}
    	
    	// result is never null here, because every null reply threw earlier.
    	return result;
	}
}
