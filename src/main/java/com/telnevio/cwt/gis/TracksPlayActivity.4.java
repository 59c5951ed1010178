/*
 * Shows live vehicle positions on a map and keeps a weather panel current, driven by one Timer
 * that runs three tasks. Every 30 seconds the car task fetches real-time positions, posts each
 * located car to mHandler as message 29, and frames the map once around the cars it saw. Every 40
 * seconds a location task asks SimpleLocator for the device position and passes it to
 * mLocationHandler; once a day WeatherForecasting reports to the handler built in
 * initialWeatherForecastingHandler, which swaps the three weather panels. mSelectedItems and
 * mCarCurPosInfos are filled by parseAllRealTimeCarInfo and read by the car task, and all view
 * changes from timer threads go through handler messages. initialWeatherForecastingHandler must
 * run before showCarInRealTime, so that WeatherForecasting receives the handler and not null.
 */
package com.telnevio.cwt.gis;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.stargis.android.gps.GPSMap;
import com.telnevio.cwt.tools.ConstantTool;
import com.starnetgps.gis.android.location.SimpleLocationListener;
import com.starnetgps.gis.android.location.SimpleLocator;
import com.starnetgps.gis.android.web.WebClient;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.android.maps.MapActivity;

/**
 * 轨迹播放界面
 */
public class TracksPlayActivity extends MapActivity {

	/**
	 * 上下文
	 */
	private Context mContext;
	
	/**
	 * GPS地图
	 */
	private GPSMap mGpsMap; // GPSMap活动地图
	
	/**
	 * 用户名
	 */
	private String mUserName;
	
	/**
	 * 用户密码
	 */
	protected String mPassword = null;
	
	/**
	 * 客户端用户配置参数
	 */
	private GPSClientSettings mSettings = null;
	
	/**
	 * 用户登录服务器超时信息
	 */
	private String mLoginTimeout = "";

	/**
	 * 车辆信息列表
	 */
	private ArrayList<CarInfo> mSelectedItems = null;
	
	/**
	 * 车辆当前位置信息列表
	 */
	private Map<String, CarCurPositionInfo> mCarCurPosInfos = null;

	/**
	 * 离线信息
	 */
	protected OfflineInfo mOfflineInfo = null;
	
	/**
	 * 选择车辆数目
	 */
	private int mCarCountSelected = 0;
	
	/**
	 * 地图当前实际显示最大车辆数目
	 */
	private int mMaxCarCountSelected = 0;

	/**
	 * 天气预报处理器
	 */
	protected WeatherForecastingHandler mWeatherForecastingHandler = null;
	
	/**
	 * 实时显示车辆的定时任务
	 */
	private TimerTask mRealtimeCarShowing = null;
	
	/**
	 * 天气预报定时任务
	 */
	protected WeatherForecasting mWeatherForecasting = null;
	
	/**
	 * 定时任务对象
	 */
	private Timer mRealtimeShowingTimer = null;
	
	/**
	 * 地图是否已设置地图范围
	 */
	protected boolean mMapUsed; 
	
	/**
	 * 天气信息列表
	 */
	protected ArrayList<Weather> mWeathers;
	
	/**
	 * 天气图标ID提供器
	 */
	protected WeatherIconImageIDs mWeatherIconImageIDs;
	
	/**
	 * 天气信息表格布局
	 */
	protected TableLayout mTLWeather;
	
	/**
	 * 天气图片
	 */
	protected ImageView mIVWeather;
	
    /**
     * 天气提示地点文本视图
     */
    protected TextView mTVPlace;
    
    /**
     * 天气介绍文本视图
     */
    protected TextView mTVWeather;
    
    /**
     * 天气温度提示文本视图
     */
    protected TextView mTVTemperature;
    
    /**
     * 更新天气提示按钮
     */
    protected ImageButton mImgBTNWeatherRefreshing;
    
    /**
     * 天气加载指示
     */
    protected TableLayout mTLWeatherLoading;
    
    /**
     * 天气加载失败信息表格布局
     */
    protected TableLayout mTLWeatherLoadingFailed;
    
