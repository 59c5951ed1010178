/*
 * Sends vibration-sensitivity, vibration-alarm-rule and battery-check commands for a terminal to a
 * web service, and returns each outcome to the caller as a message on a TerminalManagerHandler.
 * Each public method appends its handler to the shared mHandlers queue and posts an action code
 * plus a parameter map through request from the Looping base. onRunning later takes the oldest
 * handler, unpacks the map and calls the matching private routine. That routine builds request
 * pairs with ConstantTool, calls executeWithConfirmLogon, and posts either a typed result or an
 * EXCEPTION message. Handlers are paired with actions only by position, so each posted action must
 * reach onRunning exactly once and in posting order.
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
 * 终端读取、设置管理器
 */
public class TerminalManager extends Looping {
	/**
	 * Action codes for the sensitivity flow: query the current value, send a new value (the reply
	 * carries an order id), then poll the outcome with that order id. They are the action values
	 * given to request and switched on in onRunning; the handler's own message codes are separate.
	 */
	public static final int VIBRATE_SENSITIVITY_QUERY = 101;						//灵敏度查询指令
	public static final int VIBRATE_SENSITIVITY_SEND = 102;							//灵敏度设置指令下发
	public static final int VIBRATE_SENSITIVITY_SEND_RESULT = 103;					//灵敏度设置结果获取
	
	/**
	 * Alarm-rule action codes follow the same query, send, poll-result pattern as the sensitivity
	 * group.
	 */
	public static final int VIBRATE_RULES_QUERY = 111;								//报警规则查询指令
	public static final int VIBRATE_RULES_SEND = 112;								//报警规则设置指令下发
	public static final int VIBRATE_RULES_SEND_RESULT = 113;						//报警规则设置结果获取
	
	/**
	 * The battery flow has only two steps: send the check, which yields an order id, then poll the
	 * result with it.
	 */
	public static final int BATTERY_CHECK_SEND = 120;								//电量查询指令下发
	public static final int BATTERY_CHECK_SEND_RESULT = 121;						//电量查询结果查询
	
	protected Context mContext = null;												//操作上下文
	protected GPSClientSettings mSettings = null;									//客户端配置
	/**
	 * FIFO of handlers waiting for results. Each public call appends one and each onRunning call
	 * removes the head, so the n-th posted action is answered on the n-th handler. Vector's
	 * methods are synchronized, so appends from callers and removals in onRunning do not
	 * interleave inside the list.
	 */
	protected Vector<TerminalManagerHandler> mHandlers = null;						//结果处理器
	protected ConstantTool mConstantTool = null;									//常量工具类
	protected WebClient mWebClient = null;											//Web客户端

	/**
	 * 构造器
	 * @param context			操作上下文
	 * @param loopHandler		循环处理器
	 */
	public TerminalManager(Context context, LoopHandler loopHandler) {
		super(loopHandler);
		if (context == null) {
			throw new NullPointerException("Context无效");
		}
		mContext = context;
	}
	
	@Override
	protected void onInitializing() {
		// Fields are created here, not in the constructor. Until this runs, mHandlers is null and
		// every public method returns without posting anything or ever messaging its handler.
		super.onInitializing();
		// Settings supply the stored login name and password that executeWithConfirmLogon uses
		// when it logs in again.
		mSettings = new GPSClientSettings(mContext);
		mHandlers = new Vector<TerminalManagerHandler>();
		mConstantTool = new ConstantTool();
		String url = mConstantTool.getServiceUrl(mContext);
		// Both timeout arguments are 10 * 1000 = 10000.
		mWebClient = new WebClient(url, 10 * 1000, 10 * 1000);
	}

