package com.telnevio.cwt.gis;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.stargis.android.gps.Car;
import com.stargis.android.gps.GPSMap;
import com.stargis.android.gps.LabeledItem;
import com.stargis.android.gps.POI;
import com.stargis.android.gps.ShowItemDetailEvent;
import com.stargis.android.gps.ShowItemDetailListener;
import com.telnevio.cwt.tools.ConstantTool;
import com.starnetgps.gis.android.updating.AsyncInstallingPackage;
import com.starnetgps.gis.android.updating.AsyncVersion;
import com.starnetgps.gis.android.updating.CheckingHandler;
import com.starnetgps.gis.android.updating.DownloadingHandler;
import com.starnetgps.gis.android.updating.UpdatingMode;
import com.starnetgps.gis.android.updating.Version;
import com.starnetgps.gis.android.web.WebClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONObject;
import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.MapActivity;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.MapViewMode;

@SuppressWarnings("deprecation")
public class TracksPlayActivity extends MapActivity 
{
	private Context mContext;
	private GPSMap mGpsMap = null;
    private TableLayout mGpsMainLayout = null;    
    
	private int mWinWidth, mWinHeight;
    private boolean mRealTimeShowCar;
    private String mUserName;
    protected String mPassword = null;
    private int mSpeed = -1;
    private boolean mIsShowTrack = false;
    private Message proMsg = null;
    protected Tracks mTracksList = null;
    private int mRecordCount = 0;
	private boolean mBeginDownload = false;
	private GPSClientSettings mSettings = null;
	private String mLoginTimeout = "";
	private SeekBar mTracksProgress;	
	private CarInfo mCurChild;
    private ArrayList<CarInfo> mSelectedItems = null;
    private Map<String, CarCurPositionInfo> mCarCurPosInfos = null;
    protected CheckingHandler mCheckingHandler = null;
    protected DownloadingHandler mDownloadingHandler = null;
    protected Version mNewVersion = null;
    protected AsyncVersion mAsyncVersion = null;
    protected ProgressDialog mDlgProgress = null;
    protected AsyncInstallingPackage mAsyncInstallingPack = null;
    protected Toast mToast;
    private boolean mIsUserLeaveHint;
    Handler mHandler;
    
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
        	mGpsMap = new GPSMap(this, MapViewMode.GOOGLEMAPS_TILE_DOWNLOAD, 107.564942D, 34.885931D, 3);
        	mGpsMap.setBuiltInZoomControls(MapView.ZoomControlsShowMode.HIDE);
        	mGpsMap.setItemDetailShowListener(new ShowItemDetailListener() {

				@Override
				public void onShow(ShowItemDetailEvent e) {					
					if(!mRealTimeShowCar && mTracksList != null && mTracksList.size() > 0) {						
			        	LabeledItem labeledItem = e.getItem();
			        	
			        	if(labeledItem != null) {
			        		if(labeledItem instanceof Car) {
				    			int index = mTracksProgress.getProgress();
				    			TrackInfo transId = null;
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
								transId = mTracksList.get(index);
								if(transId != null) {
									intent.putExtra("CarNum", transId.getCarNum());
									
									if( mCurChild != null && mCarCurPosInfos != null && mCarCurPosInfos.size() > 0){
										String carId = mCurChild.getCarId();
										intent.putExtra("CarID", carId);
										CarCurPositionInfo carCurPosInfo = mCarCurPosInfos.get(carId);
										if(carCurPosInfo != null) {
											intent.putExtra("Owner", carCurPosInfo.getOwner());
										}
									}
									
									intent.putExtra("Mileage", transId.getDistanceDiff());
									intent.putExtra("Speed", transId.getSpeed());
									intent.putExtra("GPSTime", transId.getGpsTime());
									intent.putExtra("GPSSignal", transId.getGpsSignal());
									intent.putExtra("ACCOn", transId.getAcc());
									intent.putExtra("Fill", transId.getTranSport());
									intent.putExtra("Warning", transId.getHasWarning());
									intent.putExtra("WarningMessage", transId.getWarningMessages());
									intent.putExtra("Longitude", transId.getLongitude());
									intent.putExtra("Latitude", transId.getLatitude());
								}
								startActivityForResult(intent, 2);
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
				    			String ID = car.getCarId();
				    			
				    			Intent intent = new Intent(TracksPlayActivity.this, CarDetailsPage.class);
				    			intent.putExtra("CarID", ID);
				    			
				    			if(mCarCurPosInfos != null && mCarCurPosInfos.size() > 0){
				    				CarCurPositionInfo carCurPosInfo = mCarCurPosInfos.get(ID);
				    				if(carCurPosInfo == null) {
				    					startActivityForResult(intent, 2);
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
										
										startActivityForResult(intent, 2);
				    				}
				    			} else {
				    				startActivityForResult(intent, 2);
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

		mSpeed = mSettings.getTrackPalySpeed();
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
        
        ShowCarOrTrack();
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
	    	AlertDialog.Builder dlgNecessaryUpdating = new AlertDialog.Builder(this);
	    	dlgNecessaryUpdating.setTitle("检测到新版本");
	    	dlgNecessaryUpdating.setMessage(String.format("版本更新，欢迎升级至最新版本%s", mNewVersion != null ? mNewVersion.getVersionName() : ""));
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
							mToast = Toast.makeText(TracksPlayActivity.this, "升级失败：" + e.getMessage(), 1);
						}
						mToast.show();
					}
				}	    		
	    	});
	
	    	dlgNecessaryUpdating.setNegativeButton("以后再说", null);
	    	dlgNecessaryUpdating.setOnCancelListener(null);
	    	dlgNecessaryUpdating.show();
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
							mToast = Toast.makeText(TracksPlayActivity.this, "升级失败：" + e.getMessage(), 1);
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
						mToast = Toast.makeText(TracksPlayActivity.this, "升级失败：" + e.getMessage(), 1);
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
        startActivityForResult(intent, 1);
    }
    @Override
    protected void onUserLeaveHint() 
    {        
        super.onUserLeaveHint();
        mIsUserLeaveHint = true;
        mIsShowTrack = false;
        proMsg = mHandler.obtainMessage(125);
        mHandler.sendMessage(proMsg);
    }
	
    private int getMaxCarCountSelected() {
    	//读取服务器默认的每次选择的车辆最大数目，获取失败则默认最多可选择200辆车
    	int maxCarCount = 200;
    	
    	//获取请求url
        ConstantTool consTool = new ConstantTool();
        
        String url = consTool.getMaxCarCountSelected(mContext, 1);
        WebClient client = new WebClient(url);
        
        try {
        	JSONObject json = client.getByJson();
        	Log.i("TracksPlayActivity", "max car count names:" + json.names());
        	maxCarCount = (int)json.getInt("MaxCarCountSelected");
        }
        catch(Exception e) {
        }
        
        return maxCarCount;
    }
}
