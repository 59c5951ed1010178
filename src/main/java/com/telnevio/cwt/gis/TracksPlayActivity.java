/*
 * Holds the state of a map screen that replays vehicle tracks. It extends the mapsforge
 * MapActivity and keeps view references, playback flags and progress counters, download dialogs,
 * weather and update-checking helpers, and location fields. The only behaviour shown is the inner
 * DownLoadTrackHandler, which turns a Message into one of two callbacks, onQuit or onException,
 * for subclasses to override. The message codes are EXCEPTION (0) and QUIT (1), and any other code
 * is dropped. Each blank final field must be assigned exactly once in every constructor.
 */
package com.telnevio.cwt.gis;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.stargis.android.gps.GPSMap;
import com.starnetgps.gis.android.location.SimpleLocator;
import com.starnetgps.gis.android.updating.AsyncInstallingPackage;
import com.starnetgps.gis.android.updating.AsyncVersion;
import com.starnetgps.gis.android.updating.CheckingHandler;
import com.starnetgps.gis.android.updating.DownloadingHandler;
import com.starnetgps.gis.android.updating.Version;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.mapsforge.android.maps.MapActivity;

/**
 * 轨迹回放Activity
 * 
 */
public class TracksPlayActivity extends MapActivity {
    private static final String TAG = "TracksPlayActivity";

    /**
     * Handles messages on the Looper it was bound to when it was created. Because it is a
     * non-static inner class, each instance keeps a reference to the enclosing activity. Both
     * callbacks are empty here, so a message has no visible effect unless a subclass overrides
     * onQuit or onException.
     */
    class DownLoadTrackHandler extends Handler {
        /**
         * These are values of Message.what. For example, a message with what set to 1 calls
         * onQuit, and one with what set to 0 calls onException.
         */
        public static final int EXCEPTION = 0;
        public static final int QUIT = 1;

        protected void onQuit() {
        }

        /**
         * Receives every failure, including the ones the handler builds itself for a null message
         * or a bad payload, so the argument passed in is never null.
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
    private Context mContext;
    private View mCarlistContentView; // carlist的主窗口
    private ConnectivityManager mConnectivity;
    private IntentFilter mFilter;
    private BroadcastReceiver mReceiver;
    private GpsTitleBar mTitleBar;
    private CarInfo mCurChild;

    private Button mTrackBtn;
    private Button mPlayTrackBtn;
    private Button mPauseTrackBtn;
    private Button mStopTrackBtn;
    private Button mSettingTrackBtn;
    private TextView mTVCurTime;
    private TextView mTVEndTime;
    private SeekBar mTracksProgress;
    private ProgressBar mShowCarProgress;
    private TableLayout mShowCarPosControlLayout;
    private TableLayout mControlLayout;
    private TableLayout mGpsMainLayout;
    private FrameLayout mFLMain; 
    private int mWinWidth;
    private int mWinHeight;

    PopupWindow popupWindow; // 自定义菜单弹出框

    protected ImageView mIVDivider = null; // Div宫格图片

    protected TableLayout mTLSettings = null;
    protected Button mBTNSettingsClosing = null;

    private boolean mPressedBack = false;

    protected int mStatusBottom = -1;

    private String mTrackStartTime = null;
    private String mTrackStopTime = null;
    /**
     * isShowTrack is package-private and separate from the private mIsShowTrack below, so setting
     * one leaves the other unchanged.
     */
    boolean isShowTrack = false;
    private int mCurProgress = 0;
    private MenuItem mMenuSpeed;

    private int mSpeed = -1;

    private boolean mIsShowTrack = false;
    private int mStartTouchPosition = 0;
    private int mStopTouchPosition = 0;
    private boolean mIsStopPlay = false;
    private boolean mIsPausePlay = false;
    /** 车辆画点完毕标记 **/
    private boolean mIsOver = false;
    private GPSClientWaitingDialog mProgressDialog = null;
    private GPSClientWaitingDialog mDownDialog = null;
    private GPSClientProgressDialog mDownloadProgress;