	/**
	 * 振动灵敏度查询指令
	 * @param userID			用户ID
	 * @param carID				车辆ID
	 * @param imei				设备IMEI号
	 * @param version			本地指令播发版本号
	 * @param handler			执行后的处理器
	 */
	public void getTerminalDefVibl(String userID, String carID, String imei, String version, TerminalManagerHandler handler) {
		// The handler is queued before request is called, so it is already in the queue when
		// onRunning looks for it.
		if (mHandlers != null) {
			mHandlers.add(handler);
			Map<String, Object>params = new HashMap<String, Object>();
			params.put("UserID", userID);
			params.put("CarID", carID);
			params.put("IMEI", imei);
			params.put("Version", version);
			// The map keys must match the ones onRunning reads back exactly, including the
			// spelling "OrderId" in the result-polling methods.
			request(VIBRATE_SENSITIVITY_QUERY, params);
		}
	}
	
	/**
	 * 终端振动灵敏度设置指令下发
	 * @param userID			用户ID
	 * @param carID				车辆ID
	 * @param imei				设备IMEI号
	 * @param version			本地指令播发版本号
	 * @param param				参数
	 */
	public void setTerminalVibl(String userID, String carID, String imei, String version, String param, TerminalManagerHandler handler) {
		if (mHandlers != null) {
			mHandlers.add(handler);
			Map<String, Object>params = new HashMap<String, Object>();
			params.put("UserID", userID);
			params.put("CarID", carID);
			params.put("IMEI", imei);
			params.put("Version", version);
			// Param travels as a String and is passed to Integer.valueOf only in
			// parseVibrateSensitivitySend. A non-numeric value such as "abc" therefore reaches the
			// handler as an EXCEPTION message and is not rejected here.
			params.put("Param", param);
			request(VIBRATE_SENSITIVITY_SEND, params);
		}
	}
	
	/**
	 * 查询终端振动灵敏度设置结果
	 * @param userID			用户ID
	 * @param carID				车辆ID
	 * @param imei				设备IMEI号
	 * @param version			本地指令播发版本号
	 * @param orderID			指令ID
	 */
	public void getTerminalVibl(String userID, String carID, String imei, String version, String orderID, TerminalManagerHandler handler) {
		if (mHandlers != null) {
			mHandlers.add(handler);
			Map<String, Object>params = new HashMap<String, Object>();
			params.put("UserID", userID);
			params.put("CarID", carID);
			params.put("IMEI", imei);
			params.put("Version", version);
			// orderID is the value delivered with VIBRATE_SENSITIVITY_SET after an earlier
			// setTerminalVibl call. It is passed on as a String.
			params.put("OrderId", orderID);
			request(VIBRATE_SENSITIVITY_SEND_RESULT, params);
		}
	}
	
	/**
	 * 振动报警规则查询指令
	 * @param userID			用户ID
	 * @param carID				车辆ID
	 * @param imei				设备IMEI号
	 * @param version			本地指令播发版本号
	 * @param handler			执行后的处理器
	 */
	public void getTerminalDefViblRule(String userID, String carID, String imei, String version, TerminalManagerHandler handler) {
		if (mHandlers != null) {
			mHandlers.add(handler);
			Map<String, Object>params = new HashMap<String, Object>();
			params.put("UserID", userID);
			params.put("CarID", carID);
			params.put("IMEI", imei);
			params.put("Version", version);
			request(VIBRATE_RULES_QUERY, params);
		}
	}
	
	/**
	 * 终端振动报警规则设置指令下发
	 * @param userID			用户ID
	 * @param carID				车辆ID
	 * @param imei				设备IMEI号
	 * @param version			本地指令播发版本号
	 * @param param				参数
	 */
	public void setTerminalViblRule(String userID, String carID, String imei, String version, String param, TerminalManagerHandler handler) {
		if (mHandlers != null) {
			mHandlers.add(handler);
			Map<String, Object>params = new HashMap<String, Object>();
			params.put("UserID", userID);
			params.put("CarID", carID);
			params.put("IMEI", imei);
			params.put("Version", version);
			// Like the sensitivity send, this value must parse as an integer later in
			// parseVibrateRulesSend.
			params.put("Param", param);
			request(VIBRATE_RULES_SEND, params);
		}
	}
	
