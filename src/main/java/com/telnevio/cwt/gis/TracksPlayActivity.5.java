/*
 * Loads vehicle data from a remote service and drives a map screen that either shows cars in real
 * time or replays a downloaded track. Network calls build a WebClient from ConstantTool URLs or
 * parameters. On a failed reply, or a CmdError equal to the login-timeout text, they log in again
 * once and retry the original request. Results reach the UI only as numbered messages posted to
 * mHandler. ShowCarOrTrack picks the mode: playTracks restarts a single download thread, while
 * startPlayTracks steps mCurProgress through mTracksList on its own thread, sleeping mSpeed
 * milliseconds per point.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import com.stargis.android.gps.GPSMap;
import com.telnevio.cwt.tools.ConstantTool;
import com.starnetgps.gis.android.web.WebClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.android.maps.MapActivity;

public class TracksPlayActivity extends MapActivity{
	private GPSMap mGpsMap;//地图对象
	private String mUserName;//当前用户名
	private GpsTitleBar mTitleBar;//地图控制栏标题
	private Context mContext;//当前上下文关联
	private boolean mRealTimeShowCar;//是否为实时显示车辆
	private TableLayout mShowCarPosControlLayout;//车辆位置显示控制布局
	private TableLayout mGpsMainLayout;//gps地图控制布局，包含 标题和地图对象两个子控件
	private FrameLayout mFLMain = null;
	private TableLayout mControlLayout;//轨迹播放控制布局
	private ProgressBar mShowCarProgress;
	
	protected ImageView mIVDivider = null;
	protected TableLayout mTLSettings = null;
	protected Button mBTNSettingsClosing = null;
	
	private boolean mPressedBack = false;
	private String mTrackStartTime = null;       //当前轨迹开始时间
	private String mTrackStopTime = null;        //当前轨迹结束时间
	private SeekBar mTracksProgress;
	private Button mPlayTrackBtn;               //播放轨迹按钮
	private Button mStopTrackBtn;               //停止播放轨迹按钮
	private Button mPauseTrackBtn;              //轨迹暂停控件
	private Button mSettingTrackBtn;
	private TextView mTVCurTime;
	private TextView mTVEndTime;
	/**
	 * Index of the next point in mTracksList to show. It is written by the playback thread and
	 * reset to 0 when switching to real-time mode, so a new playback resumes from here.
	 */
	private int mCurProgress=0;                  //记录轨迹播放的当前进度
	protected String mPassword = null;                    //当前用户的密码
	/**
	 * Passed straight to Thread.sleep as the delay in milliseconds between two playback steps.
	 */
	private int mSpeed=-1;                      //轨迹播放速度
	/**
	 * Loop condition of the playback thread: clearing it stops stepping after the current sleep.
	 */
	private boolean mIsShowTrack=false;           //轨迹是否正常播放（非暂停），如果在播放失败情况下，此值为false
	private boolean mIsPausePlay=false;           //是否暂停轨迹的播放
	private  Message proMsg=null;                //轨迹播放线程消息
	protected Tracks mTracksList = null;                  //轨迹列表
	private ArrayList<GpsMapFlags> mMapFlags = new ArrayList<GpsMapFlags>();//地图标注
	/**
	 * Playback runs over mRecordCount + 1 steps; a value of 0 or less makes startPlayTracks return
	 * without posting anything.
	 */
	private int mRecordCount=0;//记录当前轨迹列表总记录数
	private boolean mIsPlayOver=false;// 记录轨迹是否播放完成,设置的停止播放也属于轨迹播放完成。
	/**
	 * When true, playback waits for more points at the end of the loaded list instead of ending,
	 * and playTracks only starts downloading while it is set.
	 */
	private boolean mBeginDownload=false;//实时轨迹是否开始下载，主要控制连续下载轨迹
	private boolean mShowDownDialog=true;//轨迹实时显示情况下，如果正在下载显示---正在下载中
	private ArrayList<CarInfo> mSelectedItems=null;//记录选择的车辆列表
	/**
	 * Latest position per car, keyed by the CarId from the reply; a later reply for the same car
	 * replaces the earlier entry.
	 */
	private Map<String, CarCurPositionInfo> mCarCurPosInfos = null;
	/**
	 * Cancelled when switching to track playback so real-time refreshes stop.
	 */
	private TimerTask mRealtimeCarShowing = null;
	protected TableLayout mTLWeatherStatus;
	protected TableLayout mTLWeather;
	protected ImageView mIVWeather;
	protected TextView mTVPlace;
	protected TextView mTVWeather;
	protected TextView mTVTemperature;
	protected ImageButton mImgBTNWeatherRefreshing;
	protected TableLayout mTLWeatherLoading;
	protected TableLayout mTLWeatherLoadingFailed;
	protected TextView mTVWeatherLoadingFailed;
	private boolean mIsUserLeaveHint;
	
	/**
	 * handler,用来接收消息
	 */
	Handler mHandler;
	/**
	 * At most one instance is kept running: playTracks quits a live one before starting its
	 * replacement.
	 */
	DownLoadTrackThread _downLocktrackThread;
	/**
	 * Replaced on each restart; its onQuit starts the next download thread.
	 */
	DownLoadTrackHandler _downLoadTrackHandler;
	
	//从后台获取所有车辆的实时信息
	private void getAllRealTimeCarInfo(String userID, String pwd) {
		ConstantTool consTool = new ConstantTool();
		String serviceUrl = consTool.getServiceUrl(mContext);
		WebClient client = new WebClient(serviceUrl);
		JSONObject jsonObject = null;
		try {
			// Locks the single application context object, so two calls of this method never
			// overlap while they rebuild the shared car collections.
			synchronized (getApplicationContext()) {
				List<NameValuePair> params = consTool.getAllCarCurPosParams(mContext, userID, 0);
				jsonObject = client.executeForJsonWithGZip(params);
				
				// Both collections are emptied before the reply is checked, so a failed or null
				// reply leaves them empty rather than holding stale cars.
				if (mSelectedItems != null) {
					mSelectedItems.clear();
				} else {
					mSelectedItems = new ArrayList<CarInfo>();
				}
				if (mCarCurPosInfos != null) {
					mCarCurPosInfos.clear();
				} else {
					mCarCurPosInfos = new HashMap<String, CarCurPositionInfo>();
				}
				if (jsonObject != null) {
					boolean isSuccess = jsonObject.getBoolean("isSuccess");
					String cmdError = jsonObject.getString("CmdError");
					// A failed reply or the login-timeout text in CmdError triggers a fresh login
					// with userID and pwd and one repeat of the original request. A second failure
					// posts message 17 carrying CmdError, while a null reply just returns.
					if (!isSuccess || (cmdError != null && cmdError.equals(getString(R.string.login_timeout)))) {
						List<NameValuePair> authorityParams = consTool.getAuthorityParams(mContext, userID, pwd);
						jsonObject = client.executeForJsonWithGZip(authorityParams);					
						
						if (jsonObject == null) {
							return;
						}
						
						isSuccess = jsonObject.getBoolean("isSuccess");
						cmdError = jsonObject.getString("CmdError");
						if (!isSuccess || (cmdError != null && cmdError.equals(getString(R.string.login_timeout)))) {
							Message noCarMsg = mHandler.obtainMessage(17, cmdError);
							mHandler.sendMessage(noCarMsg);
							return;
						}
						
						jsonObject = client.executeForJsonWithGZip(params);
						if (jsonObject == null) {
							return;
						}
						
						isSuccess = jsonObject.getBoolean("isSuccess");
						cmdError = jsonObject.getString("CmdError");
						if (!isSuccess || (cmdError != null && cmdError.equals(getString(R.string.login_timeout)))) {
							Message noCarMsg = mHandler.obtainMessage(17, cmdError);
							mHandler.sendMessage(noCarMsg);
							return;
						}
					}
					
					parseAllRealTimeCarInfo(jsonObject);
				}
			}//end syschronized
		} catch (Exception e) {
			String eDes = e.getMessage();
			// Any failure, including a missing isSuccess or CmdError key, ends here with only a
			// log line; no message is posted.
			Log.i("TracksPlayActivity", "Exception:"+(eDes != null ? eDes : "未知异常"));
		}
	}
	
	//获取选中车辆的实时信息
	private void getRealTimeCarInfo(CarInfo carInfo, int j) {
		ConstantTool consTool = new ConstantTool();
		// Queries one car by its ID with a GET and stores the parsed position on a non-null reply.
		// mCarCurPosInfos must already exist, otherwise the put throws and is only logged.
		String carInforUrl = consTool.getCarCurPosition(mContext,
				carInfo.getCarId(), 0);
		WebClient client = new WebClient(carInforUrl);
		
		try {
			JSONObject jsonObject = client.getByJson();

			if (jsonObject != null) {
				// isSuccess is stored on the result but does not stop the entry from being added.
				boolean isSuccess = jsonObject.getBoolean("isSuccess");
				jsonObject.getString("CmdError");
				CarCurPositionInfo carCurPosInfo = new CarCurPositionInfo();
				// If any required key is missing from the reply, the read throws before the put,
				// so nothing is stored for that car.
				carCurPosInfo.setMileage(jsonObject.getLong("DistanceDiff"));
				carCurPosInfo.setAddress(jsonObject.getString("Address"));
				carCurPosInfo.setCarNum(jsonObject.getString("CarNum"));
				carCurPosInfo.setDirect(jsonObject.getInt("Direct"));
				carCurPosInfo.setAccOn(jsonObject.getBoolean("IsAcc"));
				carCurPosInfo.setGpsSignal(jsonObject
						.getBoolean("HasGpsSignal"));
				carCurPosInfo.setGpsTime(jsonObject.getString("GpsTime"));
				carCurPosInfo.setLatitude(jsonObject.getDouble("Latitude"));
				carCurPosInfo.setLongitude(jsonObject.getDouble("Longitude"));
				carCurPosInfo.setSpeed(jsonObject.getInt("Speed"));
				carCurPosInfo.setTranSport(jsonObject
						.getBoolean("IsTranSport"));
				carCurPosInfo.setCarId(jsonObject.getString("CarId"));
				carCurPosInfo.setSimNum(jsonObject.getString("SimNum"));
				
				//偏移坐标
				carCurPosInfo.setOffsetLatitude(jsonObject.getDouble("OffsetLatitude"));
				carCurPosInfo.setOffsetLongitude(jsonObject.getDouble("OffsetLongitude"));
				
				carCurPosInfo.setIsSucess(isSuccess);
				//是否包含异常信息
				Boolean hasWarning = false;
				if (jsonObject.has("HasWarning")) {
					hasWarning = jsonObject.getBoolean("HasWarning");
				}
				carCurPosInfo.setHasWarning(hasWarning);
				//异常信息
				String warMsg = "";
				if (jsonObject.has("WarningMessages")) {
					warMsg = jsonObject.getString("WarningMessages");
				}
				carCurPosInfo.setWarningMessage(warMsg);
				//获取图标类型
				int iconType = 1;
				if (jsonObject.has("IconType")) {
					iconType = jsonObject.getInt("IconType");
				}
				carCurPosInfo.setIconType(iconType);
				mCarCurPosInfos.put(carCurPosInfo.getCarId(), carCurPosInfo);
			}

		} catch (Exception e) {
			Log.i("TracksPlayActivity", "Exception:" + e.toString());
		}
	}
	
	private void showFlags() {
		Message msg;
		// Flags are fetched only while the list is empty; otherwise only message 33 is posted.
		// Message 31 is posted before the request and 33 on every exit, so the two always pair up.
		if (mMapFlags == null || mMapFlags.size() <= 0) {
			msg = mHandler.obtainMessage(31);
			mHandler.sendMessage(msg);
			ConstantTool consTool = new ConstantTool();
			String flagUrl = consTool.getMapFlagUrl(mContext, mUserName, 0);
			WebClient client = new WebClient(flagUrl);
			JSONObject jsonObject = null;
			try {
				jsonObject = client.getByJson();
				if (jsonObject == null) {
					msg = mHandler.obtainMessage(33);
					mHandler.sendMessage(msg);
					return;
				}
				boolean isSuccess = jsonObject.getBoolean("isSuccess");
				String cmdError = jsonObject.getString("CmdError");
				//处理失败情况
				if (!isSuccess || (cmdError != null && cmdError.equals(
						mContext.getResources().getString(R.string.login_timeout)))) {
					// Login goes to the service URL, so the client is pointed there and then back
					// at flagUrl for the single retry.
					client.setServiceURI(consTool.getServiceUrl(mContext));
					List<NameValuePair> authorityParams = 
							consTool.getAuthorityParams(mContext, mUserName, mPassword);
					jsonObject = client.executeForJsonWithGZip(authorityParams);
					
					if (jsonObject == null) {
						msg = mHandler.obtainMessage(33);
						mHandler.sendMessage(msg);
						return;
					}
					
					isSuccess = jsonObject.getBoolean("isSuccess");
					cmdError = jsonObject.getString("CmdError");
					if(!isSuccess || (cmdError != null && cmdError.equals(
							mContext.getResources().getString(R.string.login_timeout)))){
						msg = mHandler.obtainMessage(33);
						mHandler.sendMessage(msg);
						return;
					}
					//用户重新登录成功以后，再次请求一次地图标注
					client.setServiceURI(flagUrl);
					jsonObject = client.getByJson();
					if (jsonObject == null) {
						msg = mHandler.obtainMessage(33);
						mHandler.sendMessage(msg);
						return;
					}
					
					isSuccess = jsonObject.getBoolean("isSuccess");
					cmdError = jsonObject.getString("CmdError");
					if (!isSuccess || (cmdError != null && cmdError.equals(
							mContext.getResources().getString(R.string.login_timeout)))) {
						msg = mHandler.obtainMessage(33);
						mHandler.sendMessage(msg);
						return;
					}
					
				}
				//正常获取结果
				JSONArray mapFlagsJ = jsonObject.getJSONArray("MapFlags");
				//存放地图标注并显示
				parseMapFlagsAndLoadFlag(mapFlagsJ);
			} catch (Exception e) {
				Log.i("TracksPlayActivity", "Exception:"+e.toString());
			}
			// Reached after a successful parse and after an exception alike, so 33 is still posted
			// when parsing fails.
			msg = mHandler.obtainMessage(33);
			mHandler.sendMessage(msg);
		}
		else {
			msg = mHandler.obtainMessage(33);
			mHandler.sendMessage(msg);
		}
	}
	
	//根据车辆和轨迹控制条件控制显示 *******重要的地方**********
	private void ShowCarOrTrack ()
	{
		// In real-time mode the map's cars are cleared, playback is stopped through mIsShowTrack
		// and progress is reset to 0 before real-time display starts.
		if (mRealTimeShowCar) {
			if (mGpsMap != null) {
				mGpsMap.deleteAllCar();
			}
			mIsShowTrack=false;
			if(mTracksProgress != null){
				mTracksProgress.setProgress(0);
				mCurProgress = 0;
			}
			showCarInRealTime();
		}else {
			// After back is pressed, playback is not restarted: message 125 is posted and the step
			// loop is told to stop.
			if(mPressedBack){
				proMsg = mHandler.obtainMessage(125);
				mHandler.sendMessage(proMsg);
				mIsShowTrack=false;
			}
			else{
				if(mRealtimeCarShowing != null){
					mRealtimeCarShowing.cancel();
				}
				// Playback needs both ends of the time range; without them nothing is started.
				if(mTrackStartTime != null && mTrackStopTime != null){
					playTracks();
				}			
			}			
		}
	}
	
	// 实时显示轨迹：连续加载数据
	private void playTracks() {
		// Downloads only when mBeginDownload is set and the user has not left the screen. Message
		// 7 announces the download when mShowDownDialog is true.
		if(!mBeginDownload){
			return;
		}
		if (mIsUserLeaveHint) {
			return;
		}
		if(mShowDownDialog)
		{
			proMsg = mHandler.obtainMessage(7);
			mHandler.sendMessage(proMsg);
		}
		// A running download thread is asked to quit first, and its replacement starts from
		// onQuit, so two download threads never run together. The handler is created on the
		// calling thread, which therefore needs a Looper.
		if(_downLocktrackThread != null && _downLocktrackThread.isAlive()){
			//线程退出后再开始下载
			_downLoadTrackHandler = new DownLoadTrackHandler() {
				@Override
				protected void onQuit() {
					_downLocktrackThread = new DownLoadTrackThread();
					_downLocktrackThread.start();
				}
			};
			_downLocktrackThread.quit(_downLoadTrackHandler);
		}else {
			_downLocktrackThread = new DownLoadTrackThread();
			_downLocktrackThread.start();
		}
	}

	private void startPlayTracks() {
		//若暂停，则从暂停处继续播放，用户可设置播放速度		
		Thread mPlayTrackThread = new Thread(new Runnable(){
			public void run(){
				synchronized(this){
					Log.i("TracksPlayActivity", "*******Total Longitude:" + mRecordCount + "*****");

					if(mRecordCount>0){
					// One more step than mRecordCount is taken. Message 113 carries this total and
					// the 1-based position to resume from; for example, mRecordCount 5 and
					// mCurProgress 2 give 113 with 6 and 3.
					int playingTotalProgress = (int)mRecordCount + 1;
					proMsg = mHandler.obtainMessage(113, playingTotalProgress, mCurProgress + 1);
					mHandler.sendMessage(proMsg);
					
					// When playback is not active, the seek bar is moved to the stored position.
					if(!mIsShowTrack) mTracksProgress.setProgress(mCurProgress);
					
					// Each pass shows point mCurProgress if it is already in mTracksList (message
					// 9, then 112 with the index), sleeps mSpeed ms and advances by one.
					while (mCurProgress < playingTotalProgress && mIsShowTrack) {
						if(mCurProgress < mTracksList.size()){	
							proMsg = mHandler.obtainMessage(9);//恢复
							mHandler.sendMessage(proMsg);
						}
						else if (mTracksList.size() <= mCurProgress) {
							// Past the loaded points while a download is still running, message 7
							// is posted and the same index is retried every 10 seconds without
							// advancing. With no download running, playback jumps to the end. For
							// example, mRecordCount 5 gives a total of 6; with 5 loaded points and
							// no download, index 5 sets mCurProgress to 6, posts 129 and leaves
							// the loop.
							if (mBeginDownload) {
								proMsg = mHandler.obtainMessage(7);
								mHandler.sendMessage(proMsg);
								try {
									Thread.sleep(10000);
								} catch (Exception e) {
									e.printStackTrace();
								}
								continue;
							}else {
								mCurProgress = playingTotalProgress;
								proMsg = mHandler.obtainMessage(129, playingTotalProgress, 0);
								mHandler.sendMessage(proMsg);
								break;
							}
						}
						else{
							break;
						}
						// A pending pause flag is cleared once a step goes ahead.
						if (mIsPausePlay)
							mIsPausePlay = false;
						
						proMsg = mHandler.obtainMessage(112, mCurProgress, 0);
						mHandler.sendMessage(proMsg);
						
						try {
							Thread.sleep(mSpeed);
						} catch (InterruptedException e) {
							e.printStackTrace();
							mIsPlayOver=false;
							
						}
						mCurProgress++;
					}
					// 最后执行一遍显示结束
					if (mCurProgress >= playingTotalProgress) {
						proMsg = mHandler.obtainMessage(114);
						mHandler.sendMessage(proMsg);
					}
				}else{
					return;
				}
				}
			}
		});
		
		mPlayTrackThread.start();
		
	}
	
	/**
	 * Binds the layout's views by ID, so it must run after the content view is set; the weather
	 * refresh button starts disabled.
	 */
	private void findView() {
		mFLMain = (FrameLayout) this.findViewById(R.id.flMain);
		
		mGpsMainLayout = (TableLayout) findViewById(R.id.gps_main);
		mControlLayout = (TableLayout) findViewById(R.id.track_play_control_layout);
		mTracksProgress = (SeekBar) findViewById(R.id.track_process);//播放进度
		mPlayTrackBtn = (Button) findViewById(R.id.track_play_btn);
		
		mPauseTrackBtn = (Button) findViewById(R.id.track_pause_btn);
		mStopTrackBtn = (Button) findViewById(R.id.track_stop_btn);
		mSettingTrackBtn = (Button) findViewById(R.id.track_setting_btn);
		mTVCurTime = (TextView) findViewById(R.id.tvCurTime);
		mTVEndTime = (TextView) findViewById(R.id.tvEndTime);
		
		mIVDivider = (ImageView) findViewById(R.id.ivSettingsDivider);
		mTLSettings = (TableLayout) findViewById(R.id.tlSettings);
		mBTNSettingsClosing = (Button) findViewById(R.id.btnSettingsClosing);
			
		mShowCarPosControlLayout = (TableLayout) findViewById(R.id.show_car_pos_control_layout);
		mShowCarProgress = (ProgressBar) findViewById(R.id.pgbShowCar);
		
		mTitleBar = (GpsTitleBar) findViewById(R.id.track_control_bar_title);
		
		mTLWeatherStatus = (TableLayout) findViewById(R.id.tlWeatherStatus);	
		mTLWeather = (TableLayout) findViewById(R.id.tlWeather);
		mIVWeather = (ImageView) findViewById(R.id.ivWeather);
		mTVPlace = (TextView) findViewById(R.id.tvPlace);
		mTVWeather = (TextView) findViewById(R.id.tvWeather);
		mTVTemperature = (TextView) findViewById(R.id.tvTemperature);
		
		mImgBTNWeatherRefreshing = (ImageButton) findViewById(R.id.imgBTNWeatherRefreshing);
		mImgBTNWeatherRefreshing.setEnabled(false);
		
		mTLWeatherLoading = (TableLayout) findViewById(R.id.tlWeatherLoading);
		mTLWeatherLoadingFailed = (TableLayout) findViewById(R.id.tlWeatherLoadingFailed);
		mTVWeatherLoadingFailed = (TextView) findViewById(R.id.tvWeatherLoadingFailed);
	}
	
	/**
	 * Routes messages from the download thread to two hooks that are empty here. Callers subclass
	 * it and override what they need, as playTracks does with onQuit.
	 */
	class DownLoadTrackHandler extends Handler{
		public static final int EXCEPTION = 0;//异常
		public static final int QUIT = 1;//线程退出
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (null == msg) {
				onException(new NullPointerException("Message无效"));
				return;
			}
			
			int action = msg.what;
			switch (action) {
				case DownLoadTrackHandler.EXCEPTION: {
					// An EXCEPTION message without an Exception object is reported as an
					// IllegalArgumentException; message codes other than 0 and 1 are ignored.
					if (null != msg.obj && msg.obj instanceof Exception) {
						onException((Exception)msg.obj);
					} else {
						onException(new IllegalArgumentException("异常信息无效"));
					}
					break;
				}
				case DownLoadTrackHandler.QUIT: {
					onQuit();
					break;
				}
			}
		}
		/**
		 * 异常处理
		 * @param exc 异常信息
		 */
		protected void onException(Exception exc) {
		}
		/**
		 * 退出处理
		 */
		protected void onQuit() {
		}
	}
}