    private String mUserName;
    private boolean mIsNetActive = true;
    private Message proMsg = null;
    protected Tracks mTracksList = null;
    /**
     * This list is created when the object is built, while most other references here start as
     * null, so it can be added to without a null check.
     */
    private ArrayList<GpsMapFlags> mMapFlags = new ArrayList<GpsMapFlags>();
    private int mRecordCount = 0;
    private int mTotalProgress = 0;
    private int mDownJ = 0;

    private boolean mAddTrack = false;
    private boolean mIsPlayOver = false;
    private boolean mBeginDownload = false;
    private boolean mShowDownDialog = true;

    protected String mPassword = null;

    private GPSClientSettings mSettings = null;
    private String mLoginTimeout = "";

    private ArrayList<CarInfo> mSelectedItems = null;
    private int mSelectedIndex;
    private boolean mRealTimeShowCar;

    private Map<String, CarCurPositionInfo> mCarCurPosInfos = null;
    protected OfflineInfo mOfflineInfo = null;

    // 多车实时追踪参数
    private int mCarCountSelected = 0; // 标示当前窗口内的车辆数
    private int mMaxCarCountSelected = 0; // 标示总共建立窗口的车辆数
    private boolean mIsShowCarOver = false;

    protected WeatherForecastingHandler mWeatherForecastingHandler = null;

    // GPS数据实时绘点--多车
    protected View mCarView;
    private TimerTask mRealtimeCarShowing = null;
    protected WeatherForecasting mWeatherForecasting = null;
    private Timer mRealtimeShowingTimer = null;
    private Thread mCarLastLocationShowing = null;

    protected CheckingHandler mCheckingHandler = null;
    protected DownloadingHandler mDownloadingHandler = null;

    protected Version mNewVersion = null;

    protected AsyncVersion mAsyncVersion = null;
    protected ProgressDialog mDlgProgress = null;
    protected AsyncInstallingPackage mAsyncInstallingPack = null;
    /**
     * UPDATING, CAR_INFO_ALTERING and WEATHER_DETAIL are blank finals with no initializer here.
     * Java requires each constructor to assign them once, and they cannot change afterwards.
     */
    protected final int UPDATING;
    protected final int CAR_INFO_ALTERING;
    protected final int WEATHER_DETAIL;
    protected boolean mMapUsed = false;
    /**
     * 封装各种动作提示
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

    protected TableLayout mTLWeatherStatus = null;
    protected ArrayList<Weather> mWeathers = null;
    protected WeatherIconImageIDs mWeatherIconImageIDs = null;
    protected TableLayout mTLWeather = null;
    protected ImageView mIVWeather = null;
    protected TextView mTVPlace = null;
    protected TextView mTVWeather = null;
    protected TextView mTVTemperature = null;
    protected ImageButton mImgBTNWeatherRefreshing = null;
    protected TableLayout mTLWeatherLoading = null;
    protected TableLayout mTLWeatherLoadingFailed = null;
    protected TextView mTVWeatherLoadingFailed = null;

    /**
     * DAY_MILLI_SECONDS and the default startup longitude, latitude and zoom levels below are also
     * blank finals, fixed once during construction and constant for the life of the activity.
     */
    protected final long DAY_MILLI_SECONDS;

    protected final double DEFAULT_STARTUP_LON;
    protected final double DEFAULT_STARTUP_LAT;
    protected final int DEFAULT_STARTUP_ZOOM_LEVEL;
    protected final int LOCATED_STARTUP_ZOOM_LEVEL;

    protected double mStartupMinLon = 0;
    protected double mStartupMinLat = 0;
    protected double mStartupMaxLon = 0;
    protected double mStartupMaxLat = 0;

    /**
     * 地理位置定位辅助类实例
     */
    protected SimpleLocator mLocator = null;

    protected boolean isFirstLocation;
    private TimerTask mLocationTask;
    private boolean mIsUserLeaveHint;
    private Handler mLocationHandler;
    private GPSMap mGpsMap;
    private List<Map<String, Object>> list;
    private SimpleAdapter adapter;
    private String mMatchingCarNum;
    /**
     * This thread and handler pair is package-private, so other classes in com.telnevio.cwt.gis can
     * read and replace them directly without an accessor.
     */
    DownLoadTrackThread _downLocktrackThread;
    DownLoadTrackHandler _downLoadTrackHandler;
    Handler mHandler;
}
