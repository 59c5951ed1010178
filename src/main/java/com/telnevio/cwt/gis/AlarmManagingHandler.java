/*
 * Turns Message objects into typed callbacks for region alarm work. handleMessage switches on
 * msg.what, one of the eleven constants below, checks and casts msg.obj, and calls the matching
 * on... method, which does nothing unless a subclass overrides it. A null message, a missing or
 * wrongly typed payload, and an exception thrown inside any payload-carrying callback other than
 * onException all become a call to onException. Values of what outside 0 to 10 are ignored, since
 * the switch has no default branch.
 */
package com.telnevio.cwt.gis;

import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Map;

/**
 * 报警区域管理返回值处理器
 */
public class AlarmManagingHandler extends Handler
{
	/**
	 * 异常
	 */
	public static final int EXCEPTION = 0;
	/**
	 * 自定义区域列表已获取
	 */
	public static final int CUSTOM_REGIONS_GOT = 1;
	/**
	 * 自定义区域已预设
	 */
	public static final int CUSTOM_REGION_ADDED = 2;
	/**
	 * 自定义预设区域已删除
	 */
	public static final int CUSTOM_REGION_DELETED = 3;
	/**
	 * 自定义区域报警设置命令已下发
	 */
	public static final int CUSTOM_REGION_SET = 4;
	/**
	 * 自定义区域报警设置状态已获取
	 */
	public static final int CUSTOM_REGION_SET_STATUS_GOT = 5;
	/**
	 * 自定义区域报警取消命令已下发
	 */
	public static final int CUSTOM_REGION_CANCELLED = 6;
	/**
	 * 自定义区域报警取消状态已获取
	 */
	public static final int CUSTOM_REGION_CANCELLED_STATUS_GOT = 7;
	/**
	 * 行政区域报警已设置
	 */
	public static final int DISTRICT_REGION_SET = 8;
	/**
	 * 行政区域报警已取消
	 */
	public static final int DISTRICT_REGION_CANCELLED = 9;
	/**
	 * 车辆报警区域已获取
	 */
	public static final int ALARM_REGIONS_GOT = 10;
	
	/**
	 * The unchecked casts to List<CustomRegion> and Map<String, Object> do not check element
	 * types, so a list of other objects passes the cast and fails only when the callback reads an
	 * element, which the surrounding try still catches.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		
		// A null message has no what to switch on, so it is reported as a NullPointerException.
		if(msg == null)
		{
			onException(new NullPointerException("Message无效"));
			return;
		}
		
		Map<String, Object> statusResult;
		
		switch(msg.what)
		{
			case EXCEPTION:
				// Any obj that is not an Exception, null included, is replaced by an
				// IllegalArgumentException, so onException never gets null from this branch.
				if(msg.obj != null && msg.obj instanceof Exception)
				{
					onException((Exception)msg.obj);
				}
				else
				{
					onException(new IllegalArgumentException("异常信息无效"));
				}
				break;
			case CUSTOM_REGIONS_GOT:
				if(msg.obj == null)
				{
					onException(new NullPointerException("自定义区域列表无效"));
				}
				else
				{
					// The try also covers the callback itself, so an exception thrown by a
					// subclass's onCustomRegionsGot reaches onException; the same holds for each
					// try below.
					try
					{
						onCustomRegionsGot((List<CustomRegion>)msg.obj);
					}
					catch(Exception ex)
					{
						onException(ex);
					}
				}
				break;
			case CUSTOM_REGION_ADDED:
				if(msg.obj == null)
				{
					onException(new NullPointerException("预设的自定义区域无效"));
				}
				else
				{
					try
					{
						onCustomRegionAdded((CustomRegion)msg.obj);
					}
					catch(Exception ex)
					{
						onException(ex);
					}
				}
				break;
			case CUSTOM_REGION_DELETED:
				if(msg.obj == null)
				{
					onException(new NullPointerException("删除的自定义区域无效"));
				}
				else
				{
					try
					{
						onCustomRegionDeleted((CustomRegion)msg.obj);
					}
					catch(Exception ex)
					{
						onException(ex);
					}
				}
				break;
			case CUSTOM_REGION_SET:
				if(msg.obj == null)
				{
					onException(new NullPointerException("自定义区域报警设置OrderID无效"));
				}
				else
				{
					try
					{
						// The Integer is unboxed into the int parameter; an obj of another type
						// throws ClassCastException, which the catch routes to onException.
						onCustomRegionSet((Integer)msg.obj);
					}
					catch(Exception ex)
					{
						onException(ex);
					}
				}
				break;
			case CUSTOM_REGION_SET_STATUS_GOT:
				if(msg.obj == null)
				{
					onException(new NullPointerException("自定义区域报警设置状态无效"));
				}
				else
				{
					try
					{
						// The map must hold Boolean values under "IsOver" and "IsCallBack"; a
						// missing key yields null, and unboxing it into the boolean parameter
						// throws NullPointerException, caught below. For example a map holding
						// only IsOver=true ends in onException, not in the callback.
						statusResult = (Map<String, Object>)msg.obj;
						onCustomRegionSetStatusGot((Boolean)statusResult.get("IsOver"), (Boolean)statusResult.get("IsCallBack"));
					}
					catch(Exception ex)
					{
						onException(ex);
					}
				}
				break;
			case CUSTOM_REGION_CANCELLED:
				if(msg.obj == null)
				{
					onException(new NullPointerException("自定义区域报警取消OrderID无效"));
				}
				else
				{
					try
					{
						onCustomRegionCancelled((Integer)msg.obj);
					}
					catch(Exception ex)
					{
						onException(ex);
					}
				}
				break;
			case CUSTOM_REGION_CANCELLED_STATUS_GOT:
				if(msg.obj == null)
				{
					onException(new NullPointerException("自定义区域报警取消状态无效"));
				}
				else
				{
					try
					{
						statusResult = (Map<String, Object>)msg.obj;
						onCustomRegionCancelledStatusGot((Boolean)statusResult.get("IsOver"), (Boolean)statusResult.get("IsCallBack"));
					}
					catch(Exception ex)
					{
						onException(ex);
					}
				}
				break;
			// District results carry no payload, so obj is neither checked nor read, and these two
			// callbacks run outside any try.
			case DISTRICT_REGION_SET:
				onDistrictRegionSet();
				break;
			case DISTRICT_REGION_CANCELLED:
				onDistrictRegionCancelled();
				break;
			case ALARM_REGIONS_GOT:
				if(msg.obj == null)
				{
					onException(new NullPointerException("车辆报警区域无效"));
				}
				else
				{
					try
					{
						// Read under four keys. The two region entries may be null, but a missing
						// type entry makes the unboxing into int throw, so the -1 for an unset
						// type has to be put in the map, not left out.
						Map<String, Object> alarmRegionsResult = (Map<String, Object>)msg.obj;
						CustomRegion alarmCustomRegion = (CustomRegion)alarmRegionsResult.get("AlarmCustomRegion");
						int alarmCustomRegionType = (Integer)alarmRegionsResult.get("AlarmCustomRegionType");
						Place alarmDistrictRegion = (Place)alarmRegionsResult.get("AlarmDistrictRegion");
						int alarmDistrictRegionType = (Integer)alarmRegionsResult.get("AlarmDistrictRegionType");
						
						onAlarmRegionsGot(alarmCustomRegion, alarmCustomRegionType, alarmDistrictRegion, alarmDistrictRegionType);
					}
					catch(Exception ex)
					{
						onException(ex);
					}
				}
				break;
		}
	}
	
	/**
	 * 报警区域管理过程中出现异常的时候被调用
	 * @param e 异常
	 */
	protected void onException(Exception e)
	{
		
	}
	
