/*
 * Shows vehicles on a map in one of two modes picked by an intent extra: a live view that reloads
 * the chosen vehicles and their current positions on a repeating timer, or a replay that downloads
 * one vehicle's recorded points for a chosen time range page by page and draws them one by one.
 * All network calls and parsing run on background threads or a timer task. These post
 * integer-coded Messages to mHandler, which runs on the main thread and updates dialogs, buttons,
 * the seek bar and the map. The download thread, the replay thread, the seek-bar drag thread and
 * the handler coordinate only through shared fields such as mTracksList, mCurProgress,
 * mIsShowTrack, mBeginDownload and mAddTrack. onCreate must find the views before it adds the map
 * and sets up the layout, because both steps use the layouts that findView fills in.
 */
package com.telnevio.cwt.gis;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.stargis.android.gps.GPSMap;
import com.telnevio.cwt.tools.ConstantTool;
import com.starnetgps.gis.android.web.WebClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.android.maps.MapActivity;
import org.mapsforge.android.maps.MapViewMode;

public class MapPage extends MapActivity {

	/**
	 * Tag used for every log line written by this activity.
	 */
	private static final String TAG = "TracksPlayActivity";
	/**
	 * This class only ever sets it to false, so the branch in showCarOrTrack that tests it
	 * never runs.
	 */
	private boolean mPressedBack = false;

	private LocationPoint locPoint;
	private ConnectivityManager mConnectivity;

	private TableLayout mControlLayout;
	private TableLayout mShowCarPosControlLayout;
	private ProgressBar mShowCarProgress;
	private TableLayout mGpsMainLayout;

	private IntentFilter mFilter;

	private Context mContext;
	private int mWinWidth;
	private int mWinHeight;
	private Button mTrackBtn;

	private String mUserName; // 当前登录用户名
	private boolean mRealTimeShowCar; // 切换实时车辆显示或轨迹播放
	private String mTrackStartTime = null; // 轨迹起始时间
	private String mTrackStopTime = null; // 轨迹终止时间
	boolean isShowTrack = false; // 是否显示轨迹
	private int mCurProgress = 0; // 轨迹播放进度条控制
	/**
	 * Number of milliseconds the replay thread sleeps between points; the speed popup sets it to
	 * 5000 / progress, or to 5000 when progress is 0.
	 */
	private int mSpeed = -1; // 轨迹播放快慢控制
	private boolean mIsShowTrack = false; // 是否播放轨迹
	private int mStartTouchPosition = 0; // 拖动进度条的起始位置
	private int mStopTouchPosition = 0; // 拖动进度条的中止位置
	private boolean mIsStopPlay = false; // 按停播放才起作用
	private boolean mIsPausePlay = false; // 点击暂停播放，拖动进度条时使得下一点播放
	private boolean mIsOver = false; // 拖动进度条时滑到终点
	private ProgressDialog mProgressDialog = null;
	private SeekBar mTracksProgress = null;
	// 轨道播放控制：播放、暂停、停止、设置
	private Button mPlayTrackBtn;
	private Button mPauseTrackBtn;
	private Button mStopTrackBtn;
	private Button mSettingTrackBtn;
	private boolean mIsNetActive = true; // 网络是否处于激活的状态
	private GpsTitleBar mTitleBar;

	private Message proMsg = null; // 发送消息

	/**
	 * Filled by convertStrToTrackInfo and grown one page at a time; each new download thread
	 * clears it first, so it only ever holds the current time range. It is synchronized, because
	 * the download thread adds to it while the main and replay threads read it.
	 */
	private List<TrackInfo> mTracksList = Collections.synchronizedList(new ArrayList<TrackInfo>()); // 保存从服务器得到的所有的轨迹数据
	private ArrayList<GpsMapFlags> mMapFlags = new ArrayList<GpsMapFlags>(); // 保存地图中的所有Flag
	/**
	 * Starts as the server's total; when that total is under 1000 it is replaced by
	 * mTracksList.size() once the first batch has arrived, or else once the replay has played every
	 * point of a finished download, and the replay loop runs until it reaches this bound.
	 */
	private int mRecordCount = 0; // 服务器中轨迹记录总数
	/**
	 * The number of points the first download batch aims for, capped at 1000; download-dialog
	 * progress is measured against it.
	 */
	private int mTotalProgress = 0; // 本地缓存的轨迹总数
	private int mAddTrackIndex = 0; // 增加轨迹的序号
	private boolean mAddTrack = false; // 是否增加轨迹

	private boolean mIsPlayOver = false; // 轨迹是否播放完毕
	private boolean mBeginDownload = false; // 开始下载轨迹
	/**
	 * Cleared by the download-dialog back key and by playTracks after its last page; while it is
	 * true, the replay and drag threads wait 10 seconds whenever they run past the points already
	 * downloaded.
	 */
	private boolean mShowDownDialog = true; // 显示下载轨迹条
	private GPSClientSettings mSettings = null;
	private String mLoginTimeout = "";

	private ProgressDialog mDownDialog = null; // 轨迹下载通知框
	/**
	 * The newest download thread and replay thread; an older one that is still running stops at
	 * its next check instead of going on beside the new one.
	 */
	private volatile Thread mTrackThread = null; // 当前的轨迹下载线程
	private volatile Thread mPlayTrackThread = null; // 当前的轨迹播放线程
	private Timer mShowCarsTimer = null; // 实时显示车辆的定时器

	private GPSMap mGpsMap;

	/**
	 * Read from the intent, and in live mode extended with the cars found under the selected
	 * areas; entries are matched to mCarCurPosInfos by car ID.
	 */
	private ArrayList<CarInfo> mSelectedItems = new ArrayList<CarInfo>();
	/**
	 * Emptied and filled again on each timer run, one entry for each car whose position was
	 * fetched; a car without a position has none, so entries are matched to cars by car ID.
	 */
	private ArrayList<CarCurPositionInfo> mCarCurPosInfos = new ArrayList<CarCurPositionInfo>();

	private int mCarCountSelected = 0;
	private int mMaxCarCountSelected = 0;
	private boolean mIsShowCarOver = false;

	private View mCarlistContentView;
	/**
	 * Shared by the car-list popup and the speed popup; whichever was opened last is the one that
	 * dismissPopWins closes.
	 */
	PopupWindow popupWindow;
	private int mSelectedIndex;
	private CarInfo mCurChild;
	private PopupWindow optPopupWindow;

	private ProgressDialog mDownloadProgress;
	private MenuItem mMenuSpeed;
	/**
	 * While true, playTracks returns at once; only the confirm button of the date dialog sets it
	 * back to false.
	 */
	private boolean mIsUserLeaveHint = false;

	private BroadcastReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Background threads and the handler use mContext to read resources and build dialogs, so
		// it has to be set before anything else runs.
		mContext = this;

		mSettings = new GPSClientSettings(this);
		mLoginTimeout = mContext.getResources().getString(
				R.string.login_timeout);

		setContentView(R.layout.track_control);
		// findView has to run before the map is added, because mGpsMainLayout is null until then.
		findView();

