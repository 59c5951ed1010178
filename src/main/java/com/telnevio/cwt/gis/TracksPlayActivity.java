/*
 * Holds the state of a map screen that replays vehicle tracks. It extends the mapsforge
 * MapActivity and keeps view references, playback flags and progress counters, download dialogs,
 * weather and update-checking helpers, and location fields, and it has the inner
 * DownLoadTrackHandler, which turns a Message into one of two callbacks, onQuit or onException,
 * for subclasses to override. The message codes are EXCEPTION (0) and QUIT (1), and any other code
 * is dropped. The sections below say what each part of the screen does.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.baidu.mobstat.StatService;
import com.stargis.android.gps.Car;
import com.stargis.android.gps.GPSMap;
import com.stargis.android.gps.LabeledItem;
import com.stargis.android.gps.POI;
import com.stargis.android.gps.ShowItemDetailEvent;
import com.stargis.android.gps.ShowItemDetailListener;
import com.starnetgps.gis.android.location.SimpleLocationListener;
import com.starnetgps.gis.android.location.SimpleLocator;
import com.starnetgps.gis.android.updating.AsyncInstallingPackage;
import com.starnetgps.gis.android.updating.AsyncVersion;
import com.starnetgps.gis.android.updating.CheckingHandler;
import com.starnetgps.gis.android.updating.DownloadingHandler;
import com.starnetgps.gis.android.updating.UpdatingMode;
import com.starnetgps.gis.android.updating.Version;
import com.starnetgps.gis.android.web.WebClient;
import com.telnevio.cwt.tools.ConstantTool;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.MapActivity;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.MapViewMode;

/**
 * 轨迹回放Activity
 * 轨迹播放界面
 * Activity that plays back GPS tracks and shows car positions on a map.
 * Extends the mapsforge MapActivity so the GPSMap view can live in this screen; the instance
 * fields below are shared between the two handlers and the dialog key listeners.
 */
@SuppressWarnings("deprecation")
public class TracksPlayActivity extends MapActivity {
    private static final String TAG = "TracksPlayActivity";

    /**
     * Handles messages on the Looper it was bound to when it was created. Because it is a
     * non-static inner class, each instance keeps a reference to the enclosing activity. Both
     * callbacks are empty here, so a message has no visible effect unless a subclass overrides
     * onQuit or onException.
     * Routes messages from the download thread to two hooks that are empty here. Callers subclass
     * it and override what they need, as playTracks does with onQuit.
     * Maps message codes to onException and onQuit; a null or non-Exception payload is replaced by
     * a new exception.
     */
    class DownLoadTrackHandler extends Handler {
        /**
         * These are values of Message.what. For example, a message with what set to 1 calls
         * onQuit, and one with what set to 0 calls onException.
         */
        public static final int EXCEPTION = 0;
        public static final int QUIT = 1;

        /**
         * 退出处理
         * Empty hook; it is called when the download thread posts QUIT or when quit is called with
         * a handler on a thread that is not alive.
         */
        protected void onQuit() {
        }

        /**
         * 异常处理
         * Receives every failure, including the ones the handler builds itself for a null message
         * or a bad payload, so the argument passed in is never null.
         * Empty hook; a subclass supplies the reaction to a failed download.
         */
        protected void onException(Exception e) {
        }

        @Override
        public void handleMessage(Message msg) {
            // The base Handler.handleMessage does nothing, so calling it first does not change
            // which callback runs.
            super.handleMessage(msg);
            // A null message is not skipped silently. It is reported through onException as a
            // NullPointerException, and nothing else in the method runs.
            if (msg == null) {
                onException(new NullPointerException("Message无效"));
                return;
            }

            int what = msg.what;
            switch (what) {
            case EXCEPTION:
                // EXCEPTION needs msg.obj to hold an Exception. A null or any other object is
                // replaced by an IllegalArgumentException, so a sender that passes, for example, a
                // String still reaches onException rather than failing on a cast.
                if (msg.obj == null || !(msg.obj instanceof Exception)) {
                    onException(new IllegalArgumentException("异常信息无效"));
                    break;
                }
                onException((Exception) msg.obj);
                break;

            // QUIT carries no payload, and msg.obj is not read on this path.
            case QUIT:
                onQuit();
                break;
            // Unknown codes, such as 2, are ignored without any callback.
            default:
                break;
            }
        }
    }

    private PopupWindow optPopupWindow;

    private LocationPoint locPoint;
    /**
     * 上下文
     * 当前上下文关联
     */
    private Context mContext;
    /**
     * Inflated lazily, once, by case 233 and then kept for the life of the activity.
     */
    private View mCarlistContentView; // carlist的主窗口
    private ConnectivityManager mConnectivity;
    private IntentFilter mFilter;
    private BroadcastReceiver mReceiver;
    // 地图控制栏标题
    private GpsTitleBar mTitleBar;
    // 当前要回放轨迹的车辆信息
    private CarInfo mCurChild;

    private Button mTrackBtn;
    // 播放轨迹按钮
    private Button mPlayTrackBtn;
    // 轨迹暂停控件
    private Button mPauseTrackBtn;
    // 停止播放轨迹按钮
    private Button mStopTrackBtn;
    private Button mSettingTrackBtn;
    private TextView mTVCurTime;
    private TextView mTVEndTime;
    private SeekBar mTracksProgress;
    private ProgressBar mShowCarProgress;
    // 车辆位置显示控制布局
    private TableLayout mShowCarPosControlLayout;
    // 轨迹播放控制布局
    private TableLayout mControlLayout;
    // gps地图控制布局，包含 标题和地图对象两个子控件
    private TableLayout mGpsMainLayout;
    private FrameLayout mFLMain; 
    private int mWinWidth;
    private int mWinHeight;

    PopupWindow popupWindow; // 自定义菜单弹出框

    protected ImageView mIVDivider = null; // Div宫格图片

    protected TableLayout mTLSettings = null;
    protected Button mBTNSettingsClosing = null;

    private boolean mPressedBack = false;

    /**
     * Top of the window's visible frame, found from the title view the first time a popup is
     * shown; -1 means it has not been measured yet, and every popup's y offset adds it to the
     * title bar's bottom.
     */
    protected int mStatusBottom = -1;

    /**
     * 当前轨迹开始时间
     * Start and stop times are kept with '$' in place of a space and '!' in place of a colon;
     * cases 113, 36 and 37 undo this with replace, so "a$b!c" is shown as "a b:c".
     * Start and stop of the last accepted replay period, as text in the "yyyy-MM-dd$HH!mm!ss"
     * pattern; both stay null until the date dialog is confirmed once.
     */
    private String mTrackStartTime = null;
    /**
     * 当前轨迹结束时间
     * Together with mTrackStartTime, this bounds both the count request and every page request.
     */
    private String mTrackStopTime = null;
    /**
     * isShowTrack is package-private and separate from the private mIsShowTrack below, so setting
     * one leaves the other unchanged.
     * Passed as the show-track flag to GPSMap.showTrack by cases 21 and 24; case 112 passes true
     * regardless.
     * Set true by the forward-seek thread when it asks for a segment to be drawn; it is separate
     * from mIsShowTrack, which the play, pause, stop and seek listeners toggle.
     */
    boolean isShowTrack = false;
    /**
     * 记录轨迹播放的当前进度
     * Playback position mirrored onto the seek bar; case 114 resets it to 0, and backing out of
     * the generating dialog sets it to mAddTrackIndex.
     * Index of the next point in mTracksList to show. It is written by the playback thread and
     * reset to 0 when switching to real-time mode, so a new playback resumes from here.
     */
    private int mCurProgress = 0;
    private MenuItem mMenuSpeed;

    /**
     * 轨迹播放间隔
     * Passed straight to Thread.sleep as the delay in milliseconds between two playback steps.
     */
    private int mSpeed = -1;

    /**
     * 轨迹是否正常播放（非暂停），如果在播放失败情况下，此值为false
     * Cleared when playback ends in case 114.
     * Loop condition of the playback thread: clearing it stops stepping after the current sleep.
     */
    private boolean mIsShowTrack = false;
    /**
     * Seek bar progress when the user's touch begins; compared with mStopTouchPosition to tell a
     * backward seek from a forward one.
     */
    private int mStartTouchPosition = 0;
    private int mStopTouchPosition = 0;
    /**
     * If any of mIsStopPlay, mIsPlayOver or mIsOver is set, the next Play press clears the map and
     * restarts from progress 0; mIsOver follows the seek bar reaching its maximum.
     */
    private boolean mIsStopPlay = false;
    // 是否暂停轨迹的播放
    private boolean mIsPausePlay = false;
    /** 车辆画点完毕标记 **/
    private boolean mIsOver = false;
    private GPSClientWaitingDialog mProgressDialog = null;
    private GPSClientWaitingDialog mDownDialog = null;
    private GPSClientProgressDialog mDownloadProgress;

    /**
     * 用户名
     */
    private String mUserName;
    /**
     * 网络是否连通
     * Starts true and is changed only by the connectivity receiver: false on disconnect, or the
     * result of checkURL() when a connection comes up.
     */
    private boolean mIsNetActive = true;
    /**
     * Reused holder for messages this activity posts back to its own mHandler.
     */
    private Message proMsg = null;
    /**
     * GPS轨迹集合
     */
    protected Tracks mTracksList = null;
    /**
     * This list is created when the object is built, while most other references here start as
     * null, so it can be added to without a null check.
     * Collects flags from both parsers and is never cleared here, so clearMapFlags removes from
     * the map every flag added so far.
     */
    private ArrayList<GpsMapFlags> mMapFlags = new ArrayList<GpsMapFlags>();
    /**
     * 记录当前轨迹列表总记录数
     * Case 114 chooses between the "finished" toast (count > 0) and the "no tracks to play" toast
     * (count 0 or less) using this value.
     * Playback runs over mRecordCount + 1 steps; a value of 0 or less makes startPlayTracks return
     * without posting anything.
     * Compared with mTracksList.size() to tell whether more points can still arrive: a forward
     * seek waits only while the list is shorter than both the target position and this count.
     * Set from the server's RecordCount and capped at 11000 in run. After a download of fewer than
     * 1000 records it is replaced by the number of points actually kept.
     */
    private int mRecordCount = 0;
    /**
     * 进度条总数
     * Equals mRecordCount up to a ceiling of 1000. The page loop treats reaching it as the end of
     * the download.
     */
    private int mTotalProgress = 0;
    /**
     * Next point index the forward-seek thread will draw from; that loop runs only while mAddTrack
     * stays true.
     */
    private int mAddTrackIndex = 0;

    /**
     * Cleared when the user presses back on the track-generation dialog opened by case 11.
     */
    private boolean mAddTrack = false;
    // 记录轨迹是否播放完成,设置的停止播放也属于轨迹播放完成。
    private boolean mIsPlayOver = false;
    /**
     * 实时轨迹是否开始下载，主要控制连续下载轨迹
     * Cleared when the user presses back on the download progress dialog opened by case 221.
     * When true, playback waits for more points at the end of the loaded list instead of ending,
     * and playTracks only starts downloading while it is set.
     * The page loop runs only while this is true, and it is cleared once every page has been
     * requested.
     */
    private boolean mBeginDownload = false;
    /**
     * 轨迹实时显示情况下，如果正在下载显示---正在下载中
     * Cleared after the first dialog setup message, so later downloads skip messages 9 and 221 at
     * the start.
     */
    private boolean mShowDownDialog = true;

    /**
     * 用户密码
     * Sent with mUserName only when a reply asks for re-authentication.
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
     * Source rows for the selected-car list rebuilt by case 233; null yields an empty list.
     * Null while the car list is still loading, which the real-time title button reports with a
     * toast instead of opening the list.
     */
    private ArrayList<CarInfo> mSelectedItems = null;
    private int mSelectedIndex;
    /**
     * 是否为实时显示车辆
     * True in live mode; false during track playback, where finish() only returns to live mode and
     * the speed menu item is shown.
     */
    private boolean mRealTimeShowCar;

    /**
     * 车辆当前位置信息列表
     * Latest position per car, keyed by the CarId from the reply; a later reply for the same car
     * replaces the earlier entry.
     * Last known positions, looked up by car id when "show position" is tapped.
     * Keyed by car ID; onActivityResult looks a car up here to apply a new plate number and owner.
     */
    private Map<String, CarCurPositionInfo> mCarCurPosInfos = null;
    /**
     * 离线信息
     */
    protected OfflineInfo mOfflineInfo = null;

    // 多车实时追踪参数
    /**
     * 选择车辆数目
     */
    private int mCarCountSelected = 0; // 标示当前窗口内的车辆数
    /**
     * 地图当前实际显示最大车辆数目
     */
    private int mMaxCarCountSelected = 0; // 标示总共建立窗口的车辆数
    /**
     * Set false when a download starts (case 7) or by case 25, and true by case 27.
     */
    private boolean mIsShowCarOver = false;

    /*********** Weather Forecasting *************/
    /**
     * 天气预报处理器
     */
    protected WeatherForecastingHandler mWeatherForecastingHandler = null;

    // GPS数据实时绘点--多车
    protected View mCarView;
    /**
     * 实时显示车辆的定时任务
     * Cancelled when switching to track playback so real-time refreshes stop.
     */
    private TimerTask mRealtimeCarShowing = null;
    /**
     * 天气预报定时任务
     */
    protected WeatherForecasting mWeatherForecasting = null;
    /**
     * 定时任务对象
     * Timer that runs the weather task, created on first need; onDestroy cancels and purges it
     * along with all tasks.
     */
    private Timer mRealtimeShowingTimer = null;
    private Thread mCarLastLocationShowing = null;

    protected CheckingHandler mCheckingHandler = null;
    protected DownloadingHandler mDownloadingHandler = null;

    protected Version mNewVersion = null;

    protected AsyncVersion mAsyncVersion = null;
    protected ProgressDialog mDlgProgress = null;
    protected AsyncInstallingPackage mAsyncInstallingPack = null;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	protected final int UPDATING = 1;
	protected final int CAR_INFO_ALTERING = 2;
	protected final int WEATHER_DETAIL = 3;

	/*******************************************************************************
	 * 所有组件通用属性
	 ******************************************************************************/
	/**
	 * 地图是否已设置地图范围
	 */
	protected boolean mMapUsed = false;
	/**
	 * 封装各种动作提示
	 * One Toast is reused: later messages call setText on it, and every player button cancels it,
	 * so messages replace each other instead of queuing up.
	 */
	protected Toast mToast = null;
	/**
	 * 封装异常提示框对象
	 */
	protected GPSClientAlertDialog mDlgAlert = null;
	/**
	 * 车辆详细信息编辑窗口
	 */
	protected CarInfoAlteringDialog mDlgCarInfoAltering = null;
	/**
	 * 车辆密码修改窗口
	 */
	protected CarPwdAlteringDialog mDlgCarPwdAltering = null;

	/*******************************************************************************
	 * 天气状况通用属性
	 ******************************************************************************/
	protected TableLayout mTLWeatherStatus = null;
	/**
	 * 天气信息列表
	 */
	protected ArrayList<Weather> mWeathers = null;
	/**
	 * 天气图标ID提供器
	 */
	protected WeatherIconImageIDs mWeatherIconImageIDs = null;

	/**
	 * 天气信息表格布局
	 */
	protected TableLayout mTLWeather = null;
	/**
	 * 天气图片
	 */
	protected ImageView mIVWeather = null;
	/**
	 * 天气提示地点文本视图
	 */
	protected TextView mTVPlace = null;
	/**
	 * 天气介绍文本视图
	 */
	protected TextView mTVWeather = null;
	/**
	 * 天气温度提示文本视图
	 */
	protected TextView mTVTemperature = null;
	/**
	 * 更新天气提示按钮
	 */
	protected ImageButton mImgBTNWeatherRefreshing = null;

	/**
	 * 天气加载指示
	 */
	protected TableLayout mTLWeatherLoading = null;

	/**
	 * 天气加载失败信息表格布局
	 */
	protected TableLayout mTLWeatherLoadingFailed = null;

	/**
	 * 天气加载失败文本视图
	 */
	protected TextView mTVWeatherLoadingFailed = null;

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before widening to long.
	 */
	protected final long DAY_MILLI_SECONDS = 1000 * 60 * 60 * 24;// 天毫秒数

