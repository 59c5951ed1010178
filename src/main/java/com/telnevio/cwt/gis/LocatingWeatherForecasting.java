/*
 * Finds the device's location once, asks the weather service for a four-day forecast for that
 * spot, and reports the outcome to a WeatherForecastingHandler as an EXCEPTION, UNCHANGED or
 * FORECASTED message. The inherited looping cycle drives it: onInitializing builds the settings,
 * locator, tool and web client, onLooped requests the locating key, and onRunning answers that key
 * with parseLocating. The location callbacks pick either coordinates or a default place code, run
 * the web request synchronously and then quit, which releases the locator and web client. If the
 * session has expired, the request logs in again with the stored credentials and retries once.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Message;
import android.util.Log;

import com.telnevio.cwt.tools.ConstantTool;
import com.starnetgps.gis.android.asynchrony.Looping;
import com.starnetgps.gis.android.location.SimpleLocationListener;
import com.starnetgps.gis.android.location.SimpleLocator;
import com.starnetgps.gis.android.web.WebClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LocatingWeatherForecasting extends Looping {
	protected final int LOCATING_WEATHER_FORECASTING = 0;
	protected Context mContext = null;
	protected GPSClientSettings mSettings = null;
	protected SimpleLocator mLocator = null;
	protected SimpleLocationListener mListener = null;
	protected ConstantTool mTool = null;
	protected WebClient mWebClient = null;
	protected WeatherForecastingHandler mHandler = null;
	/**
	 * Place code that is sent when no position is available, because locating failed or no
	 * provider is enabled.
	 */
	protected final String DEFAULT_PLACE_CODE = "101230101";

	/**
	 * Rejects a null context or handler with a NullPointerException, so mHandler is non-null for
	 * the object's whole life. The other collaborators are built later, in onInitializing.
	 */
	public LocatingWeatherForecasting(Context context, WeatherForecastingHandler handler) {
		super();
		if (context == null) {
			throw new NullPointerException("Context无效");
		}
		if (handler == null) {
			throw new NullPointerException("WeatherForecastingHandler无效");
		}
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected void onInitializing() {
		super.onInitializing();
		mSettings = new GPSClientSettings(mContext);
		// The locator is bound to the inherited mLooper. The weather methods use mSettings, mTool
		// and mWebClient, so they depend on this step having run first.
		mLocator = new SimpleLocator(mContext, mLooper);
		mTool = new ConstantTool();
		String serviceUrl = mTool.getServiceUrl(mContext);
		mWebClient = new WebClient(serviceUrl, 10000, 10000);
	}

	@Override
	protected void onLooped() {
		super.onLooped();
		request(LOCATING_WEATHER_FORECASTING, null);
	}

	@Override
	protected void onRunning(int requestKey, Object value) {
		if (mHandler != null) {
			switch (requestKey) {
			case LOCATING_WEATHER_FORECASTING:
				parseLocating();
				break;
			}
		}
	}

	/**
	 * Releases the locator before attaching a new listener whenever one already exists. Each
	 * callback ends in quit, so a single result, failure or missing provider ends the whole cycle.
	 * quit runs only after the weather request has returned, because getWeathers is synchronous.
	 */
	protected void parseLocating() {
		if (mListener != null) {
			mLocator.release();
		}
		mListener = new SimpleLocationListener() {

			@Override
			public void onException(Exception e) {
				String eMsg = e.getMessage();
				Log.e("LocatingWeatherForecasting", eMsg != null ? eMsg : e.toString());
				getWeathersByCity(DEFAULT_PLACE_CODE);
				quit();
			}

			@Override
			public void onNoProvider() {
				Log.e("LocatingWeatherForecasting", "定位服务未开启");
				getWeathersByCity(DEFAULT_PLACE_CODE);
				quit();
			}

			@Override
			public void onLocated(Location location) {
				if (location == null) {
					// A null location sends an EXCEPTION message and makes no weather request. The
					// other two failure callbacks instead fall back to the default place code.
					getException(new Exception("位置无效"));
					quit();
				} else {
					getWeathersByLonAndLat(location.getLongitude(),
							location.getLatitude());
					quit();
				}
			}

		};
		mLocator.getLocation(mListener);
	}

	protected void getException(Exception e) {
		Message msg = mHandler.obtainMessage(WeatherForecastingHandler.EXCEPTION, e);
		mHandler.sendMessage(msg);
	}

	protected void getWeathersByCity(String placeCode) {
		String userID = mSettings.getLoginName();
		String version = "未知版本";
		// The app's versionName is sent with the request. If the package cannot be found, the
		// placeholder text is sent instead and the error is only logged.
		try {
			version = mContext.getPackageManager().getPackageInfo(
					"com.telnevio.cwt.gis", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			String eMsg = e.getMessage();
			if (eMsg == null) {
				eMsg = "找不到包名";
			}
			Log.e("LocatingWeatherForecasting", eMsg);
		}
		List<NameValuePair> params = mTool.getWeatherByCityCodeParams(
				placeCode, userID, version);
		getWeathers(params);
	}

	protected void getWeathersByLonAndLat(double lon, double lat) {
		String userID = mSettings.getLoginName();
		String version = "未知版本";
		try {
			version = mContext.getPackageManager().getPackageInfo(
					"com.telnevio.cwt.gis", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			String eMsg = e.getMessage();
			if (eMsg == null) {
				eMsg = "找不到包名";
			}
			Log.e("LocatingWeatherForecasting", eMsg);
		}
		List<NameValuePair> params = mTool.getWeatherByCoordinateParams(lon,
				lat, userID, version);
		getWeathers(params);
	}

	/**
	 * Each path ends in one handler message. EXCEPTION covers a null reply, a failed re-login, a
	 * failed retry, bad JSON or any other exception. UNCHANGED means the server reports the same
	 * city, and FORECASTED carries four Weather entries.
	 */
	protected void getWeathers(List<NameValuePair> params) {
		Message msg;
		try {
			JSONObject result = mWebClient.executeForJsonWithGZip(params);
			if (result == null) {
				msg = mHandler.obtainMessage(WeatherForecastingHandler.EXCEPTION,
						new NullPointerException("获取天气返回值无效"));
				mHandler.sendMessage(msg);
			} else {
				boolean success = result.getBoolean("isSuccess");
				String cmdError = result.getString("CmdError");
				// A false isSuccess, or a CmdError equal to the login_timeout string, counts as an
				// expired session. The code then logs in with the stored name and password and
				// repeats the original request once. Each reply gets the same check, and a failure
				// reports the server's CmdError text when it is non-empty.
				if (!success
						|| (cmdError != null && cmdError
								.equals(mContext.getString(R.string.login_timeout)))) {
					// 重登录
					GPSClientSettings settings = new GPSClientSettings(mContext);
					List<NameValuePair> authorityParams = mTool.getAuthorityParams(
							mContext, settings.getLoginName(), settings.getLoginPwd());
					result = mWebClient.executeForJsonWithGZip(authorityParams);
					if (result == null) {
						msg = mHandler.obtainMessage(WeatherForecastingHandler.EXCEPTION,
								new NullPointerException("重登录返回值无效"));
						mHandler.sendMessage(msg);
						return;
					}
					success = result.getBoolean("isSuccess");
					cmdError = result.getString("CmdError");
					if (!success
							|| (cmdError != null && cmdError
									.equals(mContext.getString(R.string.login_timeout)))) {
						String eDes = "重登录失败";
						if (cmdError != null && cmdError.length() > 0) {
							eDes = cmdError;
						}
						msg = mHandler.obtainMessage(WeatherForecastingHandler.EXCEPTION,
								new Exception(eDes));
						mHandler.sendMessage(msg);
						return;
					}
					result = mWebClient.executeForJsonWithGZip(params);
					if (result == null) {
						msg = mHandler.obtainMessage(WeatherForecastingHandler.EXCEPTION,
								new NullPointerException("获取天气返回值无效"));
						mHandler.sendMessage(msg);
						return;
					}
					success = result.getBoolean("isSuccess");
					cmdError = result.getString("CmdError");
					if (!success
							|| (cmdError != null && cmdError
									.equals(mContext.getString(R.string.login_timeout)))) {
						String eDes = "获取天气返回值失败";
						if (cmdError != null && cmdError.length() > 0) {
							eDes = cmdError;
						}
						msg = mHandler.obtainMessage(WeatherForecastingHandler.EXCEPTION,
								new Exception(eDes));
						mHandler.sendMessage(msg);
						return;
					}
				}
				// At this point result is either the first reply or the retried one, and both have
				// passed the success check.
				boolean isSameCity = result.getBoolean("IsSameCity");
				if (isSameCity) {
					msg = mHandler.obtainMessage(WeatherForecastingHandler.UNCHANGED);
					mHandler.sendMessage(msg);
				} else {
					ArrayList<Weather> weathers = new ArrayList<Weather>();
					String placeName = result.getString("City");
					String placeCode = result.getString("CityCode");
					// The city name and code are saved to settings before the forecast is built,
					// so they persist even if a later field fails to parse.
					mSettings.setPlaceName(placeName);
					mSettings.setPlaceCode(placeCode);
					Place place = new Place(placeName, placeCode);
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy年MM月dd日");
					// The date must match the yyyy年MM月dd日 pattern, or parse throws and the generic
					// catch reports it. Entries with suffixes 1 to 4 get the dates D, D+1, D+2 and
					// D+3 through the calendar, so a month end rolls over.
					Date today = formatter.parse(result.getString("Date"));
					String todayWeatherID = result.getString("Img1");
					String todayWeatherDes = result.getString("Weather1");
					String todayTempDes = result.getString("Temp1");
					String todayWindDes = result.getString("Wind1");
					Weather todayWeather = new Weather(place, today,
							todayWeatherID, todayWeatherDes, todayTempDes,
							todayWindDes);
					weathers.add(todayWeather);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(today);
					calendar.add(Calendar.DATE, 1); // 增加一天
					Date day2 = calendar.getTime();
					String day2WeatherID = result.getString("Img2");
					String day2WeatherDes = result.getString("Weather2");
					String day2TempDes = result.getString("Temp2");
					String day2WindDes = result.getString("Wind2");
					Weather day2Weather = new Weather(place, day2,
							day2WeatherID, day2WeatherDes, day2TempDes,
							day2WindDes);
					weathers.add(day2Weather);
					calendar.add(Calendar.DATE, 1); // 再增加一天
					Date day3 = calendar.getTime();
					String day3WeatherID = result.getString("Img3");
					String day3WeatherDes = result.getString("Weather3");
					String day3TempDes = result.getString("Temp3");
					String day3WindDes = result.getString("Wind3");
					Weather day3Weather = new Weather(place, day3,
							day3WeatherID, day3WeatherDes, day3TempDes,
							day3WindDes);
					weathers.add(day3Weather);
					calendar.add(Calendar.DATE, 1); // 再再增加一天
					Date day4 = calendar.getTime();
					String day4WeatherID = result.getString("Img4");
					String day4WeatherDes = result.getString("Weather4");
					String day4TempDes = result.getString("Temp4");
					String day4WindDes = result.getString("Wind4");
					Weather day4Weather = new Weather(place, day4,
							day4WeatherID, day4WeatherDes, day4TempDes,
							day4WindDes);
					weathers.add(day4Weather);
					msg = mHandler.obtainMessage(WeatherForecastingHandler.FORECASTED,
							weathers);
					mHandler.sendMessage(msg);
				}
			}
		} catch (JSONException e) {
			msg = mHandler.obtainMessage(WeatherForecastingHandler.EXCEPTION,
					new Exception("获取天气接口无效"));
			mHandler.sendMessage(msg);
		} catch (Exception e) {
			msg = mHandler.obtainMessage(WeatherForecastingHandler.EXCEPTION,
					e);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Releases the locator and web client after the inherited quit. Both are null-checked, so
	 * quitting before onInitializing has run does not throw.
	 */
	@Override
	public void quit() {
		super.quit();
		if (mLocator != null) {
			mLocator.release();
		}
		if (mWebClient != null) {
			mWebClient.release();
		}
	}

}
