/*
 * Builds request addresses and form parameter lists for a remote vehicle-tracking service, and
 * holds the integer codes that the rest of the app passes around as UI messages and request codes.
 * Requests come in two styles. Path-style URLs hang fixed segments off the JSON service root from
 * getServerAddress. Name/value lists carry the operation name under the key "method", the same
 * name getAuthorityUrl puts after "?method=" on the handler address. Each URL builder creates a
 * new GPSClientSettings and reads the server IP from it on every call, and many builders also read
 * the device id through getPhoneImei each time. No state is shared between calls apart from the
 * mutable static fields SHOW_ALERT and SELECTED_CAR_LIST.
 */
package com.telnevio.cwt.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.telnevio.cwt.gis.CarInfo;
import com.telnevio.cwt.gis.GPSClientSettings;
import com.starnetgps.gis.android.security.MD5;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The two instance fields are final constants, so instances carry no changing state and can be
 * created per request or reused freely. Every builder is non-static except getPhoneImei,
 * getPhoneNum and diffTime.
 */
public class ConstantTool {

	/**
	 * Integer codes like these are only compared by value wherever messages or results are
	 * handled. Changing a number here changes what every sender and receiver matches on, so both
	 * sides must stay in step.
	 */
	public static final int UI_REQUEST_WAIT = 12;
	public static final int UI_REQUEST_WAIT_END = 13;
	
	/**
	 * Used as the log tag by the Log.e calls in this class; diffTime writes the same literal
	 * directly.
	 */
	private static final String TAG = "ConstantTool";

	private static final String HOURS_24 = "24";
	private static final String HOURS_12 = "12";
	
	/**
	 * 请求车辆信息列表结束消息
	 */
	public static final int FINISH_CAR_LIST_MSG = 109;
	
	/**
	 * 设置当前登陆的账号的车辆数量
	 */
	public static final int SET_CAR_PRO_MSG = 107;
	
	/**
	 * 请求结束消息
	 */
	public static final int FINISH_PLAYING_TRACKS_MSG = 114;
	/**
	 * These two codes are paired with FINISH_PLAYING_TRACKS_MSG and SET_MAX_PROGRESS, which carry
	 * the documented meaning for track playback progress.
	 */
	public static final int REFRESH_PROGRESS_MSG = 112;
	public static final int SET_PROGRESS_MSG = 113;
	public static final int REFRESH_CAR_LIST = 117;
	
	public static final int NO_TRACKS = 119;
	/**
	 * 请求登录超时
	 */
	public static final int LOGIN_TIMEOUT = 105;
	public static final int TRACKS_DOWNLOADING_ERROR = 120;
	
	/**
	 * 轨迹的最大进度
	 */
	public static final int SET_MAX_PROGRESS = 121;
	
	/**
	 * 禁止播放轨迹 按钮
	 */
	public static final int DISABLE_BUTTONS = 126;
	/**
	 * 禁用所有的按钮
	 */
	public static final int DISABLE_ALL_BUTTONS = 127;
	/**
	 * 启用 播放轨迹 按钮
	 */
	public static final int ENABLE_BUTTONS = 125;
	public static final int ENABLE_BTN_NO_TRACKS = 123;
	
	public static final int SET_TRACK_INFO_URL = 128;
	
	public static final int DIFF_PROGRESS_OVER = 129;
	
	public static final int GET_CAR_POS_FAILED = 15;
	public static final int SHOW_NO_CAR_INFO = 17;
	
	public static final int ADD_TRACK = 21;
    public static final int CLEAR_TRACK = 23;
    public static final int SHOW_TRACK = 24;
    public static final int BEGIN_DOWN_CARS = 25;
    public static final int END_DOWN_CARS = 27;
    public static final int SET_CAR_AS_CENTER = 28;
    public static final int SHOW_CAR_POSITION = 29;
    public static final int BEGIN_DOWN_FLAGS = 31;
    public static final int END_DOWN_FLAGS = 33;
    public static final int SHOW_MAP_FLAGS = 35;
    public static final int CLEAR_AND_SHOW_BEGIN = 36;
    public static final int SHOW_END_TIME = 37;
    public static final int PAGE_COUNT = 100;
    public static final int PAGE_LARGE_COUNT = 500;
    
    
    public static final int DATE_SETTINGS_REQUEST = 211;
    public static final int SPEED_SETTING_REQUEST = 213;
    /**
     * Evaluated at compile time as 20 * 1024 * 1024 = 20,971,520, which fits well inside int
     * range.
     */
    public static final int CWJ_HEAP_SIZE = 20 * 1024 * 1024;
    public static final int AREA_ITEM_TYPE = 1;
    public static final int CAR_ITEM_TYPE = 2;
    
    
    public static final int BEGIN_DOWN_TRACK = 7;
    public static final int END_DOWN_TRACK = 9;
    public static final int BEGIN_GENERATE = 11;
    public static final int END_GENERATE = 13;
    
    
    /**
     * Four distinct values, 1 to 4, declared two per line; they form their own numbering apart
     * from the message codes above.
     */
    public static final int START_DATE = 1, START_TIME = 2;
    public static final int STOP_DATE = 3, STOP_TIME = 4;
    public static final int TRUE = 1;
    public static final int FALSE = 0;
	