    /**
     * 天气加载失败文本视图
     */
    protected TextView mTVWeatherLoadingFailed;
	
    // 记录起始显示车辆时的最小经度
    protected double mStartupMinLon;
    // 记录起始显示车辆时的最小纬度
    protected double mStartupMinLat;
    // 记录起始显示车辆时的最大经度
    protected double mStartupMaxLon;
    // 记录起始显示车辆时的最大纬度
    protected double mStartupMaxLat;
    
    /**
     * 定位机
     */
    protected SimpleLocator mLocator;
    
    /**
     * 定位任务
     */
    private TimerTask mLocationTask;
    
    /**
     * 定位处理器
     */
    private Handler mLocationHandler;
	
	/**
	 * 车辆显示处理器
	 */
	Handler mHandler;
	
	/**
	 * 通过区域获取区域中的车辆信息
	 * 
	 * @param areaInfo
	 *            该区域信息
	 */
	private void getCarsByArea(AreaInfo areaInfo) {
		// The cap is checked only when a call starts, so one area's cars are all added even if
		// that passes mMaxCarCountSelected; a call made after the count reaches the cap does
		// nothing, which also stops the walk into deeper sub-areas.
		if (mCarCountSelected < mMaxCarCountSelected) {
			ConstantTool consTool = new ConstantTool();
			String url = consTool.getCarAreaUrl(mContext, areaInfo.getAreaCode());
			// The request runs on the calling thread, and a network or JSON failure is only
			// printed, so the caller gets whatever cars were added before the failure.
			WebClient client = new WebClient(url);
			try {
				JSONObject jsonObject = client.getByJson();
				// 获取isSuccess
				jsonObject.getBoolean("isSuccess");
				// 获取错误信息，如果与登录超时信息相同，表示因为用户登录超时
				String cmdError = jsonObject.getString("CmdError");
				// A login timeout is detected by comparing CmdError with mLoginTimeout; message
				// 105 is posted, but parsing of the same reply still goes on.
				if (cmdError.equals(mLoginTimeout)) {
					Message msg = mHandler.obtainMessage(105);
					mHandler.sendMessage(msg);
				}

				// 获取该区域中的全部车辆
				JSONArray carsJsonArray = jsonObject.getJSONArray("Cars");
				for (int j = 0; j < carsJsonArray.length(); j++) {
					JSONObject jsonItem = (JSONObject) carsJsonArray.opt(j);
					CarInfo car = new CarInfo(jsonItem.getString("CarId"), jsonItem.getString("CarNum"),
							jsonItem.getString("CarType"), jsonItem.getString("SimNum"),
							jsonItem.getString("AreaCode"), jsonItem.getInt("IconType"));

					// mSelectedItems and mCarCurPosInfos must already exist; each car read here
					// also raises the shared count that the cap at the top of the method tests.
					mSelectedItems.add(car);
					mCarCountSelected += 1;
				}

				// 获取根区名称
				jsonObject.getString("rootAreaName");

				// 获取该区域中的全部子区域
				JSONArray areasJsonArray = jsonObject.getJSONArray("Areas");
				for (int i = 0; i < areasJsonArray.length(); i++) {
					JSONObject jsonItem = (JSONObject) areasJsonArray.opt(i);
					AreaInfo area = new AreaInfo(jsonItem.getString("AreaId"), jsonItem.getString("AreaCode"),
							jsonItem.getString("AreaName"));
					// Depth-first recursion: each sub-area is fully walked, with its own request,
					// before the next sibling, so the cap is reached in that order.
					getCarsByArea(area);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 初始化天气预报处理器
	 * 
	 */
    protected void initialWeatherForecastingHandler() {
    	// Both callbacks re-enable the refresh button first, so the user can retry whether loading
    	// failed or worked.
    	mWeatherForecastingHandler = new WeatherForecastingHandler() {

			@Override
			protected void onException(Exception e) {
				super.onException(e);	
				String eDes = "未知异常";
				if (null != e) {
					// Timeouts and refused connections all show one fixed text; any other
					// exception shows its own message, or "未知异常" if that message is null or empty.
					if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException
							|| e instanceof HttpHostConnectException) {
						eDes = "访问服务器失败";
					} else {
						eDes = e.getMessage();

						if (null == eDes || eDes.length() <= 0) {
							eDes = "未知异常";
						}
					}

				}
				
				Log.e("TracksPlayActivity", "加载天气信息失败：" + (null != eDes ? eDes :
					"未知异常"));
				mImgBTNWeatherRefreshing.setClickable(true);
				mImgBTNWeatherRefreshing.setEnabled(true);
				// Clearing mWeathers means a failed load never leaves older weather data behind.
				mWeathers = null;
				
				showWeatherLoadingFailed(eDes);
			}

			@Override
			protected void onForecasted(ArrayList<Weather> weathers) {
				super.onForecasted(weathers);
				
				mImgBTNWeatherRefreshing.setClickable(true);
				mImgBTNWeatherRefreshing.setEnabled(true);
				
				// An empty or null list is passed to onException, so the failed panel shows the
				// given text and mWeathers stays null.
				if (null != weathers && weathers.size() > 0) {
					mWeathers = weathers;
				} else {
					onException(new IllegalArgumentException("获取的天气信息无效"));
					return;
				}
				
				// Only the first entry, the current day's weather, is shown; later entries stay in
				// mWeathers.
				Weather weather = mWeathers.get(0);
				if (null == weather) {
					onException(new IllegalArgumentException("获取的当天天气信息无效"));
					return;
				}
				
				showWeather(weather);
			}
    		
    	};
    }
	
	/**
	 * 显示天气信息正在加载指示
	 * 
	 */
	protected void showWeatherLoading() {
		mTLWeather.setVisibility(View.GONE);
		mTLWeatherLoading.setVisibility(View.VISIBLE);
		mTLWeatherLoadingFailed.setVisibility(View.GONE);
	}
	
	/**
	 * 显示天气信息
	 * 
	 * @param weather 天气信息
	 */
	protected void showWeather(Weather weather) {
		mTLWeather.setVisibility(View.VISIBLE);
		mTLWeatherLoading.setVisibility(View.GONE);
		mTLWeatherLoadingFailed.setVisibility(View.GONE);
    	
    	// The icon table is built on first use and kept for later calls.
    	if (null == mWeatherIconImageIDs) {
    		mWeatherIconImageIDs = new WeatherIconImageIDs();
    	}
    	
		int imgID = mWeatherIconImageIDs.getImageID(weather.getID());
		
		// A negative id is treated as having no icon, so the image shown before stays in place.
		if (imgID >= 0) {
			mIVWeather.setImageResource(imgID);
		}
		
		Place place = weather.getPlace();
		
		if (null != place) {
			mTVPlace.setText(place.getName());
		}
		
		mTVWeather.setText(weather.getDes());
		mTVTemperature.setText(weather.getTemperatureDes());

	}
	
	/**
	 * 显示天气信息加载错误
	 * 
	 * @param eDes 错误介绍
	 */
	protected void showWeatherLoadingFailed(String eDes) {
		mTLWeather.setVisibility(View.GONE);
		mTLWeatherLoading.setVisibility(View.GONE);
		mTLWeatherLoadingFailed.setVisibility(View.VISIBLE);
    	
    	// A null or empty description leaves the earlier failure text in the view.
    	if (null != eDes && eDes.length() > 0) {
    		mTVWeatherLoadingFailed.setText(eDes);
    	}   	
	}

	/**
	 * 实时显示车辆分布
	 * 
	 */
	private void showCarInRealTime() {
		// 尚未设置地图范围时，创建定位机
		if (!mMapUsed && null == mLocator) {
			// The locator is created here only while the map extent is still unset; the location
			// task creates one itself when the field is null.
			mLocator = new SimpleLocator(this);
		}

		mRealtimeCarShowing = new TimerTask() {

			@Override
			public void run() {
				// 最大显示车辆数目固定为200
				mMaxCarCountSelected = 200;

				// 显示加载提示信息
				Message msg = mHandler.obtainMessage(25);
				mHandler.sendMessage(msg);

				// 根据用户名和密码获取全部车辆实时位置信息
				getAllRealTimeCarInfo(mUserName, mPassword);

				if (mSelectedItems != null && mCarCurPosInfos != null) {
					Log.i("----------------------------------",
							"selected car:" + mCarCurPosInfos.size());
					int maxCarSelected = 0;
					// Only the first 200 entries are drawn: with 250 cars maxCarSelected is 200,
					// with 120 it is 120.
					if (mSelectedItems.size() > mMaxCarCountSelected) {
						maxCarSelected = mMaxCarCountSelected;
					} else {
						maxCarSelected = mSelectedItems.size();
					}
					Log.i("-------------------------------",
							"max selected car:" + maxCarSelected);

					StatService.onEvent(
							TracksPlayActivity.this,
							getString(R.string.update_real_time_count_statistic_event),
							String.valueOf(maxCarSelected));

					// Locks on the application context, so this loop never overlaps other code
					// holding that same lock.
					synchronized (getApplicationContext()) {
						for (int index = 0; index < maxCarSelected; index++) {
							if (null != mGpsMap) {
								CarInfo carInfo = mSelectedItems.get(index);
								if (carInfo != null) {
									CarCurPositionInfo carCurPosInfo = mCarCurPosInfos
											.get(carInfo.getCarId());

									if (carCurPosInfo != null) {
										String gpsTime = carCurPosInfo
												.getGpsTime();

										// Cars without a usable GPS time, empty or the text
										// "null", are neither drawn nor used for the bounds.
										if (null != gpsTime
												&& gpsTime.length() > 0
												&& !gpsTime
														.equalsIgnoreCase("null")) {
											double longitude = carCurPosInfo
													.getLongitude();
											double latitude = carCurPosInfo
													.getLatitude();
											
											// A NaN field takes the first car's value; after that
											// only a smaller or larger value replaces it. With NaN
											// bounds and longitudes 119.2 then 119.5, min becomes
											// 119.2 and max 119.5.
											if (Double.isNaN(mStartupMinLon) 
													|| longitude < mStartupMinLon) {
												mStartupMinLon = longitude;
											}
											if (Double.isNaN(mStartupMaxLon) 
													|| longitude > mStartupMaxLon) {
												mStartupMaxLon = longitude;
											} 
											if (Double.isNaN(mStartupMinLat) 
													|| latitude < mStartupMinLat) {
												mStartupMinLat = latitude;
											}
											if (Double.isNaN(mStartupMaxLat) 
													|| latitude > mStartupMaxLat) {
												mStartupMaxLat = latitude;
											}

											Map<String, Object> carPosMap = new HashMap<String, Object>();
											carPosMap.put("CarCurPosInfo",
													carCurPosInfo);
											// Each car goes to mHandler in its own message, so the
											// drawing happens on the handler's thread rather than
											// the timer thread.
											Message carMsg = mHandler
													.obtainMessage(29,
															carPosMap);
											mHandler.sendMessage(carMsg);
										}
									}
								}
							}
						}
					}
					
					// The map is framed only once, after the first pass that has both collections;
					// later passes keep whatever view the user has set.
					if (!mMapUsed) {
						// 设置地图范围
						setMapExent(mStartupMinLon, mStartupMinLat,
								mStartupMaxLon, mStartupMaxLat);
						
						mMapUsed = true;
					}

					// Message 27 is sent after all car messages of this pass, so the handler
					// receives it last.
					msg = mHandler.obtainMessage(27);
					mHandler.sendMessage(msg);

				}
			}
		};
		
		// 定位任务
		mLocationTask = new TimerTask() {
			@Override
			public void run() {
				// A released locator is not set to null here, so the same object is asked again on
				// the next run.
				if (null == mLocator) {
					mLocator = new SimpleLocator(TracksPlayActivity.this);
				}
				
				mLocator.getLocation(new SimpleLocationListener() {

					@Override
					public void onNoProvider() {
						// Every callback path releases the locator, whether no provider exists, a
						// position arrives or an error occurs.
						mLocator.release();
					}

					@Override
					public void onLocated(Location loc) {
						if (null == loc) {
							Log.e("TracksPlayActivity", "初始定位获取的位置信息无效");
						} else {
							double startupLon = loc.getLongitude();
							double startupLat = loc.getLatitude();

							// The position is stored in mSettings before being posted, so the
							// settings hold it even if the handler has not yet run.
							mSettings.setStartupLongitude(startupLon);
							mSettings.setStartupLatitude(startupLat);

							Message msg = mLocationHandler.obtainMessage();
							Bundle bundle = new Bundle();
							// The handler reads the position back under the keys "startupLon" and
							// "startupLat".
							bundle.putDouble("startupLon", startupLon);
							bundle.putDouble("startupLat", startupLat);
							msg.setData(bundle);
							mLocationHandler.sendMessage(msg);
						}

						mLocator.release();
					}

					@Override
					public void onException(Exception e) {
						mLocator.release();
					}

				});
			}
		};
		
		// The loading panel is shown before the first forecast runs; the handler later replaces it
		// with the weather or the failure panel.
		showWeatherLoading();
		
		// 取消之前的天气预报任务
		if (null != mWeatherForecasting) {
			// A TimerTask cannot be scheduled again once cancelled, so the old one is stopped and
			// a new one is built for the new Timer.
			mWeatherForecasting.cancel();
		}
		mWeatherForecasting = new WeatherForecasting(mContext, mWeatherForecastingHandler);

		mRealtimeShowingTimer = new Timer();

		// All three tasks start at once with delay 0 and share one Timer thread, so a slow car
		// request delays the location and weather tasks.
		mRealtimeShowingTimer.schedule(mRealtimeCarShowing, 0, 30000);
		// 每40秒定位一次
		mRealtimeShowingTimer.schedule(mLocationTask, 0, 40000);
		// 24小时刷新一次天气信息
		mRealtimeShowingTimer.schedule(mWeatherForecasting, 0, 86400000);
	}
	
	/**
	 * 地图范围设置
	 * 
	 * @param minLon
	 *            最小经度
	 * @param minLat
	 *            最小纬度
	 * @param maxLon
	 *            最大经度
	 * @param maxLat
	 *            最大纬度
	 */
	protected void setMapExent(double minLon, double minLat, double maxLon,
			double maxLat) {
		// The four bounds are packed into a map under fixed keys and handed to mHandler as message
		// 28, instead of touching the map from the timer thread.
		Map<String, Double> extent = new HashMap<String, Double>();
		extent.put("minLon", minLon);
		extent.put("minLat", minLat);
		extent.put("maxLon", maxLon);
		extent.put("maxLat", maxLat);
		Message extentSettingMsg = mHandler.obtainMessage(28,
				extent);
		mHandler.sendMessage(extentSettingMsg);
	}
	
	/**
	 * 地图位置设置
	 * 
	 * @param lon
	 *            经度
	 * @param lat
	 *            纬度
	 * @param zoom
	 *            缩放级别
	 */
	protected void setMapExetent(double lon, double lat, int zoom) {
		Map<String, Object> loc = new HashMap<String, Object>();
		loc.put("lon", lon);
		loc.put("lat", lat);
		loc.put("zoom", zoom);
		// Message 232 carries a centre point and zoom level under keys "lon", "lat" and "zoom",
		// unlike the bounding box sent with message 28.
		Message msg = mHandler.obtainMessage(232, loc);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * 解析所有车辆的实时位置信息
	 * 
	 * @param jsonObject
	 *            jsonObject实时位置json数据
	 * @throws Exception
	 */
	protected void parseAllRealTimeCarInfo(JSONObject jsonObject)
			throws Exception {
		// A missing "Results" array throws straight to the caller before any car is read.
		JSONArray results = jsonObject.getJSONArray("Results");
		
		int count = results.length();
		
		for (int i = 0; i < count; i++) {
			// Each car is parsed in its own try, so a car with a missing or mistyped field is
			// logged and skipped while the rest still load.
			try {
				JSONObject carPosObj = results.getJSONObject(i);

				boolean isSuccess = carPosObj.getBoolean("isSuccess");
				
				CarCurPositionInfo carCurPosInfo = new CarCurPositionInfo();

				carCurPosInfo.setMileage(carPosObj.getLong("DistanceDiff"));
				carCurPosInfo.setAddress(carPosObj.getString("Address"));
				carCurPosInfo.setCarNum(carPosObj.getString("CarNum"));
				
				// The owner name is optional: if reading it fails, the error is logged and the car
				// is still kept without it.
				try {
					carCurPosInfo.setOwner(carPosObj.getString("OwnerName"));
				} catch (Exception ex) {
					Log.e("TracksPlayActivity", ex.getMessage());
				}
				carCurPosInfo.setDirect(carPosObj.getInt("Direct"));
				carCurPosInfo.setAccOn(carPosObj.getBoolean("IsAcc"));
				carCurPosInfo.setGpsSignal(carPosObj.getBoolean("HasGpsSignal"));
				carCurPosInfo.setGpsTime(carPosObj.getString("GpsTime"));
				carCurPosInfo.setLatitude(carPosObj.getDouble("Latitude"));
				carCurPosInfo.setLongitude(carPosObj.getDouble("Longitude"));
				carCurPosInfo.setSpeed((float) carPosObj.getDouble("Speed"));
				carCurPosInfo.setTranSport(carPosObj.getBoolean("IsTranSport"));
				carCurPosInfo.setCarId(carPosObj.getString("CarId"));
				carCurPosInfo.setSimNum(carPosObj.getString("SimNum"));
				carCurPosInfo.setOffsetLatitude(carPosObj
						.getDouble("OffsetLatitude"));
				carCurPosInfo.setOffsetLongitude(carPosObj
						.getDouble("OffsetLongitude"));
				carCurPosInfo.setIsSucess(isSuccess);
				
				// Optional keys fall back to defaults: no warning, an empty warning text, and icon
				// type 1.
				Boolean hasWarning = false;
				if (carPosObj.has("HasWarning")) {
					hasWarning = carPosObj.getBoolean("HasWarning");
				}
				carCurPosInfo.setHasWarning(hasWarning);
				
				String warMsg = "";
				if (carPosObj.has("WarningMessages")) {
					warMsg = carPosObj.getString("WarningMessages");
				}
				carCurPosInfo.setWarningMessage(warMsg);
		
				int iconType = 1;
				if (carPosObj.has("IconType")) {
					iconType = carPosObj.getInt("IconType");
				}
				carCurPosInfo.setIconType(iconType);
				// The map is keyed by car id, so a repeated id replaces the earlier position,
				// while mSelectedItems appends a new entry every time.
				mCarCurPosInfos.put(carCurPosInfo.getCarId(), carCurPosInfo);
				
				CarInfo carInfo = new CarInfo();
				carInfo.setCarId(carPosObj.getString("CarId"));
				carInfo.setCarNum(carPosObj.getString("CarNum"));
				carInfo.SetSimNum(carPosObj.getString("SimNum"));
				
				mSelectedItems.add(carInfo);
				
			} catch (Exception ex) {
				Log.e("TracksPlayActivity", "加载车辆位置出错：" + ex.getMessage());
			}
		}
		
		// 离线车辆
		List<String> carNums = new ArrayList<String>();
		// Unlike the per-car loop, a missing "OfflineCarNums" array or bad entry throws out of the
		// method after all cars are stored.
		JSONArray offlineCarNumsJA = jsonObject.getJSONArray("OfflineCarNums");
		count = offlineCarNumsJA.length();
		for (int i = 0; i < count; i ++) {
			String carNum = offlineCarNumsJA.getString(i);
			carNums.add(carNum);
		}
		
		// 只有当至少有一个车辆离线时才记录离线信息
		if (carNums.size() > 0) {
			String offlineMsgDes = jsonObject.getString("OfflineMsg");
			
			// A new OfflineInfo is built only when none exists and ConstantTool.SHOW_ALERT is
			// false; otherwise the existing one gets the new car numbers and message in place.
			if (null == mOfflineInfo && !ConstantTool.SHOW_ALERT) {
				mOfflineInfo = new OfflineInfo(carNums, offlineMsgDes);
			} else {
				mOfflineInfo.setCarNums(carNums);
				mOfflineInfo.setMsg(offlineMsgDes);
			}
		}
	}

}
