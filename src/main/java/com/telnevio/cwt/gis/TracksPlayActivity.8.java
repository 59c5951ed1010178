/*
 * Drives a map screen with two modes chosen by mRealTimeShowCar: live car positions, and playback
 * of a downloaded GPS track whose interval the user sets with a seek bar. Track and map-flag text
 * from the server is split by hand into TrackInfo and GpsMapFlags objects, stored in mTracksList
 * and mMapFlags, and handed to mHandler as messages: 35 per flag, 119 when the track text has no
 * array, 29 for a renamed car. A connectivity receiver keeps mIsNetActive current, and results
 * from other screens update car names and weather. Leaving playback returns to live mode before
 * the activity really closes, and onDestroy cancels every timer task and releases the map and
 * locator.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.stargis.android.gps.GPSMap;
import com.telnevio.cwt.tools.ConstantTool;
import com.starnetgps.gis.android.location.SimpleLocator;
import com.starnetgps.gis.android.updating.UpdatingMode;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.android.maps.MapActivity;

/**
 * Activity that plays back GPS tracks and shows car positions on a map.
 */
public class TracksPlayActivity extends MapActivity {

	private Context mContext;



	/**
	 * 轨迹播放间隔
	 */
	private int mSpeed = -1;
	/**
	 * True in live mode; false during track playback, where finish() only returns to live mode and
	 * the speed menu item is shown.
	 */
	private boolean mRealTimeShowCar;
	private CarInfo mCurChild;
	/**
	 * Rows for adapter; row i is expected to describe mSelectedItems.get(i), since
	 * onActivityResult updates both by the same index.
	 */
	private List<Map<String, Object>> list;
	private SimpleAdapter adapter;

	private MenuItem mMenuSpeed;
	/**
	 * Starts true and is changed only by the connectivity receiver: false on disconnect, or the
	 * result of checkURL() when a connection comes up.
	 */
	private boolean mIsNetActive = true;// 网络是否连通

	private BroadcastReceiver mReceiver;
	private IntentFilter mFilter;
	private Message proMsg = null;
	/**
	 * GPS轨迹集合
	 */
	protected Tracks mTracksList = null;
	/**
	 * Collects flags from both parsers and is never cleared here, so clearMapFlags removes from
	 * the map every flag added so far.
	 */
	private ArrayList<GpsMapFlags> mMapFlags = new ArrayList<GpsMapFlags>();
	private GPSMap mGpsMap;
	private GPSClientSettings mSettings = null;
	private ArrayList<CarInfo> mSelectedItems = null;
	/**
	 * Keyed by car ID; onActivityResult looks a car up here to apply a new plate number and owner.
	 */
	private Map<String, CarCurPositionInfo> mCarCurPosInfos = null;

	protected WeatherForecastingHandler mWeatherForecastingHandler = null;
	private TimerTask mRealtimeCarShowing = null;
	protected WeatherForecasting mWeatherForecasting = null;
	/**
	 * Timer that runs the weather task, created on first need; onDestroy cancels and purges it
	 * along with all tasks.
	 */
	private Timer mRealtimeShowingTimer = null;