	//地图类型 0-谷歌 1-百度
	public static final int GOOGLE_MAP = 0;
	/**
	 * These values are what the int mapId arguments of getCarCurPositionUrl, getTrackInfoUrl and
	 * getMapFlagUrl expect, and what getAllCarCurPosParams sends as "maptype".
	 */
	public static final int BAIDU_MAP = 1;
	
	/**
	 * Same value as the instance constant OS_TYPE_ANDROID, but static and public, so callers can
	 * pass it as the osType argument the region builders require.
	 */
	public static final int OS_ANDROID = 1;
    
	/**
	 * Mutable and static, so every screen in the process reads and writes the same flag; it starts
	 * false.
	 */
	public static boolean SHOW_ALERT = false;
	
	//目前选中车辆列表
	public static ArrayList<CarInfo> SELECTED_CAR_LIST;
	
	//无最后一次提取地点代码
	protected final String NOT_LAST_PLACE_CODE = "000000000";
	
	/**
	 * The documented LOCATE_FAILED code belongs with this one as the failure counterpart.
	 */
	public static final int LOCATE_CAR_POSITION = 225;
	//没有找到车辆最后一次的地点
	public static final int LOCATE_FAILED = 226;
	
	/**
	 * Download progress codes; the related ones are 221, 223, 227 to 230 and 224, so a new code
	 * should not reuse any number already declared in this class.
	 */
	public static final int FINISH_DOWNLOAD_PROGRESS = 224;
	
	public static final int BEGIN_LAST_LOC_DOWNLOADING = 227;
	
	public static final int END_LAST_LOC_DOWNLOADING = 228;
	public static final int NO_LAST_LOC = 229;

	public static final int PART_TRACKS_DOWNLOADING_FAILED = 230;
	public static final int REFRESH_DOWNLOAD_PROGRESS = 223;
	public static final int SET_DOWNLOAD_PROGRESS = 221;
	
	/**
	 * 离线车辆提醒
	 */
	public static final int CARS_OFFLINE_REMINDING = 231;
	public static final int SET_MAP_LOCATED_EXTENT = 232;
	public static final int CAR_LIST_REFRESHING = 233;
	
	/**
	 * Sent as "osType" by every builder that has no osType parameter; it is an instance field, so
	 * those builders need an instance.
	 */
	protected final int OS_TYPE_ANDROID = 1;
	
	private String getServerAddress(Context context){
		GPSClientSettings gpsSettings = new GPSClientSettings(context);
		String serverIP = gpsSettings.getServerIP();
		String serverAddress = "http://" + serverIP  + "/SearchCarNet/Service.svc/json";
		return serverAddress;
	}
	
	/**
	 * The result ends in "?method=", so a caller appends the method name straight after it and
	 * adds any further fields with "&"; getAuthorityUrl is the one that does so.
	 */
	private String getServiceAddress(Context context){
		GPSClientSettings gpsSettings = new GPSClientSettings(context);
		String serverIP = gpsSettings.getServerIP();
		String serverAddress = "http://" + serverIP  + "/SearchCarNet/Service.ashx?method=";
		return serverAddress;
	}
	
	/**
	 * The same handler as getServiceAddress but without a query string; the parameter lists below
	 * carry the method name as their own "method" pair instead.
	 */
	public String getServiceUrl(Context context){
		GPSClientSettings gpsSettings = new GPSClientSettings(context);
		String serverIP = gpsSettings.getServerIP();
		String serviceUrl = "http://" + serverIP + "/SearchCarNet/Service.ashx";
		return serviceUrl;
	}
	
	/**
	 * 获取权限检查Url
	 * @param context
	 * @return
	 */
	public String getCheckUrl(Context context){
		// Nothing from the user or device goes into this URL: a fixed path and three fixed
		// segments are appended to the JSON root.
		String serverAddress = getServerAddress(context);
		String url = serverAddress + "/CheckAuthority/USER_PLACEHOLDER/PASSWORD_PLACEHOLDER/000000000000000";
		return url;
	}
	
