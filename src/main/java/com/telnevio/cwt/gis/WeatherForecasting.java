/*
 * Runs on a timer to fetch a four-day weather forecast from the service and report the outcome to
 * a WeatherForecastingHandler as EXCEPTION, UNCHANGED or FORECASTED messages. run picks the source
 * in a fixed order: a saved place code, then saved startup coordinates, then a location listener.
 * The listener gets one minute before the task falls back to DEFAULT_PLACE_CODE. Every server
 * request ends in getWeathers, which logs in again and retries once when a reply fails or reports
 * a login timeout. cancel and getWeathersByLocating share mCancelLocating and
 * mLocatingWeatherForecasting under the object's own lock.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Message;
import android.util.Log;

import com.telnevio.cwt.tools.ConstantTool;
import com.starnetgps.gis.android.web.WebClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherForecasting extends TimerTask{
	//上下文
	protected Context mContext = null;
	//客户端设置
	protected GPSClientSettings mSettings = null;
	//定位中监听器
	protected LocatingWeatherForecasting mLocatingWeatherForecasting = null;
	//是否取消定位
	protected boolean mCancelLocating = false;
	//常量工具
	protected ConstantTool mTool = null;
	//Web客户端
	protected WebClient mWebClient = null;
	//天气预报监听器
	protected WeatherForecastingHandler mHandler = null;
	//默认定位城市的CityCode(定位超时后，将使用此城市的CityCode)
	protected final String DEFAULT_PLACE_CODE = "101230101";
	//定位天气超时时间(1分钟)
	protected long LOCATING_WEATHER_FORECASTING_TIME_OUT = 60 * 1000;
	
	/* Public Constructor */
	public WeatherForecasting(Context context,
							  WeatherForecastingHandler handler){
		// Null checks come before any other set-up, so the other methods use mContext and mHandler
		// without checking them again.
		if(context == null)
			throw new NullPointerException("Context无效");
		
		if(handler == null)
			throw new NullPointerException("WeatherForecastingHandler无效");
		
		//初始化变量
		mContext = context;
		mSettings = new GPSClientSettings(context);
		mTool = new ConstantTool();
		String serviceUrl = mTool.getServiceUrl(context);
		// One web client serves both the weather requests and the re-login request in getWeathers,
		// and cancel releases it.
		mWebClient = new WebClient(serviceUrl, 10000, 10000);
		mHandler = handler;
	}
	
	/**
	 * Settings are read again on every run. Once getWeathers saves a new place code, later runs
	 * take the city-code path and skip location entirely.
	 */
	public void run(){
		// A null or empty code counts as absent.
		String placeCode = mSettings.getPlaceCode();
		//如果CityCode有效，则直接使用CityCode获取天气预报
		if(placeCode != null && placeCode.length() > 0){
			getWeathersByCity(placeCode);
		}else{
			//如果经纬度有效，则使用经纬度获取天气预报
			double lon = mSettings.getStartupLongitude();
			double lat = mSettings.getStartupLatitude();
			// NaN marks a missing coordinate, and both must be present. One valid value alone
			// still sends the run to the location listener.
			if(Double.isNaN(lon) == false && Double.isNaN(lat) == false){
				getWeathersByLonAndLat(lon, lat);
			}else{
				//否则，启动位置信息监听器，在有经纬度回调时再获取天气预报
				getWeathersByLocating();
			}
		}
	}
	
	//根据经纬度查询天气预报
	protected void getWeathersByLonAndLat(double lon, double lat){
		// The placeholder version is kept if the package lookup fails. The failure is only logged,
		// and the request is still sent.
		String version = "未知版本";
		try{
			version = mContext.getPackageManager().
					getPackageInfo("com.telnevio.cwt.gis", 0).versionName;
		}catch(PackageManager.NameNotFoundException e){
			String eMsg = e.getMessage();
			if(eMsg == null)
				eMsg = "找不到包名";
			Log.e("WeatherForecasting", eMsg);
		}
		List<NameValuePair> params = mTool.getWeatherByCoordinateParams(lon, lat, 
				mSettings.getLoginName(), version);
		getWeathers(params);
	}
	
	//启动定位中的天气预报监听器
	protected void getWeathersByLocating(){
		// Stops the listener left over from an earlier run before this run starts its own.
		if(mLocatingWeatherForecasting != null)
			mLocatingWeatherForecasting.quit();
		synchronized(this){
			// If cancel set the flag, this run starts no listener and clears the flag, so the run
			// after it starts one again.
			if(mCancelLocating == false){
				mLocatingWeatherForecasting = 
						new LocatingWeatherForecasting(mContext, mHandler);
				mLocatingWeatherForecasting.start();
			}else{
				//若不执行else，那么定位中监听在调用cancel()后就无法使用了
				mCancelLocating = false;
			}
		}
		
		//令当前线程处于等待状态，即定时器的任务还未完成，则task便无法重复提交
		try{
			// The thread sleeps the full minute even if the listener answers early. An
			// interruption cuts the wait short and is only logged.
			Thread.sleep(LOCATING_WEATHER_FORECASTING_TIME_OUT);
		}catch(Exception e){
			Log.e("WeatherForecastinig", e.getMessage());
		}
		//以防止因一直没有回调而导致的定位中的天气预报监听器一直运行并靠耗电消耗手机性能
		if(mLocatingWeatherForecasting != null && 
				mLocatingWeatherForecasting.isAlive()){
			//关闭定位天气预报监听器
			mLocatingWeatherForecasting.quit();
			//定位超时，改用默认城市获取天气预报
			getWeathersByCity(DEFAULT_PLACE_CODE);
		}
	}
	
	//获取天气异常值时的后续操作
	protected void getException(Exception e){
		// Posts the given exception as an EXCEPTION message, so onException runs on the handler's
		// thread rather than the caller's.
		Message msg = mHandler.obtainMessage(
				WeatherForecastingHandler.EXCEPTION, e);
		mHandler.sendMessage(msg);
	}
	
	//根据城市代码查询天气预报
	protected void getWeathersByCity(String placeCode){
		// Identical to the coordinate path except for the parameters built: the login name and app
		// version go along with the place code.
		String userID = mSettings.getLoginName();
		String version = "未知版本";
		try{
			version = mContext.getPackageManager().
					getPackageInfo("com.telnevio.cwt.gis", 0).versionName;
		}catch(PackageManager.NameNotFoundException e){
			String eMsg = e.getMessage();
			if(eMsg == null)
				eMsg = "找不到包名";
			Log.e("LocatingWeatherForecasting", eMsg);
		}
		List<NameValuePair> params = mTool.getWeatherByCityCodeParams(placeCode, 
				userID, version);
		getWeathers(params);
	}
	
	//查询天气预报
	//若调用失败或登录超时，则先重登录，再重新查询天气预报
	protected void getWeathers(List<NameValuePair> params){
		Message msg = null;
		// getString throws JSONException when a key such as CmdError is missing. That ends up in
		// the generic "interface invalid" catch below.
		try{
			//获取天气预报
			JSONObject result = mWebClient.executeForJsonWithGZip(params);
			//若返回值无效
			if(result == null){
				msg = mHandler.obtainMessage(WeatherForecastingHandler.EXCEPTION, 
						new NullPointerException("获取天气返回值无效"));
				mHandler.sendMessage(msg);
				return;
			}
			//调用失败
			boolean isSuccess = result.getBoolean("isSuccess");
			String error = result.getString("CmdError");
			// A false isSuccess or a CmdError equal to the login-timeout string triggers exactly
			// one re-login and retry. A second failure is posted, not retried.
			if((isSuccess == false) || (error != null && 
					error.equals(mContext.getString(R.string.login_timeout)))){
				//重登录
				GPSClientSettings settings = new GPSClientSettings(mContext);
				List<NameValuePair> authorityParams = 
						mTool.getAuthorityParams(mContext, settings.getLoginName(), 
						settings.getLoginPwd());
				result = mWebClient.executeForJsonWithGZip(authorityParams);
				//若返回值无效
				if(result == null){
					msg = mHandler.obtainMessage(WeatherForecastingHandler.EXCEPTION, 
							new NullPointerException("重登录返回值无效"));
					mHandler.sendMessage(msg);
					return;
				}
				//调用失败
				isSuccess = result.getBoolean("isSuccess");
				error = result.getString("CmdError");
				if((isSuccess == false) || (error != null && 
						error.equals(mContext.getString(R.string.login_timeout)))){
					String eDes = "重登录失败";
					// An empty or null server error keeps the fixed description. Otherwise the
					// server's own text becomes the exception message.
					if(error != null && error.length() > 0)
						eDes = error;
					msg = mHandler.obtainMessage(WeatherForecastingHandler.EXCEPTION, 
							new Exception(eDes));
					mHandler.sendMessage(msg);
					return;
				}
				
				//重获取天气预报
				result = mWebClient.executeForJsonWithGZip(params);
				//若返回值无效
				if(result == null){
					msg = mHandler.obtainMessage(WeatherForecastingHandler.EXCEPTION, 
							new NullPointerException("获取天气返回值无效"));
					mHandler.sendMessage(msg);
					return;
				}
				//调用失败
				isSuccess = result.getBoolean("isSuccess");
				error = result.getString("CmdError");
				if((isSuccess == false) || (error != null && 
						error.equals(mContext.getString(R.string.login_timeout)))){
					String eDes = "获取天气返回值失败";
					if(error != null && error.length() > 0)
						eDes = error;
					msg = mHandler.obtainMessage(WeatherForecastingHandler.EXCEPTION,
							new Exception(eDes));
					mHandler.sendMessage(msg);
					return;
				}
			}
			
			//如果定位城市没有改变，则保持原状
			boolean isSameCity = result.getBoolean("IsSameCity");
			// When the server reports the same city, only UNCHANGED is posted; the place and
			// forecast fields are neither read nor saved.
			if(isSameCity == true){
				msg = mHandler.obtainMessage(WeatherForecastingHandler.UNCHANGED);
				mHandler.sendMessage(msg);
			}else{
				//若定位城市发生变化，则更新并保存城市代码
				ArrayList<Weather> weathers = new ArrayList<Weather>();
				
				//Place
				String placeName = result.getString("City");
				String placeCode = result.getString("CityCode");
				// Saving the name and code here is what moves later runs onto the city-code path.
				mSettings.setPlaceName(placeName);
				mSettings.setPlaceCode(placeCode);
				Place place = new Place(placeName, placeCode);
				
				//今天
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
				// A date that does not match the pattern throws ParseException. The last catch
				// posts it as an EXCEPTION.
				Date day = dateFormat.parse(result.getString("Date"));
				String weatherID = result.getString("Img1");
				String weatherDes = result.getString("Weather1");
				String tempDes = result.getString("Temp1");
				String windDes = result.getString("Wind1");
				Weather weather = new Weather(
						place, day, weatherID, weatherDes, tempDes, windDes);
				weathers.add(weather);
				
				//第二天
				Calendar calendar = Calendar.getInstance();
				// The fields suffixed 1 to 4 map to the parsed date plus 0, 1, 2 and 3 days. The
				// same Calendar is advanced by one day before each later entry.
				calendar.setTime(day);
				calendar.add(Calendar.DATE, 1);
				day = calendar.getTime();
				weatherID = result.getString("Img2");
				weatherDes = result.getString("Weather2");
				tempDes = result.getString("Temp2");
				windDes = result.getString("Wind2");
				weather = new Weather(place, day, weatherID, weatherDes, 
						tempDes, windDes);
				weathers.add(weather);
				
				//第三天
				calendar.add(Calendar.DATE, 1);
				day = calendar.getTime();
				weatherID = result.getString("Img3");
				weatherDes = result.getString("Weather3");
				tempDes = result.getString("Temp3");
				windDes = result.getString("Wind3");
				weather = new Weather(place, day, weatherID, weatherDes, 
						tempDes, windDes);
				weathers.add(weather);
				
				//第四天
				calendar.add(Calendar.DATE, 1);
				day = calendar.getTime();
				weatherID = result.getString("Img4");
				weatherDes = result.getString("Weather4");
				tempDes = result.getString("Temp4");
				windDes = result.getString("Wind4");
				weather = new Weather(place, day, weatherID, weatherDes, 
						tempDes, windDes);
				weathers.add(weather);
				
				// The list always holds four Weather entries in day order, all sharing one Place.
				msg = mHandler.obtainMessage(WeatherForecastingHandler.FORECASTED, 
						weathers);
				mHandler.sendMessage(msg);
			}
		}catch(JSONException e){
			// Any JSON problem, such as a missing key or wrong type, is posted as one generic
			// exception, and the original detail is dropped. Other exceptions are posted as they
			// are.
			msg = mHandler.obtainMessage(WeatherForecastingHandler.EXCEPTION, 
					new Exception("获取天气接口无效"));
			mHandler.sendMessage(msg);
		}catch(Exception e){
			msg = mHandler.obtainMessage(WeatherForecastingHandler.EXCEPTION, e);
			mHandler.sendMessage(msg);
		}
	}
	
	//关闭定时器
	public boolean cancel(){
		// Holds the same lock as getWeathersByLocating. The cancel flag is set only when a
		// listener exists, which is the only time it is needed.
		synchronized(this){
			//关闭定位中的天气预报监听器
			if(mLocatingWeatherForecasting != null){
				mCancelLocating = true;
				mLocatingWeatherForecasting.quit();
			}
		}
		
		//关闭Web客户端
		if(mWebClient != null)
			mWebClient.release();
		
		// Returns TimerTask's own result, which is true only if this call stopped at least one
		// scheduled run.
		return super.cancel();
	}
}