		// If the map cannot be built, the error is only logged and mGpsMap stays null; many later
		// map calls check for null because of this.
		try {
			mGpsMap = new GPSMap(this,
					MapViewMode.GOOGLEMAPS_TILE_DOWNLOAD, 119.3, 26.03, 13);
			mGpsMainLayout.addView(mGpsMap);
			Log.i(TAG, "tile size:" + GPSMap.getTileSizeInBytes());
			Log.e(TAG, "Successfully Create Gps Map");
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "OutOfMemoryError");
		} catch (Exception e) {
			Log.e(TAG, "Failed Create Gps Map");
			Log.e(TAG, "exception:" + e.toString());
		}

		// Get the screen size
		Display display = getWindowManager().getDefaultDisplay();
		this.mWinWidth = display.getWidth();
		this.mWinHeight = display.getHeight();

		mSpeed = mSettings.getTrackPlaySpeed(); // 获取设置的速度
		mUserName = mSettings.getLoginName();

		mRealTimeShowCar = getIntent().getBooleanExtra("real_time_show_car",
				false);
		// Replay mode needs SelectedCarItems in the extras with at least one car, and the first
		// car becomes the one whose track is replayed. The date dialog opens without blocking, so
		// showCarOrTrack below finds no times yet and does nothing until the dialog is confirmed.
		if (!mRealTimeShowCar) {
			mSelectedItems = this.getIntent().getExtras()
					.getParcelableArrayList("SelectedCarItems");
			mCurChild = mSelectedItems.get(0);
			resetTimeAndPlayTracks();
		}
		// Defaults to true, so a replay downloads its points unless the caller passes false.
		mBeginDownload = getIntent().getBooleanExtra("download", true);
		showCarOrTrack();
		setLayoutParams();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		mIsUserLeaveHint = true;
		mIsShowTrack = false;
		proMsg = new Message();
		proMsg.what = ConstantTool.ENABLE_BUTTONS;
		mHandler.sendMessage(proMsg);
	}

	// 获取最大选择车辆数
	private int getMaxCarCountSelected() {
		int maxCarCount = 1000;

		ConstantTool consTool = new ConstantTool();
		String maxCarCountSelectedUrl = consTool.getMaxCarCountSelectedUrl(
				mContext, ConstantTool.OS_ANDROID);

		WebClient client = new WebClient(maxCarCountSelectedUrl);
		try {
			JSONObject jsonObject = client.getByJson();
			Log.i(TAG, "max car count names:" + jsonObject.names());

			maxCarCount = jsonObject.getInt("MaxCarCountSelected");
		} catch (Exception e) {

		}

		return maxCarCount;
	}

	// 根据选择的区域，获取下面的车辆信息
	private void getCarsByArea(AreaInfo areaInfo) {
		if (mCarCountSelected < mMaxCarCountSelected) {
			ConstantTool consTool = new ConstantTool();
			String url = consTool.getCarAreaUrl(mContext, areaInfo.getAreaCode());

			WebClient client = new WebClient(url);
			try {
				JSONObject jsonObject = client.getByJson();

				// The result is not used, but getBoolean throws a JSONException when the key is
				// missing, which ends the processing of this area.
				jsonObject.getBoolean("isSuccess");
				String cmdError = jsonObject.getString("CmdError");

				// A login timeout only posts a toast (105); parsing still goes on with whatever
				// the response holds.
				if (cmdError.equals(mLoginTimeout)) {
					Message msg = new Message();
					msg.what = ConstantTool.LOGIN_TIMEOUT;
					mHandler.sendMessage(msg);
				}

				// 获取当前area下对应的车辆信息
				JSONArray carsJsonArray = jsonObject.getJSONArray("Cars");
				for (int j = 0; j < carsJsonArray.length(); j++) {
					JSONObject jsonItem = (JSONObject) carsJsonArray.opt(j);
					CarInfo car = new CarInfo(jsonItem.getString("CarId"),
							jsonItem.getString("CarNum"),
							jsonItem.getString("CarType"),
							jsonItem.getString("SimNum"),
							jsonItem.getString("AreaCode"),
							jsonItem.getInt("IconType"));

					mSelectedItems.add(car);
					mCarCountSelected++;
				}

				// 获取当前area下对应的子area信息
				jsonObject.getString("rootAreaName");
				JSONArray areasJsonArray = jsonObject.getJSONArray("Areas");
				for (int i = 0; i < areasJsonArray.length(); i++) {
					JSONObject jsonItem = (JSONObject) areasJsonArray.opt(i);
					AreaInfo area = new AreaInfo(jsonItem.getString("AreaId"),
							jsonItem.getString("AreaCode"),
							jsonItem.getString("AreaName"));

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

	private void showCarInRealTime() {
		// Each run reads the limit, shows the loading state (25), fills mSelectedItems if it is
		// empty, fetches mCarCurPosInfos anew, sends one draw message (29) per position, then posts
		// 27 to end the loading state.
		TimerTask showCarsTask = new TimerTask() {

			@Override
			public void run() {
				mMaxCarCountSelected = getMaxCarCountSelected();

				Message msg = new Message();
				msg.what = ConstantTool.BEGIN_DOWN_CARS;
				mHandler.sendMessage(msg);

				// The selection is rebuilt from the intent only when it is empty; areas are
				// expanded only when the limit has not been reached yet.
				if (mSelectedItems == null || mSelectedItems.size() <= 0) {
					mSelectedItems = getIntent().getExtras()
							.getParcelableArrayList("SelectedCarItems");

					ArrayList<AreaInfo> areaInfos = new ArrayList<AreaInfo>();
					areaInfos = getIntent().getExtras()
							.getParcelableArrayList("SelectedAreaItems");

					if (areaInfos != null && areaInfos.size() > 0) {
						// 根据select到的区域获取区域下面的所有车辆信息
						if (mCarCountSelected < mMaxCarCountSelected) {
							for (int i = 0; i < areaInfos.size(); i++) {
								getCarsByArea(areaInfos.get(i));
							}
						}
					}
				}

				// Takes the smaller of the list size and the limit, so with 1500 cars and a limit
				// of 1000 only the first 1000 are queried.
				int maxCarSelected = 0;
				if (mSelectedItems.size() > mMaxCarCountSelected) {
					maxCarSelected = mMaxCarCountSelected;
				} else {
					maxCarSelected = mSelectedItems.size();
				}

				Log.i("-------------------------------", "max selected car:"
						+ maxCarSelected);

				// 每次都重新获取车辆的当前位置
				mCarCurPosInfos.clear();
				if (mCarCurPosInfos == null || mCarCurPosInfos.size() <= 0) {
					for (int j = 0; j < maxCarSelected; j++) {
						CarInfo carInfo = mSelectedItems.get(j);
						getRealTimeCarInfo(carInfo, j);
					}
				}

				Log.i("----------------------------------", "selected car:"
						+ mCarCurPosInfos.size());
				// Each position is sent with the car at the same index in mSelectedItems, and arg1
				// carries that index; the map takes the car ID from the position itself, because a
				// car that returned no position leaves the two lists out of step.
				for (int index = 0; index < mCarCurPosInfos.size(); index++) {
					if (mGpsMap != null) {
						CarInfo carInfo = mSelectedItems.get(index);

						CarCurPositionInfo carCurPosInfo = mCarCurPosInfos
								.get(index);
						Map<String, Object> carPosMap = new HashMap<String, Object>();
						carPosMap.put("CarCurPosInfo", carCurPosInfo);
						carPosMap.put("CarInfo", carInfo);

						Message carMsg = new Message();
						carMsg.what = ConstantTool.SHOW_CAR_POSITION;
						carMsg.obj = carPosMap;
						carMsg.arg1 = index;
						mHandler.sendMessage(carMsg);
					}

					try {
						// The 100 ms pause spreads the draw messages out instead of posting them
						// all at once.
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}

				msg = new Message();
				msg.what = ConstantTool.END_DOWN_CARS;
				mHandler.sendMessage(msg);
			}
		};

		// A timer from an earlier switch to live mode is stopped, so only one refreshes the cars.
		if (mShowCarsTimer != null)
			mShowCarsTimer.cancel();
		mShowCarsTimer = new Timer();
		// The first run starts after 100 ms and the task then repeats every 60000 ms until the
		// Timer is cancelled, at the latest when the activity is destroyed.
		mShowCarsTimer.schedule(showCarsTask, 100, 60000);
	}

	/**
	 * Fetches one car's current position and appends it to mCarCurPosInfos. Any required key that
	 * is missing throws, and the exception is logged, so that car simply gets no entry.
	 */
	private void getRealTimeCarInfo(CarInfo carInfo, int j) {
		ConstantTool consTool = new ConstantTool();
		String carInfoUrl = consTool.getCarCurPositionUrl(mContext,
				carInfo.getCarId(), ConstantTool.GOOGLE_MAP);

		WebClient client = new WebClient(carInfoUrl);
		try {
			JSONObject jsonObject = client.getByJson();
			if (jsonObject != null) {
				boolean isSuccess = jsonObject.getBoolean("isSuccess");
				String cmdError = jsonObject.getString("CmdError");

				if (isSuccess) {
					CarCurPositionInfo carCurPosInfo = new CarCurPositionInfo();

					carCurPosInfo.setMileage(jsonObject
							.getLong("DistanceDiff"));
					carCurPosInfo.setAddress(jsonObject.getString("Address"));
					carCurPosInfo.setCarNum(jsonObject.getString("CarNum"));
					carCurPosInfo.setDirect(jsonObject.getInt("Direct"));
					carCurPosInfo.setAccOn(jsonObject.getBoolean("IsAcc"));
					carCurPosInfo.setGpsSignal(jsonObject
							.getBoolean("HasGpsSignal"));
					carCurPosInfo.setGpsTime(jsonObject.getString("GpsTime"));
					carCurPosInfo.setLatitude(jsonObject.getDouble("Latitude"));
					carCurPosInfo
							.setLongitude(jsonObject.getDouble("Longitude"));
					carCurPosInfo.setSpeed(jsonObject.getInt("Speed"));
					carCurPosInfo
							.setTranSport(jsonObject.getBoolean("IsTranSport"));
					carCurPosInfo.setCarId(jsonObject.getString("CarId"));
					carCurPosInfo.setSimNum(jsonObject.getString("SimNum"));
					carCurPosInfo.setOffsetLatitude(jsonObject
							.getDouble("OffsetLatitude"));
					carCurPosInfo.setOffsetLongitude(jsonObject
							.getDouble("OffsetLongitude"));

					// These three keys are optional: warning defaults to false, the message to
					// empty and the icon type to 1.
					Boolean hasWarning = false;
					if (jsonObject.has("HasWarning"))
						hasWarning = jsonObject.getBoolean("HasWarning");
					carCurPosInfo.setHasWarning(hasWarning);

					String warMsg = "";
					if (jsonObject.has("WarningMessages"))
						warMsg = jsonObject.getString("WarningMessages");
					carCurPosInfo.setWarningMessage(warMsg);

					int iconType = 1;
					if (jsonObject.has("IconType"))
						iconType = jsonObject.getInt("IconType");
					carCurPosInfo.setIconType(iconType);

					mCarCurPosInfos.add(carCurPosInfo);
				} else {
					// When the server reports failure, its CmdError text is shown as a toast
					// through message 17.
					Message noCarMsg = new Message();
					noCarMsg.what = ConstantTool.SHOW_NO_CAR_INFO;
					noCarMsg.obj = cmdError;
					mHandler.sendMessage(noCarMsg);
				}
			}
		} catch (Exception e) {
			Log.i(TAG, "Exception:" + e.toString());
		}
	}

	/**
	 * Uses the cached flags when there are any and just posts 33. Otherwise it shows a loading
	 * prompt (31), fetches and parses the flag list (parseMapFlagsStr posts one draw message per
	 * flag), and then posts 33.
	 */
	private void showFlags() {
		if (mMapFlags != null && mMapFlags.size() > 0) {
			Message msg = new Message();
			msg.what = ConstantTool.END_DOWN_FLAGS;
			mHandler.sendMessage(msg);
		} else {
			Message msg = new Message();
			msg.what = ConstantTool.BEGIN_DOWN_FLAGS;
			mHandler.sendMessage(msg);

			ConstantTool consTool = new ConstantTool();
			String flagUrl = consTool.getMapFlagUrl(mContext, mUserName, ConstantTool.GOOGLE_MAP);
			WebClient client = new WebClient(flagUrl);
			try {
				JSONObject jsonObject = client.getByJson();
				if (jsonObject != null) {
					jsonObject.getBoolean("isSuccess");
					jsonObject.getString("CmdError");

					String mapFlags = jsonObject.getString("MapFlags");
					parseMapFlagsStr(mapFlags);
				}
			} catch (Exception e) {
				Log.i(TAG, "Exception:" + e.toString());
			}

			msg = new Message();
			msg.what = ConstantTool.END_DOWN_FLAGS;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 显示当前实时车辆或轨迹信息
	 */
	private void showCarOrTrack() {
		// Live mode rewinds the replay position and starts the timer. Replay mode downloads only
		// once both the start and the stop time have been chosen.
		if (this.mRealTimeShowCar) {
			mIsShowTrack = false;
			if (mTracksProgress != null) {
				mTracksProgress.setProgress(0);
				mCurProgress = 0;
			}

			showCarInRealTime();
		} else {
			if (mPressedBack) {
				proMsg = new Message();
				proMsg.what = ConstantTool.ENABLE_BUTTONS;
				mHandler.sendMessage(proMsg);
				mIsShowTrack = false;
			} else {
				if (mTrackStartTime != null && mTrackStopTime != null) {
					playTracks();
				}
			}
		}
	}

	/**
	 * 播放轨迹
	 */
	private void playTracks() {
		// Does nothing while downloading is switched off or after the user has left the screen.
		if (!mBeginDownload || mIsUserLeaveHint) {
			return;
		}

		if (mShowDownDialog) {
			proMsg = new Message();
			proMsg.what = ConstantTool.BEGIN_DOWN_TRACK;
			mHandler.sendMessage(proMsg);
		}

		// The thread asks for the number of records, sets the batch and page sizes, then fetches
		// pages until all are done or mBeginDownload is cleared. Replay starts once the first
		// batch (at most 1000 points) has arrived, while the remaining pages keep loading. A
		// download that a newer one has replaced drops the page it was fetching and ends.
		mTrackThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Clearing before the new download stops points from an earlier time range mixing
				// with the new ones.
				if (mTracksList != null)
					mTracksList.clear();
				// 获取轨迹信息
				ConstantTool consTool = new ConstantTool();
				String trackCountUrl = consTool.getTrackCountUrl(mContext,
						mCurChild.getCarId(), mTrackStartTime, mTrackStopTime);

				WebClient client = new WebClient(trackCountUrl);
				Log.i("GPS_URL", "url:" + trackCountUrl);
				try {
					JSONObject jsonObject = client.getByJson();
					if (jsonObject != null) {
						Log.i(TAG, "jsonObject names:" + jsonObject.names());
						jsonObject.getBoolean("isSuccess");
						String cmdError = jsonObject.getString("CmdError");
						jsonObject.getLong("MaxDistance");
						jsonObject.getLong("MinDistance");
						mRecordCount = jsonObject.getInt("RecordCount");

						if (cmdError.equals(mContext.getResources().getString(
								R.string.login_timeout))) {
							Message msg = new Message();
							msg.what = ConstantTool.LOGIN_TIMEOUT;
							mHandler.sendMessage(msg);
						}

						if (mShowDownDialog) {
							proMsg = new Message();
							proMsg.what = ConstantTool.END_DOWN_TRACK;
							mHandler.sendMessage(proMsg);
						}

						if (mRecordCount <= 0) {
							proMsg = new Message();
							proMsg.what = ConstantTool.ENABLE_BTN_NO_TRACKS;
							mHandler.sendMessage(proMsg);
						}

						// Worked sizes: 2345 records gives a batch of 1000 and pages of 100; 457
						// records gives a batch of 457 and pages of 45; 7 records gives a single
						// page of 7. The page size is always at least 1 here, so the divisions
						// below are safe.
						if (mRecordCount > 0) { // 有轨迹记录
							// 根据服务器记录数下载轨迹数据
							int defaultPageSize = 0;
							if (mRecordCount >= 1000) {
								// 网络请求总数设置为1000条
								mTotalProgress = 1000;
								// 每次请求100条
								defaultPageSize = mTotalProgress / 10;
							} else {
								mTotalProgress = mRecordCount;
								if (mTotalProgress < 10) { // 轨迹记录总数小于10
									defaultPageSize = mTotalProgress;
								} else {
									// 轨迹记录总数小于1000
									defaultPageSize = mTotalProgress / 10;
								}
							}

							// The horizontal download dialog is created only for the first
							// download of a time range; mShowDownDialog stays false until the date
							// dialog is confirmed again.
							if (mShowDownDialog) {
								proMsg = new Message();
								proMsg.what = ConstantTool.SET_DOWNLOAD_PROGRESS;
								proMsg.arg1 = mTotalProgress;
								mHandler.sendMessage(proMsg);
								mShowDownDialog = false;
							}

							ConstantTool.getPhoneImei(mContext);
							
							int curDownProgress = 0;
							int curPage = 1;
							int curSize = mRecordCount;
							int totalPage = 0;
							// Rounds up: 2345 records in pages of 100 gives 24 pages, and 457 in
							// pages of 45 gives 11.
							if (mRecordCount % defaultPageSize != 0)
								totalPage = (mRecordCount / defaultPageSize) + 1;
							else
								totalPage = mRecordCount / defaultPageSize;

							while (curPage <= totalPage && mBeginDownload) {
								int curPageCount = 0;
								// A full page is counted while at least one full page remains,
								// otherwise only the remainder; with 457 in pages of 45 the last
								// page counts 7, so the total reaches exactly 457.
								if ((curSize / defaultPageSize) > 0) {
									curPageCount = defaultPageSize;
								} else {
									curPageCount = curSize;
								}
								curDownProgress += curPageCount;

								String trackInfoUrl = consTool.getTrackInfoUrl(
										mContext, mCurChild.getCarId(), ConstantTool.GOOGLE_MAP,
										mTrackStartTime, mTrackStopTime,
										String.valueOf(mRecordCount), curPage,
										defaultPageSize);

								WebClient pageClient = new WebClient(trackInfoUrl);

								try {
									JSONObject tracksJSON = pageClient.getByJson();
									// 已重新设置时段、开始了新的下载：本页不再要，结束下载
									if (mTrackThread != Thread.currentThread())
										break;

									if (tracksJSON != null) {
										Log.i(TAG, "names:" + jsonObject.names());
										tracksJSON.getBoolean("isSuccess");
										String pageCmdError = tracksJSON
												.getString("CmdError");

										if (pageCmdError.equals(mContext
												.getResources().getString(
														R.string.login_timeout))) {
											Message msg = new Message();
											msg.what = ConstantTool.LOGIN_TIMEOUT;
											mHandler.sendMessage(msg);
										}

										String tracks = tracksJSON
												.getString("TrackInfos");

										// 将得到的这些点保存起来
										parseTracksStr(tracks);

										// Progress is reported only up to the batch size; pages
										// past the first 1000 points load without updating the
										// dialog.
										if (curDownProgress > 0
												&& curDownProgress <= mTotalProgress) {
											proMsg = new Message();
											proMsg.what = ConstantTool.REFRESH_DOWNLOAD_PROGRESS;
											proMsg.arg1 = curDownProgress;
											mHandler.sendMessage(proMsg);
										}
									}
								} catch (ClientProtocolException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (OutOfMemoryError e) {
									e.printStackTrace();
								}

								// A page that fails with an exception is still skipped over, so
								// its points are missing from mTracksList.
								curPage += 1;
								curSize -= defaultPageSize;

								// This is true only on the page that brings the total to exactly
								// mTotalProgress. With 2345 records that is page 10 (10 × 100 =
								// 1000); later pages go past 1000, so replay is started only once.
								if (curDownProgress == mTotalProgress) {
									proMsg = new Message();
									proMsg.what = ConstantTool.FINISH_DOWNLOAD_PROGRESS;
									mHandler.sendMessage(proMsg);

									// 第一次请求的数据都已经下载完，可以开始播放
									mIsShowTrack = true;

									// Below 1000 records every page has been fetched, so the
									// number of points that actually parsed becomes the replay
									// bound.
									if (mRecordCount < 1000) {
										mRecordCount = mTracksList.size();
									}

									// 开始播放已下载到本地的轨迹数据
									startPlayTracks();
								}
							}

							// Reached only when the loop ran out of pages; if the back key ended
							// the download, mBeginDownload is already false.
							if (curPage > totalPage) {
								mBeginDownload = false;
							}
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		mTrackThread.start();
	}

	private void startPlayTracks() {
		// Each call starts a new thread that sets the seek bar range (113), then steps
		// mCurProgress through the points, posting 112 for each one and sleeping mSpeed ms, until
		// it reaches mRecordCount, mIsShowTrack is cleared or a newer replay thread has started.
		mPlayTrackThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// 播放轨迹数据
				Log.i(TAG, "*******Total Longitude:" + mRecordCount + "*****");
				if (mRecordCount > 0) {
					proMsg = new Message();
					proMsg.what = ConstantTool.SET_PROGRESS_MSG;
					proMsg.arg1 = mRecordCount; // 轨迹记录的总数
					mHandler.sendMessage(proMsg);

					if (!mIsShowTrack) {
						mTracksProgress.setProgress(mCurProgress);
					}

					while (mCurProgress < mRecordCount && mIsShowTrack
							&& mPlayTrackThread == Thread.currentThread()) {
						if (mCurProgress < mTracksList.size()) {
							proMsg = new Message();
							proMsg.what = ConstantTool.END_DOWN_TRACK;
							mHandler.sendMessage(proMsg);

							// After a pause or a drag the loop skips one point first, so the point
							// already shown is not drawn again.
							if (mIsPausePlay) {
								mCurProgress = mCurProgress + 1;
								mIsPausePlay = false;
							}
							proMsg = new Message();
							proMsg.what = ConstantTool.REFRESH_PROGRESS_MSG;
							mHandler.sendMessage(proMsg);
							try {
								Thread.sleep(mSpeed);
							} catch (InterruptedException e) {
								e.printStackTrace();
								mIsPlayOver = false;
							}
							// 暂停或拖动后停在已显示的点上，继续播放时从下一点开始；
							// 已按了播放、新的播放线程接着播放时，本线程也不再前进
							if (mIsPausePlay || mPlayTrackThread != Thread.currentThread())
								return;
							mCurProgress = mCurProgress + 1;
						} else {
							// When replay catches up with the download, it shows the spinner and
							// waits 10 seconds for more pages; once downloading has ended, it sets
							// the seek bar to the number of points it has and ends with them.
							if (mCurProgress >= mTracksList.size()) {
								// 当播放轨迹的缓存中的数据已经全部遍历完，保存当前进度，
								if (mBeginDownload) { // 将剩下的轨迹数据下载完成
									proMsg = new Message();
									proMsg.what = ConstantTool.BEGIN_DOWN_TRACK;
									mHandler.sendMessage(proMsg);

									// 休眠10秒钟，再显示之前的轨迹
									try {
										Thread.sleep(10 * 1000);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									proMsg = new Message();
									proMsg.what = ConstantTool.DIFF_PROGRESS_OVER;
									proMsg.arg1 = mTracksList.size();
									mHandler.sendMessage(proMsg);
									// 下载已结束（如有页下载失败），已有的点就是全部，播放到此为止
									mRecordCount = mTracksList.size();
								}
							}
						}
					}

					// Posts 114 (finished) only when every point was played, not when pause or
					// stop ended the loop, nor when a newer replay thread has taken over.
					if (mCurProgress >= mRecordCount
							&& mPlayTrackThread == Thread.currentThread()) {
						proMsg = new Message();
						proMsg.what = ConstantTool.FINISH_PLAYING_TRACKS_MSG;
						mHandler.sendMessage(proMsg);
					}
				}
			}
		});

		mPlayTrackThread.start();
	}

	/**
	 * 查找相关控件
	 */
	private void findView() {
		mGpsMainLayout = (TableLayout) findViewById(R.id.gps_main);
		mControlLayout = (TableLayout) findViewById(R.id.track_play_control_layout);
		mTracksProgress = (SeekBar) findViewById(R.id.track_process);

		mPlayTrackBtn = (Button) findViewById(R.id.track_play_btn);
		mPauseTrackBtn = (Button) findViewById(R.id.track_pause_btn);
		mStopTrackBtn = (Button) findViewById(R.id.track_stop_btn);
		mSettingTrackBtn = (Button) findViewById(R.id.track_setting_btn);
		
		mShowCarPosControlLayout = (TableLayout) findViewById(R.id.show_car_pos_control_layout);
		mShowCarProgress = (ProgressBar) findViewById(R.id.pgbShowCar);
		
		mTitleBar = (GpsTitleBar) findViewById(R.id.track_control_bar_title);
	}

	/**
	 * 显示当前所有选择的车辆
	 */
	private void showSelectedCarsList() {
		mCarlistContentView = LayoutInflater.from(this).inflate(
				R.layout.show_selected_cars, null, false);

		popupWindow = new PopupWindow(findViewById(R.id.gps_main),
				(int) (mWinWidth * 0.7), (int) (mWinHeight * 0.95), true);

		popupWindow.setContentView(mCarlistContentView);
		popupWindow.setOutsideTouchable(true);
		// The popup gets a background drawable so that touches outside it can close it, as
		// setOutsideTouchable needs.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation((TableLayout) findViewById(R.id.gps_main),
				Gravity.RIGHT, 0, 0);

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < mSelectedItems.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("CarNum", mSelectedItems.get(i).getCarNum());
			list.add(map);
		}

		SimpleAdapter adapter = new SimpleAdapter(MapPage.this, list,
				R.layout.selected_car_item, new String[] { "CarNum" },
				new int[] { R.id.selected_cars_num });

		ListView carList = (ListView) mCarlistContentView
				.findViewById(R.id.selected_cars_list);
		carList.setAdapter(adapter);
		carList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				mSelectedIndex = arg2;
				mCurChild = mSelectedItems.get(arg2);
				dismissPopWins();

				// 按车辆ID找出该车的位置：没有取得位置的车辆不在mCarCurPosInfos中，序号对不上
				for (int i = 0; i < mCarCurPosInfos.size(); i++) {
					CarCurPositionInfo carPosInfo = mCarCurPosInfos.get(i);
					if (carPosInfo.getCarId().equals(mCurChild.getCarId()))
						mGpsMap.setCenter(carPosInfo.getLongitude(),
								carPosInfo.getLatitude());
				}
			}
		});
	}

	/**
	 * Closes whichever popups are open and drops the references, so a later call does nothing to
	 * them twice.
	 */
	private void dismissPopWins() {
		if (optPopupWindow != null) {
			optPopupWindow.dismiss();
			optPopupWindow = null;
		}
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	/**
	 * 设置轨迹播放的时间控制
	 */
	private void resetTimeAndPlayTracks() {
		try {
			final GpsDateSettings trackDateSet = new GpsDateSettings(mContext);
			trackDateSet.requestWindowFeature(Window.FEATURE_NO_TITLE);
			trackDateSet.show();

			trackDateSet.getSettingOverBtn().setOnClickListener(
					new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mTrackStartTime = trackDateSet.getStartTime();
							mTrackStopTime = trackDateSet.getStopTime();
							trackDateSet.dismiss();
							mRealTimeShowCar = false;
							mBeginDownload = true;
							mPressedBack = false;

							// mPressedBack was set to false just above, so this branch always runs
							// and the else branch never does.
							if (!mPressedBack) {
								mShowDownDialog = true;
								mIsUserLeaveHint = false;
								if (mGpsMap != null) {
									mGpsMap.deleteAllCar();
									clearMapFlags();
								}
								if (mTracksProgress != null) {
									mTracksProgress.setProgress(0);
									mCurProgress = 0;
								}
								// 新时段从第一点播放，不跳过先前暂停或拖动时的点
								mIsPausePlay = false;
							} else {
								mIsUserLeaveHint = true;
							}

							setLayoutParams();
							showCarOrTrack();
						}
					});
		} catch (Exception e) {
			Log.i("=============", "Exception:" + e.toString());
		}
	}

	/**
	 * 根据是否实时显示车辆设置相关窗体控件参数
	 */
	private void setLayoutParams() {
		if (mRealTimeShowCar) { // 实时显示车辆位置
			mTitleBar
					.setBarTitle(mContext.getResources().getString(
							R.string.title_bar_display_real_time,
							mUserName));
			mTitleBar.setBarTrackBtnVisible(View.VISIBLE);
			mTitleBar.setWidthAndHeight(mWinWidth, mWinHeight);

			mTrackBtn = (Button) mTitleBar.findViewById(R.id.track_play_and_set);
			mTitleBar.setBarTrackBtnText("车辆列表");
			if (mTrackBtn != null)
				mTrackBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// With no cars there is nothing to list, so only a toast is shown.
							if (mSelectedItems.size() > 0) {
								showSelectedCarsList();
							} else {
								Toast.makeText(MapPage.this,"没有可选车辆！", Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
						}
					}
				});

			// In live mode the replay controls are hidden and the loading row is shown.
			mControlLayout.setVisibility(View.INVISIBLE);
			mShowCarPosControlLayout.setVisibility(View.VISIBLE);
		} else { // 车辆轨迹
			mTitleBar.setBarTitle(mContext.getResources().getString(
					R.string.title_bar_track_play, mUserName));
			// In replay mode the title-bar button is hidden but keeps a listener that switches to
			// live mode.
			mTitleBar
					.setBarTrackBtnVisible(View.INVISIBLE);
			mTitleBar.setBarTrackBtnText(mContext.getResources().getString(
					R.string.play_real_time));
			mTitleBar.setWidthAndHeight(mWinWidth, mWinHeight);

			mTrackBtn = (Button) mTitleBar.findViewById(R.id.track_play_and_set);
			if (mTrackBtn != null)
				mTrackBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							mRealTimeShowCar = true;
							setLayoutParams();
							showCarOrTrack();
						} catch (Exception e) {
						}
					}
				});

			mControlLayout.setVisibility(View.VISIBLE);
			mShowCarPosControlLayout.setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.show_car_prompt)).setText("正在定位车辆实时位置，请稍候...");

			handleTrackButton();
		}
	}

	/**
	 * 进度播放控制对应的响应操作
	 */
	private void handleTrackButton() {
		mSettingTrackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetTimeAndPlayTracks();
			}
		});

		mPlayTrackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// After stop, a finished replay or a drag to the end, the map is cleared and
					// replay starts again from point 0; after a pause it carries on from
					// mCurProgress.
					if (mIsStopPlay || mIsPlayOver || mIsOver) {
						if (mGpsMap != null) {
							mGpsMap.deleteAllCar();
							clearMapFlags();
						}
						if (mTracksProgress != null) {
							mTracksProgress.setProgress(0);
							mCurProgress = 0;
						}
						mIsStopPlay = false;
						mIsPlayOver = false;
						mIsOver = false;
						// 从头播放时不跳过第一点
						mIsPausePlay = false;
					}
					proMsg = new Message();
					proMsg.what = ConstantTool.DISABLE_BUTTONS;
					mHandler.sendMessage(proMsg);
					mIsShowTrack = true;

					// A new replay thread starts on each press; a previous one that is still
					// sleeping after pause or stop sees it and ends without advancing.
					startPlayTracks();
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "----- OutOfMemoryError ----- ");
				}
			}
		});

		mPauseTrackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Clearing mIsShowTrack ends the replay loop after its current sleep;
					// mIsPausePlay makes the next replay skip the point already shown.
					mIsShowTrack = false;
					mIsPausePlay = true;

					// 播放、停止可用，暂停不可用
					setBtnEnable(mPlayTrackBtn, true);
					setBtnEnable(mPauseTrackBtn, false);
					setBtnEnable(mStopTrackBtn, true);
					setBtnEnable(mSettingTrackBtn, true);
					setBtnEnable(mTrackBtn, true);
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "----- OutOfMemoryError ----- ");
				}
			}
		});

		mStopTrackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Stop only sets flags; the map and the position are reset the next time Play
					// is pressed.
					mIsStopPlay = true;
					mIsShowTrack = false;

					// 播放、暂停可用，停止不可用
					setBtnEnable(mPlayTrackBtn, true);
					setBtnEnable(mPauseTrackBtn, true);
					setBtnEnable(mStopTrackBtn, false);
					setBtnEnable(mSettingTrackBtn, true);
					setBtnEnable(mTrackBtn, true);
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "----- OutOfMemoryError ----- ");
				}
			}
		});

		mTracksProgress
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// 拖动进度条滑块时调用
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Reaching the end of the bar marks the replay as dragged to the end, so
						// the next Play restarts from 0.
						if (progress >= seekBar.getMax()) {
							try {
								mIsOver = true;
							} catch (OutOfMemoryError e) {
								Log.e(TAG, "----- OutOfMemoryError ----- ");
							}
						} else {
							mIsOver = false;
							mIsPlayOver = false;
						}
					}

					// 开始拖动进度条滑块时调用
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Replay stops as soon as the user starts dragging, and the starting
						// position is saved to compare with where the drag ends.
						mIsShowTrack = false;
						mStartTouchPosition = mTracksProgress.getProgress();
						Log.i(TAG, "begin to touch position:"
								+ mStartTouchPosition);

						setBtnEnable(mPlayTrackBtn, true);
						setBtnEnable(mPauseTrackBtn, false);
						setBtnEnable(mStopTrackBtn, false);
						setBtnEnable(mSettingTrackBtn, true);
						setBtnEnable(mTrackBtn, true);
					}

					// 拖动进度条滑块/停止拖动进度条时调用
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						mIsPausePlay = true;
						mStopTouchPosition = seekBar.getProgress();
						Log.i(TAG, "end to  touch position:"
								+ mStopTouchPosition);
						// A backward drag clears this car's drawn track past the new position on a
						// background thread. A forward drag draws every point from the old position to the new
						// one so the map catches up.
						if (mStopTouchPosition < mStartTouchPosition) {
							// 先清除轨迹，在重新播放，实现起始位置向后拖动的效果
							new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										mGpsMap.clearTrackTo(
												mCurChild.getCarId(),
												mStopTouchPosition,
												0, 0);
										mGpsMap.requestLayout();
									} catch (Exception e) {
										e.printStackTrace();
									}
									mGpsMap.forceLayout();
								}
							}).start();
						} else { // 负责增加轨迹到指定的时间
							// Shows the spinner (11); its back key clears mAddTrack and stops the
							// catch-up loop at mAddTrackIndex.
							Message msg = new Message();
							msg.what = ConstantTool.BEGIN_GENERATE;
							mHandler.sendMessage(msg);
							mAddTrack = true;
							new Thread(new Runnable() {

								@Override
								public void run() {
									mAddTrackIndex = mStartTouchPosition;
									// Draws the points from start to stop inclusive, 10 ms apart.
									// A point that is not downloaded yet makes the loop wait 10
									// seconds and move on, so that point is not drawn.
									while (mAddTrackIndex <= mStopTouchPosition
											&& mAddTrack) {
										if (mAddTrackIndex < mTracksList.size()) {
											proMsg = new Message();
											proMsg.what = ConstantTool.END_DOWN_TRACK;
											mHandler.sendMessage(proMsg);
											if (mGpsMap != null
													&& mTracksList != null
													&& mTracksList.size() > 0) {
												try {
													mGpsMap.showTrack(
															mCurChild
																	.getCarNum(),
															new double[] { mTracksList
																	.get(mAddTrackIndex)
																	.getLongitude() },
															new double[] { mTracksList
																	.get(mAddTrackIndex)
																	.getLatitude() },
															Double.NaN,
															mTracksList
																	.get(mAddTrackIndex)
																	.getIconType(),
															true,
															getHintText(mAddTrackIndex,
																	2),
															mTracksList
																	.get(mAddTrackIndex)
																	.getHasWarning() ? 1
																	: 2,
															1,
															mTracksList
																	.get(mAddTrackIndex)
																	.getTranSport(),
															mTracksList
																	.get(mAddTrackIndex)
																	.getAcc(),
															mTracksList
																	.get(mAddTrackIndex)
																	.getGpsSignal(),
															true,
															mCurChild
																	.getCarId());
													mGpsMap.requestLayout();
												} catch (NullPointerException e) {
													Log.i(TAG, "e:"
															+ e.toString());
												} catch (Exception e) {
													Log.i(TAG, "e:"
															+ e.toString());
												}
											}
											try {
												Thread.sleep(10);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										} else {
											proMsg = new Message();
											proMsg.what = ConstantTool.BEGIN_DOWN_TRACK;
											mHandler.sendMessage(proMsg);
											try {
												Thread.sleep(10 * 1000);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
										mAddTrackIndex++;
									}
									mGpsMap.forceLayout();

									// Only a loop that ran to the end, and not one stopped by the
									// back key, moves the bar to the drag's end and closes the
									// spinner (13).
									if (!(mAddTrackIndex <= mStopTouchPosition)) {
										if (mRecordCount >= mStopTouchPosition) {
											mCurProgress = mStopTouchPosition;
											// 当拖动结束后要进度条跳到拖动的结束位置
											Message msg = new Message();
											msg.what = ConstantTool.END_GENERATE;
											mHandler.sendMessage(msg);
										}
									}
								}
							}).start();
						}
						// This runs at once on the main thread, before the catch-up thread
						// finishes, so the next Play goes on from the new position.
						mCurProgress = mStopTouchPosition;
						seekBar.setProgress(mCurProgress);
					}
				});
	}

	/**
	 * Fetches mCurChild's current position and posts 225 with it, or 226 when the server reports
	 * failure. Icon type and warning are not read here, so the map gets CarCurPositionInfo's own
	 * values for them.
	 */
	private void locateCar() {
		ConstantTool consTool = new ConstantTool();
		String carInfoUrl = consTool.getCarCurPositionUrl(mContext,
				mCurChild.getCarId(), ConstantTool.GOOGLE_MAP);
		WebClient client = new WebClient(carInfoUrl);
		try {
			JSONObject jsonObject = client.getByJson();
			if (jsonObject != null) {
				Log.i(TAG, "names:" + jsonObject.names());
				boolean isSuccess = jsonObject.getBoolean("isSuccess");
				jsonObject.getString("CmdError");

				if (isSuccess) {
					CarCurPositionInfo carCurPosInfo = new CarCurPositionInfo();

					carCurPosInfo.setMileage(jsonObject
							.getLong("DistanceDiff"));
					carCurPosInfo.setAddress(jsonObject.getString("Address"));
					carCurPosInfo.setCarNum(jsonObject.getString("CarNum"));
					carCurPosInfo.setDirect(jsonObject.getInt("Direct"));
					carCurPosInfo.setAccOn(jsonObject.getBoolean("IsAcc"));
					carCurPosInfo.setGpsSignal(jsonObject
							.getBoolean("HasGpsSignal"));
					carCurPosInfo.setGpsTime(jsonObject.getString("GpsTime"));
					carCurPosInfo.setLatitude(jsonObject.getDouble("Latitude"));
					carCurPosInfo
							.setLongitude(jsonObject.getDouble("Longitude"));
					carCurPosInfo.setSpeed(jsonObject.getInt("Speed"));
					carCurPosInfo
							.setTranSport(jsonObject.getBoolean("IsTranSport"));

					Message msg = new Message();
					msg.what = ConstantTool.LOCATE_CAR_POSITION;
					msg.obj = carCurPosInfo;
					mHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = ConstantTool.LOCATE_FAILED;
					mHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			Log.i(TAG, "Exception:" + e.toString());
		}
	}

	/**
	 * Only works with a non-null button; every call site passes fields that findView or
	 * setLayoutParams have set.
	 */
	private void setBtnEnable(Button btn, boolean enable) {
		btn.setEnabled(enable);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.list, menu);
		// Keeps the speed menu item; the actual selection is handled in onOptionsItemSelected.
		mMenuSpeed = menu.findItem(R.id.menu_speed);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_speed:
			try {
				showSpeedPopupWin();
			} catch (Exception e) {

			}
			break;
		}
		// Returns false even after handling the speed item, so the selection is not marked as
		// consumed.
		return false;
	}

	/**
	 * Opens a popup at the bottom with a slider for the replay speed. Slider position p means a
	 * delay of 5000 / p ms, and 0 means 5000 ms.
	 */
	private void showSpeedPopupWin() {
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.speed_setting, null, false);

		popupWindow = new PopupWindow(findViewById(R.id.gps_main),
				(int) (mWinWidth * 0.98), (int) (mWinHeight * 0.2), true);

		popupWindow.setContentView(contentView);
		popupWindow.setAnimationStyle(R.anim.cycle_7);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation((View) findViewById(R.id.gps_main),
				Gravity.BOTTOM, 0, 12);

		SeekBar seekbar = (SeekBar) contentView.findViewById(R.id.speed_seekbar);

		// Turns the stored delay back into a slider position: 500 ms gives 5000 / 500 = 10.
		// Integer division makes it coarse, so 3000 ms gives 1.
		if (mSpeed == 5000 || mSpeed == 0) {
			seekbar.setProgress(0);
		} else {
			seekbar.setProgress(5000 / mSpeed);
		}

		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress 10 gives 500 ms and progress 0 gives 5000 ms. The value is saved at
				// once, and a running replay uses it from its next sleep.
				if (progress != 0) {
					mSpeed = 5000 / progress;
				} else {
					mSpeed = 5000;
				}
				mSettings.setTrackSpeed(mSpeed);
			}
		});
	}

	/**
	 * Formats with exactly accuracyValue decimal places in the default locale and removes grouping
	 * commas; for example, 12345.678 with 2 gives "12,345.68" and then "12345.68".
	 */
	public String parseDecimalDouble(double value, int accuracyValue) {
		DecimalFormat df = new DecimalFormat();
		df.setMinimumFractionDigits(accuracyValue);
		df.setMaximumFractionDigits(accuracyValue);

		String format = df.format(value);
		return format.replace(",", "");
	}

	/**
	 * Builds the label shown next to a replay point from its longitude, latitude and speed in
	 * km/h; index must be valid in mTracksList.
	 */
	public String getHintText(int index, int accuracy) {
		return "经度:"
				+ parseDecimalDouble(mTracksList.get(index).getLongitude(),
						accuracy)
				+ "纬度:"
				+ parseDecimalDouble(mTracksList.get(index).getLatitude(),
						accuracy)
				+ "速度:"
				+ parseDecimalDouble(mTracksList.get(index).getSpeed(), accuracy)
				+ "km/h";
	}

	/**
	 * Map drawing is done by the handler on the main thread, so a flag parsed on a background
	 * thread is sent there as message 35.
	 */
	private void playMapFlag(GpsMapFlags mapFlag) {
		Message msg = new Message();
		msg.what = ConstantTool.SHOW_MAP_FLAGS;
		msg.obj = mapFlag;
		mHandler.sendMessage(msg);
	}

	/**
	 * Runs on the main thread and carries out every UI change posted by the worker threads; the
	 * integer in msg.what selects the action, and arg1 and obj carry its data.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Shows the download spinner, but only if none is showing, so repeated posts while
			// waiting for pages do not stack dialogs.
			case ConstantTool.BEGIN_DOWN_TRACK:
				mIsShowCarOver = false;
				if (mDownDialog == null) {
					mDownDialog = new ProgressDialog(mContext);
					mDownDialog
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mDownDialog.setIcon(0);
					mDownDialog.setTitle(mContext.getResources().getString(
							R.string.download_tracks));
					mDownDialog.show();
				}
				break;
			case ConstantTool.END_DOWN_TRACK:
				if (mDownDialog != null) {
					mDownDialog.dismiss();
					mDownDialog = null;
				}
				break;
			// Spinner shown during a forward drag. Back stops the catch-up loop and leaves the bar
			// at the last point drawn (mAddTrackIndex).
			case ConstantTool.BEGIN_GENERATE:
				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setIcon(0);
				mProgressDialog.setTitle(mContext.getResources().getString(
						R.string.generate_tracks));
				mProgressDialog.show();
				mProgressDialog
						.setOnKeyListener(new DialogInterface.OnKeyListener() {

							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									// 中断增加轨迹，进度条停在已增加的位置
									mAddTrack = false;
									if (mProgressDialog != null) {
										mProgressDialog.dismiss();
										mProgressDialog = null;
									}
									mCurProgress = mAddTrackIndex;
									mTracksProgress.setProgress(mCurProgress);
								}
								return false;
							}
						});
				break;
			// The catch-up after a forward drag is done: close its spinner and move the bar to
			// mCurProgress.
			case ConstantTool.END_GENERATE:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				mTracksProgress.setProgress(mCurProgress);
				break;
			case ConstantTool.SHOW_NO_CAR_INFO:
				Toast.makeText(mContext, (String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
			// Draws the point at index arg1 of mTracksList, with isShowTrack passed as the map
			// call's last flag.
			case ConstantTool.ADD_TRACK:
				int tmpIndex = msg.arg1;
				if (mGpsMap != null) {
					try {
						mGpsMap.showTrack(
								mCurChild.getCarNum(),
								new double[] { mTracksList.get(tmpIndex)
										.getLongitude() },
								new double[] { mTracksList.get(tmpIndex)
										.getLatitude() },
								Double.NaN,
								mTracksList.get(tmpIndex).getIconType(),
								true,
								getHintText(tmpIndex, 2),
								mTracksList.get(tmpIndex).getHasWarning() ? 1
										: 2,
								1,
								mTracksList.get(tmpIndex).getTranSport(),
								mTracksList.get(tmpIndex).getAcc(),
								mTracksList.get(tmpIndex).getGpsSignal(),
								isShowTrack,
								mCurChild.getCarId());
					} catch (NullPointerException e) {
						Log.i(TAG, "e:" + e.toString());
					} catch (Exception e) {
						Log.i(TAG, "e:" + e.toString());
					}
					mGpsMap.requestLayout();
				}
				break;
			case ConstantTool.CLEAR_TRACK:
				try {
					mGpsMap.clearTrackTo(mCurChild.getCarId(), msg.arg1, 0, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Start of a live refresh: show the progress bar and the loading text, and disable the
			// title-bar button until 27 arrives.
			case ConstantTool.BEGIN_DOWN_CARS:
				mIsShowCarOver = false;
				if (mShowCarProgress != null)
					mShowCarProgress.setVisibility(View.VISIBLE);
				if (mTrackBtn != null) {
					mTrackBtn.setEnabled(false);
				}
				((TextView)findViewById(R.id.show_car_prompt)).setText("正在加载...");
				break;
			// End of a live refresh: enable the button again and report whether any position was
			// loaded.
			case ConstantTool.END_DOWN_CARS:
				mIsShowCarOver = true;
				
				if (mTrackBtn != null) {
					mTrackBtn.setEnabled(true);
				}
				if (mCarCurPosInfos.size() > 0) {
					((TextView)findViewById(R.id.show_car_prompt)).setText("加载完毕！");
				} else {
					((TextView)findViewById(R.id.show_car_prompt)).setText("没有可选车辆！");
				}
				if (mShowCarProgress != null)
					mShowCarProgress.setVisibility(View.INVISIBLE);
				break;
			// Draws one car in live mode; the hint shows its longitude and latitude to 3 decimals,
			// and a warning maps to 1, no warning to 2.
			case ConstantTool.SHOW_CAR_POSITION:
				Map<String, Object> carPosMap = (Map<String, Object>) msg.obj;
				CarCurPositionInfo carCurPosInfo = (CarCurPositionInfo) carPosMap
						.get("CarCurPosInfo");
				CarInfo carInfo = (CarInfo) carPosMap.get("CarInfo");
				try {
					String hintTextValue = "经度:"
							+ parseDecimalDouble(
									carCurPosInfo.getLongitude(), 3)
							+ "\n纬度:"
							+ parseDecimalDouble(
									carCurPosInfo.getLatitude(), 3);
					mGpsMap.showCar(carCurPosInfo.getCarNum(),
							carCurPosInfo.getLongitude(),
							carCurPosInfo.getLatitude(),
							carCurPosInfo.getDirect(),
							carCurPosInfo.getIconType(), false, hintTextValue,
							carCurPosInfo.getHasWarning() ? 1 : 2, 1,
							carCurPosInfo.getTranSport(),
							carCurPosInfo.getAccOn(),
							carCurPosInfo.getGpsSignal(), carCurPosInfo.getCarId());
				} catch (Exception e) {
					Log.i(TAG, "e:" + e.toString());
				}
				break;
			case ConstantTool.BEGIN_DOWN_FLAGS:
				if (mTrackBtn != null) {
					mTrackBtn.setEnabled(false);
				}
				((TextView)findViewById(R.id.show_car_prompt)).setText("正在加载POI...");
				break;	
			case ConstantTool.END_DOWN_FLAGS:
				if (mTrackBtn != null) {
					mTrackBtn.setEnabled(true);
				}
				((TextView)findViewById(R.id.show_car_prompt)).setText("POI加载完毕！");
				break;	
			case ConstantTool.SHOW_MAP_FLAGS:
				try {
					GpsMapFlags mapFlag = (GpsMapFlags) msg.obj;
					mGpsMap.showFlag(mapFlag.getFlagName(),
							mapFlag.getOffsetLongitude(),
							mapFlag.getOffsetLatitude(),
							null);
				} catch (Exception e) {
					Log.i(TAG, "e:" + e.toString());
				} catch (OutOfMemoryError e) {

				}
				break;
			case ConstantTool.LOGIN_TIMEOUT:
				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.login_timeout_again),
						Toast.LENGTH_LONG).show();
				break;
			// Moves the bar one step past mCurProgress and draws that point; it reads mCurProgress
			// when the message is handled, and the bounds check skips points not downloaded yet.
			case ConstantTool.REFRESH_PROGRESS_MSG:
				mTracksProgress.setProgress(mCurProgress + 1);
				try {
					if (mCurProgress < mTracksList.size()
							&& mGpsMap != null) {
						mGpsMap.showTrack(
								mCurChild.getCarNum(),
								new double[] { mTracksList.get(
										mCurProgress).getLongitude() },
								new double[] { mTracksList.get(
										mCurProgress).getLatitude() },
								Double.NaN,
								mTracksList.get(mCurProgress)
										.getIconType(),
								true,
								getHintText(mCurProgress, 2),
								mTracksList.get(mCurProgress)
										.getHasWarning() ? 1 : 2,
								1,
								mTracksList.get(mCurProgress)
										.getTranSport(),
								mTracksList.get(mCurProgress).getAcc(),
								mTracksList.get(mCurProgress)
										.getGpsSignal(), true,
								mCurChild.getCarId());
					}
				} catch (OutOfMemoryError e) {
					Log.i(TAG, "e:" + e.toString());
				} catch (NullPointerException e) {
					Log.i(TAG, "e:" + e.toString());
				} catch (Exception e) {
					Log.i(TAG, "e:" + e.toString());
				}
				break;
			// Sets the bar range to the number of points, rewinds it to 0, then switches the
			// buttons to the playing state (126).
			case ConstantTool.SET_PROGRESS_MSG:
				mTracksProgress.setMax(msg.arg1);
				mTracksProgress.setProgress(0);
				Log.i(TAG, "Progress Is Showwing");

				proMsg = new Message();
				proMsg.what = ConstantTool.DISABLE_BUTTONS;
				mHandler.sendMessage(proMsg);
				break;
			// Replay finished: reset the flags and the position, show a finished or no-tracks
			// toast depending on mRecordCount, then return the buttons to idle (125).
			case ConstantTool.FINISH_PLAYING_TRACKS_MSG:
				mIsPlayOver = true;
				mIsShowTrack = false;
				mCurProgress = 0;
				if (mRecordCount > 0)
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.finish_playing_tracks),
							Toast.LENGTH_LONG).show();
				else
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.no_tracks_to_play),
							Toast.LENGTH_LONG).show();

				proMsg = new Message();
				proMsg.what = ConstantTool.ENABLE_BUTTONS;
				mHandler.sendMessage(proMsg);
				break;
			case ConstantTool.NO_TRACKS:
				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.no_tracks_info),
						Toast.LENGTH_LONG).show();

				proMsg = new Message();
				proMsg.what = ConstantTool.ENABLE_BUTTONS;
				mHandler.sendMessage(proMsg);
				break;
			case ConstantTool.SET_MAX_PROGRESS:
				mDownloadProgress.setMax(msg.arg1);
				break;
			// No records for the time range: only Settings and the title-bar button stay enabled.
			case ConstantTool.ENABLE_BTN_NO_TRACKS:
				setBtnEnable(mPlayTrackBtn, false);
				setBtnEnable(mPauseTrackBtn, false);
				setBtnEnable(mStopTrackBtn, false);
				setBtnEnable(mSettingTrackBtn, true);
				setBtnEnable(mTrackBtn, true);
				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.no_tracks_to_play),
						Toast.LENGTH_LONG).show();
				if (mDownloadProgress != null) {
					mDownloadProgress.dismiss();
					mDownloadProgress = null;
				}
				break;
			// Idle state: Play, Settings and the title-bar button are enabled; Pause and Stop are
			// not.
			case ConstantTool.ENABLE_BUTTONS:
				setBtnEnable(mPlayTrackBtn, true);
				setBtnEnable(mPauseTrackBtn, false);
				setBtnEnable(mStopTrackBtn, false);
				setBtnEnable(mSettingTrackBtn, true);
				setBtnEnable(mTrackBtn, true);
				break;
			// Playing state: only Pause and Stop are enabled.
			case ConstantTool.DISABLE_BUTTONS:
				setBtnEnable(mPlayTrackBtn, false);
				setBtnEnable(mPauseTrackBtn, true);
				setBtnEnable(mStopTrackBtn, true);
				setBtnEnable(mSettingTrackBtn, false);
				setBtnEnable(mTrackBtn, false);
				break;
			// Everything is disabled; this is used while the first download batch is loading.
			case ConstantTool.DISABLE_ALL_BUTTONS:
				setBtnEnable(mPlayTrackBtn, false);
				setBtnEnable(mPauseTrackBtn, false);
				setBtnEnable(mStopTrackBtn, false);
				setBtnEnable(mSettingTrackBtn, false);
				setBtnEnable(mTrackBtn, false);
				break;
			case ConstantTool.DIFF_PROGRESS_OVER:
				mTracksProgress.setMax(msg.arg1);
				mTracksProgress.setProgress(msg.arg1);
				break;
			// Opens the horizontal download dialog for arg1 points and disables all buttons
			// through 127. Its back key stops the download loop, closes the dialog and leaves only
			// Settings and the title-bar button usable.
			case ConstantTool.SET_DOWNLOAD_PROGRESS:
				mTracksProgress.setEnabled(true);
				mDownloadProgress = new ProgressDialog(mContext);
				mDownloadProgress
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mDownloadProgress.setIcon(0);
				mDownloadProgress.setTitle(mContext.getResources().getString(
						R.string.download_note, mCurChild.getCarNum()));

				mDownloadProgress.setMax(msg.arg1);
				mDownloadProgress.setProgress(0);
				mDownloadProgress.show();
				mDownloadProgress
						.setOnKeyListener(new DialogInterface.OnKeyListener() {

							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								boolean result = false;

								if (keyCode == KeyEvent.KEYCODE_BACK) {
									// 第一次下载过程中点击返回后中断下载，复位各标志位
									mBeginDownload = false;
									if (mDownloadProgress != null) {
										mDownloadProgress.dismiss();
										mDownloadProgress = null;
									}

									setBtnEnable(mPlayTrackBtn, false);
									setBtnEnable(mPauseTrackBtn, false);
									setBtnEnable(mStopTrackBtn, false);
									setBtnEnable(mSettingTrackBtn, true);
									setBtnEnable(mTrackBtn, true);

									mTracksProgress.setEnabled(false);
									// Returning true marks the back key as handled by this
									// listener.
									result = true;
								}
								return result;
							}
						});

				proMsg = new Message();
				proMsg.what = ConstantTool.DISABLE_ALL_BUTTONS;
				mHandler.sendMessage(proMsg);
				break;
			// Progress for the first batch only; the download thread stops sending it once the
			// count passes the batch size.
			case ConstantTool.REFRESH_DOWNLOAD_PROGRESS:
				if (mDownloadProgress != null) {
					mDownloadProgress.setProgress(msg.arg1);
				}
				break;
			// The first batch is complete, so the download dialog is closed.
			case ConstantTool.FINISH_DOWNLOAD_PROGRESS:
				if (mDownloadProgress != null) {
					mDownloadProgress.dismiss();
					mDownloadProgress = null;
				}
				break;
			// Draws the car from locateCar; the hint shows 3 decimals and the map call's transport
			// flag is always passed as true.
			case ConstantTool.LOCATE_CAR_POSITION:
				try {
					if (mGpsMap != null) {
						CarCurPositionInfo carPos = (CarCurPositionInfo) msg.obj;
						String hintTextValue = "经度:"
								+ parseDecimalDouble(
										carPos.getLongitude(), 3)
										+ "\n纬度:"
										+ parseDecimalDouble(
												carPos.getLatitude(), 3);
						mGpsMap.showCar(carPos.getCarNum(),
								carPos.getLongitude(),
								carPos.getLatitude(),
								carPos.getDirect(),
								carPos.getIconType(), false,
								hintTextValue,
								carPos.getHasWarning() ? 1 : 2, 1, true,
								carPos.getAccOn(),
								carPos.getGpsSignal(), mCurChild.getCarId());

					}
				} catch (Exception e) {
					Log.i(TAG, "e:" + e.toString());
				}

				break;
			case ConstantTool.LOCATE_FAILED:
				Toast.makeText(MapPage.this, "定位失败", Toast.LENGTH_LONG)
						.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Takes the text between the first '[' and the first ']', then cuts out each '{...}' chunk in
	 * turn and turns it into a GpsMapFlags. For example, [{"Id":1},{"Id":2}] gives two flags.
	 * Values are assumed to contain no braces, brackets, commas or colons.
	 */
	private void parseMapFlagsStr(String mapFlags) {
		String newStr = "";
		if ((null != mapFlags) && (!(mapFlags.trim().equals("")))) {
			int start = mapFlags.indexOf('[');
			int end = mapFlags.indexOf(']');

			if (start != -1 && end != -1) {
				newStr = mapFlags.substring(start + 1, end);
			}
		}

		// The loop ends when no '}' is left, so trailing text after the last object is ignored.
		while ((null != newStr)
				&& ((!(newStr.trim().equals("")) && (newStr.indexOf('}') != -1)))) {
			int start = newStr.indexOf('{');
			int end = newStr.indexOf('}');

			String str = newStr.substring(start + 1, end);
			GpsMapFlags mapFlag = convertStrToMapFlags(str);
			mMapFlags.add(mapFlag);

			newStr = newStr.substring(end + 1);
		}
		
		// Every flag in mMapFlags is sent to the map, including any added by earlier calls.
		for (GpsMapFlags mapFlag : mMapFlags) {
			playMapFlag(mapFlag);
		}
	}

	/**
	 * Splits the object text on ',' and each pair on ':', and compares keys with their quotes
	 * kept; "Id":7 gives the key "Id" with quotes and the value 7. String values also keep their
	 * quotes.
	 */
	private GpsMapFlags convertStrToMapFlags(String str) {
		GpsMapFlags mapFlag = new GpsMapFlags();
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
					mapFlag.setFlagName(newArray[1]);
				} else if (newArray[0].equals("\"AreaName\"")) {
					mapFlag.setAreaName(newArray[1]);
				} else if (newArray[0].equals("\"PinImageId\"")) {
					mapFlag.setPinImageId(Integer.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"Id\"")) {
					mapFlag.setFlagId(Integer.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"TypeName\"")) {
					mapFlag.setTypeName(newArray[1]);
				}
			}
		} catch (NumberFormatException e) {
			Log.d(TAG, "Exception:" + e.toString());
		}

		return mapFlag;
	}

	/**
	 * Cuts each '{...}' object out of the bracketed list and appends it as a TrackInfo. Text
	 * without '[' and ']' posts 119 (no track information); null or blank text returns quietly.
	 */
	private void parseTracksStr(String tracks) {
		Log.i(TAG, " \ntracks:" + tracks + "\n");
		String newStr = "";
		if ((null != tracks) && (!(tracks.trim().equals("")))) {
			int start = tracks.indexOf('[');
			int end = tracks.indexOf(']');

			if (start != -1 && end != -1) {
				newStr = tracks.substring(start + 1, end);
			} else {
				proMsg = new Message();
				proMsg.what = ConstantTool.NO_TRACKS;
				mHandler.sendMessage(proMsg);
				return;
			}
		} else {
			return;
		}

		while ((null != newStr)
				&& ((!(newStr.trim().equals("")) && (newStr.indexOf('}') != -1)))) {
			int start = newStr.indexOf('{');
			int end = newStr.indexOf('}');

			String str = newStr.substring(start + 1, end);
			convertStrToTrackInfo(str);
			newStr = newStr.substring(end + 1);
		}
	}

	/**
	 * Parses one object the same way as the flag parser, except that each pair is split at its first
	 * ':' only, so a GpsTime keeps its minutes and seconds. The track is appended even when a bad
	 * number stopped parsing part way, so missing fields keep TrackInfo's defaults.
	 */
	private void convertStrToTrackInfo(String str) {
		TrackInfo track = new TrackInfo();
		String[] strArray = str.split(",");
		try {
			for (int i = 0; i < strArray.length; i++) {
				// 只在第一个冒号处分开，时间中的时、分、秒都留在值里
				String[] newArray = strArray[i].split(":", 2);

				if (newArray[0].equals("\"Speed\"")) {
					track.setSpeed(Float.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"DistanceDiff\"")) {
					track.setDistanceDiff(Integer.valueOf(newArray[1]));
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
					track.setGpsTime(newArray[1]);
				} else if (newArray[0].equals("\"Direct\"")) {
					track.setDirect(Integer.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"IconType\"")) {
					track.setIconType(Integer.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"OffsetLongitude\"")) {
					track.setOffsetLongitude(Double.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"OffsetLatitude\"")) {
					track.setOffsetLatitude(Double.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"CarNum\"")) {
					track.setCarNum(newArray[1]);
				} else if (newArray[0].equals("\"LineType\"")) {
					track.setLineType(Integer.valueOf(newArray[1]));
				} else if (newArray[0].equals("\"Address\"")) {
					track.setAddress(newArray[1]);
				}
			}
		} catch (NumberFormatException e) {
			Log.d(TAG, "Exception:" + e.toString());
		}

		mTracksList.add(track);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 离开时停止实时显示车辆的定时刷新
		if (mShowCarsTimer != null)
			mShowCarsTimer.cancel();
	}

	/**
	 * Listens for connectivity changes. When the network is connected, mIsNetActive comes from a
	 * test request, and a disconnect marks the network as inactive; both failure cases show a
	 * toast.
	 */
	private void registerBroadcastForNet() {
		mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					NetworkInfo info = (NetworkInfo) intent
							.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					NetworkInfo.State state = info.getState();
					if (state == NetworkInfo.State.CONNECTED) {
						mIsNetActive = checkURL();
						if (!mIsNetActive)
							Toast.makeText(mContext, "网络断开连接！",
									Toast.LENGTH_LONG).show();
					} else if (state == NetworkInfo.State.DISCONNECTED) {
						mIsNetActive = false;
						Toast.makeText(mContext, "网络断开连接！", Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		};

		// The receiver is kept in mReceiver so that unRegisterBroadcastForNet can remove the same
		// instance.
		registerReceiver(mReceiver, mFilter);
	}

	private void unRegisterBroadcastForNet() {
		unregisterReceiver(mReceiver);
	}

	/**
	 * Tests the server with a request that has a 3-second connect timeout; it returns true only
	 * for HTTP 200, and a bad URL or any I/O error gives false.
	 */
	public boolean checkURL() {
		boolean value = false;

		try {
			ConstantTool consTool = new ConstantTool();
			String checkUrl = consTool.getCheckUrl(mContext);

			URL url = new URL(checkUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(3 * 1000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				value = false;
			else
				value = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "connect netwrok result:" + value);
		return value;
	}
	
	/**
	 * Removes each cached flag from the map by name but keeps mMapFlags, so showFlags can draw the
	 * same flags again without fetching them.
	 */
	private void clearMapFlags() {
		if (mMapFlags != null && mMapFlags.size() > 0) {
			for (GpsMapFlags mapFlag : mMapFlags) {
				// 清除地图上原有的flag
				mGpsMap.deleteFlag(mapFlag.getFlagName());
			}
		}
	}
}