	/**
	 * 登录验证请求Url
	 * @param context
	 * @param loginName
	 * @param loginPwd
	 * @return
	 */
	public String getAuthorityUrl(Context context, String loginName, String loginPwd){
		
		// Replaces the password with MD5.hashToDigestDes output before it goes into the URL. If
		// that call throws, the error is logged and loginPwd keeps the value that was passed in.
		try{
			MD5 md5 = new MD5();
			loginPwd = md5.hashToDigestDes(loginPwd);
		}catch(Exception err){
			Log.e(TAG, "MD5加密出错：" + err.getMessage());
		}
		
		// Only the login name is URL-encoded. Java guarantees the UTF-8 charset, so the catch is
		// not expected to run; if it did, the raw name would be used.
		try {
			loginName = URLEncoder.encode(loginName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "为用户名密码进行Url编码失败：" + e.getMessage());
		}
		
		// The result is the handler address with method CheckAuthority followed by the userId,
		// userPwd and imei fields. The password and device id are appended exactly as produced,
		// without URL encoding.
		String url = getServiceAddress(context) + 
				"CheckAuthority&userId=" + loginName + 
				"&userPwd=" + loginPwd +
				"&imei=" + getPhoneImei(context);
		
		return url;
	}

	/**
	 * Builds the same login fields as getAuthorityUrl, plus version and osType, as a list instead
	 * of a query string. The password goes through the same hash-or-keep-original step, and the
	 * name is added without URL encoding.
	 */
	public List<NameValuePair> getAuthorityParams(Context context, String loginName, String loginPwd)
	{
		try
		{
			MD5 md5 = new MD5();
			loginPwd = md5.hashToDigestDes(loginPwd);
		}
		catch(Exception err)
		{
			Log.e(TAG, "MD5加密出错：" + err.getMessage());
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "CheckAuthority"));
		params.add(new BasicNameValuePair("userId", loginName));
		params.add(new BasicNameValuePair("userPwd", loginPwd));
		params.add(new BasicNameValuePair("imei", getPhoneImei(context)));