	/**
	 * 查询终端振动报警规则设置结果
	 * @param userID			用户ID
	 * @param carID				车辆ID
	 * @param imei				设备IMEI号
	 * @param version			本地指令播发版本号
	 * @param orderID			指令ID
	 */
	public void getTerminalViblRule(String userID, String carID, String imei, String version, String orderID, TerminalManagerHandler handler) {
		if (mHandlers != null) {
			mHandlers.add(handler);
			Map<String, Object>params = new HashMap<String, Object>();
			params.put("UserID", userID);
			params.put("CarID", carID);
			params.put("IMEI", imei);
			params.put("Version", version);
			params.put("OrderId", orderID);
			request(VIBRATE_RULES_SEND_RESULT, params);
		}
	}
	
	/**
	 * 终端电量查询指令下发
	 * @param userID			用户ID
	 * @param carID				车辆ID
	 * @param imei				设备IMEI号
	 * @param version			本地指令播发版本号
	 */
	public void setBatteryChk(String userID, String carID, String imei, String version, TerminalManagerHandler handler) {
		if (mHandlers != null) {
			mHandlers.add(handler);
			Map<String, Object>params = new HashMap<String, Object>();
			params.put("UserID", userID);
			params.put("CarID", carID);
			params.put("IMEI", imei);
			params.put("Version", version);
			// No "Param" entry is put here, so onRunning reads null for that key in the
			// battery-send case.
			request(BATTERY_CHECK_SEND, params);
		}
	}
	
