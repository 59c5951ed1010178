/*
 * Shows a map of the chosen cars and the menus for working with them: a popup lists the selected
 * cars, and tapping one opens a second popup of actions for that car. The actions centre on and
 * track the car, stop tracking, replay its track over a chosen period, or open alarm management.
 * Both popups share the row list, the adapter, the cached status-bar offset mStatusBottom and the
 * chosen car mCurChild. A replay runs from the car menu through resetTimeAndPlayTracks and its
 * date dialog, which checks the period, clears the map and restarts playback. initialWeatherViews
 * needs its two weather views assigned before it is called.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.stargis.android.gps.GPSMap;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import org.mapsforge.android.maps.MapActivity;

public class TracksPlayActivity extends MapActivity{
	private Context mContext;
	
	private int mWinWidth;
	private int mWinHeight;
	/**
	 * Top of the window's visible frame, found from the title view the first time a popup is
	 * shown; -1 means it has not been measured yet, and every popup's y offset adds it to the
	 * title bar's bottom.
	 */
	protected int mStatusBottom = -1;
	
	private SeekBar mTracksProgress;	
	
	/**
	 * Start and stop of the last accepted replay period, as text in the "yyyy-MM-dd$HH!mm!ss"
	 * pattern; both stay null until the date dialog is confirmed once.
	 */
	private String mTrackStartTime = null;
	private String mTrackStopTime  = null;
	private Button mTrackBtn;
	private int mCurProgress = 0;
	
	private boolean mBeginDownload = false;
	private boolean mShowDownDialog = true;
	private boolean mRealTimeShowCar;
	private boolean mPressedBack = false;
	private boolean mIsUserLeaveHint;

	private CarInfo mCurChild;
	private ArrayList<CarInfo> mSelectedItems = null;
	/**
	 * Last known positions, looked up by car id when "show position" is tapped.
	 */
	private Map<String, CarCurPositionInfo> mCarCurPosInfos = null;
	
	private GPSMap mGpsMap;
	protected View mCarView;

	/*********** Weather Forecasting *************/
	protected WeatherForecastingHandler mWeatherForecastingHandler = null;
	protected WeatherForecasting mWeatherForecasting = null;
	private Timer mRealtimeShowingTimer = null;
	protected Toast mToast;
	protected ArrayList<Weather> mWeathers;
	
	protected TableLayout mTLWeatherStatus;
	protected ImageButton mImgBTNWeatherRefreshing;
	
	private View mCarlistContentView;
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
					
					View CarListContentView = LayoutInflater.from(TracksPlayActivity.this).inflate(R.layout.car_operate_popwin, null, false);
				
					optPopupWindow = new PopupWindow(findViewById(R.id.gps_main), (int) (mWinWidth * 0.5), android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
					 
					optPopupWindow.setContentView(CarListContentView);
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
					
					
					((TextView)CarListContentView.findViewById(R.id.show_car_position)).setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{							
							dissMissPopWins() ;
								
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
					((TextView)CarListContentView.findViewById(R.id.tvCarPositionCancelling)).setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{							
							// Closes both popups, then stops following the car on the map.
							dissMissPopWins() ;
							
							mGpsMap.clearTrackingCar();
							
						}});
					
					((TextView)CarListContentView.findViewById(R.id.play_track_menu)).setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{							
							dissMissPopWins() ;
							
							resetTimeAndPlayTracks();
							
						}});
					((TextView)CarListContentView.findViewById(R.id.tvAlarmManagement)).setOnClickListener(new OnClickListener()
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
								Intent regionIntent = new Intent(TracksPlayActivity.this, AlarmManagementPage.class);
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
		            	((TextView)CarListContentView.findViewById(R.id.show_car_position)).setVisibility(View.GONE);
		            	((TextView)CarListContentView.findViewById(R.id.tvCarPositionCancelling)).setVisibility(View.VISIBLE);
		            }
					else
					{
						((TextView)CarListContentView.findViewById(R.id.tvCarPositionCancelling)).setVisibility(View.GONE);
						((TextView)CarListContentView.findViewById(R.id.show_car_position)).setVisibility(View.VISIBLE);
					}
		
				}//end inner if
			}//end if
			
		}});
			}
			
			
		}

	/**
	 * Closes the action popup and the car list; either may still be null.
	 */
	private void dissMissPopWins() 
	{
		if (optPopupWindow != null)
		    optPopupWindow.dismiss();
		
		if (popupWindow != null)
			popupWindow.dismiss();
	}
	
	private List<Map<String, Object>> list;
	private SimpleAdapter adapter;
	PopupWindow popupWindow;  
	private PopupWindow optPopupWindow;  
	private int mSelectedIndex;
	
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
								long sumSeconds = tDate.getTime() - sDate.getTime();
								// A zero or negative span means the stop time is not after the
								// start; the dialog stays open so the user can correct it.
								if(sumSeconds <= 0)
								{
									if(mToast != null)
										mToast.setText("轨迹播放时间设置有误，结束时间应该晚于起始时间，请重新设置");
									else
										mToast = Toast.makeText(TracksPlayActivity.this,  "轨迹播放时间设置有误，结束时间应该晚于起始时间，请重新设置", Toast.LENGTH_LONG);
									mToast.show();
									return;
								}
								else if(sumSeconds > 60*60*24*7*1000) // 一周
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
							TracksPlayActivity.this.ShowCarOrTrack();
							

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
				mRealtimeShowingTimer.schedule(mWeatherForecasting, 0, 24*3600*1000);	
			}	
		});
		
		
		mTLWeatherStatus.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent forcastingIntent = new Intent(TracksPlayActivity.this, WeatherDetailsPage.class);
				forcastingIntent.putExtra("Weathers", mWeathers);
				// Request code 3 identifies this details page when its result comes back;
				// mWeathers is passed as it is at the time of the tap.
				startActivityForResult(forcastingIntent, 3); 
			}
			
		});
	}

}