		// Looks up the versionName of the installed package under a fixed package name. If the
		// package is not found, the fallback text "未知版本" ("unknown version") is sent as the
		// version instead.
		String versionCode = "未知版本";
		try
		{
			versionCode = context.getPackageManager().getPackageInfo("com.telnevio.cwt.gis", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			String errorInfo = e.getMessage();
			// Exception messages can be null, so fixed text is substituted to make sure something
			// meaningful is logged.
			if(errorInfo == null){
				errorInfo = "找不到包名";
			}
			Log.e(TAG, errorInfo);
		}
		params.add(new BasicNameValuePair("version", versionCode));
		// String.valueOf(1) gives "1", which is what every osType field built from the constant
		// contains.
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));

		return params;
	}

	/**
	 * Unlike the login and car-editing builders, this one and most below take versionCode from the
	 * caller rather than reading the package version themselves.
	 */
	public List<NameValuePair> getVerifyImgCodeParams(String versionCode)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("method", "GetVerifyImgCode"));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));

		return params;
	}

	/**
	 * The telephone number and the image code go in exactly as given; no hashing or encoding is
	 * applied.
	 */
	public List<NameValuePair> getSendVerifySMSParams(String tel, String verifyImgCode, String versionCode)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("method", "SendVerifySMS"));
		params.add(new BasicNameValuePair("tel", tel));
		params.add(new BasicNameValuePair("verifyImgCode", verifyImgCode));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));

		return params;
	}

	/**
	 * The key here is "userid" in lower case, while other builders use "userId". Keys must match
	 * what the server reads, so spellings should be copied exactly, not normalised. newPWD is sent
	 * as given, with none of the hashing the login builders apply.
	 */
	public List<NameValuePair> getAlterUserPWDParams(String cwjId, String newPWD, String verifyingCode, String versionCode)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("method", "AlterUserPwd"));
		params.add(new BasicNameValuePair("userid", cwjId));
		params.add(new BasicNameValuePair("newPwd", newPWD));
		params.add(new BasicNameValuePair("verifyCode", verifyingCode));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));

		return params;
	}

	/**
	 * Reads the device id and package version itself, so it needs a Context, unlike most builders
	 * that take imei and versionCode as arguments.
	 */
	public List<NameValuePair> getAlterCarInfoParams(Context context, String carId, String carNum, String ownerName, String userId)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("method", "AlterCarInfo"));
		params.add(new BasicNameValuePair("carId", carId));
		params.add(new BasicNameValuePair("carNum", carNum));
		params.add(new BasicNameValuePair("ownerName", ownerName));
		params.add(new BasicNameValuePair("imei", getPhoneImei(context)));
		params.add(new BasicNameValuePair("userId", userId));

		String versionCode = "未知版本";
		try
		{
			versionCode = context.getPackageManager().getPackageInfo("com.telnevio.cwt.gis", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			String errorInfo = e.getMessage();
			if(errorInfo == null){
				errorInfo = "找不到包名";
			}
			Log.e(TAG, errorInfo);
		}
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));

		return params;
	}

	/**
	 * The password keys "oldpwd" and "newpwd" are lower case here, while getAlterUserPWDParams
	 * uses "newPwd".
	 */
	public List<NameValuePair> getAlterCarPwdParams(Context context, String carId, String oldPwd, String newPwd, String userId)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("method", "AlterCarPwd"));
		params.add(new BasicNameValuePair("carId", carId));
		params.add(new BasicNameValuePair("oldpwd", oldPwd));
		params.add(new BasicNameValuePair("newpwd", newPwd));
		params.add(new BasicNameValuePair("imei", getPhoneImei(context)));
		params.add(new BasicNameValuePair("userId", userId));

		String versionCode = "未知版本";
		try
		{
			versionCode = context.getPackageManager().getPackageInfo("com.telnevio.cwt.gis", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			String errorInfo = e.getMessage();
			if(errorInfo == null){
				errorInfo = "找不到包名";
			}
			Log.e(TAG, errorInfo);
		}
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));

		return params;
	}

	/**
	 * x is sent as "lon" and y as "lat". String.valueOf(double) gives the shortest exact form, so
	 * 116.4 becomes "116.4" and 0.00001 becomes "1.0E-5". getAddressUrl instead uses fixed
	 * six-decimal text.
	 */
	public List<NameValuePair> getWeatherByCoordinateParams(double x, double y, String lastCityCode, String userId, String versionCode)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "GetWeatherByCoordinate"));
		params.add(new BasicNameValuePair("lon", String.valueOf(x)));
		params.add(new BasicNameValuePair("lat", String.valueOf(y)));
		params.add(new BasicNameValuePair("lastCityCode", lastCityCode));
		params.add(new BasicNameValuePair("userId", userId));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));

		return params;
	}

	/**
	 * The key is "CityCode" with a capital C; the other keys here use a lower-case first letter.
	 */
	public List<NameValuePair> getWeatherByCityCodeParams(String cityCode, String userId, String versionCode)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "GetWeatherByCityCode"));
		params.add(new BasicNameValuePair("CityCode", cityCode));
		params.add(new BasicNameValuePair("userId", userId));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));

		return params;
	}

	/**
	 * This overload fills lastCityCode with the instance constant NOT_LAST_PLACE_CODE and leaves
	 * every other argument unchanged.
	 */
	public List<NameValuePair> getWeatherByCoordinateParams(double x, double y, String userId, String versionCode)
	{
		return getWeatherByCoordinateParams(x, y, NOT_LAST_PLACE_CODE, userId, versionCode);
	}

	/**
	 * 获取自定义列表
	 * @param cwjId
	 * @param imei
	 * @param versionCode
	 * @param osType
	 * @return
	 */
	public List<NameValuePair> getCustomRegionListParams(String cwjId, String imei, String versionCode, int osType)
	{
		// imei and osType both come from the caller, so a caller can send a different osType than
		// the OS_TYPE_ANDROID constant used elsewhere.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "GetCustomRegionList"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(osType)));

		return params;
	}

	/**
	 * 设置自定义区域
	 * @param cwjId
	 * @param regionStr
	 * @param regionName
	 * @param imei
	 * @param versionCode
	 * @param osType
	 * @return
	 */
	public List<NameValuePair> getSetCustomRegionParams(String cwjId, String regionStr, String regionName, String imei, String versionCode, int osType)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// regionStr and regionName are added as given. The documentation on
		// getCheckCmdStatusParams describes the region name as the unique key for a region.
		params.add(new BasicNameValuePair("method", "SetCustomRegion"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("regionStr", regionStr));
		params.add(new BasicNameValuePair("regionName", regionName));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(osType)));

		return params;
	}

	/**
	 * 进入/离开此区域发送提醒短信
	 * @param cwjId
	 * @param carId
	 * @param carPWD
	 * @param regionName
	 * @param regionType
	 *            区域类型传:0,为进入此区域发送提醒短信，<br>
	 *            传:1为离开此区域发送提醒短信
	 * @param imei
	 * @param versionCode
	 * @param osType
	 * @return
	 */
	public List<NameValuePair> getSetCustomRegionAlarmParams(String cwjId, String carId, String carPWD, String regionName, int regionType, String imei, String versionCode, int osType)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// regionType is converted with String.valueOf, so the documented 0 (enter) and 1 (leave)
		// are sent as "0" and "1". Other values are not rejected.
		params.add(new BasicNameValuePair("method", "SetCustomRegionAlarm"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("carId", carId));
		params.add(new BasicNameValuePair("carPwd", carPWD));
		params.add(new BasicNameValuePair("regionName", regionName));
		params.add(new BasicNameValuePair("regionType", String.valueOf(regionType)));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(osType)));

		return params;
	}

	/**
	 * 检测自定义区域指令状态
	 * @param cwjId
	 * @param carId
	 * @param orderId
	 * 服务器返回参数	OrderId 	接口参数	SetCustomRegion接口、SetCustomRegionAlarm接口传下来的OrderId
	 * @param optType
	 * optType手机传下来的操作类型，101,为新增指令操作类型,102,为发送进入短信唤醒用户操作类型,103,为发送离开短信唤醒用户操作类型
	 * @param regionName
	 * 区域名称	接口参数	用户所输入的自定义区域名称（唯一）
	 * @param regionType
	 * 自定义区域提醒类型	接口参数	0为进入提醒、1为离开提醒
	 * @param imei
	 * @param versionCode
	 * @param osType
	 * @return
	 */
	public List<NameValuePair> getCheckCmdStatusParams(String cwjId, String carId, int orderId, int optType, String regionName, int regionType, String imei, String versionCode, int osType)
	{
		// orderId and optType are ints here, sent as their decimal text; for example optType 101
		// becomes "101". The battery and vibration Receive builders take orderId as a String
		// instead.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "CheckCmdStatus"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("carId", carId));
		params.add(new BasicNameValuePair("orderId", String.valueOf(orderId)));
		params.add(new BasicNameValuePair("optType", String.valueOf(optType)));
		params.add(new BasicNameValuePair("regionName", regionName));
		params.add(new BasicNameValuePair("regionType", String.valueOf(regionType)));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(osType)));
		return params;
	}


	/**
	 * 取消自定义区域提醒
	 * @param cwjId
	 * @param carId
	 * @param carPass
	 * @param regionName
	 * @param regionType
	 * 自定义区域提醒类型	接口参数	0为进入提醒、1为离开提醒
	 * @param imei
	 * @param versionCode
	 * @param osType
	 * @return
	 */
	public List<NameValuePair> getCancelCustomRegionAlarmParams(String cwjId, String carId, String carPass, String regionName, int regionType, String imei, String versionCode, int osType)
	{
		// Takes the same fields as getSetCustomRegionAlarmParams, so a cancel carries the same
		// region name and region type the alarm was set with.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "CancelCustomRegionAlarm"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("carId", carId));
		params.add(new BasicNameValuePair("carPwd", carPass));
		params.add(new BasicNameValuePair("regionName", regionName));
		params.add(new BasicNameValuePair("regionType", String.valueOf(regionType)));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(osType)));
		return params;
	}

	/**
	 * 获取城区列表
	 * @param upKey
	 * @param userId
	 * @param versionCode
	 * @param osType
	 * @return
	 */
	public List<NameValuePair> getRegionListParams(String upKey, String userId, String versionCode, int osType)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "GetRegionList"));
		// upKey is sent under the key "key", the same key getSetCityRegionAlarmParams uses for its
		// region key.
		params.add(new BasicNameValuePair("key", upKey));
		params.add(new BasicNameValuePair("userId", userId));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(osType)));

		return params;
	}

	/**
	 * 车辆所在区域进入/离开提醒接口
	 * @param cwjId
	 * @param carId
	 * @param carPass
	 * @param key
	 * @param regionName
	 * @param regionType
	 * 自定义区域提醒类型	接口参数	0为进入提醒、1为离开提醒
	 * @param imei
	 * @param versionCode
	 * @param osType
	 * @return
	 */
	public List<NameValuePair> getSetCityRegionAlarmParams(String cwjId, String carId, String carPass, String key, String regionName, int regionType, String imei, String versionCode, int osType)
	{
		// Same layout as getSetCustomRegionAlarmParams with an extra "key" field between carPwd
		// and regionName.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "SetCityRegionAlarm"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("carId", carId));
		params.add(new BasicNameValuePair("carPwd", carPass));
		params.add(new BasicNameValuePair("key", key));
		params.add(new BasicNameValuePair("regionName", regionName));
		params.add(new BasicNameValuePair("regionType", String.valueOf(regionType)));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(osType)));

		return params;
	}

	/**
	 * 取消车辆所在区域进入/离开提醒
	 * @param cwjId
	 * @param carId
	 * @param imei
	 * @param versionCode
	 * @param osType
	 * @param carPass
	 * @return
	 */
	public List<NameValuePair> getCancelCityRegionAlarmParams(String cwjId, String carId, String imei, String versionCode, int osType, String carPass)
	{
		// The parameter order differs from its set counterpart: osType comes before carPass, and
		// carPwd is added last. Callers must pass arguments in this signature's order.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "CancelCityRegionAlarm"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("carId", carId));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(osType)));
		params.add(new BasicNameValuePair("carPwd", carPass));
		return params;
	}

	/**
	 * 获取区域与车辆归属关系
	 * @param cwjId
	 * @param carId
	 * @param imei
	 * @param versionCode
	 * @return
	 */
	public List<NameValuePair> getCheckCarAlarmStatusParams(String cwjId, String carId, String imei, String versionCode)
	{
		// Uses the OS_TYPE_ANDROID constant for osType, while the neighbouring region builders
		// take osType as an argument.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "CheckCarAlarmStatus"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("carId", carId));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));

		return params;
	}

	/**
	 * 用户预定
	 * @param userName
	 * @param telNum
	 * @param cityKey
	 * @param versionCode
	 * @return
	 */
	public List<NameValuePair> getUserOrderRegisterParams(String userName, String telNum, String cityKey, String versionCode)
	{
		// telNum is sent under "tel" and cityKey under "city".
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "UserOrderRegister"));
		params.add(new BasicNameValuePair("userName", userName));
		params.add(new BasicNameValuePair("tel", telNum));
		params.add(new BasicNameValuePair("city", cityKey));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));

		return params;
	}

	/**
	 * The region is identified only by its name, together with the user id.
	 */
	public List<NameValuePair> getDeleteCustomRegionParams(String cwjId, String regionName, String imei, String versionCode)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "DeleteCustomRegion"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("regionName", regionName));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));

		return params;
	}

	/**
	 * 查询最大车辆的轨迹查询数量
	 * @param context
	 * @param osType
	 * @return
	 */
	public String getMaxCarCountSelectedUrl(Context context, int osType){
		// osType is appended as a path segment, so passing 1 gives ".../GetMaxCarCountSelected/1".
		String url = getServerAddress(context) + "/GetMaxCarCountSelected/" + osType;
		return url;
	}
	
	/**
	 * 车辆归属地
	 * @param context
	 * @param areaCode
	 * @return
	 */
	public String getCarAreaUrl(Context context, String areaCode){
		// Segments are joined with "/" and no encoding. Values must already be path-safe, because
		// a "/" inside areaCode would shift every later segment.
		String carAreaUrl = getServerAddress(context) + "/GetAreaAndCar/" + areaCode + "/" + getPhoneImei(context);
		return carAreaUrl;
	}
	
	
	/**
	 * 取车辆信息
	 * @param context
	 * @param simNum
	 * @return
	 */
	public String getCarInfoUrl(Context context, String simNum){
		// The SIM number and the device id form the last two path segments, in that order.
		String carInfoUrl = getServerAddress(context) + "/GetCarInfo/" + simNum + "/" + getPhoneImei(context);
		return carInfoUrl;
	}
	
	/**
	 * 获取车辆当前位置
	 * @param context
	 * @param carId
	 * @return
	 */
	public String getCarCurPositionUrl(Context context, String carId, int mapId){
		// The segment order carId, mapId, imei is what the server parses by position, so it must
		// not be rearranged.
		String url = getServerAddress(context) + "/GetCarCurrentInfo/" + carId + "/" + mapId + "/" + getPhoneImei(context);
		return url;
	}
	
	/**
	 * The map type goes under "maptype" in lower case, and the device id and package version are
	 * read here rather than passed in.
	 */
	public List<NameValuePair> getAllCarCurPosParams(Context context, String cwjId, int mapId)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "GetAllCarCurrentPostInfoByUserId"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("maptype", String.valueOf(mapId)));
		params.add(new BasicNameValuePair("imei", getPhoneImei(context)));

		String versionCode = "未知版本";
		try
		{
			versionCode = context.getPackageManager().getPackageInfo("com.telnevio.cwt.gis", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			String errorInfo = e.getMessage();
			if(errorInfo == null){
				errorInfo = "找不到包名";
			}
			Log.e(TAG, errorInfo);
		}
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));

		return params;
	}

	/**
	 * 根据经纬度获得地址信息
	 * @param context
	 * @param x
	 * @param y
	 * @return
	 */
	public String getAddressUrl(Context context, double x, double y){
		// Locale.US keeps the decimal separator a dot whatever the device locale. %f prints six
		// decimals, so x = 116.4 and y = 39.9 give
		// ".../GetAddressByCoordinate/116.400000/39.900000".
		String url = String.format(Locale.US, "%s/GetAddressByCoordinate/%f/%f", getServerAddress(context), x, y);
		return url;
	}
	
	/**
	 * 获取轨迹统计信息
	 * @param context
	 * @param carId
	 * @param startTime
	 * @param stopTime
	 * @return
	 */
	public String getTrackCountUrl(Context context, String carId, String startTime, String stopTime){
		// startTime and stopTime are inserted raw as path segments, so any characters in them go
		// straight into the URL.
		String url = getServerAddress(context) + "/GetTrackCount/" + carId + "/" + startTime + "/" + stopTime + "/" 
			+ getPhoneImei(context);
		return url;
	}
	
	/**
	 * 轨迹请求接口
	 * @param context
	 * @param carId
	 * @param mapId
	 * @param startTime
	 * @param stopTime
	 * @param playSpeed
	 * @param startIndex
	 * @param queryCount
	 * @return
	 */
	public String getTrackInfoUrl(Context context, String carId, int mapId, String startTime, String stopTime, 
			String playSpeed, int startIndex, int queryCount){
		// startIndex and queryCount page through the track. For example, startIndex 0 with
		// queryCount 100 requests the first 100 points, and the next call would use startIndex
		// 100. playSpeed is a String and is passed through unchanged.
		String url = getServerAddress(context) +
		"/GetTrackInfo/"+ carId + "/" + mapId + "/" + startTime + "/" + stopTime + "/" + playSpeed
		+ "/" + startIndex + "/" + queryCount + "/" + getPhoneImei(context);
		return url;
	}
	
	/**
	 * 车辆感知图标请求
	 * @param mapId 地图类型 0-谷歌 1-百度
	 * @return
	 */
	public String getMapFlagUrl(Context context, String userId, int mapId){
		// The user id, map type and device id are positional segments in that order.
		String url = getServerAddress(context) + "/GetMapFlagByUserId/" + userId + "/" + mapId + "/" + getPhoneImei(context);
		return url;
	}
	
	/**
	 * 程序更新url
	 * @param context
	 * @return
	 */
	public String getUpdatingUrl(Context context){
		// Points outside the JSON service root, at a fixed file under "apk" on the same host. The
		// format call only has a %s, so the locale has no effect.
		GPSClientSettings gpsSettings = new GPSClientSettings(context);
		String updateUrl = String.format("http://%s/SearchCarNet/apk/Version.xml", gpsSettings.getServerIP());
		return updateUrl;
	}
	
	public static String getPhoneImei(Context context)
	{
		// Only TelephonyManager.getDeviceId feeds the result, and the platform returns null when
		// no device id is available. Because many builders concatenate this value into strings, a
		// null shows up in URLs as the text "null". On Android the call needs the READ_PHONE_STATE
		// permission.
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		tm.getSubscriberId();
		// 只用IMEI来做验证
		String deviceId = tm.getDeviceId();
		tm.getPhoneType();
		tm.getSimSerialNumber();
		
		return deviceId;
	}
	
	public static String getPhoneNum(Context context){
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		tm.getLine1Number();
		
		return "13000000000";
	}
	
	/**
	 * Returns the absolute gap between two "yyyy-MM-dd HH:mm:ss" strings in whole seconds, so the
	 * order of the arguments does not matter. If either string fails to parse, diff stays 0 and
	 * the method returns 0.
	 */
	public static int diffTime(String startTime, String stopTime){
		/**
		 * 24小时制
		 * yyyy-MM-dd HH:mm:ss 
		 * 
		 * 12小时制
		 * yyyy-MM-dd hh:mm:ss
		 */
		String timeFormat = "yyyy-MM-dd HH:mm:ss";
		// Both strings are parsed with the default locale and time zone, so they are read in the
		// same zone. A new SimpleDateFormat is made per call, which avoids sharing that
		// non-thread-safe class between threads.
		SimpleDateFormat df = new SimpleDateFormat(timeFormat);
		long diff = 0;
		try {
			Date gpsStartTime = df.parse(startTime);
			Date gpsStopTime = df.parse(stopTime);
			// A stop time earlier than the start gives a negative gap, which is turned positive
			// here.
			diff = gpsStartTime.getTime() - gpsStopTime.getTime();
			if(diff < 0){
				diff = diff * -1;
			}
			Log.i("ConstantTool", "=========== startTime:" + gpsStartTime + " stopTime:" + gpsStopTime);
			// The day, hour, minute and second split is used only for the log line. For example,
			// diff = 90,061,000 ms gives 1 day, 1 hour, 1 minute and 1 second.
			long day = diff / (24 * 60 * 60 * 1000);
			long hour = (diff / (60 * 60 * 1000) - day * 24);  
			long min = ((diff / (60 * 1000)) - day * 24 * 60 - hour * 60);  
			long s = (diff / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
			Log.i("ConstantTool", "diff:"+diff+" "+day+"天"+hour+"小时"+min+"分"+s+"秒"); 
		} catch (Exception e) {
			
		}
		
		
		// Integer division drops leftover milliseconds, so 90,061,999 ms returns 90061. The int
		// cast wraps only for gaps beyond Integer.MAX_VALUE seconds, about 68 years.
		return (int)(diff / 1000);
			
	}
	
	/**
	 * Starts a battery check. The matching getReceiveCheckBatteryParams sends the same fields plus
	 * an orderId.
	 */
	public List<NameValuePair> getSendCheckBatteryParams(String cwjId, String carId, String imei, String versionCode){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "SendCheckBattery"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("carId", carId ));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));
		return params;
	}
	
	/**
	 * orderId is a String here and is added last, after osType.
	 */
	public List<NameValuePair> getReceiveCheckBatteryParams(String cwjId, String carId, String imei, String versionCode, String orderId){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "ReceiveCheckBattery"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("carId", carId ));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));
		params.add(new BasicNameValuePair("orderId", orderId));
		return params;
	}
	
	/**
	 * Vibration builders follow the same pattern: a Send request without an order id, then a
	 * Receive request carrying the orderId as a String.
	 */
	public List<NameValuePair> getSendCheckViblParams(String cwjId, String carId, String imei, String versionCode){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "SendCheckVibl"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("carId", carId ));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));
		return params;
	}
	
	public List<NameValuePair> getReceiveCheckViblParams(String cwjId, String carId, String imei, String versionCode, String orderId){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "ReceiveCheckVibl"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("carId", carId ));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));
		params.add(new BasicNameValuePair("orderId", orderId));
		return params;
	}
	
	/**
	 * param is the caller's int sent as decimal text; for example 3 becomes "3".
	 */
	public List<NameValuePair> getSetViblParams(String cwjId, String carId, String imei, String versionCode, int param){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "SetVibl"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("carId", carId ));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));
		params.add(new BasicNameValuePair("param", String.valueOf(param) ));
		return params;
	}
	
	/**
	 * Pairs with getSetViblParams in the same Send-then-Receive manner, identified by orderId.
	 */
	public List<NameValuePair> getReceiveSetViblParams(String cwjId, String carId, String imei, String versionCode, String orderId){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "ReceiveSetVibl"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("carId", carId ));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));
		params.add(new BasicNameValuePair("orderId", orderId) );
		return params;
	}
	
	/**
	 * Same field set as getSendCheckViblParams; only the method name differs.
	 */
	public List<NameValuePair> getSendCheckVibchkParams(String cwjId, String carId, String imei, String versionCode){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "SendCheckVibchk"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("carId", carId ));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));
		return params;
	}
	
	/**
	 * Same layout as getReceiveCheckViblParams with method ReceiveCheckVibchk.
	 */
	public List<NameValuePair> getReceiveCheckVibchkParams(String cwjId, String carId, String imei, String versionCode, String orderId){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "ReceiveCheckVibchk"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("carId", carId));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));
		params.add(new BasicNameValuePair("orderId", orderId));
		return params;
	}
	
	public List<NameValuePair> getSetVibchkParams(String cwjId, String carId, String imei, String versionCode, int param){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "SetVibchk"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("carId", carId ));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));
		// The value is the fixed prefix "10:" followed by the caller's int, so param 5 gives
		// "10:5".
		params.add(new BasicNameValuePair("param", "10" + ":" + String.valueOf(param)));
		return params;
	}
	
	/**
	 * Pairs with getSetVibchkParams through the orderId given by the caller.
	 */
	public List<NameValuePair> getReceiveSetVibchkParams(String cwjId, String carId, String imei, String versionCode, String orderId){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "ReceiveSetVibchk"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("carId", carId));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));
		params.add(new BasicNameValuePair("orderId", orderId));
		return params;
	}
	
	/**
	 * The request carries only the user id, device id, version and osType.
	 */
	public List<NameValuePair> getGetNotifyParams(String cwjId, String carId, String imei, String versionCode){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "GetNotify"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));
		return params;
	}

	/**
	 * Same field set as getSendCheckBatteryParams, under method GetTerminalConfigResult.
	 */
	public List<NameValuePair> getTerminalConfigResultParams(String cwjId, String carId, String imei, String versionCode){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "GetTerminalConfigResult"));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("carId", carId));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));
		return params;
	}

	/**
	 * Concatenating a boolean with "" gives "true" or "false", so isNewInstall and isUpdate go out
	 * as those words. The method name is CheckVersion, and pushKey is sent under "deviceToken"
	 * together with the old and current version strings.
	 */
	public List<NameValuePair> getUploadDeviceTokenParams(String cwjId, boolean isNewInstall, boolean isUpdate, String pushKey, String versionCode, String oldVersion)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("method", "CheckVersion"));
		params.add(new BasicNameValuePair("isNewInstall", isNewInstall + ""));
		params.add(new BasicNameValuePair("isUpdate", isUpdate + ""));
		params.add(new BasicNameValuePair("deviceToken", pushKey));
		params.add(new BasicNameValuePair("version", versionCode));
		params.add(new BasicNameValuePair("userId", cwjId));
		params.add(new BasicNameValuePair("oldVersion", oldVersion));
		params.add(new BasicNameValuePair("osType", String.valueOf(OS_TYPE_ANDROID)));

		return params;
	}
}