	/**
	 * 终端电量查询结果查询
	 * @param userID			用户ID
	 * @param carID				车辆ID
	 * @param imei				设备IMEI号
	 * @param version			本地指令播发版本号
	 * @param orderID			指令ID
	 */
	public void getBatteryChk(String userID, String carID, String imei, String version, String orderID, TerminalManagerHandler handler) {
		if (mHandlers != null) {
			mHandlers.add(handler);
			Map<String, Object>params = new HashMap<String, Object>();
			params.put("UserID", userID);
			params.put("CarID", carID);
			params.put("IMEI", imei);
			params.put("Version", version);
			params.put("OrderId", orderID);
			// orderID comes from the BATTERY_CHECK_GET message produced by setBatteryChk.
			request(BATTERY_CHECK_SEND_RESULT, params);
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected void onRunning(int action, Object params) {
		// If the queue is empty, the action is dropped and nobody is told.
		if (mHandlers != null && mHandlers.size() > 0) {
			// The head is removed before the action code is checked. An unrecognised action
			// reaching the default branch still uses up one handler, and that handler receives
			// nothing.
			TerminalManagerHandler handler = mHandlers.remove(0);
			// A null handler discards the action. The parse routines call handler.obtainMessage
			// directly in their catch blocks, so they cannot take null.
			if (handler != null) {
				switch(action) {
					case VIBRATE_SENSITIVITY_QUERY:
						// The public methods always pass a non-null map, so this branch is reached
						// only when request is called some other way with null.
						if (params == null) {
							parseException(handler, new NullPointerException("获取终端灵敏度值参数无效"));
						} else {
							// The unchecked casts hold because every public method stores String
							// values under these keys.
							Map<String, Object> map = (Map<String, Object>)params;
							String userID = (String)map.get("UserID");
							String carID = (String)map.get("CarID");
							String imei = (String)map.get("IMEI");
							String version = (String)map.get("Version");
							parseVibrateSensitivityQuery(handler, userID, carID, imei, version);
						}
						break;
					case VIBRATE_SENSITIVITY_SEND:
						if (params == null) {
							parseException(handler, new NullPointerException("设置终端灵敏度值参数无效"));
						} else {
							Map<String, Object> map = (Map<String, Object>)params;
							String userID = (String)map.get("UserID");
							String carID = (String)map.get("CarID");
							String imei = (String)map.get("IMEI");
							String version = (String)map.get("Version");
							String param = (String)map.get("Param");
							parseVibrateSensitivitySend(handler, userID, carID, imei, version, param);
						}
						break;
					case VIBRATE_SENSITIVITY_SEND_RESULT:
						if (params == null) {
							parseException(handler, new NullPointerException("查询终端灵敏度值设置结果参数无效"));
						} else {
							Map<String, Object> map = (Map<String, Object>)params;
							String userID = (String)map.get("UserID");
							String carID = (String)map.get("CarID");
							String imei = (String)map.get("IMEI");
							String version = (String)map.get("Version");
							String orderID = (String)map.get("OrderId");
							parseVibrateSensitivitySendResult(handler, userID, carID, imei, version, orderID);
						}
						break;
					case VIBRATE_RULES_QUERY:
						if(params == null) {
							parseException(handler, new NullPointerException("获取终端报警规则参数无效"));
						} else {
							Map<String, Object> map = (Map<String, Object>)params;
							String userID = (String)map.get("UserID");
							String carID = (String)map.get("CarID");
							String imei = (String)map.get("IMEI");
							String version = (String)map.get("Version");
							parseVibrateRulesQuery(handler, userID, carID, imei, version);
						}
						break;
					case VIBRATE_RULES_SEND:
						if(params == null) {
							parseException(handler, new NullPointerException("设置报警规则参数无效"));
						} else {
							Map<String, Object> map = (Map<String, Object>)params;
							String userID = (String)map.get("UserID");
							String carID = (String)map.get("CarID");
							String imei = (String)map.get("IMEI");
							String version = (String)map.get("Version");
							String param = (String)map.get("Param");
							parseVibrateRulesSend(handler, userID, carID, imei, version, param);
						}
						break;
					case VIBRATE_RULES_SEND_RESULT:
						if(params == null) {
							parseException(handler, new NullPointerException("查询终端灵敏度值设置结果参数无效"));
						} else {
							Map<String, Object> map = (Map<String, Object>)params;
							String userID = (String)map.get("UserID");
							String carID = (String)map.get("CarID");
							String imei = (String)map.get("IMEI");
							String version = (String)map.get("Version");
							String orderID = (String)map.get("OrderId");
							parseVibrateRulesSendResult(handler, userID, carID, imei, version, orderID);
						}
						break;
					case BATTERY_CHECK_SEND:
						if(params == null) {
							parseException(handler, new NullPointerException("电量查询指令参数无效"));
						} else {
							Map<String, Object> map = (Map<String, Object>)params;
							String userID = (String)map.get("UserID");
							String carID = (String)map.get("CarID");
							String imei = (String)map.get("IMEI");
							String version = (String)map.get("Version");
							String param = (String)map.get("Param");
							parseBatteryChkSend(handler, userID, carID, imei, version);
						}
						break;
					case BATTERY_CHECK_SEND_RESULT:
						if(params == null) {
							parseException(handler, new NullPointerException("电量结果查询参数无效"));
						} else {
							Map<String, Object> map = (Map<String, Object>)params;
							String userID = (String)map.get("UserID");
							String carID = (String)map.get("CarID");
							String imei = (String)map.get("IMEI");
							String version = (String)map.get("Version");
							String orderID = (String)map.get("OrderId");
							parseBatteryChkSendResult(handler, userID, carID, imei, version, orderID);
						}
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * 执行振动灵敏度查询指令下发
	 * @param handler			结果处理器
	 * @param userID			用户ID
	 * @param carID				车辆ID
	 * @param imei				设备IMEI号
	 * @param version			本地指令播发版本号
	 */
	private void parseVibrateSensitivityQuery(TerminalManagerHandler handler, String userID, String carID, String imei, String version) {
		Message msg = null;
		try {
			// Sensitivity query and rule query build the same request through
			// getTerminalConfigResultParams. They differ only in the reply field they read: Vibl
			// here, Vibchk in parseVibrateRulesQuery.
			List<NameValuePair> dataList = mConstantTool.getTerminalConfigResultParams(userID, carID, imei, version);
			JSONObject json = executeWithConfirmLogon(dataList);
			if (json == null) {
				parseException(handler, new NullPointerException("灵敏度值获取失败:执行返回值无效"));
			} else {
				// getInt throws if Vibl is missing or not numeric. The catch below turns that into
				// an EXCEPTION message.
				int vibl = json.getInt("Vibl");
				// The value is boxed as an Integer in msg.obj under the handler's
				// VIBRATE_SENSITIVITY_QUERY code.
				msg = handler.obtainMessage(TerminalManagerHandler.VIBRATE_SENSITIVITY_QUERY, Integer.valueOf(vibl));
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			msg = handler.obtainMessage(TerminalManagerHandler.EXCEPTION, e);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 执行终端振动灵敏度设置指令下发
	 * @param handler			结果处理器
	 * @param userID			用户ID
	 * @param carID				车辆ID
	 * @param imei				设备IMEI号
	 * @param version			本地指令播发版本号
	 * @param param				参数
	 */
	private void parseVibrateSensitivitySend(TerminalManagerHandler handler, String userID, String carID, String imei, String version, String param) {
		Message msg = null;
		try {
			// Integer.valueOf throws NumberFormatException for null or non-numeric text. For
			// example "3" becomes 3, while "" or "x" goes to the catch block.
			List<NameValuePair> dataList = mConstantTool.getSetViblParams(userID, carID, imei, version, Integer.valueOf(param));
			JSONObject json = executeWithConfirmLogon(dataList);
			if (json == null) {
				parseException(handler, new NullPointerException("灵敏度设置指令下发失败:执行返回值无效"));
			} else {
				// The server's OrderId is returned as an Integer. The caller passes it as a String
				// to getTerminalVibl to poll the outcome.
				int orderID = json.getInt("OrderId");
				msg = handler.obtainMessage(TerminalManagerHandler.VIBRATE_SENSITIVITY_SET, Integer.valueOf(orderID));
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			msg = handler.obtainMessage(TerminalManagerHandler.EXCEPTION, e);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 获取终端振动灵敏度设置结果
	 * @param handler			结果处理器
	 * @param userID			用户ID
	 * @param carID				车辆ID
	 * @param imei				设备IMEI号
	 * @param version			本地指令播发版本号
	 * @param orderID			指令ID
	 */
	private void parseVibrateSensitivitySendResult(TerminalManagerHandler handler, String userID, String carID, String imei, String version, String orderID) {
		Message msg = null;
		try {
			List<NameValuePair> dataList = mConstantTool.getReceiveSetViblParams(userID, carID, imei, version, orderID);
			JSONObject json = executeWithConfirmLogon(dataList);
			if (json == null) {
				parseException(handler, new NullPointerException("灵敏度设置结果获取失败:执行返回值无效"));
			} else {
				// All three reply fields are required; a missing one makes getBoolean or getString
				// throw into the catch. They are copied into a map under IsOver, IsCallBack and
				// ResultParam.
				boolean isOver = json.getBoolean("IsOver");
				boolean isCallBack = json.getBoolean("IsCallBack");
				String resultParam = json.getString("Result");
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("IsOver", isOver);
				result.put("IsCallBack", isCallBack);
				result.put("ResultParam", resultParam);
				msg = handler.obtainMessage(TerminalManagerHandler.VIBRATE_SENSITIVITY_SET_RESULT, result);
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			msg = handler.obtainMessage(TerminalManagerHandler.EXCEPTION, e);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 振动报警规则查询指令下发
	 * @param userID			用户ID
	 * @param carID				车辆ID
	 * @param imei				设备IMEI号
	 * @param version			本地指令播发版本号
	 * @param handler			执行后的处理器
	 */
	private void parseVibrateRulesQuery(TerminalManagerHandler handler, String userID, String carID, String imei, String version) {
		Message msg = null;
		try {
			List<NameValuePair> dataList = mConstantTool.getTerminalConfigResultParams(userID, carID, imei, version);
			JSONObject json = executeWithConfirmLogon(dataList);
			if (json == null) {
				parseException(handler, new NullPointerException("报警规则值获取失败:执行返回值无效"));
			} else {
				// The rule is delivered as a String, while the sensitivity query delivers an
				// Integer.
				String vibrateRule = json.getString("Vibchk");
				msg = handler.obtainMessage(TerminalManagerHandler.VIBRATE_RULES_QUERY, vibrateRule);
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			msg = handler.obtainMessage(TerminalManagerHandler.EXCEPTION, e);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 执行振动报警规则设置指令下发
	 * @param userID			用户ID
	 * @param carID				车辆ID
	 * @param imei				设备IMEI号
	 * @param version			本地指令播发版本号
	 * @param param				参数
	 */
	private void parseVibrateRulesSend(TerminalManagerHandler handler, String userID, String carID, String imei, String version, String param) {
		Message msg = null;
		try {
			// The rule parameter is parsed to an integer before sending, with the same
			// NumberFormatException behaviour as the sensitivity send.
			List<NameValuePair> dataList = mConstantTool.getSetVibchkParams(userID, carID, imei, version, Integer.valueOf(param));
			JSONObject json = executeWithConfirmLogon(dataList);
			if (json == null) {
				parseException(handler, new NullPointerException("报警规则设置指令下发失败:执行返回值无效"));
			} else {
				// The OrderId is later given to getTerminalViblRule to poll the rule-setting
				// outcome.
				int orderID = json.getInt("OrderId");
				msg = handler.obtainMessage(TerminalManagerHandler.VIBRATE_RULES_SET, Integer.valueOf(orderID));
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			msg = handler.obtainMessage(TerminalManagerHandler.EXCEPTION, e);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 获取终端报警规则设置结果
	 * @param userID			用户ID
	 * @param carID				车辆ID
	 * @param imei				设备IMEI号
	 * @param version			本地指令播发版本号
	 * @param orderID			指令ID
	 */
	private void parseVibrateRulesSendResult(TerminalManagerHandler handler, String userID, String carID, String imei, String version, String orderID) {
		Message msg = null;
		try {
			List<NameValuePair> dataList = mConstantTool.getReceiveSetVibchkParams(userID, carID, imei, version, orderID);
			JSONObject json = executeWithConfirmLogon(dataList);
			if (json == null) {
				parseException(handler, new NullPointerException("报警规则设置结果获取失败:执行返回值无效"));
			} else {
				boolean isOver = json.getBoolean("IsOver");
				boolean isCallBack = json.getBoolean("IsCallBack");
				String resultParam = json.getString("Result");
				// The map uses the same three keys as the sensitivity result map.
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("IsOver", isOver);
				result.put("IsCallBack", isCallBack);
				result.put("ResultParam", resultParam);
				msg = handler.obtainMessage(TerminalManagerHandler.VIBRATE_RULES_SET_RESULT, result);
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			msg = handler.obtainMessage(TerminalManagerHandler.EXCEPTION, e);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 执行电量查询指令下发
	 * @param userID			用户ID
	 * @param carID				车辆ID
	 * @param imei				设备IMEI号
	 * @param version			本地指令播发版本号
	 */
	private void parseBatteryChkSend(TerminalManagerHandler handler, String userID, String carID, String imei, String version) {
		Message msg = null;
		try {
			// Unlike the vibration flows, the battery send takes no value parameter; only identity
			// and version are sent.
			List<NameValuePair> dataList = mConstantTool.getSendCheckBatteryParams(userID, carID, imei, version);
			JSONObject json = executeWithConfirmLogon(dataList);
			if (json == null) {
				parseException(handler, new NullPointerException("电量查询指令下发失败:执行返回值无效"));
			} else {
				int orderID = json.getInt("OrderId");
				// The order id is posted under BATTERY_CHECK_GET, to be given to getBatteryChk for
				// the result.
				msg = handler.obtainMessage(TerminalManagerHandler.BATTERY_CHECK_GET, Integer.valueOf(orderID));
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			msg = handler.obtainMessage(TerminalManagerHandler.EXCEPTION, e);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 获取电量查询结果
	 * @param userID			用户ID
	 * @param carID				车辆ID
	 * @param imei				设备IMEI号
	 * @param version			本地指令播发版本号
	 * @param orderID			指令ID
	 */
	private void parseBatteryChkSendResult(TerminalManagerHandler handler, String userID, String carID, String imei, String version, String orderID) {
		Message msg = null;
		try {
			List<NameValuePair> dataList = mConstantTool.getReceiveCheckBatteryParams(userID, carID, imei, version, orderID);
			JSONObject json = executeWithConfirmLogon(dataList);
			if (json == null) {
				parseException(handler, new NullPointerException("电量查询结果获取失败:执行返回值无效"));
			} else {
				boolean isOver = json.getBoolean("IsOver");
				boolean isCallBack = json.getBoolean("IsCallBack");
				String result = json.getString("Result");
				// The third key here is "Result", not the "ResultParam" used by the two vibration
				// result maps. A reader must pick the key that matches the message code.
				Map<String, Object> resultMap = new HashMap<String, Object>();
				resultMap.put("IsOver", isOver);
				resultMap.put("IsCallBack", isCallBack);
				resultMap.put("Result", result);
				msg = handler.obtainMessage(TerminalManagerHandler.BATTERY_CHECK_GET_RESULT, resultMap);
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			msg = handler.obtainMessage(TerminalManagerHandler.EXCEPTION, e);
			handler.sendMessage(msg);
		}
	}

	/**
	 * 处理异常信息
	 * @param handler			结果处理器
	 * @param e					异常
	 */
	protected void parseException(TerminalManagerHandler handler, Exception e) {
		// A null handler is ignored rather than raising an error. The parse routines rely on
		// onRunning having already removed null handlers.
		if (handler != null) {
			Message msg = handler.obtainMessage(TerminalManagerHandler.EXCEPTION, e);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 执行命令 - 自动进入确认登陆
	 * @param dataList			数据参数
	 * @return					返回数据
	 * @throws Exception		操作异常
	 */
	protected JSONObject executeWithConfirmLogon(List<NameValuePair> dataList) throws Exception {
		// Runs a command, logs in again with the stored credentials if the server rejects it, and
		// retries the command once. The first reply is returned if it is accepted; otherwise the
		// retry's reply is returned. It throws instead of returning null.
		JSONObject result = mWebClient.executeForJsonWithGZip(dataList);
		if (result == null) {
			throw new Exception("执行返回值无效");
		} else {
			// Every reply must contain both isSuccess and CmdError. getBoolean and getString throw
			// JSONException when a key is missing, even on an otherwise successful reply.
			boolean isSuccess = result.getBoolean("isSuccess");
			String error = result.getString("CmdError");
			// A reply counts as rejected when isSuccess is false or CmdError equals the localized
			// login_timeout text. Any failure, not only a timeout, therefore triggers a login
			// attempt before the command is retried.
			if (!isSuccess || (error != null && error.equals(mContext.getString(R.string.login_timeout)))) {
				//处理登陆
				List<NameValuePair> authorityList = mConstantTool.getAuthorityParams(mContext, mSettings.getLoginName(), mSettings.getLoginPwd());
				// The login reply overwrites result, so the original command's reply is discarded
				// from here on.
				result = mWebClient.executeForJsonWithGZip(authorityList);
				if (result == null) {
					throw new Exception("重登录返回值无效");
				} else {
					isSuccess = result.getBoolean("isSuccess");
					error = result.getString("CmdError");
					// The login reply is judged by the same rule. A rejected login throws with the
					// server's CmdError text as the message, and the command is not retried.
					if (!isSuccess || (error != null && error.equals(mContext.getString(R.string.login_timeout)))) {
						throw new Exception(error);
					} else {
						//再次执行
						result = mWebClient.executeForJsonWithGZip(dataList);
						if (result == null) {
							throw new Exception("执行返回值无效");
						} else {
							isSuccess = result.getBoolean("isSuccess");
							error = result.getString("CmdError");
							if (!isSuccess || (error != null && error.equals(mContext.getString(R.string.login_timeout)))) {
								throw new Exception(error);
							}
						}
					}
				}
			}
		}
		return result;
	}
	
}