	protected ImageView mIVDivider = null;
	protected TableLayout mTLSettings = null;
	protected Toast mToast;
	protected ArrayList<Weather> mWeathers;
	protected SimpleLocator mLocator;
	private TimerTask mLocationTask;
	DownLoadTrackThread _downLocktrackThread;
	/**
	 * Receives the UI work posted by this class: code 35 carries a GpsMapFlags, 29 a map holding a
	 * CarCurPositionInfo under "CarCurPosInfo", and 119 has no payload.
	 */
	Handler mHandler;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.list, menu);
		// The speed item only matters while a track is played, so it is hidden in live mode.
		mMenuSpeed = menu.findItem(R.id.menu_speed);
		if (mRealTimeShowCar) {
			mMenuSpeed.setVisible(false);
		} else {
			mMenuSpeed.setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Always returns false, so normal menu processing still continues; any error while opening
		// the speed panel is ignored.
		switch (item.getItemId()) {
		case R.id.menu_speed:
			try {
				if(mToast != null){
					mToast.cancel();
				}
				showSpeedPopupWin();

			} catch (Exception e) {
			}
			break;
		case R.id.menu_help:
			Intent intent = new Intent(this, AboutPage.class);
			startActivity(intent);
			break;
		}
		return false;
	}

	/**
	 * 显示设置速度的popupwindow
	 */
	private void showSpeedPopupWin() {
		mIVDivider.setVisibility(View.VISIBLE);
		mTLSettings.setVisibility(View.VISIBLE);

		SeekBar seekbar = (SeekBar) mTLSettings.findViewById(R.id.speed_seekbar);
		// The bar holds 5000 / interval, the inverse of the mapping in onProgressChanged: an
		// interval of 500 shows as 10. The slowest interval 5000 and 0 both map to 0, which also
		// keeps this from dividing by zero.
		if (mSpeed != 5000 && mSpeed != 0) {
			int progress = 5000 / mSpeed;
			seekbar.setProgress(progress);

		} else {
			seekbar.setProgress(0);
		}

		// A new listener replaces the previous one each time the panel is opened.
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (mToast != null) {
					mToast.cancel();
				}
				if(progress != 0){
					// Integer division maps the bar back to an interval: progress 10 gives 500 and
					// progress 3 gives 1666; progress 1 also gives 5000, so the bar reopens at 0.
					// The value goes to mSettings at once, with no confirm step.
					mSpeed = (int) (5000 / progress);
				}else{
					mSpeed = 5000;
				}
				
				mSettings.setTrackSpeed(mSpeed);
				
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	public String parseDecimalDouble(double value, int accuracyValue) {
		// The digit count is fixed both ways, so (3.1, 2) gives "3.10" and (3.14159, 2) gives
		// "3.14"; grouping commas are then removed, so (12345.6, 1) gives "12345.6" in a locale
		// that groups with commas.
		DecimalFormat df = new DecimalFormat();
		df.setMinimumFractionDigits(accuracyValue);
		df.setMaximumFractionDigits(accuracyValue);
		String result = df.format(value);
		result = result.replace(",", "");
		return result;
	}

	/***
	 * 获取GPS时间的提示信息
	 * 
	 * @param index
	 *            GPS轨迹点的索引
	 * @return GPS时间的提示信息
	 */
	public String getHintText(int index, int accuracy) {
		// accuracy is not used; index must point at a loaded track point.
		String hintText = mTracksList.get(index).getGpsTime();
		return hintText;
	}

	private void playMapFlag(GpsMapFlags mapFlag) {
		Message msg;
		// Posts the flag as message 35 so the handler's thread draws it rather than the caller.
		msg = mHandler.obtainMessage(35, mapFlag);
		mHandler.sendMessage(msg);
	}
	private void parseMapFlagsStr(String mapFlags) {
		if (mapFlags != null && !mapFlags.trim().equals("")) {
			String newStr;
			// Hand parser: takes the text between the first '[' and the first ']', then peels off
			// one {...} object per loop; it expects flat objects whose values hold no brackets or
			// braces. Text without both brackets adds nothing.
			int start = mapFlags.indexOf('[');
			int end = mapFlags.indexOf(']');
			if (start != -1 && end != -1) {
				newStr = mapFlags.substring(start + 1, end);
				while (newStr != null && !newStr.trim().equals("") && newStr.indexOf('}') != -1) {
					start = newStr.indexOf('{');
					end = newStr.indexOf('}');
					String str = newStr.substring(start + 1, end);
					GpsMapFlags mapFlag = convertStrToMapFlags(str);
					mMapFlags .add(mapFlag);
					newStr = newStr.substring(end + 1);
				}
			}
		}
		// Runs even for null or empty input and posts every flag in mMapFlags, including ones from
		// earlier calls, since the list is not cleared.
		for (GpsMapFlags mapFlag : mMapFlags) {
			playMapFlag(mapFlag);
		}
	}	
	private void parseMapFlagsAndLoadFlag(JSONArray mapFlagJA) {
		int count = mapFlagJA.length();
		// Only the first 100 flags are read, and the count sent to StatService is the capped
		// number: 250 flags report "100".
		if(count > 100){
			count = 100;
		}
		StatService.onEvent(this, getString(R.string.show_poi_statistic_event), String.valueOf(count));
		for (int i = 0; i < count; i++) {
			// A missing key or wrong type skips only this flag, after logging.
			try {
				JSONObject mapFlagJ = mapFlagJA.getJSONObject(i);
				if (mapFlagJ != null) {
					GpsMapFlags mapFlag = new GpsMapFlags();
					mapFlag.setOffsetLongitude(mapFlagJ.getDouble("OffsetLongitude"));
					mapFlag.setOffsetLatitude(mapFlagJ.getDouble("OffsetLatitude"));
					mapFlag.setFlagName(mapFlagJ.getString("Name"));
					mapFlag.setAreaName(mapFlagJ.getString("AreaName"));
					mapFlag.setPinImageId(mapFlagJ.getInt("PinImageId"));
					mapFlag.setFlagId(mapFlagJ.getInt("Id"));
					mapFlag.setTypeName(mapFlagJ.getString("TypeName"));
					mMapFlags .add(mapFlag);
				}
			} catch (Exception e) {
				Log.e("TracksPlayActivity", "标注（POI）读取失败：" + e.getMessage());
			}
		}

		// As in parseMapFlagsStr, every flag in the list is posted, not just the ones added now.
		for (GpsMapFlags mapFlag : mMapFlags) {
			playMapFlag(mapFlag);
		}
	}
	private GpsMapFlags convertStrToMapFlags(String str) {
		GpsMapFlags mapFlag = new GpsMapFlags();
		// Each pair is split at ',' then ':' and keys are matched with their JSON quotes; string
		// values keep theirs, so "Name":"A" stores the name with quotes. Every pair must contain a
		// colon, since newArray[1] is always read.
		String[] strArray = str.split(",");
		try {
			for (int i = 0; i < strArray.length; i++) {
				String[] newArray = strArray[i].split(":");
				Log.i("----", "\n" + newArray[0] + ":" + newArray[1] + "\n");
				if (newArray[0].equals("\"OffsetLongitude\"")) {
					mapFlag.setOffsetLongitude(Double.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"OffsetLatitude\"")) {
					mapFlag.setOffsetLatitude(Double.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"Name\"")) {
					mapFlag.setFlagName(String.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"AreaName\"")) {
					mapFlag.setAreaName(String.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"PinImageId\"")) {
					mapFlag.setPinImageId(Integer.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"Id\"")) {
					mapFlag.setFlagId(Integer.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"TypeName\"")) {
					mapFlag.setTypeName(String.valueOf(newArray[1]));
				}
			}
		} catch (NumberFormatException e) {
			// A number that fails to parse ends the loop, so later fields keep their defaults, yet
			// the partly filled flag is still returned.
			Log.d("TracksPlayActivity", "Exception:" + e.toString());
		}	
		return mapFlag;

	}	
	/**
	 * 格式化车辆状态的字符串信息
	 * 
	 * @param tracks
	 *            待格式化的字符串
	 */
	private void parseTracksStr(String tracks) {
		String newStr;
		Log.i("TracksPlayActivity", " \ntracks:" + tracks + "\n");
		// Null or blank input does nothing; text without both brackets sends message 119 instead
		// of adding points.
		if (tracks != null && !tracks.trim().equals("")) {
			int start = tracks.indexOf('[');
			int end = tracks.indexOf(']');
			if (start != -1 && end != -1) {
				newStr = tracks.substring(start + 1, end);

				while (newStr != null && !newStr.trim().equals("") && newStr.indexOf('}') != -1) {
					start = newStr.indexOf('{');
					end = newStr.indexOf('}');

					// Each {...} between the brackets becomes one TrackInfo appended to
					// mTracksList, which must already exist.
					String str = newStr.substring(start + 1, end);
					convertStrToTrackInfo(str);
					newStr = newStr.substring(end + 1);

				}
			} else {
				proMsg = mHandler.obtainMessage(119);
				mHandler.sendMessage(proMsg);
			}
		}
	}

	/**
	 * 将格式化的GPS信息JSON字符存入轨迹序列中
	 * 
	 * @param str
	 *            待存入轨迹序列的GPS信息JSON字符
	 */
	private void convertStrToTrackInfo(String str) {
		TrackInfo track = new TrackInfo();
		// Same key-by-key split as convertStrToMapFlags; boolean fields are true only for the text
		// true in any case, and unknown keys are ignored.
		String[] strArray = str.split(",");
		try {
			for (int i = 0; i < strArray.length; i++) {
				String[] newArray = strArray[i].split(":");
				if (newArray[0].equals("\"Speed\"")) {
					track.setSpeed(Float.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"DistanceDiff\"")) {
					track.setDistanceDiff((Integer.valueOf(newArray[1])));
				} else if (newArray[0].equals("\"Longitude\"")) {
					track.setLongitude(Double.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"Latitude\"")) {
					track.setLatitude(Double.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"IsAcc\"")) {
					track.setAcc(Boolean.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"IsTranSport\"")) {
					track.setTranSport(Boolean.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"HasGpsSignal\"")) {
					track.setGpsSignal(Boolean.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"GpsTime\"")) {
					track.setGpsTime(String.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"Direct\"")) {
					track.setDirect(Integer.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"IconType\"")) {
					track.setIconType(Integer.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"OffsetLongitude\"")) {
					track.setOffsetLongitude(Double.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"OffsetLatitude\"")) {
					track.setOffsetLatitude(Double.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"CarNum\"")) {
					track.setCarNum(String.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"LineType\"")) {
					track.setLineType(Integer.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"Address\"")) {
					track.setAddress(String.valueOf(newArray[1]));
				}
			}
		} catch (NumberFormatException e) {
			// On a bad number the remaining pairs are skipped, but the partly filled point is
			// still added below, so the list keeps one entry per object.
			Log.d("TracksPlayActivity", "Exception:" + e.toString());
		}
		mTracksList.add(track);
	}

	/**
	 * 注册网络状态监听事件
	 */
	private void registerBroadcastForNet() {
		mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// One toast is reused, so repeated network changes replace its text instead of stacking
		// new toasts.
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					NetworkInfo.State state = info.getState();
					if (state == NetworkInfo.State.CONNECTED) {
						// CONNECTED alone is not taken as online: checkURL must also get HTTP 200
						// from the check address.
						mIsNetActive = checkURL();
						if (!mIsNetActive) {
							if (mToast != null) {
								mToast.setText("网络断开连接！");
							} else {
								mToast = Toast.makeText(mContext, "网络断开连接！", Toast.LENGTH_LONG);
							}
							mToast.show();
						}
					} else {
						// Only DISCONNECTED clears the flag; other states leave mIsNetActive as it
						// was.
						if (state == NetworkInfo.State.DISCONNECTED) {
							mIsNetActive = false;
							if (mToast != null) {
								mToast.setText("网络断开连接！");
							} else {
								mToast = Toast.makeText(mContext, "网络断开连接！", Toast.LENGTH_LONG);
							}
							mToast.show();
						}
					}
				}
			}
		};
		registerReceiver(mReceiver, mFilter);
	}

	private void unRegisterBroadcastForNet() {
		// Must follow registerBroadcastForNet; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(mReceiver);
	}

	/**
	 * 监测网络连通状态
	 * @return 网络是否连通；true：连通，false：未连通
	 */
	public boolean checkURL() {
		boolean value = false;
		try {
			ConstantTool consTool = new ConstantTool();
			String checkUrl = consTool.getCheckUrl(mContext);
			HttpURLConnection conn = (HttpURLConnection) new URL(checkUrl).openConnection();
			// Only the connect timeout is set, at 3000 ms. Any status other than 200, or any
			// IOException such as a timeout or a malformed address, yields false.
			conn.setConnectTimeout(3000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				value = false;
			} else {
				value = true;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.i("TracksPlayActivity", "connect netwrok result:" + value);
		return value;
	}
	private void clearMapFlags() {
		// Removes each flag from the map by its name but leaves mMapFlags itself unchanged.
		if(mMapFlags != null && mMapFlags.size() > 0){
			for (GpsMapFlags mapFlag : mMapFlags) {
				String flagName = mapFlag.getFlagName();
				mGpsMap.deleteFlag(flagName);
			}
		}

	}
	@Override
	public void finish() {
		// Two-step exit: in live mode the track data is cleared and released and the activity
		// really finishes; in playback mode the download thread is stopped, the points cleared and
		// the screen switched back to live mode, leaving the activity open.
		if (mRealTimeShowCar) {
			if (mTracksList != null) {
				mTracksList.clear();
				mTracksList.release();
			}
			super.finish();
		} else {
			if(_downLocktrackThread != null){
				_downLocktrackThread.quit();
			}
			
			if (mTracksList != null) {
				mTracksList.clear();
			}
			mRealTimeShowCar = true;
			setLayoutParams();
			ShowCarOrTrack();

			if (mToast != null) {
				mToast.cancel();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// Request 1: if the settings now require an update, leave through finish(), which in
			// playback mode only returns to live mode.
			UpdatingMode updatingMode = mSettings.getUpdatingMode();
			if (updatingMode == UpdatingMode.HAS_NECESSARY_NEW) {
				finish();
			}
			break;
		case 2:
			// Request 2: a car's plate number and owner changed; the cached position is updated
			// and re-posted as message 29, then the first selected car with the same ID has its
			// CarInfo and list row updated.
			switch (resultCode) {
			case Activity.RESULT_OK:
				if (data != null) {
					String carID = data.getStringExtra("CarID");
					String carNum = data.getStringExtra("CarNum");
					String carOwner = data.getStringExtra("CarOwner");
					if (mCarCurPosInfos != null) {
						CarCurPositionInfo carPosInfo = mCarCurPosInfos.get(carID);
						if (carPosInfo != null) {
							carPosInfo.setCarNum(carNum);
							carPosInfo.setOwner(carOwner);
							Map<String, Object> carPosInfoMap = new HashMap<String, Object>();
							carPosInfoMap.put("CarCurPosInfo", carPosInfo);
							Message msg = mHandler.obtainMessage(29, carPosInfoMap);
							mHandler.sendMessage(msg);
						}
					}

					if (mSelectedItems != null && list != null) {
						int count = mSelectedItems.size();
						for (int i = 0; i < count; i++) {
							CarInfo carInfo = mSelectedItems.get(i);
							if (carInfo != null) {
								String carIDInList = carInfo.getCarId();
								if (carIDInList != null && carIDInList.length() > 0) {
									if (carIDInList.equals(carID)) {
										carInfo.setCarNum(carNum);
										// Row i of list is used for car i, relying on list and
										// mSelectedItems being in the same order.
										Map<String, Object> carInfoMap = list.get(i);
										if (carInfoMap != null) {
											carInfoMap.put("CarNum", carNum);
											Object carInfoObj = carInfoMap.get("CarInfo");
											if (carInfoObj != null && carInfoObj instanceof CarInfo) {
												mCurChild = (CarInfo) carInfoObj;
												mCurChild.setCarNum(carNum);
											} else {
												// A row without a CarInfo gets a new one stored in
												// it, so mCurChild always ends up as the row's own
												// object.
												mCurChild = new CarInfo();
												mCurChild.setCarId(carID);
												mCurChild.setCarNum(carNum);
												carInfoMap.put("CarInfo", mCurChild);
											}

										}
										break;
									}
								}
							}
						}
						// Runs whether or not any car matched.
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case Activity.RESULT_CANCELED:
				break;
			}
			break;
		case 3:
			if (data != null) {
				try {
					Serializable weathersSer = data.getSerializableExtra("Weathers");
					if (weathersSer != null && weathersSer instanceof ArrayList<?>) {
						// Request 3: the first returned weather is shown; with no list, or an
						// empty one, a fresh forecasting task runs now and every 24 hours, 24 * 60
						// * 60 * 1000 = 86,400,000 ms.
						mWeathers = (ArrayList<Weather>) weathersSer;
						if (mWeathers != null && mWeathers.size() > 0) {
							Weather weather = mWeathers.get(0);
							showWeather(weather);
						}else{
							showWeatherLoading();
							if (mWeatherForecasting != null) {
								// A TimerTask cannot be scheduled twice, so the old task is
								// cancelled and a new one built.
								mWeatherForecasting.cancel();
							}
							mWeatherForecasting = new WeatherForecasting(mContext, mWeatherForecastingHandler);
							if (mRealtimeShowingTimer == null) {
								mRealtimeShowingTimer = new Timer();
							}
							mRealtimeShowingTimer.schedule(mWeatherForecasting, 0, (24 * 60) * 60 * 1000);
						}
					}else{
						showWeatherLoading();
						if (mWeatherForecasting != null) {
							mWeatherForecasting.cancel();
						}
						mWeatherForecasting = new WeatherForecasting(mContext, mWeatherForecastingHandler);
						if (mRealtimeShowingTimer == null) {
							mRealtimeShowingTimer = new Timer();
						}
						mRealtimeShowingTimer.schedule(mWeatherForecasting, 0, (24 * 60) * 60 * 1000);
					}
				} catch (Exception e) {
					Log.e("TracksPlayActivity", e.getMessage());
				}
			}
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("show_alert", true);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared on every destroy, including one caused by a configuration change, while
		// onSaveInstanceState stores show_alert in the bundle.
		ConstantTool.SHOW_ALERT = false;
		if (mToast != null) {
			mToast.cancel();
		}
		if (mRealtimeCarShowing != null) {
			mRealtimeCarShowing.cancel();
		}
		if (mWeatherForecasting != null) {
			mWeatherForecasting.cancel();
		}
		if(mLocationTask != null){
			mLocationTask.cancel();
		}
		// cancel stops the timer thread and drops its scheduled tasks; purge then removes
		// cancelled tasks from its queue.
		if (mRealtimeShowingTimer != null) {
			mRealtimeShowingTimer.cancel();
			mRealtimeShowingTimer.purge();
		}
		if (mGpsMap != null) {
			mGpsMap.quitInitOverlays();
			mGpsMap.release();
		}
		
		if(mLocator != null){
			mLocator.release();
		}
		
		stopUpdatingChecking();
	}
}