	/*******************************************************************************
	 * 启动时显示的地图中心点经纬度通用属性
	 ******************************************************************************/
	protected final double DEFAULT_STARTUP_LON = 107.564942;
	protected final double DEFAULT_STARTUP_LAT = 34.885931;
	/**
	 * Zoom 3 goes with the fallback centre above; zoom 13 is applied by mLocationHandler on the
	 * first location fix.
	 */
	protected final int DEFAULT_STARTUP_ZOOM_LEVEL = 3;
	protected final int LOCATED_STARTUP_ZOOM_LEVEL = 13;
	/*******************************************************************************
	 * 启动时显示的地图区域通用属性
	 ******************************************************************************/
	// 记录起始显示车辆时的最小经度
	protected double mStartupMinLon = Double.NaN;
	/**
	 * NaN marks each startup bound as not yet set.
	 */
	// 记录起始显示车辆时的最小纬度
	protected double mStartupMinLat = Double.NaN;
	// 记录起始显示车辆时的最大经度
	protected double mStartupMaxLon = Double.NaN;
	// 记录起始显示车辆时的最大纬度
	protected double mStartupMaxLat = Double.NaN;
	/*******************************************************************************
	 * GPS定位时间轮询通用定义
	 ******************************************************************************/

	/**
	 * 地理位置定位辅助类实例
	 * 定位机
	 */
	protected SimpleLocator mLocator = null;
	/**
	 * Lets only the first fix centre and zoom the map, so later fixes move the flag without
	 * pulling the view away.
	 */
	protected boolean isFirstLocation = true;
    /**
     * 定位任务
     */
    private TimerTask mLocationTask;
    private boolean mIsUserLeaveHint;
	/**
	 * 定位处理器
	 * Reads startupLon and startupLat from the message Bundle; when the map is unused or live
	 * display is on, it replaces all flags with a single highlighted location flag.
	 */
	private Handler mLocationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			double startupLon = bundle.getDouble("startupLon");
			double startupLat = bundle.getDouble("startupLat");
			if (!mMapUsed || mRealTimeShowCar) {
				mGpsMap.clearAllFlag();
				mGpsMap.showHighlightFlag("我的位置", "", startupLon, startupLat,
						"symbols/locationFlag/location_flag.png");

				if (isFirstLocation) {
					mGpsMap.setCenterAndZoom(startupLon, startupLat, 
							LOCATED_STARTUP_ZOOM_LEVEL);
					isFirstLocation = false;
				}

			}
		}
	};
    /**
     * GPS地图
     * GPSMap活动地图
     */
    private GPSMap mGpsMap;
    /**
     * Backing list shared with adapter; case 233 rebuilds it.
     * Rows for adapter; row i is expected to describe mSelectedItems.get(i), since
     * onActivityResult updates both by the same index.
     */
    private List<Map<String, Object>> list;
    private SimpleAdapter adapter;
    private String mMatchingCarNum;
    /**
     * This thread and handler pair is package-private, so other classes in com.telnevio.cwt.gis can
     * read and replace them directly without an accessor.
     * Background download thread; case 230 reads its running flag.
     * At most one instance is kept running: playTracks quits a live one before starting its
     * replacement.
     */
    DownLoadTrackThread _downLoadTrackThread;
    /**
     * Replaced on each restart; its onQuit starts the next download thread.
     */
    DownLoadTrackHandler _downLoadTrackHandler;

	/*
	 * Plays back a vehicle's downloaded GPS track on a map and shows the car's last or live position.
	 * All widget and map updates go through mHandler, a main-thread Handler that switches on msg.what;
	 * other code posts messages to it with arg1/arg2/obj payloads, and some cases post follow-up
	 * messages to it. Track points are read from mTracksList with 0-based indices, while several
	 * messages carry 1-based indices that are decremented before use. Button states are set in groups
	 * by cases 125 (idle), 126 (playing), 127 (all off) and 123 (nothing to play). Device location
	 * fixes arrive separately through mLocationHandler as Bundle doubles.
	 */
	/**
	 * 车辆显示处理器
	 * handler,用来接收消息
	 * Created with no Looper argument, so it is bound to the thread that constructs the activity,
	 * and every case below may touch views directly.
	 * Receives the UI work posted by this class: code 35 carries a GpsMapFlags, 29 a map holding a
	 * CarCurPositionInfo under "CarCurPosInfo", and 119 has no payload.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Shows the car at its reported position with a hint text of longitude and latitude,
			// each passed through parseDecimalDouble with 3; any exception is logged so one bad
			// message does not stop the handler.
			case ConstantTool.LOCATE_CAR_POSITION:
				CarCurPositionInfo carCurPositionInfo = (CarCurPositionInfo) msg.obj;
				try {
					if (mGpsMap != null) {
						String hintTextValue = "经度:"
								+ parseDecimalDouble(
										carCurPositionInfo.getLongitude(), 3)
								+ "\n纬度:"
								+ parseDecimalDouble(
										carCurPositionInfo.getLatitude(), 3);
						mGpsMap.showCar(
								carCurPositionInfo.getCarNum(),
								carCurPositionInfo.getLongitude(),
								carCurPositionInfo.getLatitude(),
								carCurPositionInfo.getDirect(),
								carCurPositionInfo.getIconType(), false,
								hintTextValue, carCurPositionInfo.getHasWarning() ? 1 : 2, 1, true,
								carCurPositionInfo
										.getAccOn(), carCurPositionInfo.getGpsSignal(), mCurChild
										.getCarId());
					}
				} catch (Exception e) {
					Log.i("TracksPlayActivity", "e:" + e.toString());
				}
				break;
			// A single mToast is reused: when it exists only its text is replaced, so repeated
			// messages update one toast instead of queueing several.
			case ConstantTool.LOCATE_FAILED: // 提示定位失败
				if (mToast != null) {
					mToast.setText("定位失败");
				} else {
					mToast = Toast.makeText(TracksPlayActivity.this, "定位失败",
							Toast.LENGTH_LONG);
				}
				mToast.show();
				break;
			// Opens a waiting dialog while the track is being generated; the key listener lets the
			// back key cancel it.
			case ConstantTool.BEGIN_GENERATE:
				mProgressDialog = new GPSClientWaitingDialog(mContext);
				mProgressDialog.setTitle("车辆轨迹");
				mProgressDialog.setMessage(mContext.getResources().getString(
						R.string.generate_tracks));
				mProgressDialog.show();
				mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							mAddTrack = false;
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}
							// Rolls the seek bar back to mAddTrackIndex; returning false leaves the
							// dialog's own back handling in place as well.
							mCurProgress = mAddTrackIndex;
							mTracksProgress.setProgress(mCurProgress);
						}
						return false;
					}
				});
				break;
			// Closes the generation dialog and pushes the current playback position onto the seek
			// bar.
			case ConstantTool.END_GENERATE:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				mTracksProgress.setProgress(mCurProgress);
				break;
			// End of playback: the "finished" toast appears only when the seek bar has reached its
			// maximum and there were records, otherwise the "no tracks" toast; either way the
			// buttons are returned to idle.
			case ConstantTool.FINISH_PLAYING_TRACKS_MSG:
				mIsPlayOver = true;
				mIsShowTrack = false;
				mCurProgress = 0;
				if (mRecordCount > 0) {
					if (mTracksProgress.getProgress() >= mTracksProgress
							.getMax()) {
						mTVCurTime.setText(mTVEndTime.getText());
						if (mToast != null) {
							mToast.setText(mContext.getResources().getString(
									R.string.finish_playing_tracks));
						} else {
							mToast = Toast.makeText(mContext, mContext
									.getResources().getString(
											R.string.finish_playing_tracks),
									Toast.LENGTH_SHORT);
						}
						mToast.show();
					}
				} else {
					if (mToast != null) {
						mToast.setText(mContext.getResources().getString(
								R.string.no_tracks_to_play));
					} else {
						mToast = Toast.makeText(mContext, mContext
								.getResources().getString(
										R.string.no_tracks_to_play),
								Toast.LENGTH_LONG);
					}
					mToast.show();
				}
				// Posting 125 instead of calling setBtnEnable here queues the idle button reset
				// after this message is done.
				proMsg = mHandler.obtainMessage(ConstantTool.ENABLE_BUTTONS);
				mHandler.sendMessage(proMsg);
				break;
			case ConstantTool.LOGIN_TIMEOUT:
				if (mToast != null) {
					mToast.setText(mContext.getResources().getString(
							R.string.login_timeout_again));
				} else {
					mToast = Toast.makeText(mContext, mContext.getResources()
							.getString(R.string.login_timeout_again),
							Toast.LENGTH_LONG);
				}
				mToast.show();
				break;
			// arg1 is the seek bar maximum and arg2 its starting value; the labels show the stop
			// and start times, then 126 switches the buttons to the playing state.
			case ConstantTool.SET_PROGRESS_MSG:
				mTracksProgress.setMax(msg.arg1);
				mTracksProgress.setProgress(msg.arg2);
				String stopTimeStr = mTrackStopTime;
				// Converts the stored time form back to display form, '$' to a space and '!' to a
				// colon.
				stopTimeStr = stopTimeStr.replace("$", " ");
				stopTimeStr = stopTimeStr.replace("!", ":");
				String startTimeStr = mTrackStartTime;
				startTimeStr = startTimeStr.replace("$", " ");
				startTimeStr = startTimeStr.replace("!", ":");
				mTVEndTime.setText(stopTimeStr);
				mTVCurTime.setText(startTimeStr);
				Log.i("TracksPlayActivity", "Progress Is Showwing");
				proMsg = mHandler
						.obtainMessage(ConstantTool.DISABLE_BUTTONS);
				mHandler.sendMessage(proMsg);
				break;
			// Rewinds the drawn track to its first point (index 0) with that point's attributes;
			// failures, such as an empty list, are only printed.
			case ConstantTool.CLEAR_AND_SHOW_BEGIN:
				try {
					mGpsMap.clearTrackTo(mCurChild.getCarId(), 0, 0, 0,
							mTracksList.get(0L).getCarNum(),
							mTracksList.get(0L).getAcc(), mTracksList.get(0L)
									.getHasWarning() ? 1 : 2, mTracksList.get(0L)
									.getGpsSignal(), mTracksList.get(0L)
									.getTranSport(), Double.NaN, mTracksList
									.get(0L).getGpsTime());
					mTVCurTime.setText(mTracksList.get(0L).getGpsTime());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The current-time label ends up showing the requested start time, replacing the
				// first point's GPS time set just above.
				String startTimeText = mTrackStartTime;
				startTimeText = startTimeText.replace("$", " ");
				startTimeText = startTimeText.replace("!", ":");
				mTVCurTime.setText(startTimeText);
				break;
			// Shows the requested stop time in the current-time label.
			case ConstantTool.SHOW_END_TIME:
				String endTimeText = mTrackStopTime;
				endTimeText = endTimeText.replace("$", " ");
				endTimeText = endTimeText.replace("!", ":");
				mTVCurTime.setText(endTimeText);
				break;
			// Playing state: only pause and stop stay enabled, so settings and a new track request
			// are blocked until 125.
			case ConstantTool.DISABLE_BUTTONS:
				setBtnEnable(mPlayTrackBtn, false);
				setBtnEnable(mPauseTrackBtn, true);
				setBtnEnable(mStopTrackBtn, true);
				setBtnEnable(mSettingTrackBtn, false);
				setBtnEnable(mTrackBtn, false);
				break;
			// Idle state: play, settings and track request enabled; pause and stop disabled.
			case ConstantTool.ENABLE_BUTTONS:
				setBtnEnable(mPlayTrackBtn, true);
				setBtnEnable(mPauseTrackBtn, false);
				setBtnEnable(mStopTrackBtn, false);
				setBtnEnable(mSettingTrackBtn, true);
				setBtnEnable(mTrackBtn, true);
				break;
			// Values of 0 or less are ignored; e.g. arg1 = 5 becomes index 4, and the track is
			// cleared back to the fifth point with that point's time shown.
			case ConstantTool.CLEAR_TRACK:
				// arg1 is a 1-based track index
				int index = msg.arg1;
				if (index > 0) {
					try {
						index--;
						mGpsMap.clearTrackTo(mCurChild.getCarId(), index,
								0.0, 0.0, mTracksList.get(index).getCarNum(),
								mTracksList.get(index).getAcc(), mTracksList.get(
										index).getHasWarning() ? 1 : 2,
								mTracksList.get(index).getGpsSignal(), mTracksList
										.get(index).getTranSport(),
								Double.NaN, mTracksList.get(index)
										.getGpsTime());
						mTVCurTime.setText(mTracksList.get(index).getGpsTime());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			// Draws a single point with its hint text; e.g. with 10 points, arg1 = 10 becomes
			// index 9, the last point, while arg1 = 11 fails the size check and draws nothing.
			case ConstantTool.ADD_TRACK:
				// arg1 is a 1-based track index
				int tmpIndex = msg.arg1;
				if (mGpsMap != null) {
					try {
						if (tmpIndex <= mTracksList.size()) {
							tmpIndex--;
							mGpsMap
									.showTrack(
											mCurChild.getCarNum(),
											new double[] { mTracksList
													.get(tmpIndex).getLongitude() },
											new double[] { mTracksList
													.get(tmpIndex).getLatitude() },
											Double.NaN,
											mTracksList.get(tmpIndex).getIconType(),
											true,
											getHintText(tmpIndex, 2),
											mTracksList.get(tmpIndex).getHasWarning() ? 1 : 2,
											1,
											mTracksList.get(tmpIndex).getTranSport(),
											mTracksList.get(tmpIndex).getAcc(),
											mTracksList.get(tmpIndex).getGpsSignal(),
											isShowTrack, mCurChild.getCarId());
							mTVCurTime.setText(mTracksList.get(tmpIndex)
									.getGpsTime());
						}
					} catch (NullPointerException e) {
						Log.i("TracksPlayActivity", "e:" + e.toString());
					} catch (Exception e) {
						Log.i("TracksPlayActivity", "e:" + e.toString());
					}
				}
				break;
			// arg1 and arg2 form a 1-based inclusive range that must satisfy 0 < arg1 <= arg2 <=
			// size; anything else draws nothing.
			case ConstantTool.SHOW_TRACK:
				int minIndex = msg.arg1;
				int maxIndex = msg.arg2;
				if (minIndex > 0 && maxIndex <= mTracksList.size()
						&& maxIndex >= minIndex) {
					minIndex--;
					maxIndex--;
					// E.g. arg1 = 3 and arg2 = 7 become indices 2 and 6, giving showCount = 5
					// points drawn in one call.
					int showCount = maxIndex - minIndex + 1;
					if (showCount > 0) {
						double[] lons = new double[showCount];
						double[] lats = new double[showCount];
						int[] iconTypes = new int[showCount];
						String[] hintTexts = new String[showCount];
						int[] hasWarnings = new int[showCount];
						boolean[] isFill = new boolean[showCount];
						boolean[] accOn = new boolean[showCount];
						boolean[] gpsSignal = new boolean[showCount];

						// Builds parallel arrays with one slot per point; the hint text for each
						// point is its GPS time.
						for (int i = 0; i < showCount; i++) {
							lons[i] = mTracksList.get(minIndex + i)
									.getLongitude();
							lats[i] = mTracksList.get(minIndex + i)
									.getLatitude();
							iconTypes[i] = mTracksList.get(minIndex + i)
									.getIconType();
							hintTexts[i] = mTracksList.get(minIndex + i)
									.getGpsTime();
							hasWarnings[i] = mTracksList.get(minIndex + i)
									.getHasWarning() ? 1 : 2;
							isFill[i] = mTracksList.get(minIndex + i)
									.getTranSport();
							accOn[i] = mTracksList.get(minIndex + i).getAcc();
							gpsSignal[i] = mTracksList.get(minIndex + i)
									.getGpsSignal();
						}
						mGpsMap.showTrack(mCurChild.getCarNum(), lons, lats,
								null, iconTypes, true, hintTexts, hasWarnings,
								null, isFill, accOn, gpsSignal, isShowTrack,
								mCurChild.getCarId());
						// The label shows the time of the last point in the range.
						mTVCurTime.setText(mTracksList.get(maxIndex)
								.getGpsTime());
					}
				}
				break;
			// arg1 is the 0-based step of playback; the seek bar is set one higher so it counts
			// points shown, e.g. arg1 = 0 gives progress 1.
			case ConstantTool.REFRESH_PROGRESS_MSG:
				int refreshingCurProgress = msg.arg1;
				mTracksProgress.setProgress(refreshingCurProgress + 1);
				if (refreshingCurProgress < mTracksList.size()) {
					TrackInfo curTrackInfo = mTracksList.get(refreshingCurProgress);
					mTVCurTime.setText(curTrackInfo.getGpsTime());
				}
				try {
					// A point whose longitude or latitude is exactly 0 or 1 is not drawn, although
					// the seek bar and time label above were already updated for it.
					if ((refreshingCurProgress < mTracksList.size()
							&& mGpsMap != null
							&& refreshingCurProgress < mTracksList.size()
							&& mTracksList.get(refreshingCurProgress)
									.getLongitude() != 0
							&& mTracksList.get(refreshingCurProgress)
									.getLongitude() != 1
							&& mTracksList.get(refreshingCurProgress)
									.getLatitude() != 0 && mTracksList.get(
							refreshingCurProgress).getLatitude() != 1)) {
						mGpsMap
								.showTrack(
										mCurChild.getCarNum(),
										new double[] { mTracksList.get(
												refreshingCurProgress)
												.getLongitude() },
										new double[] { mTracksList.get(
												refreshingCurProgress)
												.getLatitude() },
										Double.NaN,
										mTracksList.get(refreshingCurProgress)
												.getIconType(),
										true,
										getHintText(refreshingCurProgress, 2),
										mTracksList.get(refreshingCurProgress)
												.getHasWarning() ? 1 : 2,
												1,
												mTracksList.get(
														refreshingCurProgress)
														.getTranSport(),
														mTracksList.get(
																refreshingCurProgress)
																.getAcc(), mTracksList
																.get(
																		refreshingCurProgress)
																.getGpsSignal(),
																true, mCurChild
																.getCarId());
					}
				} catch (OutOfMemoryError e) {
					Log.i("TracksPlayActivity", "e:" + e.toString());
				} catch (NullPointerException e) {
					Log.i("TracksPlayActivity", "e:" + e.toString());
				} catch (Exception e) {
					Log.i("TracksPlayActivity", "e:" + e.toString());
				}
				break;
			// Live position update, used only while mRealTimeShowCar is set; obj is a map holding
			// the position under "CarCurPosInfo", and positions with a null or empty GPS time are
			// skipped.
			case ConstantTool.SHOW_CAR_POSITION:
				if (mRealTimeShowCar) {
					Map<String, Object> carPosMap = (HashMap<String, Object>) msg.obj;
					CarCurPositionInfo carCurPosInfo = (CarCurPositionInfo)carPosMap.get("CarCurPosInfo");
					if (carCurPosInfo != null) {
						String gpsTime = carCurPosInfo
								.getGpsTime();
						if (gpsTime != null && gpsTime.length() > 0) {
							try {
								mGpsMap.showCar(
										carCurPosInfo.getCarNum(),
										carCurPosInfo.getLongitude(),
										carCurPosInfo.getLatitude(),
										carCurPosInfo.getDirect(),
										carCurPosInfo.getIconType(), false,
										gpsTime, carCurPosInfo.getHasWarning() ? 1 : 2, 1,
										carCurPosInfo.getTranSport(),
										carCurPosInfo.getAccOn(),
										carCurPosInfo.getGpsSignal(),
										carCurPosInfo
												.getCarId());
							} catch (Exception e) {
								Log.i("TracksPlayActivity", "e:" + e.toString());
							}
						}
					}
				}
				break;
			// Places a named flag from a GpsMapFlags payload; a failure is logged and an
			// OutOfMemoryError is dropped silently.
			case ConstantTool.SHOW_MAP_FLAGS:
				try {
					GpsMapFlags mapFlag = (GpsMapFlags) msg.obj;
					mGpsMap
							.showFlag(mapFlag.getFlagName(), mapFlag
									.getAreaName(), mapFlag.getOffsetLongitude(),
									mapFlag.getOffsetLatitude(), null);
				} catch (Exception e) {
					Log.i("TracksPlayActivity", "e:" + e.toString());
				} catch (OutOfMemoryError e) {
				}
				break;
			// While POIs load, the track button is disabled and a prompt is shown; case 33
			// re-enables the button and hides the prompt.
			case ConstantTool.BEGIN_DOWN_FLAGS:
				if (mTrackBtn != null) {
					mTrackBtn.setEnabled(false);
				}
				((TextView) findViewById(R.id.show_car_prompt))
						.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.show_car_prompt))
						.setText("正在加载POI...");
				break;
			case ConstantTool.END_DOWN_FLAGS:
				if (mTrackBtn != null) {
					mTrackBtn.setEnabled(true);
				}
				((TextView) findViewById(R.id.show_car_prompt))
						.setVisibility(View.GONE);
				break;
			// Starts the download wait: the dialog is built once and reused, and it is not shown
			// when the activity is finishing, since a dialog cannot be attached to a closing
			// window.
			case ConstantTool.BEGIN_DOWN_TRACK:
				mIsShowCarOver = false;
				if (!isFinishing()) {
					if (mDownDialog == null) {
						mDownDialog = new GPSClientWaitingDialog(mContext);
						mDownDialog.setTitle(mContext.getResources().getString(
								R.string.download_tracks_title));
						mDownDialog.setMessage(mContext.getResources()
								.getString(R.string.download_tracks));
					}
					mDownDialog.show();
				}
				break;
			// Dismissing and nulling the dialog makes the next case 7 build a fresh one.
			case ConstantTool.END_DOWN_TRACK:
				if (mDownDialog != null) {
					mDownDialog.dismiss();
					mDownDialog = null;
				}
				break;
			// obj must be the String to show.
			case ConstantTool.SHOW_NO_CAR_INFO:
				if (mToast != null) {
					mToast.setText((String) msg.obj);
				} else {
					mToast = Toast.makeText(TracksPlayActivity.this, (String) msg.obj,
							Toast.LENGTH_LONG);
				}
				mToast.show();
				break;
			// Cases 25 and 27 only toggle mIsShowCarOver.
			case ConstantTool.BEGIN_DOWN_CARS:
				mIsShowCarOver = false;
				break;
			case ConstantTool.END_DOWN_CARS:
				mIsShowCarOver = true;
				break;
			// obj must be a Map with keys minLon, minLat, maxLon and maxLat; a missing key makes
			// doubleValue throw, which is caught and logged.
			case ConstantTool.SET_CAR_AS_CENTER:
				// 将地图范围设置为消息中给出的经纬度范围
				try {
					if (msg != null && msg.obj != null && msg.obj instanceof Map) {
						Map<String, Double> extent = (Map<String, Double>) msg.obj;
						if (extent != null) {
							mGpsMap.setExtent(extent.get("minLon").doubleValue(),
									extent.get("minLat").doubleValue(),
									extent.get("maxLon").doubleValue(),
									extent.get("maxLat").doubleValue());
						}
					}
				} catch (Exception e) {
					Log.e("TracksPlayActivity", "设置车辆为地图中心点失败："
							+ e.getMessage());
				}
				break;
			// Closes the wait dialog opened by case 227, then shows the car and centres the map on
			// it; an empty GPS time produces a toast naming the car instead.
			case ConstantTool.END_LAST_LOC_DOWNLOADING:
				// 显示车辆末次位置
				if ( mDownDialog != null ) {
					mDownDialog.dismiss();
					mDownDialog = null;
				}
				if ( (msg.obj != null) && (msg.obj instanceof CarCurPositionInfo) ) {
					CarCurPositionInfo lastCarCurPosInfo = (CarCurPositionInfo)msg.obj;
					String lastLocGPSTime = lastCarCurPosInfo
							.getGpsTime();
					if (lastLocGPSTime != null && lastLocGPSTime.length() > 0) {
						try {
							mGpsMap.showCar(
									lastCarCurPosInfo.getCarNum(),
									lastCarCurPosInfo.getLongitude(),
									lastCarCurPosInfo.getLatitude(),
									lastCarCurPosInfo.getDirect(),
									lastCarCurPosInfo.getIconType(), false, true,
									lastCarCurPosInfo.getGpsTime(),
									lastCarCurPosInfo.getHasWarning() ? 1 : 2, 1,
									lastCarCurPosInfo.getTranSport(),
									lastCarCurPosInfo.getAccOn(),
									lastCarCurPosInfo.getGpsSignal(),
									lastCarCurPosInfo.getCarId());
							mGpsMap.setCenter(lastCarCurPosInfo
									.getLongitude(), lastCarCurPosInfo
									.getLatitude());
						} catch (Exception e) {
							if (mToast != null) {
								mToast.setText("加载末次位置失败");
							} else {
								mToast = Toast.makeText(
										TracksPlayActivity.this, "加载末次位置失败",
										Toast.LENGTH_LONG);
							}
							mToast.show();
						}
					} else {
						if (mToast != null) {
							mToast.setText(String.format("%s无末次位置信息", lastCarCurPosInfo.getCarNum()));
						} else {
							mToast = Toast.makeText(
									TracksPlayActivity.this, String.format("%s无末次位置信息", lastCarCurPosInfo.getCarNum()),
									Toast.LENGTH_LONG);
						}
						mToast.show();
					}
				} else {
					if (mToast != null) {
						mToast.setText("无末次位置信息");
					} else {
						mToast = Toast.makeText(
								TracksPlayActivity.this, "无末次位置信息",
								Toast.LENGTH_LONG);
					}
					mToast.show();
				}
				break;
			// Last-position lookup failed: closes the wait dialog and shows a toast with the
			// reason when obj is a String, otherwise with nothing after the colon.
			case ConstantTool.NO_LAST_LOC:
				if ( mDownDialog != null ) {
					mDownDialog.dismiss();
					mDownDialog = null;
				}
				if ( mToast != null ) {
					mToast.setText("无末次位置信息：" + ((msg.obj!=null && msg.obj instanceof String) ? (String)msg.obj : "") );
				} else {
					mToast = Toast.makeText(
							TracksPlayActivity.this, "无末次位置信息：" + ((msg.obj!=null && msg.obj instanceof String) ? (String)msg.obj : ""),
							Toast.LENGTH_LONG);
				}
				mToast.show();
				break;
			// No track data: shows a toast, then returns the buttons to idle through case 125.
			case ConstantTool.NO_TRACKS:
				if (mToast != null) {
					mToast.setText(mContext.getResources().getString(
							R.string.no_tracks_info));
				} else {
					mToast = Toast.makeText(mContext, mContext.getResources()
							.getString(R.string.no_tracks_info),
							Toast.LENGTH_LONG);
				}
				mToast.show();
				proMsg = mHandler.obtainMessage(ConstantTool.ENABLE_BUTTONS);
				mHandler.sendMessage(proMsg);
				break;
			// The resource error text is extended with a full-width colon and obj's text only when
			// obj is a non-empty String.
			case ConstantTool.TRACKS_DOWNLOADING_ERROR:
				String des = mContext.getResources().getString(
						R.string.tracks_downloading_error);
				if (msg != null && msg.obj != null && msg.obj instanceof String) {
					String errorDes = (String) msg.obj;
					if (errorDes.length() > 0) {
						des = des + "：" + errorDes;
					}
				}
				if (mToast != null) {
					mToast.setText(des);
				} else {
					mToast = Toast.makeText(mContext, des, Toast.LENGTH_LONG);
				}
				mToast.show();
				break;
			// Expects the download dialog created by case 221 to still be open.
			case ConstantTool.SET_MAX_PROGRESS:
				mDownloadProgress.setMax(msg.arg1);
				break;
			// Nothing to play: only settings and track request stay enabled, and the download
			// dialog is closed.
			case ConstantTool.ENABLE_BTN_NO_TRACKS:
				setBtnEnable(mPlayTrackBtn, false);
				setBtnEnable(mPauseTrackBtn, false);
				setBtnEnable(mStopTrackBtn, false);
				setBtnEnable(mSettingTrackBtn, true);
				setBtnEnable(mTrackBtn, true);
				if (mToast != null) {
					mToast.setText(mContext.getResources().getString(
							R.string.no_tracks_to_play));
				} else {
					mToast = Toast.makeText(mContext, mContext.getResources()
							.getString(R.string.no_tracks_to_play),
							Toast.LENGTH_LONG);
				}
				mToast.show();
				if (mDownloadProgress != null) {
					mDownloadProgress.dismiss();
					mDownloadProgress = null;
				}
				break;
			// All controls off, posted by case 221 so nothing can be pressed while downloading.
			case ConstantTool.DISABLE_ALL_BUTTONS:
				setBtnEnable(mPlayTrackBtn, false);
				setBtnEnable(mPauseTrackBtn, false);
				setBtnEnable(mStopTrackBtn, false);
				setBtnEnable(mSettingTrackBtn, false);
				setBtnEnable(mTrackBtn, false);
				break;
			// Jumps to the end: progress equals maximum and the current time copies the end time
			// label.
			case ConstantTool.DIFF_PROGRESS_OVER:
				mTracksProgress.setMax(msg.arg1);
				mTracksProgress.setProgress(msg.arg1);
				mTVCurTime.setText(mTVEndTime.getText());
				break;
			// arg1 is the total used as the dialog maximum; the back key aborts the download,
			// leaves only settings and track request enabled and disables the seek bar, and
			// returns true to consume the key.
			case ConstantTool.SET_DOWNLOAD_PROGRESS:
				// 开始下载轨迹：显示下载进度框
				mTracksProgress.setEnabled(true);
				mDownloadProgress = new GPSClientProgressDialog(mContext);
				mDownloadProgress.setTitle("正在下载");
				mDownloadProgress.setMessage(mContext.getResources().getString(
						R.string.download_note, mCurChild.getCarNum()));
				mDownloadProgress.setMax(msg.arg1);
				mDownloadProgress.setProgress(0);
				mDownloadProgress.show();
				mDownloadProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						boolean handled = true;
						if (keyCode == KeyEvent.KEYCODE_BACK) {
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
						} else {
							handled = false;
						}
						return handled;
					}
				});
				proMsg = mHandler.obtainMessage(ConstantTool.DISABLE_ALL_BUTTONS);
				mHandler.sendMessage(proMsg);
				break;
			// The null check covers the dialog having been dismissed by the back key or by case
			// 224.
			case ConstantTool.REFRESH_DOWNLOAD_PROGRESS:
				if (mDownloadProgress != null) {
					mDownloadProgress.setProgress(msg.arg1);
				}
				break;
			// Download finished: cancels any toast and closes the progress dialog.
			case ConstantTool.FINISH_DOWNLOAD_PROGRESS:
				if (mToast != null) {
					mToast.cancel();
				}
				if (mDownloadProgress != null) {
					mDownloadProgress.dismiss();
					mDownloadProgress = null;
				}
				break;
			// Built only when no wait dialog is open, so repeated requests do not stack dialogs;
			// cases 228 and 229 close it.
			case ConstantTool.BEGIN_LAST_LOC_DOWNLOADING:
				if (mDownDialog == null) {
					mDownDialog = new GPSClientWaitingDialog(mContext);
					mDownDialog.setTitle("末次位置");
					mDownDialog.setMessage("正在加载末次位置，请稍后...");
					mDownDialog.show();
				}
				break;
			// Partial-failure toast appears only while the download thread reports that it is
			// still running.
			case ConstantTool.PART_TRACKS_DOWNLOADING_FAILED:
				if (_downLoadTrackThread != null
						&& _downLoadTrackThread.getRunningFlag()) {
					if (mToast != null) {
						mToast.setText(mContext.getResources().getString(
								R.string.part_tracks_downloading_failed));
					} else {
						mToast = Toast.makeText(mContext, mContext.getResources()
								.getString(R.string.part_tracks_downloading_failed),
								Toast.LENGTH_SHORT);
					}
					mToast.show();
				}
				break;
			// One alert dialog is reused for offline notices; obj supplies the message through
			// toString.
			case ConstantTool.CARS_OFFLINE_REMINDING:
				if (!isFinishing()) {
					if (mDlgAlert == null) {
						mDlgAlert = new GPSClientAlertDialog(TracksPlayActivity.this);
					}
					mDlgAlert.setTitle("车辆离线");
					mDlgAlert.setMessage(msg.obj.toString());
					mDlgAlert.setPositiveButton("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mDlgAlert.dismiss();
						}
					});
					mDlgAlert.show();
				}
				break;
			// obj must be a Map with Double "lon" and "lat" and Integer "zoom"; any other types
			// are skipped without an error.
			case ConstantTool.SET_MAP_LOCATED_EXTENT:
				// 按消息中的经纬度和缩放级别定位地图
				try {
					if (msg != null && msg.obj != null && msg.obj instanceof Map) {
						Map<String, Object> loc = (Map<String, Object>) msg.obj;
						if (loc != null) {
							Object lonObj = loc.get("lon");
							Object latObj = loc.get("lat");
							Object zoomObj = loc.get("zoom");
							if (lonObj != null && lonObj instanceof Double
									&& latObj != null && latObj instanceof Double
									&& zoomObj != null && zoomObj instanceof Integer) {
								mGpsMap.setCenterAndZoom((Double) lonObj,
										(Double) latObj, (Integer) zoomObj);
							}
						}
					}
				} catch (Exception e) {
					Log.e("TracksPlayActivity", "设置地图范围失败："
							+ e.getMessage());
				}
				break;
				// The list is cleared and refilled in place so the adapter, which holds this same
				// list, sees the new rows.
				case ConstantTool.CAR_LIST_REFRESHING:
					if(list==null){
						list = new ArrayList<Map<String,Object>>();
					}else{
						list.clear();
					}
					if ( mSelectedItems != null ) {
						Map<String, Object> map;
						for (int i=0; i<mSelectedItems.size(); i++) {
							map = new HashMap<String, Object>();
							map.put("CarNum", mSelectedItems.get(i).getCarNum());
							map.put("CarInfo", mSelectedItems.get(i));
							list.add(map);
						}
					}
					// The first call creates the adapter and binds it to the list view in the
					// lazily inflated content view; later calls only notify it of the change.
					if ( adapter == null ) {
						adapter = new SimpleAdapter(TracksPlayActivity.this, 
								list, R.layout.selected_car_item, 
								new String[] { "CarNum" }, 
								new int[]{ R.id.selected_cars_num});
						if ( mCarlistContentView == null ) {
							mCarlistContentView = LayoutInflater.from(TracksPlayActivity.this).inflate(R.layout.show_selected_cars, null, false);
						}
						ListView carList = (ListView) mCarlistContentView.findViewById(R.id.selected_cars_list);
				        carList.setAdapter(adapter);
					}else{
						adapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
			}
		}
	};

	public TracksPlayActivity() {
		mDlgAlert = null;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if(savedInstanceState != null && savedInstanceState.getBoolean("show_alert")) {
        	ConstantTool.SHOW_ALERT = true;
        }
        
        mContext = this;
    	
    	mSettings = new GPSClientSettings(this);
    	
    	mLoginTimeout = mContext.getResources().getString(R.string.login_timeout);
    	
    	//初始化车辆轨迹列表实例
        mTracksList = new Tracks(this);
        
        //引用界面资源
        setContentView(R.layout.track_control);        

        findView();
        		
        try{
        	mGpsMap = new GPSMap(this, MapViewMode.GOOGLEMAPS_TILE_DOWNLOAD, DEFAULT_STARTUP_LON, DEFAULT_STARTUP_LAT, DEFAULT_STARTUP_ZOOM_LEVEL);
        	mGpsMap.setBuiltInZoomControls(MapView.ZoomControlsShowMode.HIDE);
        	mGpsMap.setItemDetailShowListener(new ShowItemDetailListener() {

				@Override
				public void onShow(ShowItemDetailEvent e) {					
					if(!mRealTimeShowCar && mTracksList != null && mTracksList.size() > 0) {						
			        	LabeledItem labeledItem = e.getItem();
			        	
			        	if(labeledItem != null) {
			        		if(labeledItem instanceof Car) {
				    			int index = mTracksProgress.getProgress();
				    			TrackInfo trackInfo = null;
				    			Intent intent = new Intent(TracksPlayActivity.this, CarDetailsPage.class);
				    			
								if(index <= 0) {
					        		index = 0;
					        	}
					        	else if(index <= mRecordCount) {
					        		index--;
					        	}
					        	else {
					        		index = mRecordCount - 1;
					        	}
								trackInfo = mTracksList.get(index);
								if(trackInfo != null) {
									intent.putExtra("CarNum", trackInfo.getCarNum());
									
									if( mCurChild != null && mCarCurPosInfos != null && mCarCurPosInfos.size() > 0){
										String carId = mCurChild.getCarId();
										intent.putExtra("CarID", carId);
										CarCurPositionInfo carCurPosInfo = mCarCurPosInfos.get(carId);
										if(carCurPosInfo != null) {
											intent.putExtra("Owner", carCurPosInfo.getOwner());
										}
									}
									
									intent.putExtra("Mileage", trackInfo.getDistanceDiff());
									intent.putExtra("Speed", trackInfo.getSpeed());
									intent.putExtra("GPSTime", trackInfo.getGpsTime());
									intent.putExtra("GPSSignal", trackInfo.getGpsSignal());
									intent.putExtra("ACCOn", trackInfo.getAcc());
									intent.putExtra("Fill", trackInfo.getTranSport());
									intent.putExtra("Warning", trackInfo.getHasWarning());
									intent.putExtra("WarningMessage", trackInfo.getWarningMessages());
									intent.putExtra("Longitude", trackInfo.getLongitude());
									intent.putExtra("Latitude", trackInfo.getLatitude());
								}
								startActivityForResult(intent, CAR_INFO_ALTERING);
			        		} else if(labeledItem instanceof POI) {
								
								Intent intent = new Intent(TracksPlayActivity.this, DetailsPage.class);								
								intent.putExtra("Name", labeledItem.getTitle());
								
								GeoPoint point = labeledItem.getPoint();
								if(point != null) {
									intent.putExtra("Longitude", point.getLongitude());
									intent.putExtra("Latitude", point.getLatitude());
								}
								
								intent.putExtra("Area", labeledItem.getSnippet());								
								
								startActivity(intent);								
							}
				    		
			        	}
					}
					else {
						LabeledItem labeledItem = e.getItem();
						
						if(labeledItem != null) {
				    		if(labeledItem instanceof Car) {
				    			Car car = (Car)labeledItem;
				    			String carId = car.getCarId();
				    			
				    			Intent intent = new Intent(TracksPlayActivity.this, CarDetailsPage.class);
				    			intent.putExtra("CarID", carId);
				    			
				    			if(mCarCurPosInfos != null && mCarCurPosInfos.size() > 0){
				    				CarCurPositionInfo carCurPosInfo = mCarCurPosInfos.get(carId);
				    				if(carCurPosInfo == null) {
				    					startActivityForResult(intent, CAR_INFO_ALTERING);
				    				} else {
					    				intent.putExtra("CarNum", carCurPosInfo.getCarNum());
					    				intent.putExtra("Owner", carCurPosInfo.getOwner());
					    				intent.putExtra("Mileage", carCurPosInfo.getMileage());
										intent.putExtra("Speed", carCurPosInfo.getSpeed());
										intent.putExtra("GPSTime", carCurPosInfo.getGpsTime());
										intent.putExtra("GPSSignal", carCurPosInfo.getGpsSignal());
										intent.putExtra("ACCOn", carCurPosInfo.getAccOn());
										intent.putExtra("Fill", carCurPosInfo.getTranSport());
										intent.putExtra("Warning", carCurPosInfo.getHasWarning());
										intent.putExtra("WarningMessage", carCurPosInfo.getWarningMessage());
										intent.putExtra("Longitude", carCurPosInfo.getLongitude());
										intent.putExtra("Latitude", carCurPosInfo.getLatitude());
										
										startActivityForResult(intent, CAR_INFO_ALTERING);
				    				}
				    			} else {
				    				startActivityForResult(intent, CAR_INFO_ALTERING);
				    			}				    			
				    		} else if(labeledItem instanceof POI) {
								
								Intent intent = new Intent(TracksPlayActivity.this, DetailsPage.class);								
								intent.putExtra("Name", labeledItem.getTitle());
								
								GeoPoint point = labeledItem.getPoint();
								if(point != null) {
									intent.putExtra("Longitude", point.getLongitude());
									intent.putExtra("Latitude", point.getLatitude());
								}
								
								intent.putExtra("Area", labeledItem.getSnippet());								
								
								startActivity(intent);								
							}
				    	}
					}
				}        		
        	});
        	mGpsMainLayout.addView(mGpsMap);
            Log.i("TracksPlayActivity", "tile size:" + GPSMap.getTileSizeInBytes());
        	Log.e("TracksPlayActivity", "Successfully Create Gps Map");
        }
        catch(OutOfMemoryError e) {
        	Log.e("TracksPlayActivity", "OutOfMemoryError");
        }
        catch(Exception e) {	        
        	Log.e("TracksPlayActivity", "Failed Create Gps Map");
        	Log.e("TracksPlayActivity", "exception:" + e.toString());
        }
        
        Display display = getWindowManager().getDefaultDisplay();
		mWinWidth = display.getWidth();
		mWinHeight = display.getHeight();

		mSpeed = mSettings.getTrackPlaySpeed();
		mUserName = mSettings.getLoginName();
		mPassword = mSettings.getLoginPwd();
		
		//是否实时展示车辆
		mRealTimeShowCar = getIntent().getBooleanExtra("real_time_show_car", false);

		if(!mRealTimeShowCar) {
			//获取参数
			mSelectedItems = getIntent().getExtras().getParcelableArrayList("SelectedCarItems");
			mCurChild = mSelectedItems.get(0);
		    
		    resetTimeAndPlayTracks();
		}
	    
        mBeginDownload = getIntent().getBooleanExtra("download", true);
        
        setLayoutParams();
        
        initialWeatherForecastingHandler();
        
        showCarOrTrack();
        checkUpdating();
    }
	
    @Override
    protected void onResume() {
    	
    	super.onResume();
    	
    	StatService.onResume(this);
    }
    
    protected void stopUpdatingChecking() {
    	if(mAsyncVersion != null) {
    		mAsyncVersion.close();
    	}
    }
    
    protected void checkUpdating() {
    	try {
        	//读取系统配置
            mSettings = new GPSClientSettings(this);

            //获取请求url
            String url = new ConstantTool().getUpdatingUrl(this);

            //获取当前应用程序的版本号
            int curVersionCode = this.getPackageManager().getPackageInfo("com.telnevio.cwt.gis", 0).versionCode;
            
            //实例化handler
            mCheckingHandler = new CheckingHandler() {

				@Override
				public void onHasUnNecessaryNew(Version newVersion) {
					mSettings.setUpdatingMode(UpdatingMode.HAS_UNNECESSARY_NEW);
					mNewVersion = newVersion;
					confirmUnNecessaryUpdating();
				}
            	
				@Override
				public void onHasNotNew() {
					mSettings.setUpdatingMode(UpdatingMode.HAS_NOT_NEW);
				}
				
				@Override
				public void onHasNecessaryNew(Version newVersion) {
					mSettings.setUpdatingMode(UpdatingMode.HAS_NECESSARY_NEW);
					mNewVersion = newVersion;
					confirmNecessaryUpdating();					
				}

				@Override
				public void onException(Exception e) {
					Log.e("Logo", "检查更新失败：" + e.getMessage());
					confirmExceptionOnUpdating();
				}
            	
            };
            mAsyncVersion = new AsyncVersion(url, curVersionCode, mCheckingHandler);
            
            mAsyncVersion.check();
    	}
    	catch(Exception e) {
    		Log.e("Logo", "检查更新失败：" + e.getMessage());
			confirmExceptionOnUpdating();
    	}
    }
        
    protected void confirmExceptionOnUpdating() {
    	//如果有必要更新，但是获取最新版本出错，再次显示必要更新提示
    	UpdatingMode um = mSettings.getUpdatingMode();
		if(um == UpdatingMode.HAS_NECESSARY_NEW) {
			confirmNecessaryUpdating();					
		}
    }
    
    protected void confirmUnNecessaryUpdating() {

    	if(!this.isFinishing()) {
	    	AlertDialog.Builder dlgUnnecessaryUpdating = new AlertDialog.Builder(this);
	    	dlgUnnecessaryUpdating.setTitle("检测到新版本");
	    	dlgUnnecessaryUpdating.setMessage(String.format("版本更新，欢迎升级至最新版本%s", mNewVersion != null ? mNewVersion.getVersionName() : ""));
	    	dlgUnnecessaryUpdating.setPositiveButton("升级", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						update();
					}
					catch(Exception e) {
						if(mToast != null) {
							mToast.setText("升级失败：" + e.getMessage());
						} else{
							mToast = Toast.makeText(TracksPlayActivity.this, "升级失败：" + e.getMessage(), Toast.LENGTH_LONG);
						}
						mToast.show();
					}
				}	    		
	    	});
	
	    	dlgUnnecessaryUpdating.setNegativeButton("以后再说", null);
	    	dlgUnnecessaryUpdating.setOnCancelListener(null);
	    	dlgUnnecessaryUpdating.show();
    	}
    }
    
    protected void confirmNecessaryUpdating() {
    	
    	AlertDialog.Builder dlgNecessaryUpdating = new AlertDialog.Builder(this);
    	dlgNecessaryUpdating.setTitle("检测到新版本");
    	dlgNecessaryUpdating.setMessage(String.format("重要更新，请升级至最新版本%s，否则将无法继续使用", mNewVersion != null ? mNewVersion.getVersionName() : ""));
    	dlgNecessaryUpdating.setPositiveButton("升级", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						update();
					}
					catch(Exception e) {
						if(mToast != null) {
							mToast.setText("升级失败：" + e.getMessage());
						} else{
							mToast = Toast.makeText(TracksPlayActivity.this, "升级失败：" + e.getMessage(), Toast.LENGTH_LONG);
						}
						mToast.show();
						confirmNecessaryUpdating();
					}
				}	    		
    	});

    	dlgNecessaryUpdating.setNegativeButton("退出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}	    		
    	});
    	
    	dlgNecessaryUpdating.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}	    		
    	});
    	
    	dlgNecessaryUpdating.show();
    }
    
    protected void update() throws Exception {
    	if(!this.isFinishing()) {
	    	if(mDlgProgress == null) {
	    		mDlgProgress = new ProgressDialog(this);
	    		mDlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    		mDlgProgress.setTitle("正在下载");
	    		mDlgProgress.setMessage(String.format("正在下载%s版安装包，请稍候...", mNewVersion.getVersionName()));
	    		mDlgProgress.setCancelable(true);
	    		mDlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						unUpdated();
					}
	    		});
	    	}
	    	mDlgProgress.show();
	        
	    	//实例化handler
	        mDownloadingHandler = new DownloadingHandler() {

				@Override
				public void onDownloaded(File installingFile) {
					mDlgProgress.setProgress(mDlgProgress.getMax());
					mDlgProgress.dismiss();
					showInstalling(installingFile);
				}

				@Override
				public void onDownloading(int percent) {
					mDlgProgress.setProgress(percent);
				}
	        	
				@Override
				public void onException(Exception e) {
					mDlgProgress.dismiss();
					if(mToast != null) {
						mToast.setText("升级失败：" + e.getMessage());
					} else{
						mToast = Toast.makeText(TracksPlayActivity.this, "升级失败：" + e.getMessage(), Toast.LENGTH_LONG);
					}
					mToast.show();
					confirmExceptionOnUpdating();
				}
	        	
	        };
	                
	    	mAsyncInstallingPack = new AsyncInstallingPackage(mNewVersion, mDownloadingHandler);	
	
	    	//异步调用下载安装包
	    	mAsyncInstallingPack.download();
    	}
    }
    
    protected void unUpdated() {
    	//强制停止异步下载安装包，如为必要更新则退出
    	mAsyncInstallingPack.close();
    	
    	UpdatingMode um = mSettings.getUpdatingMode();
		if(um == UpdatingMode.HAS_NECESSARY_NEW) {
			finish();
		}
    }
    
    protected void showInstalling(File packFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        //声明类型（安卓安装文件类型）
        intent.setDataAndType(Uri.fromFile(packFile), "application/vnd.android.package-archive");        
        //执行安装
        startActivityForResult(intent, UPDATING);
    }
    @Override
    protected void onUserLeaveHint() 
    {        
        super.onUserLeaveHint();
        mIsUserLeaveHint = true;
        mIsShowTrack = false;
        proMsg = mHandler.obtainMessage(ConstantTool.ENABLE_BUTTONS);
        mHandler.sendMessage(proMsg);
    }
	
    private int getMaxCarCountSelected() {
    	//读取服务器默认的每次选择的车辆最大数目，获取失败则默认最多可选择200辆车
    	int maxCarCount = 200;
    	
    	//获取请求url
        ConstantTool consTool = new ConstantTool();
        
        String url = consTool.getMaxCarCountSelectedUrl(mContext, 1);
        WebClient client = new WebClient(url);
        
        try {
        	JSONObject json = client.getByJson();
        	Log.i("TracksPlayActivity", "max car count names:" + json.names());
        	maxCarCount = json.getInt("MaxCarCountSelected");
        }
        catch(Exception e) {
        }
        
        return maxCarCount;
    }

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
					Message msg = mHandler.obtainMessage(ConstantTool.LOGIN_TIMEOUT);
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
				Message msg = mHandler.obtainMessage(ConstantTool.BEGIN_DOWN_CARS);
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
													.obtainMessage(ConstantTool.SHOW_CAR_POSITION,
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
						setMapExtent(mStartupMinLon, mStartupMinLat,
								mStartupMaxLon, mStartupMaxLat);
						
						mMapUsed = true;
					}

					// Message 27 is sent after all car messages of this pass, so the handler
					// receives it last.
					msg = mHandler.obtainMessage(ConstantTool.END_DOWN_CARS);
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

		// 取消之前的定时器及其车辆、定位任务
		if (null != mRealtimeShowingTimer) {
			mRealtimeShowingTimer.cancel();
		}
		mRealtimeShowingTimer = new Timer();

		// All three tasks start at once with delay 0 and share one Timer thread, so a slow car
		// request delays the location and weather tasks.
		mRealtimeShowingTimer.schedule(mRealtimeCarShowing, 0, 30000);
		// 每40秒定位一次
		mRealtimeShowingTimer.schedule(mLocationTask, 0, 40000);
		// 24小时刷新一次天气信息
		mRealtimeShowingTimer.schedule(mWeatherForecasting, 0, DAY_MILLI_SECONDS);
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
	protected void setMapExtent(double minLon, double minLat, double maxLon,
			double maxLat) {
		// The four bounds are packed into a map under fixed keys and handed to mHandler as message
		// 28, instead of touching the map from the timer thread.
		Map<String, Double> extent = new HashMap<String, Double>();
		extent.put("minLon", minLon);
		extent.put("minLat", minLat);
		extent.put("maxLon", maxLon);
		extent.put("maxLat", maxLat);
		Message extentSettingMsg = mHandler.obtainMessage(ConstantTool.SET_CAR_AS_CENTER,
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
	protected void setMapCenterAndZoom(double lon, double lat, int zoom) {
		Map<String, Object> loc = new HashMap<String, Object>();
		loc.put("lon", lon);
		loc.put("lat", lat);
		loc.put("zoom", zoom);
		// Message 232 carries a centre point and zoom level under keys "lon", "lat" and "zoom",
		// unlike the bounding box sent with message 28.
		Message msg = mHandler.obtainMessage(ConstantTool.SET_MAP_LOCATED_EXTENT, loc);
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
				carCurPosInfo.setIsSuccess(isSuccess);
				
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
				carInfo.setSimNum(carPosObj.getString("SimNum"));
				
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
			
			// A new OfflineInfo is built when none exists, and the reminder is posted only when
			// ConstantTool.SHOW_ALERT is false; otherwise the existing one gets the new car numbers
			// and message in place.
			if (null == mOfflineInfo && !ConstantTool.SHOW_ALERT) {
				mOfflineInfo = new OfflineInfo(carNums, offlineMsgDes);
				mHandler.sendMessage(mHandler.obtainMessage(ConstantTool.CARS_OFFLINE_REMINDING, offlineMsgDes));
			} else if (null == mOfflineInfo) {
				// 界面重建后已提醒过，只记录离线信息
				mOfflineInfo = new OfflineInfo(carNums, offlineMsgDes);
			} else {
				mOfflineInfo.setCarNums(carNums);
				mOfflineInfo.setMsg(offlineMsgDes);
			}
		}
	}

	/*
	 * Loads vehicle data from a remote service and drives a map screen that either shows cars in real
	 * time or replays a downloaded track. Network calls build a WebClient from ConstantTool URLs or
	 * parameters. On a failed reply, or a CmdError equal to the login-timeout text, they log in again
	 * once and retry the original request. Results reach the UI only as numbered messages posted to
	 * mHandler. showCarOrTrack picks the mode: playTracks restarts a single download thread, while
	 * startPlayTracks steps mCurProgress through mTracksList on its own thread, sleeping mSpeed
	 * milliseconds per point.
	 */
	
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
							Message noCarMsg = mHandler.obtainMessage(ConstantTool.SHOW_NO_CAR_INFO, cmdError);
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
							Message noCarMsg = mHandler.obtainMessage(ConstantTool.SHOW_NO_CAR_INFO, cmdError);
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
		String carInfoUrl = consTool.getCarCurPositionUrl(mContext,
				carInfo.getCarId(), 0);
		WebClient client = new WebClient(carInfoUrl);
		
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
				
				carCurPosInfo.setIsSuccess(isSuccess);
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
			msg = mHandler.obtainMessage(ConstantTool.BEGIN_DOWN_FLAGS);
			mHandler.sendMessage(msg);
			ConstantTool consTool = new ConstantTool();
			String flagUrl = consTool.getMapFlagUrl(mContext, mUserName, 0);
			WebClient client = new WebClient(flagUrl);
			JSONObject jsonObject = null;
			try {
				jsonObject = client.getByJson();
				if (jsonObject == null) {
					msg = mHandler.obtainMessage(ConstantTool.END_DOWN_FLAGS);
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
						msg = mHandler.obtainMessage(ConstantTool.END_DOWN_FLAGS);
						mHandler.sendMessage(msg);
						return;
					}
					
					isSuccess = jsonObject.getBoolean("isSuccess");
					cmdError = jsonObject.getString("CmdError");
					if(!isSuccess || (cmdError != null && cmdError.equals(
							mContext.getResources().getString(R.string.login_timeout)))){
						msg = mHandler.obtainMessage(ConstantTool.END_DOWN_FLAGS);
						mHandler.sendMessage(msg);
						return;
					}
					//用户重新登录成功以后，再次请求一次地图标注
					client.setServiceURI(flagUrl);
					jsonObject = client.getByJson();
					if (jsonObject == null) {
						msg = mHandler.obtainMessage(ConstantTool.END_DOWN_FLAGS);
						mHandler.sendMessage(msg);
						return;
					}
					
					isSuccess = jsonObject.getBoolean("isSuccess");
					cmdError = jsonObject.getString("CmdError");
					if (!isSuccess || (cmdError != null && cmdError.equals(
							mContext.getResources().getString(R.string.login_timeout)))) {
						msg = mHandler.obtainMessage(ConstantTool.END_DOWN_FLAGS);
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
			msg = mHandler.obtainMessage(ConstantTool.END_DOWN_FLAGS);
			mHandler.sendMessage(msg);
		}
		else {
			msg = mHandler.obtainMessage(ConstantTool.END_DOWN_FLAGS);
			mHandler.sendMessage(msg);
		}
	}
	
	//根据车辆和轨迹控制条件控制显示 *******重要的地方**********
	private void showCarOrTrack ()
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
				proMsg = mHandler.obtainMessage(ConstantTool.ENABLE_BUTTONS);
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
			proMsg = mHandler.obtainMessage(ConstantTool.BEGIN_DOWN_TRACK);
			mHandler.sendMessage(proMsg);
		}
		// A running download thread is asked to quit first, and its replacement starts from
		// onQuit, so two download threads never run together. The handler is created on the
		// calling thread, which therefore needs a Looper.
		if(_downLoadTrackThread != null && _downLoadTrackThread.isAlive()){
			//线程退出后再开始下载
			_downLoadTrackHandler = new DownLoadTrackHandler() {
				@Override
				protected void onQuit() {
					_downLoadTrackThread = new DownLoadTrackThread();
					_downLoadTrackThread.start();
				}
			};
			_downLoadTrackThread.quit(_downLoadTrackHandler);
		}else {
			_downLoadTrackThread = new DownLoadTrackThread();
			_downLoadTrackThread.start();
		}
	}

	private void startPlayTracks() {
		//若暂停，则从暂停处继续播放，用户可设置播放速度		
		Thread playTrackThread = new Thread(new Runnable(){
			public void run(){
				synchronized(this){
					Log.i("TracksPlayActivity", "*******Total Longitude:" + mRecordCount + "*****");

					if(mRecordCount>0){
					// One more step than mRecordCount is taken. Message 113 carries this total and
					// the 1-based position to resume from; for example, mRecordCount 5 and
					// mCurProgress 2 give 113 with 6 and 3.
					int playingTotalProgress = mRecordCount + 1;
					proMsg = mHandler.obtainMessage(ConstantTool.SET_PROGRESS_MSG, playingTotalProgress, mCurProgress + 1);
					mHandler.sendMessage(proMsg);
					
					// When playback is not active, the seek bar is moved to the stored position.
					if(!mIsShowTrack) mTracksProgress.setProgress(mCurProgress);
					
					// Each pass shows point mCurProgress if it is already in mTracksList (message
					// 9, then 112 with the index), sleeps mSpeed ms and advances by one.
					while (mCurProgress < playingTotalProgress && mIsShowTrack) {
						if(mCurProgress < mTracksList.size()){	
							proMsg = mHandler.obtainMessage(ConstantTool.END_DOWN_TRACK);//恢复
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
								proMsg = mHandler.obtainMessage(ConstantTool.BEGIN_DOWN_TRACK);
								mHandler.sendMessage(proMsg);
								try {
									Thread.sleep(10000);
								} catch (Exception e) {
									e.printStackTrace();
								}
								continue;
							}else {
								mCurProgress = playingTotalProgress;
								proMsg = mHandler.obtainMessage(ConstantTool.DIFF_PROGRESS_OVER, playingTotalProgress, 0);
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
						
						proMsg = mHandler.obtainMessage(ConstantTool.REFRESH_PROGRESS_MSG, mCurProgress, 0);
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
						proMsg = mHandler.obtainMessage(ConstantTool.FINISH_PLAYING_TRACKS_MSG);
						mHandler.sendMessage(proMsg);
					}
				}else{
					return;
				}
				}
			}
		});
		
		playTrackThread.start();
		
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
	
	/*
	 * Shows a map of the chosen cars and the menus for working with them: a popup lists the selected
	 * cars, and tapping one opens a second popup of actions for that car. The actions centre on and
	 * track the car, stop tracking, replay its track over a chosen period, or open alarm management.
	 * Both popups share the row list, the adapter, the cached status-bar offset mStatusBottom and the
	 * chosen car mCurChild. A replay runs from the car menu through resetTimeAndPlayTracks and its
	 * date dialog, which checks the period, clears the map and restarts playback. initialWeatherViews
	 * needs its two weather views assigned before it is called.
	 */
	/**
	 * Builds the car-list popup on first use and reuses it later, refilling the rows from
	 * mSelectedItems each time it is shown.
	 */
	private void showSelectedCarsList()
	{
		
		
		// Reuse path: the popup and content view already exist, so only the row data is rebuilt
		// and the adapter notified; clearing the list and reusing it keeps the adapter bound to
		// the same list object.
		if(popupWindow != null)
		{
			mTrackBtn.setBackgroundResource(R.color.text_normal_bg);
			if (list == null)
				list = new ArrayList<Map<String,Object>>();
			else
				list.clear();
			
			if(mSelectedItems != null)
			{
				for(int i=0; i< mSelectedItems.size(); i++)
				{
					HashMap<String, Object> map = new HashMap<String, Object>();  
					map.put("CarNum", mSelectedItems.get(i).getCarNum());
					map.put("CarInfo", mSelectedItems.get(i) );
                    list.add(map); 
				}
			}
			if(adapter == null)
			{
				adapter = new SimpleAdapter(this, list, R.layout.selected_car_item, new String[] { "CarNum" }, new int[] { R.id.selected_cars_num});
				
				if(mCarlistContentView==null)
					mCarlistContentView = LayoutInflater.from(this).inflate(R.layout.show_selected_cars, null, false);
				ListView carList=(ListView)mCarlistContentView.findViewById(R.id.selected_cars_list);
				carList.setAdapter(adapter);	
			}
			else
				adapter.notifyDataSetChanged();
			
			View titleView = findViewById(R.id.track_control_bar_title);
			
			// Anchors at top-right, just below the title bar; y = status bar bottom + title
			// bottom, e.g. 50 + 96 = 146 px.
			popupWindow.showAtLocation(titleView, Gravity.TOP | Gravity.RIGHT, 0, (mStatusBottom + titleView.getBottom()));
		}
		else
		{
			mCarlistContentView = LayoutInflater.from(this).inflate(R.layout.show_selected_cars, null, false);
			// The popup gets half the window width and 72.8% of its height, e.g. 720 x 1280 gives
			// 360 x 931 (the cast drops the .84). The true flag makes it focusable.
			popupWindow =new PopupWindow(mCarlistContentView,(int) (mWinWidth * 0.5), (int)(mWinHeight*0.728),true);
			popupWindow.setContentView(mCarlistContentView);
			
			popupWindow.setOutsideTouchable(true);
			// A background drawable is set alongside setOutsideTouchable so that an outside touch
			// dismisses the popup, which then restores the button background in onDismiss.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
				@Override
				public void onDismiss()
				{				
					mTrackBtn.setBackgroundResource(R.drawable.car_list_bg);
				}
			});
			mTrackBtn.setBackgroundResource(R.color.text_normal_bg);	
	
			View titleView = findViewById(R.id.track_control_bar_title);
			// Measured only once; later calls reuse the cached value.
			if (mStatusBottom < 0)
			{
				Rect winViewRect = new Rect();
				titleView.getWindowVisibleDisplayFrame(winViewRect);
				
				mStatusBottom = winViewRect.top;
			}
		
				
				
			popupWindow.showAtLocation(titleView, Gravity.TOP | Gravity.RIGHT, 0, (mStatusBottom + titleView.getBottom()));	


			list = new ArrayList<Map<String,Object>>();
			if(mSelectedItems != null)
			{
				for(int i=0; i< mSelectedItems.size(); i++)
				{
					HashMap<String, Object> map = new HashMap<String, Object>();  
					map.put("CarNum", mSelectedItems.get(i).getCarNum());
					map.put("CarInfo", mSelectedItems.get(i) );
                    list.add(map); 
				}
			}
				
			adapter = new SimpleAdapter(this, list, R.layout.selected_car_item, new String[] { "CarNum" }, new int[] { R.id.selected_cars_num});
			
			ListView carList=(ListView)mCarlistContentView.findViewById(R.id.selected_cars_list);
			carList.setAdapter(adapter);
		
		// The row listener is attached only here, when the list view is first built; later shows
		// reuse it and it reads the shared list, so it sees the refilled rows.
		carList.setOnItemClickListener(new OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
			// arg2 is the row position, which indexes the same list the adapter shows.
			mSelectedIndex = arg2;
			Map<String,Object> carMap = list.get(arg2);
			if(carMap != null)
			{
				Object carInfoObj = carMap.get("CarInfo");
				if(carInfoObj != null && carInfoObj instanceof CarInfo)
				{
					mCurChild = (CarInfo)carInfoObj;
					
					mCarView = arg1.findViewById(R.id.selected_cars_num);
					mCarView.setBackgroundResource(R.color.text_selected_bg);
					
					
					// Only one action popup exists at a time; an open one is closed before the
					// next is built.
					if(optPopupWindow != null)
						optPopupWindow.dismiss();
					
					View carOperateContentView = LayoutInflater.from(TracksPlayActivity.this).inflate(R.layout.car_operate_popwin, null, false);
				
					optPopupWindow = new PopupWindow(findViewById(R.id.gps_main), (int) (mWinWidth * 0.5), android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
					 
					optPopupWindow.setContentView(carOperateContentView);
					optPopupWindow.setOutsideTouchable(true);				
					optPopupWindow.setBackgroundDrawable(new BitmapDrawable());
					
					View titleView = findViewById(R.id.track_control_bar_title);
					if (mStatusBottom < 0)
					{
						Rect winViewRect = new Rect();
						titleView.getWindowVisibleDisplayFrame(winViewRect);
						mStatusBottom = winViewRect.top;
					}
					
					optPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
						@Override
						public void onDismiss()
						{				
							// Clears the row highlight set above.
							mCarView.setBackgroundResource(R.drawable.menu_bg);
							ListView carList=(ListView)mCarlistContentView.findViewById(R.id.selected_cars_list);
							carList.setSelection(-1);
							adapter.setViewBinder(null);
						}
					});
					
					// The x offset is the car list's width, which puts the action popup beside the
					// list; y adds the tapped row's top so it lines up with that row.
					optPopupWindow.showAtLocation(titleView,Gravity.TOP | Gravity.RIGHT, popupWindow.getWidth(),  (mStatusBottom + titleView.getBottom()+ arg1.getTop()));
					
					
					((TextView)carOperateContentView.findViewById(R.id.show_car_position)).setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{							
							dismissPopWins() ;
								
							if(mCurChild != null && mCarCurPosInfos != null && mCarCurPosInfos.size()> 0)
							{
								CarCurPositionInfo carPosInfo = mCarCurPosInfos.get(mCurChild.getCarId());
								// A position counts only if its GPS time is non-empty and is not
								// the text "null".
								if(carPosInfo != null && carPosInfo.getGpsTime() != null && carPosInfo.getGpsTime().length()>0 && ! carPosInfo.getGpsTime().equalsIgnoreCase("null") )
								{
									try{
										mGpsMap.setCenter(carPosInfo.getLongitude(), carPosInfo.getLatitude());
										mGpsMap.setTrackingCar(carPosInfo.getCarId());
									}
									catch (Exception ex)
									{
										// One Toast is reused by changing its text, so repeated
										// messages replace each other instead of queueing.
										if(mToast != null)
										{
											mToast.setText("定位失败");
										}
										else
										{
											mToast = Toast.makeText(v.getContext(),  "定位失败", Toast.LENGTH_LONG);
										}
										mToast.show();	
									}
								}
								else
								{
									if(mToast != null)
									{
										mToast.setText("无末次位置信息");
									}
									else
									{
										mToast = Toast.makeText(v.getContext(),  "无末次位置信息", Toast.LENGTH_LONG);
									}
									mToast.show();		
								}
							}
							else
							{
								if(mToast != null)
								{
									mToast.setText("无末次位置信息");
								}
								else
								{
									mToast = Toast.makeText(v.getContext(),  "无末次位置信息", Toast.LENGTH_LONG);
								}
								mToast.show();									
							}
						}});
					((TextView)carOperateContentView.findViewById(R.id.tvCarPositionCancelling)).setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{							
							// Closes both popups, then stops following the car on the map.
							dismissPopWins() ;
							
							mGpsMap.clearTrackingCar();
							
						}});
					
					((TextView)carOperateContentView.findViewById(R.id.play_track_menu)).setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{							
							dismissPopWins() ;
							
							resetTimeAndPlayTracks();
							
						}});
					((TextView)carOperateContentView.findViewById(R.id.tvAlarmManagement)).setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							// Checked because the alarm page needs a car id and number passed as
							// extras.
							if(mCurChild == null)
							{
								if(mToast != null)
									mToast.setText("请确保有可选车辆，并先选中车辆！");
								else
									mToast = Toast.makeText(TracksPlayActivity.this, "请确保有可选车辆，并先选中车辆！", Toast.LENGTH_LONG);
								mToast.show();
							}
							else
							{
								Intent regionIntent = new Intent(TracksPlayActivity.this, CarMainManagementPage.class);
								regionIntent.putExtra("CarID", mCurChild.getCarId());
								regionIntent.putExtra("CarNum", mCurChild.getCarNum());
								startActivity(regionIntent);
								StatService.onEvent(TracksPlayActivity.this, getString(R.string.region_alarm_manager), "");
							}
						}
					});

		            // Shows either "show position" or "cancel", depending on whether the map is
		            // already tracking this car.
		            if ( mGpsMap.isTrackingCar(mCurChild.getCarId()) )
		            {
		            	((TextView)carOperateContentView.findViewById(R.id.show_car_position)).setVisibility(View.GONE);
		            	((TextView)carOperateContentView.findViewById(R.id.tvCarPositionCancelling)).setVisibility(View.VISIBLE);
		            }
					else
					{
						((TextView)carOperateContentView.findViewById(R.id.tvCarPositionCancelling)).setVisibility(View.GONE);
						((TextView)carOperateContentView.findViewById(R.id.show_car_position)).setVisibility(View.VISIBLE);
					}
		
				}//end inner if
			}//end if
			
		}});
			}
			
			
		}

	/**
	 * Closes the action popup and the car list; either may still be null.
	 */
	private void dismissPopWins() 
	{
		if (optPopupWindow != null)
		    optPopupWindow.dismiss();
		
		if (popupWindow != null)
			popupWindow.dismiss();
	}
	
	/**
	 * Opens the period dialog, filled with the last accepted period if there is one; playback
	 * starts only when the confirm button passes the checks below.
	 */
	private void resetTimeAndPlayTracks()
	{
		try
		{
			final GpsDateSettings dateDialog = new GpsDateSettings(mContext);		
			dateDialog.setTitle("轨迹回放时段");
			dateDialog.show();
			// Both strings must be present to pre-fill the dialog; a parse failure is only logged
			// and the dialog keeps its own defaults.
			if((mTrackStartTime != null && mTrackStartTime.length()>0 ) && (mTrackStopTime != null && mTrackStopTime.length()> 0))
			{
				try{
				SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd$HH!mm!ss");
				Date sDate = sdFormat.parse(mTrackStartTime);
				Date tDate = sdFormat.parse(mTrackStopTime);

			    Calendar calStart = Calendar.getInstance();
			    calStart.setTime(sDate);

			    Calendar calStop = Calendar.getInstance();
			    calStop.setTime(tDate);

			    dateDialog.setStartAndStopCalendar(calStart, calStop);					
				}
				catch(Exception e)
				{
	    			Log.e("TracksPlayActivity",  "初始化轨迹播放时段出错："+ e.getMessage());
				}
			}
			dateDialog.getSettingOverBtn().setOnClickListener(  
					new OnClickListener() {  
						@Override  
						public void onClick(View v) 
						{ 
							Date sDate;
							Date tDate;
							mTrackStartTime = dateDialog.getStartTime();
							mTrackStopTime = dateDialog.getStopTime();
							SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd$HH!mm!ss");
							try
							{
								sDate = sdFormat.parse(mTrackStartTime);
								tDate = sdFormat.parse(mTrackStopTime);
								// The difference of two getTime() values, so it is in
								// milliseconds.
								long spanMillis = tDate.getTime() - sDate.getTime();
								// A zero or negative span means the stop time is not after the
								// start; the dialog stays open so the user can correct it.
								if(spanMillis <= 0)
								{
									if(mToast != null)
										mToast.setText("轨迹播放时间设置有误，结束时间应该晚于起始时间，请重新设置");
									else
										mToast = Toast.makeText(TracksPlayActivity.this,  "轨迹播放时间设置有误，结束时间应该晚于起始时间，请重新设置", Toast.LENGTH_LONG);
									mToast.show();
									return;
								}
								else if(spanMillis > 60*60*24*7*1000) // 一周
								{
									if(mToast != null)
										mToast.setText("轨迹播放时间间隔不能超过7日，请重新设置");
									else
										mToast = Toast.makeText(TracksPlayActivity.this,  "轨迹播放时间间隔不能超过7日，请重新设置", Toast.LENGTH_LONG);
									mToast.show();
									return;
								}
							}
							catch(Exception ex)
							{
								if(mToast != null)
									mToast.setText("轨迹播放时间无效，请重新设置有效时间");
								else
									mToast = Toast.makeText(TracksPlayActivity.this,  "轨迹播放时间无效，请重新设置有效时间", Toast.LENGTH_LONG);
								mToast.show();
								return;
							}	
							// Reached only with a valid period, so the dialog is closed here and
							// the screen switches from real-time display to download and playback.
							dateDialog.dismiss();		
							mRealTimeShowCar = false;
							mBeginDownload   = true;
							mPressedBack = false;
							{
								mShowDownDialog = true;
								// mPressedBack was set false just above, so this reset branch is
								// the one taken here: every car is removed from the map and the
								// progress bar returns to 0.
								if(!mPressedBack)
								{
									mIsUserLeaveHint = false;
									if(mGpsMap != null)
									{
										mGpsMap.deleteAllCar();
										TracksPlayActivity.this.clearMapFlags();
									}
									
									if(mTracksProgress != null)
									{
										mTracksProgress.setProgress(0);
										mCurProgress = 0;
									}
								}
								else
									mIsUserLeaveHint = true;
							}
							
							TracksPlayActivity.this.setLayoutParams();
							TracksPlayActivity.this.showCarOrTrack();
							

							// Records the replay in usage statistics, formatting both Date objects
							// into the event label.
							StatService.onEvent(TracksPlayActivity.this, getString(R.string.start_track_play_time_statistic_event), String.format(getString(R.string.start_track_play_time_format), sDate, tDate));
						}  
					});  
		}
		catch(Exception ex)
		{  
			Log.i("=============", "Exception:"+ex.toString());   
		}  
	}
	
	/**
	 * Wires the weather refresh button and the tap on the weather status table.
	 */
	protected void initialWeatherViews() 
	{
		mImgBTNWeatherRefreshing.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Drops the old data and disables the button so a second tap cannot start another
				// request while this one loads.
				mWeathers = null;
				
				mImgBTNWeatherRefreshing.setEnabled(false);
				mImgBTNWeatherRefreshing.setClickable(false);
				showWeatherLoading();
				// A TimerTask cannot be scheduled twice, so the old task is cancelled and a new
				// one is made on each refresh.
				if (mWeatherForecasting != null)
					mWeatherForecasting.cancel();
				
				mWeatherForecasting = new WeatherForecasting(TracksPlayActivity.this, mWeatherForecastingHandler);
				if (mRealtimeShowingTimer == null)
					mRealtimeShowingTimer = new Timer();
				
				// Runs at once and then every 24*3600*1000 = 86,400,000 ms, once a day, on one
				// Timer shared across refreshes.
				mRealtimeShowingTimer.schedule(mWeatherForecasting, 0, DAY_MILLI_SECONDS);	
			}	
		});
		
		
		mTLWeatherStatus.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent forecastingIntent = new Intent(TracksPlayActivity.this, WeatherDetailsPage.class);
				forecastingIntent.putExtra("Weathers", mWeathers);
				// Request code 3 identifies this details page when its result comes back;
				// mWeathers is passed as it is at the time of the tap.
				startActivityForResult(forecastingIntent, WEATHER_DETAIL); 
			}
			
		});
	}

	/*
	 * Drives a map screen with two modes: a real-time view with a weather bar, and a track replay view
	 * with play, pause, stop and settings buttons plus a seek bar. setLayoutParams picks the mode from
	 * mRealTimeShowCar and wires the title-bar button; in replay mode it calls handleTrackButton to
	 * attach the player listeners. Those listeners share flags and positions with background threads,
	 * and map changes are requested by posting numbered messages to mHandler rather than by touching
	 * views from the threads. locateCar fetches one car position and posts either the parsed result or
	 * a failure code to the same handler.
	 */

	private void setLayoutParams() {
		String s;

		if (mRealTimeShowCar) {
			mTitleBar.setBarTitle(mContext.getResources().getString(R.string.title_bar_display_real_time, mUserName));
			mTitleBar.setBarTrackBtnVisible(View.VISIBLE);
			mTitleBar.setWidthAndHeight(mWinWidth, mWinHeight);
			mTrackBtn = (Button) mTitleBar
					.findViewById(R.id.track_play_and_set);
			mTrackBtn.setEnabled(true);
			mTitleBar.setBarTrackBtnText("\u8f66\u8f86");
			if (mTrackBtn != null) {
				mTrackBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// Null means the list is not loaded yet and empty means it is loaded
							// with nothing to choose; only a non-empty list opens the selection.
							if (mSelectedItems == null) {
								if (mToast != null) {
									mToast.setText("\u8f66\u8f86\u6b63\u5728\u52a0\u8f7d\uff0c\u8bf7\u7a0d\u7b49.");
								} else {
									mToast = Toast.makeText(
											TracksPlayActivity.this,
											"\u8f66\u8f86\u6b63\u5728\u52a0\u8f7d\uff0c\u8bf7\u7a0d\u7b49.",
											Toast.LENGTH_LONG);
								}
								mToast.show();
								return;
							}

							if (mSelectedItems.size() > 0) {
								showSelectedCarsList();
							} else {
								if (mToast != null) {
									mToast.setText("\u6ca1\u6709\u53ef\u9009\u8f66\u8f86\uff01");
								} else {
									mToast = Toast.makeText(
											TracksPlayActivity.this,
											"\u6ca1\u6709\u53ef\u9009\u8f66\u8f86\uff01",
											Toast.LENGTH_LONG);
								}
								mToast.show();
							}
						} catch (Exception e) {
						}

					}
				});
			}

			TableLayout.LayoutParams linearParams;
			linearParams = (TableLayout.LayoutParams) (mFLMain
					.getLayoutParams());
			// The map frame gets weight 1 in both modes, so it fills the space left by whichever
			// of the control row or weather row is hidden.
			linearParams.weight = 1.0f;
			mFLMain.setLayoutParams(linearParams);

			mControlLayout.setVisibility(View.GONE);
			mTLWeatherStatus.setVisibility(View.VISIBLE);

			initialWeatherViews();

			if (mMenuSpeed != null) {
				mMenuSpeed.setVisible(false);
			}
		} else {
			mTitleBar.setBarTitle(mContext.getResources().getString(R.string.title_bar_track_play, mUserName));
			mTitleBar.setBarTrackBtnVisible(View.INVISIBLE);
			mTitleBar
					.setBarTrackBtnText(mContext
							.getResources().getString(R.string.play_real_time));
			mTitleBar.setWidthAndHeight(mWinWidth, mWinHeight);
			mTrackBtn = (Button) mTitleBar
					.findViewById(R.id.track_play_and_set);
			if (mTrackBtn != null) {
				mTrackBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// Switching to real time reruns this method with the flag set, so the
							// title, button and panels are rebuilt for that mode before
							// showCarOrTrack runs.
							mRealTimeShowCar = true;
							setLayoutParams();
							showCarOrTrack();
						} catch (Exception e) {
						}
					}
				});
			}

			// Stored times use "$" for the space and "!" for the colon, so "a$b!c" is shown as "a
			// b:c". Before a period is chosen (a replay started from the car list) there are none.
			if (mTrackStartTime != null && mTrackStopTime != null) {
			s = mTrackStopTime.replace("$", " ").replace("!", ":");
			String curTime = mTrackStartTime.replace("$", " ").replace("!",
					":");
			mTVEndTime.setText(s);
			mTVCurTime.setText(curTime);
			}

			TableLayout.LayoutParams linearParams;
			linearParams = (TableLayout.LayoutParams) (mFLMain
					.getLayoutParams());
			linearParams.weight = 1.0f;
			mFLMain.setLayoutParams(linearParams);

			mControlLayout.setVisibility(View.VISIBLE);
			mTLWeatherStatus.setVisibility(View.GONE);

			((TextView) findViewById(R.id.show_car_prompt))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.show_car_prompt))
					.setText("\u6b63\u5728\u5b9a\u4f4d\u8f66\u8f86\u5b9e\u65f6\u4f4d\u7f6e\uff0c\u8bf7\u7a0d\u5019...");

			// 初始化
			handleTrackButton();
			if (mMenuSpeed != null) {
				mMenuSpeed.setVisible(true);
			}
		}
	}

	/**
	 * Attaches every replay control listener; all five player buttons, the seek bar and the
	 * settings closing button must already be non-null, since none of them is checked.
	 */
	private void handleTrackButton() {

		mSettingTrackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mToast != null) {
					mToast.cancel();
				}
				resetTimeAndPlayTracks();
			}
		});

		mPlayTrackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {

					if (mToast != null) {
						mToast.cancel();
					}

					// A stopped or finished replay is reset here (cars removed, map flags cleared,
					// progress 0), so the next play starts from the first point.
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
					}

					// Message 126 is posted before playback starts, and mIsShowTrack is set so
					// that startPlayTracks runs with playback marked active.
					proMsg = mHandler.obtainMessage(ConstantTool.DISABLE_BUTTONS);
					mHandler.sendMessage(proMsg);

					mIsShowTrack = true;
					startPlayTracks();

				} catch (OutOfMemoryError e) {
					Log.e("TracksPlayActivity", "----- OutOfMemoryError ----- ");
				}
			}

		});

		mPauseTrackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					if (mToast != null) {
						mToast.cancel();
					}
					// Pause sets none of the stop or finished flags, so the next Play press
					// continues without clearing the map or the progress.
					mIsShowTrack = false;
					mIsPausePlay = true;
					setBtnEnable(mPlayTrackBtn, true);
					setBtnEnable(mPauseTrackBtn, false);
					setBtnEnable(mStopTrackBtn, true);
					setBtnEnable(mSettingTrackBtn, true);
					setBtnEnable(mTrackBtn, true);

				} catch (OutOfMemoryError e) {
					Log.e("TracksPlayActivity", "----- OutOfMemoryError ----- ");
				}
			}

		});

		mStopTrackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (mToast != null) {
						mToast.cancel();
					}
					// Setting mIsStopPlay makes the next Play press clear the cars and map flags
					// and restart at 0.
					mIsStopPlay = true;
					mIsShowTrack = false;

					setBtnEnable(mPlayTrackBtn, true);
					setBtnEnable(mPauseTrackBtn, true);
					setBtnEnable(mStopTrackBtn, false);
					setBtnEnable(mSettingTrackBtn, true);
					setBtnEnable(mTrackBtn, true);
				} catch (OutOfMemoryError e) {
					Log.e("TracksPlayActivity", "----- OutOfMemoryError ----- ");
				}
			}

		});

		mTracksProgress
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekbar, int progress,
							boolean fromUser) {
						// Reaching the maximum marks the replay over; any lower position,
						// including a drag back from the end, clears both finished flags, so Play
						// then continues instead of restarting.
						if (progress >= seekbar.getMax()) {
							try {
								mIsOver = true;
							} catch (OutOfMemoryError e) {
								Log.e("TracksPlayActivity", "----- OutOfMemoryError ----- ");
							}
						} else {
							mIsOver = false;
							mIsPlayOver = false;
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						if (mToast != null) {
							mToast.cancel();
						}
						// Dragging halts playback by clearing mIsShowTrack and records where the
						// drag began; Pause and Stop stay disabled until Play is pressed.
						mIsShowTrack = false;
						mStartTouchPosition = mTracksProgress.getProgress();
						Log.i("TracksPlayActivity", "begin to touch position:"
								+ mStartTouchPosition);
						setBtnEnable(mPlayTrackBtn, true);
						setBtnEnable(mPauseTrackBtn, false);
						setBtnEnable(mStopTrackBtn, false);
						setBtnEnable(mSettingTrackBtn, true);
						setBtnEnable(mTrackBtn, true);
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {

						if (mToast != null) {
							mToast.cancel();
						}

						mIsPausePlay = true;
						mStopTouchPosition = seekBar.getProgress();
						Log.i("TracksPlayActivity", "end to  touch position:"
								+ mStopTouchPosition);

						// Backward seek: a thread posts message 23 with the new position in arg1,
						// or message 36 when the bar was dragged to 0, and the handler redraws
						// from that.
						if (mStopTouchPosition < mStartTouchPosition) {
							new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										// 局部消息：共享的proMsg可能已被其他线程换成已发送的消息
										Message seekMsg = mHandler.obtainMessage();

										if (mStopTouchPosition > 0) {
											seekMsg.what = ConstantTool.CLEAR_TRACK;
											seekMsg.arg1 = mStopTouchPosition;

											mHandler.sendMessage(seekMsg);
										} else {
											seekMsg.what = ConstantTool.CLEAR_AND_SHOW_BEGIN;
											mHandler.sendMessage(seekMsg);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).start();

						} else {
							mAddTrack = true;
							// 补画轨迹
							new Thread(new Runnable() {

								@Override
								public void run() {
									// Trace with start 10, stop 40 and mRecordCount 100: with 50
									// points loaded, message 9 and then message 24 with arg1 11
									// and arg2 40 are posted, mAddTrackIndex becomes 41 and the loop ends.
									// With only 20 loaded, message 7 is posted and the thread
									// polls every 100 ms until 40 points exist, then draws.
									mAddTrackIndex = mStartTouchPosition + 1;
									while (mAddTrackIndex <= mStopTouchPosition
											&& mAddTrack) {
										// A segment is drawn once its first point is loaded and
										// either its end point is loaded or the whole recording is
										// (size at least mRecordCount).
										if ((mAddTrackIndex <= mTracksList.size())
												&& ((mStopTouchPosition <= mTracksList
														.size())
														|| (mTracksList.size() >= mRecordCount))) {
											proMsg = mHandler.obtainMessage(ConstantTool.END_DOWN_TRACK);
											mHandler.sendMessage(proMsg);

											if (mGpsMap != null
													&& mTracksList != null
													&& mTracksList.size() > 0) {
												try {

													isShowTrack = true;
													// arg2 is the stop position capped at the list size,
													// so a seek past the last loaded point draws only up
													// to the end of the list.
													proMsg = mHandler
															.obtainMessage(
																	ConstantTool.SHOW_TRACK,
																	mAddTrackIndex,
																	mStopTouchPosition > mTracksList
																			.size() ? (int) mTracksList
																			.size()
																			: mStopTouchPosition);
													mHandler.sendMessage(proMsg);
												} catch (NullPointerException e) {
													Log.i("TracksPlayActivity", "e:"
															+ e.toString());
												} catch (Exception e) {

													Log.i("TracksPlayActivity", "e:"
															+ e.toString());
												}

											}
											// Moving mAddTrackIndex past the stop position ends the loop
											// after one pass; the whole range goes out in a single
											// message.
											mAddTrackIndex = mStopTouchPosition + 1;
											continue;
										}

										proMsg = mHandler.obtainMessage();

										// A start point beyond mRecordCount posts message 37
										// instead of waiting for more points.
										if (mAddTrackIndex > mRecordCount) {
											proMsg.what = ConstantTool.SHOW_END_TIME;
											mHandler.sendMessage(proMsg);
										} else if (mTracksList.size() < mStopTouchPosition
												&& (mStopTouchPosition <= mRecordCount)
												|| (mStopTouchPosition > mRecordCount && mTracksList
														.size() < mRecordCount)) {
											proMsg.what = ConstantTool.BEGIN_DOWN_TRACK;
											mHandler.sendMessage(proMsg);
											// wait until enough track points have been loaded
											do {
												try {
													Thread.sleep(100);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
											} while ((mTracksList.size() < mStopTouchPosition && (mStopTouchPosition <= mRecordCount))
													|| ((mStopTouchPosition > mRecordCount) && (mTracksList
															.size() < mRecordCount)));

										}
									}

									// Progress follows the drop position only when the loop
									// actually passed it and that position lies within the
									// recording plus one.
									if (mAddTrackIndex > mStopTouchPosition
											&& mRecordCount + 1 >= mStopTouchPosition) {
										mCurProgress = mStopTouchPosition;
									}

									// Starting past the recording pins progress at mRecordCount
									// and posts message 37.
									if (mAddTrackIndex > mRecordCount) {
										mCurProgress = mRecordCount;
										proMsg = mHandler.obtainMessage(ConstantTool.SHOW_END_TIME);
										mHandler.sendMessage(proMsg);
									}
								}
							}).start();
						}

						// The UI thread sets progress to the drop position immediately, without
						// waiting for the background thread to finish drawing.
						mCurProgress = mStopTouchPosition;
						seekBar.setProgress(mCurProgress);

					}
				});

		// gone the settings bar.
		mBTNSettingsClosing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mToast != null) {
					mToast.cancel();
				}
				mIVDivider.setVisibility(View.GONE);
				mTLSettings.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Fetches the car's current position and posts it to the handler.
	 */
	private void locateCar() {
		// The URL is built from the current car's id and 0; mCurChild must be set before this
		// runs.
		ConstantTool consTool = new ConstantTool();
		String carInfoUrl = consTool.getCarCurPositionUrl(mContext, mCurChild
				.getCarId(), 0);
		WebClient client = new WebClient(carInfoUrl);

		try {
			JSONObject jsonObject = client.getByJson();
			// A null response posts nothing, so the handler receives neither 225 nor 226.
			if (jsonObject != null) {
				Log.i("TracksPlayActivity", "names:" + jsonObject.names());
				boolean isSuccess = jsonObject.getBoolean("isSuccess");
				// If the CmdError key is missing, this throws, and the catch logs it and posts 226.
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
					carCurPosInfo.setLongitude(jsonObject.getDouble("Longitude"));
					carCurPosInfo.setSpeed(jsonObject.getInt("Speed"));
					carCurPosInfo.setTranSport(jsonObject.getBoolean("IsTranSport"));

					// Message 225 carries the parsed position as its obj; message 226 reports a
					// response whose isSuccess flag is false.
					Message msg = mHandler.obtainMessage(ConstantTool.LOCATE_CAR_POSITION, carCurPosInfo);
					mHandler.sendMessage(msg);
				} else {
					Message msg = mHandler.obtainMessage(ConstantTool.LOCATE_FAILED);
					mHandler.sendMessage(msg);
				}
			}

		} catch (Exception e) {
			Log.i("TracksPlayActivity", "Exception:" + e.toString());
			mHandler.sendMessage(mHandler.obtainMessage(ConstantTool.LOCATE_FAILED));
		}

	}

	/**
	 * Expects a non-null button; the listeners also pass mTrackBtn, which setLayoutParams assigns
	 * from the title bar.
	 */
	private void setBtnEnable(Button btn, boolean isAble) {
		btn.setEnabled(isAble);
	}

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
					mSpeed = 5000 / progress;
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
		return mTracksList.get(index).getGpsTime();
	}

	private void playMapFlag(GpsMapFlags mapFlag) {
		// Posts the flag as message 35 so the handler's thread draws it rather than the caller.
		mHandler.sendMessage(mHandler.obtainMessage(ConstantTool.SHOW_MAP_FLAGS, mapFlag));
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
				proMsg = mHandler.obtainMessage(ConstantTool.NO_TRACKS);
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
		// Same key-by-key split as convertStrToMapFlags, but only at the first ':' so that a GPS
		// time keeps its minutes and seconds; boolean fields are true only for the text true in
		// any case, and unknown keys are ignored.
		String[] strArray = str.split(",");
		try {
			for (int i = 0; i < strArray.length; i++) {
				String[] newArray = strArray[i].split(":", 2);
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
						// from the check address. It blocks, so it runs on its own thread and the
						// toast goes through mHandler (message 17).
						new Thread() {
							@Override
							public void run() {
								mIsNetActive = checkURL();
								if (!mIsNetActive) {
									mHandler.sendMessage(mHandler.obtainMessage(ConstantTool.SHOW_NO_CAR_INFO, "网络断开连接！"));
								}
							}
						}.start();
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
			conn.disconnect();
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
			if(_downLoadTrackThread != null){
				_downLoadTrackThread.quit();
			}
			
			if (mTracksList != null) {
				mTracksList.clear();
			}
			mRealTimeShowCar = true;
			setLayoutParams();
			showCarOrTrack();

			if (mToast != null) {
				mToast.cancel();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case UPDATING:
			// Request 1: if the settings now require an update, leave through finish(), which in
			// playback mode only returns to live mode.
			UpdatingMode updatingMode = mSettings.getUpdatingMode();
			if (updatingMode == UpdatingMode.HAS_NECESSARY_NEW) {
				finish();
			}
			break;
		case CAR_INFO_ALTERING:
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
							Message msg = mHandler.obtainMessage(ConstantTool.SHOW_CAR_POSITION, carPosInfoMap);
							mHandler.sendMessage(msg);
						}
					}

					if (mSelectedItems != null) {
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
										Map<String, Object> carInfoMap = list != null ? list.get(i) : null;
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
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case Activity.RESULT_CANCELED:
				break;
			}
			break;
		case WEATHER_DETAIL:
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
							mRealtimeShowingTimer.schedule(mWeatherForecasting, 0, DAY_MILLI_SECONDS);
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
						mRealtimeShowingTimer.schedule(mWeatherForecasting, 0, DAY_MILLI_SECONDS);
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

	/*
	 * Downloads a vehicle's recorded track for a time range on a background thread and reports
	 * progress to the UI through numbered messages on mHandler. run first asks the server for the
	 * record count. If the reply reports failure or a login timeout, it re-authenticates with the
	 * stored user name and password, then repeats the request. The count is capped at 11000, and
	 * parseTrackPages fetches the points page by page into mTracksList, starting playback once the
	 * progress total is reached. DownLoadTrackHandler turns exception and quit messages into
	 * overridable hooks, and the quit methods stop the page loop through the running flag.
	 */

	/**
	 * <p>
	 * 网络请求下载轨迹线程
	 * </p>
	 * 
	 */
	class DownLoadTrackThread extends Thread {

		/**
		 * Stays null unless quit(DownLoadTrackHandler) was called; run only posts QUIT when it is
		 * set.
		 */
		private DownLoadTrackHandler mDownLoadTrackHandler = null;
		/**
		 * Checked before each page and after each page request, so a cleared flag ends the loop
		 * without parsing further data.
		 */
		private volatile Boolean _runningFlag = true;

		public DownLoadTrackThread() {

		}

		/**
		 * <p>
		 * 解析轨迹信息
		 * </p>
		 * 
		 * @param tracksJSON
		 * @throws Exception
		 */
		protected void parseTracks(JSONObject tracksJSON, int curDownProgress)
				throws Exception {
			// getJSONArray throws if TrackInfos is missing, and that exception reaches the catch
			// in the page loop.
			JSONArray trackInfos = tracksJSON.getJSONArray("TrackInfos");

			loadTrackList(trackInfos);

			// Progress message 223 is posted only for a value in 1..mTotalProgress.
			if (curDownProgress > 0
					&& curDownProgress <= mTotalProgress) {
				proMsg = mHandler.obtainMessage(ConstantTool.REFRESH_DOWNLOAD_PROGRESS, curDownProgress, 0);
				mHandler.sendMessage(proMsg);
			}
		}

		/**
		 * <p>
		 * 解析轨迹分页
		 * </p>
		 * 
		 */
		protected void parseTrackPages(ConstantTool consTool) {
			// Messages 9 and then 123 are posted when there is nothing to download.
			if (mShowDownDialog) {
				proMsg = mHandler.obtainMessage(ConstantTool.END_DOWN_TRACK);
				mHandler.sendMessage(proMsg);
			}
			if (mRecordCount <= 0) {
				proMsg = mHandler.obtainMessage(ConstantTool.ENABLE_BTN_NO_TRACKS);
				mHandler.sendMessage(proMsg);
			}

			if (mRecordCount > 0) {
				int defaultPageSize;
				// Page size is one tenth of the progress total. For example, 250 records gives
				// total 250 and page size 25, while 1500 records gives total 1000 and page size
				// 100. Below 10 records, the whole set is one page.
				if (mRecordCount >=1000) {
					mTotalProgress = 1000;
					defaultPageSize = 1000 / 10;
				} else {
					mTotalProgress = mRecordCount;
					if(mTotalProgress < 10){
						defaultPageSize = mTotalProgress;
					}else{
						defaultPageSize = mTotalProgress / 10;
					}			
				}

				if (mShowDownDialog) {
					proMsg = mHandler.obtainMessage(ConstantTool.SET_DOWNLOAD_PROGRESS, mTotalProgress, 0);
					mHandler.sendMessage(proMsg);
					mShowDownDialog = false;
				}

				ConstantTool.getPhoneImei(mContext);
				int curDownProgress = 0;
				int curPage = 1;
				int counter = mRecordCount;
				int totalPage;
				// Page count is rounded up. With 253 records and page size 25, there are 11 pages,
				// and the last page covers only 3 records.
				if (mRecordCount % defaultPageSize != 0) {
					totalPage = (mRecordCount / defaultPageSize) + 1;
				} else {
					totalPage = mRecordCount / defaultPageSize;
				}

				// Requests pages 1 through totalPage in order while the download is still
				// wanted.
				while (curPage <= totalPage && mBeginDownload) {
					if (!_runningFlag) {
						return;
					}

					int curPageCount;
					// Full pages use the page size, and the final partial page uses what remains
					// of counter.
					if (counter / defaultPageSize > 0) {
						curPageCount = defaultPageSize;
					} else {
						curPageCount = counter;
					}
					// 累计下载进度：由页号算出，重试同一页时不重复累计
					curDownProgress = (curPage - 1) * defaultPageSize + curPageCount;

					// The request is built from the total record count, the page number and the
					// page size.
					String trackInfoUrl = consTool.getTrackInfoUrl(mContext,
							mCurChild.getCarId(), 0, //
							mTrackStartTime, mTrackStopTime, //
							String.valueOf(mRecordCount), //
							curPage, //
							defaultPageSize);

					WebClient webClient = new WebClient(trackInfoUrl);

					try {
						JSONObject result = webClient.getByJson();
						if(!_runningFlag){
							return;
						}
						
						// A null reply posts 230 and continues without advancing curPage, so the
						// same page is requested again.
						if (result == null) {
							Message msg = mHandler.obtainMessage(ConstantTool.PART_TRACKS_DOWNLOADING_FAILED);
							mHandler.sendMessage(msg);
							continue;
						}

						boolean isSuccess = result.getBoolean("isSuccess");
						String cmdError = result.getString("CmdError");
						// Failure or a login timeout triggers re-authentication, and the page
						// request is then repeated once.
						if (!isSuccess
								|| (cmdError != null && cmdError
										.equals(mContext.getResources()
												.getString(
														R.string.login_timeout)))) {
							// The same WebClient is pointed at the service URL for authentication
							// and pointed back at the page URL afterwards.
							webClient.setServiceURI(consTool
									.getServiceUrl(mContext));

							// 鉴权
							List<NameValuePair> authorityParams = consTool
									.getAuthorityParams(mContext, mUserName,
											mPassword);
							result = webClient
									.executeForJsonWithGZip(authorityParams);
							if (result == null) {

								Message msg = mHandler.obtainMessage(ConstantTool.PART_TRACKS_DOWNLOADING_FAILED);
								mHandler.sendMessage(msg);
								continue;
							}

							isSuccess = result.getBoolean("isSuccess");
							cmdError = result.getString("CmdError");
							if (!isSuccess
									|| (cmdError != null && cmdError
											.equals(mContext.getResources()
													.getString(
															R.string.login_timeout)))) {

								Message msg = mHandler.obtainMessage(ConstantTool.LOGIN_TIMEOUT);
								mHandler.sendMessage(msg);
								// 重新登录失败，重试同一页无用：与读取记录数时一样结束下载
								proMsg = mHandler.obtainMessage(ConstantTool.ENABLE_BTN_NO_TRACKS);
								mHandler.sendMessage(proMsg);
								return;
							}

							// After a successful login, the original page request is repeated.
							webClient.setServiceURI(trackInfoUrl);
							result = webClient.getByJson();
							if (result == null) {

								Message msg = mHandler.obtainMessage(ConstantTool.PART_TRACKS_DOWNLOADING_FAILED);
								mHandler.sendMessage(msg);
								continue;
							}
							isSuccess = result.getBoolean("isSuccess");
							cmdError = result.getString("CmdError");
							if (!isSuccess
									|| (cmdError != null && cmdError
											.equals(mContext.getResources()
													.getString(
															R.string.login_timeout)))) {

								Message msg = mHandler.obtainMessage(ConstantTool.LOGIN_TIMEOUT);
								mHandler.sendMessage(msg);
								// 重新登录后仍失败，重试同一页无用：与读取记录数时一样结束下载
								proMsg = mHandler.obtainMessage(ConstantTool.ENABLE_BTN_NO_TRACKS);
								mHandler.sendMessage(proMsg);
								return;
							}
						}
						// Adds this page's points and reports the accumulated progress.
						parseTracks(result, curDownProgress);
					} catch (Exception e) {
						// A parse or network exception posts 230 and reports progress as if the
						// page had been read, and the loop moves on.
						proMsg = mHandler.obtainMessage(ConstantTool.PART_TRACKS_DOWNLOADING_FAILED);
						mHandler.sendMessage(proMsg);
						proMsg = mHandler.obtainMessage(ConstantTool.REFRESH_DOWNLOAD_PROGRESS,
								curDownProgress, 0);
						mHandler.sendMessage(proMsg);
					}

					curPage++;
					// Lowers counter by a full page even on the last page. That is harmless,
					// because the loop ends by page count.
					counter -= defaultPageSize;

					// curDownProgress reaches mTotalProgress only when the pages cover exactly the
					// progress total. With 253 records that happens after the 11th page (10 × 25 +
					// 3).
					if (curDownProgress == mTotalProgress) {
						// 轨迹数据加载完成
						proMsg = mHandler.obtainMessage(ConstantTool.FINISH_DOWNLOAD_PROGRESS);
						mHandler.sendMessage(proMsg);
						mIsShowTrack = true;
						// Below 1000 records, the count is replaced by the points kept after
						// loadTrackList skips coordinates equal to 0 or 1.
						if(mRecordCount < 1000){
							mRecordCount = (int) mTracksList.size();
						}
						// Plays the track if any points survived; otherwise posts 9 and then 123.
						if (mTracksList.size() > 0) {
							startPlayTracks();
						} else {
							proMsg = mHandler.obtainMessage(ConstantTool.END_DOWN_TRACK);
							mHandler.sendMessage(proMsg);
							proMsg = mHandler.obtainMessage(ConstantTool.ENABLE_BTN_NO_TRACKS);
							mHandler.sendMessage(proMsg);
						}
					}
				}

				if (curPage > totalPage) {
					mBeginDownload = false;
				}
			}
		}

		@Override
		public void run() {

			// Starts each run with an empty list, so points from an earlier range are not mixed
			// in.
			if (mTracksList != null) {
				mTracksList.clear(); // 清除轨迹记录
			}

			ConstantTool consTool = new ConstantTool();
			// Asks for the number of records in the time range before any pages are requested.
			String trackCountUrl = consTool.getTrackCountUrl(mContext,
					mCurChild.getCarId(), //
					mTrackStartTime, //
					mTrackStopTime);

			WebClient client = new WebClient(trackCountUrl);
			Log.i("GPS_URL", "url:" + trackCountUrl);
			try {
				JSONObject result = client.getByJson();

				// Every early exit in run posts its error code, followed by 9 and then 123.
				if (result == null) {
					Message msg = mHandler.obtainMessage(ConstantTool.TRACKS_DOWNLOADING_ERROR);
					mHandler.sendMessage(msg);

					proMsg = mHandler.obtainMessage(ConstantTool.END_DOWN_TRACK);
					mHandler.sendMessage(proMsg);
					proMsg = mHandler.obtainMessage(ConstantTool.ENABLE_BTN_NO_TRACKS);
					mHandler.sendMessage(proMsg);
					return;
				}

				Log.i("TracksPlayActivity", "jsonObject names:" + result.names());
				boolean isSuccess = result.getBoolean("isSuccess");
				String cmdError = result.getString("CmdError");
				result.getLong("MaxDistance");
				result.getLong("MinDistance");
				mRecordCount = result.getInt("RecordCount");

				// Mirrors the page loop: authenticate, then repeat the count request once. Message
				// 105 is posted when authentication or the repeated request still fails.
				if (!isSuccess
						|| (cmdError != null && cmdError.equals(mContext
								.getResources().getString(
										R.string.login_timeout)))) {
					client.setServiceURI(consTool.getServiceUrl(mContext));

					// 鉴权
					List<NameValuePair> authorityParams = consTool
							.getAuthorityParams(mContext, mUserName, mPassword);
					result = client.executeForJsonWithGZip(authorityParams);
					if (result == null) {

						Message msg = mHandler.obtainMessage(ConstantTool.TRACKS_DOWNLOADING_ERROR);
						mHandler.sendMessage(msg);

						proMsg = mHandler.obtainMessage(ConstantTool.END_DOWN_TRACK);
						mHandler.sendMessage(proMsg);
						proMsg = mHandler.obtainMessage(ConstantTool.ENABLE_BTN_NO_TRACKS);
						mHandler.sendMessage(proMsg);
						return;
					}

					isSuccess = result.getBoolean("isSuccess");
					cmdError = result.getString("CmdError");
					if (!isSuccess
							|| (cmdError != null && cmdError
									.equals(mContext.getResources().getString(
											R.string.login_timeout)))) {

						Message msg = mHandler.obtainMessage(ConstantTool.LOGIN_TIMEOUT);
						mHandler.sendMessage(msg);

						proMsg = mHandler.obtainMessage(ConstantTool.END_DOWN_TRACK);
						mHandler.sendMessage(proMsg);
						proMsg = mHandler.obtainMessage(ConstantTool.ENABLE_BTN_NO_TRACKS);
						mHandler.sendMessage(proMsg);
						return;
					}

					client.setServiceURI(trackCountUrl);
					result = client.getByJson();
					if (result == null) {

						Message msg = mHandler.obtainMessage(ConstantTool.TRACKS_DOWNLOADING_ERROR);
						mHandler.sendMessage(msg);

						proMsg = mHandler.obtainMessage(ConstantTool.END_DOWN_TRACK);
						mHandler.sendMessage(proMsg);
						proMsg = mHandler.obtainMessage(ConstantTool.ENABLE_BTN_NO_TRACKS);
						mHandler.sendMessage(proMsg);
						return;
					}
					isSuccess = result.getBoolean("isSuccess");
					cmdError = result.getString("CmdError");
					if (!isSuccess
							|| (cmdError != null && cmdError
									.equals(mContext.getResources().getString(
											R.string.login_timeout)))) {

						Message msg = mHandler.obtainMessage(ConstantTool.LOGIN_TIMEOUT);
						mHandler.sendMessage(msg);

						proMsg = mHandler.obtainMessage(ConstantTool.END_DOWN_TRACK);
						mHandler.sendMessage(proMsg);
						proMsg = mHandler.obtainMessage(ConstantTool.ENABLE_BTN_NO_TRACKS);
						mHandler.sendMessage(proMsg);
						return;
					}

					mRecordCount = result.getInt("RecordCount");
				}

				// Caps the download at 11000 records.
				if (mRecordCount > 11000) {
					mRecordCount = 11000;
				}

				// Reports the capped record count as a statistics event.
				StatService.onEvent(TracksPlayActivity.this,
						getString(R.string.track_record_count_statistic_event),
						String.valueOf(mRecordCount));

				// Runs the paged download on this same thread.
				parseTrackPages(consTool);

			} catch (Exception e) {
				// Any exception while reading the count ends the run with messages 9 and 123.
				proMsg = mHandler.obtainMessage(ConstantTool.END_DOWN_TRACK);
				mHandler.sendMessage(proMsg);
				proMsg = mHandler.obtainMessage(ConstantTool.ENABLE_BTN_NO_TRACKS);
				mHandler.sendMessage(proMsg);
			}

			// Synchronized with quit, so the handler cannot change between the null check and the
			// send.
			synchronized (this) {
				if (mDownLoadTrackHandler != null) {
					mDownLoadTrackHandler
							.sendMessage(mDownLoadTrackHandler
									.obtainMessage(DownLoadTrackHandler.QUIT));
				}
			}
		}

		public void setRunningFlag(Boolean _runningFlag) {
			this._runningFlag = _runningFlag;
		}

		public Boolean getRunningFlag() {
			return this._runningFlag;
		}

		/**
		 * Stops the loop without any QUIT notification, because run finds no handler.
		 */
		public void quit() {
			synchronized (this) {
				mDownLoadTrackHandler = null;
				_runningFlag = false;
			}
		}

		/**
		 * Stops the loop and records the handler that receives QUIT. The message is sent at once
		 * if the thread is not alive; otherwise run sends it at the end.
		 */
		public void quit(DownLoadTrackHandler downloadTrackHandler) {
			synchronized (this) {
				mDownLoadTrackHandler = downloadTrackHandler;
				_runningFlag = false;

				if (this == null || !this.isAlive()) {
					mDownLoadTrackHandler.sendMessage(mDownLoadTrackHandler
							.obtainMessage(DownLoadTrackHandler.QUIT));
				}
			}
		}

		/**
		 * 加载车辆跟踪信息
		 * 
		 * @param trackJsonArray
		 */
		private void loadTrackList(JSONArray trackJsonArray) {
			// A null or empty array adds nothing.
			if (trackJsonArray != null && trackJsonArray.length() > 0) {
				final int trackCount = trackJsonArray.length();
				for (int i = 0; i < trackCount; i++) {
					try {
						JSONObject trackJsonObj = trackJsonArray
								.getJSONObject(i);
						// Points with a longitude or latitude of exactly 0 or 1 are skipped.
						if (trackJsonObj.getDouble("Longitude") == 0
								|| trackJsonObj.getDouble("Longitude") == 1
								|| trackJsonObj.getDouble("Latitude") == 0
								|| trackJsonObj.getDouble("Latitude") == 1) {
							continue;
						}

						TrackInfo trackInfo = new TrackInfo();
						// Every field is read with a strict getter, so a point missing any key is
						// dropped by the catch below.
						trackInfo
								.setSpeed((float) trackJsonObj.getDouble("Speed"));
						trackInfo.setDistanceDiff(trackJsonObj
								.getLong("DistanceDiff"));
						trackInfo.setLongitude(trackJsonObj
								.getDouble("Longitude"));
						trackInfo.setLatitude(trackJsonObj
								.getDouble("Latitude"));
						trackInfo.setAcc(trackJsonObj.getBoolean("IsAcc"));
						trackInfo.setHasWarning(trackJsonObj
								.getBoolean("HasWarning"));
						trackInfo.setWarningMessages(trackJsonObj
								.getString("WarningMessages"));
						trackInfo.setTranSport(trackJsonObj
								.getBoolean("IsTranSport"));
						trackInfo.setGpsSignal(trackJsonObj
								.getBoolean("HasGpsSignal"));
						trackInfo.setGpsTime(trackJsonObj.getString("GpsTime"));
						trackInfo.setDirect(trackJsonObj.getInt("Direct"));
						trackInfo.setIconType(trackJsonObj.getInt("IconType"));
						trackInfo.setOffsetLongitude(trackJsonObj
								.getDouble("OffsetLongitude"));
						trackInfo.setOffsetLatitude(trackJsonObj
								.getDouble("OffsetLatitude"));
						trackInfo.setCarNum(trackJsonObj.getString("CarNum"));
						trackInfo.setLineType(trackJsonObj.getInt("LineType"));
						trackInfo.setAddress(trackJsonObj.getString("Address"));

						// Appends to the shared list that startPlayTracks and the final size check
						// use.
						mTracksList.add(trackInfo);
					} catch (JSONException e) {
						// Only the failing point is lost; the rest of the page is still loaded.
						Log.e("TracksPlayActivity", "加载轨迹出错：" + e.getMessage());
					}
				}
			}
		}

	}
}