	/**
	 * 获取到自定义区域列表的时候被调用
	 * @param customRegions 自定义区域列表，可能为空列表
	 */
	protected void onCustomRegionsGot(List<CustomRegion> customRegions)
	{
		
	}
	
	/**
	 * 自定义区域预设成功的时候被调用
	 * @param region 预设的自定义区域
	 */
	protected void onCustomRegionAdded(CustomRegion region)
	{
		
	}
	
	/**
	 * 自定义预设区域删除成功的时候被调用
	 * @param region 删除的自定义区域
	 */
	protected void onCustomRegionDeleted(CustomRegion region)
	{
		
	}
	
	/**
	 * 自定义区域报警设置命令下发成功的时候被调用
	 * @param orderId 命令序号
	 */
	protected void onCustomRegionSet(int orderId)
	{
		
	}
	
	/**
	 * 获取到自定义区域报警设置命令状态的时候被调用
	 * @param isOver 命令是否已下发
	 * @param isCallBack 终端是否已响应
	 */
	protected void onCustomRegionSetStatusGot(boolean isOver, boolean isCallBack)
	{
		
	}
	
	/**
	 * 自定义区域报警取消命令下发成功的时候被调用
	 * @param orderId 命令序号
	 */
	protected void onCustomRegionCancelled(int orderId)
	{
		
	}
	
	/**
	 * 获取到自定义区域报警取消命令状态的时候被调用
	 * @param isOver 命令是否已下发
	 * @param isCallBack 终端是否已响应
	 */
	protected void onCustomRegionCancelledStatusGot(boolean isOver, boolean isCallBack)
	{
		
	}
	
	/**
	 * 行政区域报警设置成功的时候被调用
	 */
	protected void onDistrictRegionSet()
	{
		
	}
	
	/**
	 * 行政区域报警取消成功的时候被调用
	 */
	protected void onDistrictRegionCancelled()
	{
		
	}
	
	/**
	 * 获取到车辆报警区域的时候被调用
	 * @param alarmCustomRegion 报警自定义区域，未设置时为null
	 * @param alarmCustomRegionType 报警自定义区域类型，未设置时为-1
	 * @param alarmDistrictRegion 报警行政区域，未设置时为null
	 * @param alarmDistrictRegionType 报警行政区域类型，未设置时为-1
	 */
	protected void onAlarmRegionsGot(CustomRegion alarmCustomRegion, int alarmCustomRegionType, Place alarmDistrictRegion, int alarmDistrictRegionType)
	{
		
	}
}
