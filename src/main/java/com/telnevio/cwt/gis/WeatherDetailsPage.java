/*
 * Shows a four-day weather forecast: today in detail and three later days as previews. onCreate
 * binds the views and builds one handler whose callbacks re-enable both buttons and then show
 * either the failure panel or the forecast, which also becomes the activity result. Forecasts
 * passed in the intent are shown at once and the first fetch waits a day; otherwise the loading
 * panel shows and a fetch starts immediately, repeating daily on one shared Timer. Choosing a
 * place or locating stores the setting and calls refreshWeatherDetails, which swaps in a new task.
 * onDestroy stops the task and the timer.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class WeatherDetailsPage extends Activity
{
	/*--------------------FIELD DEFINING START--------------------*/
	protected GPSClientSettings mSettings = null;					// GPS设置中心
	
	/**
	 * Last list delivered by onForecasted; it is also the list placed in the activity result.
	 */
	protected ArrayList<Weather> mWeathers = null;					// 天气预报信息集合
	
	/**
	 * Stays null until a place is picked in the dialog, and is reset to null when locating is
	 * chosen. Its code is compared with each new pick so that choosing the same place again does
	 * nothing.
	 */
	protected Place mPlace = null;									// 当前天气预报位置
	
	/**
	 * Both icon maps are rebuilt on every showWeather call; a negative id from getImageID means no
	 * icon is set and the image view keeps its old picture.
	 */
	protected WeatherImageIDs mWeatherImageIDs = null;				// 当日天气图标DrawableID集合
	protected WeatherPreViewImageIDs mWeatherPreViewImageIDs = null;// 预览天气图标DrawableID集合
	
	protected Button mBTNPlaceChanging = null;						// 城市切换按钮
	protected Button mBTNRefresh = null;							// 天气预报刷新按钮
	protected PlaceSettingDialog mDlgPlaceSetting = null;			// 位置选择框
	
	protected RelativeLayout mRLWeatherDetailsLoading = null;		// 天气预报加载中容器
	
	protected TableLayout mTLWeatherDetails = null;					// 天气预报信息容器
	protected TableLayout mTLWeatherDetailsLoadingFailed = null;	// 天气预报加载失败容器
	
	protected TextView mTVWeatherDetailsLoadingFailed = null;		// 天气预报加载失败描述文本框
	protected TextView mTVPlace = null;								// 天气预报位置文本框
	
	protected TextView mTVWeekToday = null;							// 当日星期文本框
	protected TextView mTVDateToday = null;							// 当日日期文本框
	protected TextView mTVTempToday = null;							// 当日气温文本框
	protected TextView mTVWeatherDesToday = null;					// 当日天气描述文本框
	protected TextView mTVWindDesToday = null;						// 当日风力描述文本框
	protected ImageView mIVWeatherToday = null;						// 当日天气图标图像框
	
	protected TextView mTVWeekDay2 = null;							// 明日星期文本框
	protected ImageView mIVWeatherDay2 = null;						// 明日天气图标预览图像框
	protected TextView mTVTempDay2 = null;							// 明日气温文本框
	protected TextView mTVWeatherDesDay2 = null;					// 明日天气描述文本框
	protected TextView mTVWindDesDay2 = null;						// 明日风力描述文本框
	
	protected TextView mTVWeekDay3 = null;							// 第三天星期文本框
	protected ImageView mIVWeatherDay3 = null;						// 第三天天气图标预览图像框
	protected TextView mTVTempDay3 = null;							// 第三天气温文本框
	protected TextView mTVWeatherDesDay3 = null;					// 第三天天气描述文本框
	protected TextView mTVWindDesDay3 = null;						// 第三天风力描述文本框
	
	protected TextView mTVWeekDay4 = null;							// 第四天星期文本框
	protected ImageView mIVWeatherDay4 = null;						// 第四天天气图标预览图像框
	protected TextView mTVTempDay4 = null;							// 第四天气温文本框
	protected TextView mTVWeatherDesDay4 = null;					// 第四天天气描述文本框
	protected TextView mTVWindDesDay4 = null;						// 第四天风力描述文本框
	
	/**
	 * One timer runs every forecast task for this page; onDestroy cancels it.
	 */
	protected Timer mTimer = null;									// 计时器
	protected WeatherForecastingHandler mWeatherForecastingHandler = null;	// 天气预报回调处理器
	/**
	 * The task currently on the timer. A java.util.TimerTask can be scheduled only once, so every
	 * refresh replaces it with a new instance instead of rescheduling it.
	 */
	protected WeatherForecasting mWeatherForecasting = null;		// 天气预报任务
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before widening to long. It is the
	 * repeat period of every fetch and the start delay when forecasts arrive in the intent.
	 */
	protected final long DAY_MILLI_SECONDS = 1000 * 60 * 60 * 24;	// 一天的毫秒数
	/*--------------------FIELD DEFINING END--------------------*/
	
	/*--------------------METHOD DEFINING START-------------------*/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.weather_details_page);
		
		mSettings = new GPSClientSettings(this);
		
		mTVPlace = (TextView)findViewById(R.id.tvPlace);
		mTVPlace.getPaint().setFakeBoldText(true);
		
		mRLWeatherDetailsLoading = (RelativeLayout)findViewById(R.id.rlWeatherDetailsLoading);
		mTLWeatherDetails = (TableLayout)findViewById(R.id.tlWeatherDetails);
		mTLWeatherDetailsLoadingFailed = (TableLayout)findViewById(R.id.tlWeatherDetailsLoadingFailed);
		mTVWeatherDetailsLoadingFailed = (TextView)findViewById(R.id.tvWeatherDetailsLoadingFailed);

		mTVWeekToday = (TextView)findViewById(R.id.tvWeekToday);
		mTVDateToday = (TextView)findViewById(R.id.tvDateToday);
		mTVTempToday = (TextView)findViewById(R.id.tvTempToday);
		mTVWeatherDesToday = (TextView)findViewById(R.id.tvWeatherDesToday);
		mTVWindDesToday = (TextView)findViewById(R.id.tvWindDesToday);
		mIVWeatherToday = (ImageView)findViewById(R.id.ivWeatherToday);
		
		mTVWeekDay2 = (TextView)findViewById(R.id.tvWeekDay2);
		mIVWeatherDay2 = (ImageView)findViewById(R.id.ivWeatherDay2);
		mTVTempDay2 = (TextView)findViewById(R.id.tvTempDay2);		
		mTVWeatherDesDay2 = (TextView)findViewById(R.id.tvWeatherDesDay2);		
		mTVWindDesDay2 = (TextView)findViewById(R.id.tvWindDesDay2);
		
		mTVWeekDay3 = (TextView)findViewById(R.id.tvWeekDay3);
		mIVWeatherDay3 = (ImageView)findViewById(R.id.ivWeatherDay3);
		mTVTempDay3 = (TextView)findViewById(R.id.tvTempDay3);		
		mTVWeatherDesDay3 = (TextView)findViewById(R.id.tvWeatherDesDay3);		
		mTVWindDesDay3 = (TextView)findViewById(R.id.tvWindDesDay3);
		
		mTVWeekDay4 = (TextView)findViewById(R.id.tvWeekDay4);
		mIVWeatherDay4 = (ImageView)findViewById(R.id.ivWeatherDay4);
		mTVTempDay4 = (TextView)findViewById(R.id.tvTempDay4);		
		mTVWeatherDesDay4 = (TextView)findViewById(R.id.tvWeatherDesDay4);		
		mTVWindDesDay4 = (TextView)findViewById(R.id.tvWindDesDay4);
		
		// 城市切换按钮点击监听器初始化
		mBTNPlaceChanging = (Button)findViewById(R.id.btnPlaceChanging);
		mBTNPlaceChanging.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// The button stays disabled until the dialog's onPlaceSet or cancel re-enables
					// it, or, after locating, until a handler callback does.
					mBTNPlaceChanging.setEnabled(false);
					
					setPlace();
				}
			}
		);
		
		// 天气预报刷新按钮点击监听器初始化
		mBTNRefresh = (Button)findViewById(R.id.btnRefresh);
		mBTNRefresh.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// The button is re-enabled only in onException or onForecasted, so it stays
					// off while a fetch is pending.
					mBTNRefresh.setEnabled(false);
					
					refreshWeatherDetails();
				}
			}
		);
		
		// The timer must exist before the schedule calls below and before refreshWeatherDetails
		// can run.
		mTimer = new Timer();
		
		// 初始化天气预报回调处理器
		mWeatherForecastingHandler = new WeatherForecastingHandler()
		{
			protected void onException(Exception e)
			{
				super.onException(e);
				
				// Timeouts and refused connections map to one server-access message. Any other
				// exception uses its own message, falling back to the default text when that
				// message is null or empty. A null exception keeps the default.
				String eDes = "未知异常";
        		if (e != null)
        		{
	        		if 
        		    (
        		    	e instanceof SocketTimeoutException
        		    	|| e instanceof ConnectTimeoutException
        				|| e instanceof org.apache.http.conn.HttpHostConnectException
        		    )
	        		{
        				eDes = "访问服务器失败";
        			}
	        		else
	        		{
	        			eDes = e.getMessage();
	        			if (eDes == null || eDes.length() <= 0)
	        			{
	        				eDes = "未知异常";
	        			}
	        		}
        		}
	        		
        		Log.e("TracksPlayActivity", "加载天气信息失败：" + (eDes != null ? eDes : "未知异常"));
				
        		mBTNPlaceChanging.setEnabled(true);
				mBTNRefresh.setEnabled(true);
				
				// Both buttons are re-enabled first, so the user can retry from the failure panel.
				showWeatherDetailsLoadingFailed(eDes);
			}
			
			protected void onForecasted(ArrayList<Weather> weathers)
			{
				super.onForecasted(weathers);
				
				// The result uses the same "Weathers" extra that onCreate reads, so passing it
				// back into this page shows it without an immediate fetch.
				mWeathers = weathers;
				
				Intent intent = new Intent();
				intent.putExtra("Weathers", mWeathers);
				setResult(Activity.RESULT_OK, intent);
				
				mBTNPlaceChanging.setEnabled(true);
				mBTNRefresh.setEnabled(true);
				
				showWeather(mWeathers);
			}
		};
		
		// The first task is built here and is replaced on each refresh.
		mWeatherForecasting = new WeatherForecasting(this, mWeatherForecastingHandler);

		Intent intent = getIntent();
		if (intent != null)
		{
			Serializable weathersSer = intent.getSerializableExtra("Weathers");
			// With no extra, or an extra that is not an ArrayList, the page fetches now. Otherwise
			// the list is shown directly; the unchecked cast below does not check the element
			// type.
			if 
			(
				weathersSer == null 
				|| !(weathersSer instanceof ArrayList<?>)
			)	
			{
				// Until a fetch succeeds, the title shows the stored place name or a placeholder
				// when none is stored.
				String placeName = mSettings.getPlaceName();
				if (placeName != null && placeName.length() > 0)
				{
					mTVPlace.setText(placeName);
				}
				else
				{
					mTVPlace.setText("未知城市");
				}
				
				showWeatherDetailsLoading();
				
				// A delay of 0 runs the fetch at once, then every 86,400,000 ms.
				mTimer.schedule(mWeatherForecasting, 0, DAY_MILLI_SECONDS);
			}
			else
			{	
				ArrayList<Weather> weathers = (ArrayList<Weather>)weathersSer;
				
				showWeather(weathers);
				
				// The data is already on screen, so the first refresh waits a full day.
				mTimer.schedule(mWeatherForecasting, DAY_MILLI_SECONDS, DAY_MILLI_SECONDS);
			}
			// String.valueOf turns a null login name into the text "null", so the event always has
			// a label.
			StatService.onEvent(this, getString(R.string.show_weather_statistic_event), String.valueOf(mSettings.getLoginName()));

		}
	}

	// 设置预报位置
    protected void setPlace()
	{
    	// The dialog is created once and reused, so its overrides keep writing to this activity's
    	// fields and buttons on later openings.
    	if (mDlgPlaceSetting == null)
    	{
    		mDlgPlaceSetting = new PlaceSettingDialog(this)
    		{
    			protected void onPlaceSet(Place place)
    			{
    				super.onPlaceSet(place);
    				
    				// A null pick, or the same code as the current place, changes nothing: the
    				// button is re-enabled and the dialog closes without a fetch. While mPlace is
    				// null, any non-null pick passes.
    				if 
    				(
    					place == null 
    					|| (
    						mPlace != null 
    						&& place.getCode().equals(mPlace.getCode())
    						)
    				)
    				{
    					mBTNPlaceChanging.setEnabled(true);
    					
    					dismiss();
    					
    					return;
    				}
    				
    				mPlace = place;
    				
    				String placeName = mPlace.getName();
        			String placeCode = mPlace.getCode();
        			
        			// The name and code are saved in the settings before the refresh, so they
        			// outlast the page.
        			mSettings.setPlaceName(placeName);
        			mSettings.setPlaceCode(placeCode);
        			
        			mTVPlace.setText(placeName);
        			
        			// The place button is not re-enabled here; the handler callback of this
        			// refresh does that.
        			refreshWeatherDetails();
        			
        			dismiss();
        			
        			StatService.onEvent(WeatherDetailsPage.this, getString(R.string.setting_weather_city_statistic_event), 
        					String.format(getString(R.string.weather_city_set_format), mSettings.getLoginName(), placeName));
    			}
    			
    			protected void onLocating()
    			{
    				super.onLocating();
    				
    				// Clearing the place and storing NaN as the startup coordinates resets the
    				// saved location before the refresh. The button is again re-enabled by the
    				// fetch's callback.
    				mPlace = null;
    	    	    mSettings.setPlaceName("");
    	    	    mSettings.setPlaceCode("");
    	    	    mSettings.setStartupLongitude(Double.NaN);
    	    	    mSettings.setStartupLatitude(Double.NaN);
    	    	    
    	    	    refreshWeatherDetails();
    	    	    
    	    	    dismiss();
    			}
    			
    			public void cancel()
    			{
    				// Closing the dialog this way re-enables the button, which is otherwise only
    				// re-enabled by onPlaceSet or a fetch callback.
    				super.cancel();
    				
    				mBTNPlaceChanging.setEnabled(true);
    			}
    		};
    	}
    	mDlgPlaceSetting.show();
	}
    
    // 刷新天气信息
    protected void refreshWeatherDetails()
    {
    	// The loading panel replaces whatever was shown until the new task reports back.
    	showWeatherDetailsLoading();
    	
    	if (mWeatherForecasting != null)
		{
    		// Cancelling the old task stops its daily repeats, so only one forecast task stays
    		// active on the timer.
    		mWeatherForecasting.cancel();
		}
    	
        mWeatherForecasting = new WeatherForecasting(this, mWeatherForecastingHandler); // 预置天气预报任务
        mTimer.schedule(mWeatherForecasting, 0, DAY_MILLI_SECONDS);
        
    	return;
    }
    
    // 显示天气信息加载中
    protected void showWeatherDetailsLoading()
    {
    	mRLWeatherDetailsLoading.setVisibility(View.VISIBLE);
		mTLWeatherDetails.setVisibility(View.GONE);
		mTLWeatherDetailsLoadingFailed.setVisibility(View.GONE);
    	
		return;
    }
    
    // 显示天气信息加载失败
    protected void showWeatherDetailsLoadingFailed(String eDes)
    {
		mRLWeatherDetailsLoading.setVisibility(View.GONE);
		mTLWeatherDetails.setVisibility(View.GONE);
		mTLWeatherDetailsLoadingFailed.setVisibility(View.VISIBLE);
		
		// An empty or null message leaves the previous failure text in place.
		if (eDes == null || eDes.length() <= 0) return;
		
		mTVWeatherDetailsLoadingFailed.setText(eDes);
		
    	return;
    }
    
    // 显示天气信息
    protected void showWeather(ArrayList<Weather> weathers)
    {
		// 判断是否返回有效的天气信息
		if 
	    (
	    	weathers == null 
	    	|| weathers.size() < 4
	    )
		{
			// At least four entries are required and any extras are ignored. For example, a list
			// of 3 entries shows this failure without touching the other views.
			showWeatherDetailsLoadingFailed("获取不到天气信息");
			
			return;
		}
	    
	    Weather weatherToday = weathers.get(0);
	    if (weatherToday == null)
	    {
			showWeatherDetailsLoadingFailed("获取不到今日天气信息");
			
	    	return;
	    }   
	    
	    // The place is taken from today's entry, and its name later overwrites the title set from
	    // the settings.
	    final Place place = weatherToday.getPlace();	    
	    if (place == null)
	    {
			showWeatherDetailsLoadingFailed("获取不到今日天气信息");
			
			return;
	    }
		
	    Weather weatherDay2 = weathers.get(1);
	    if (weatherDay2 == null)
	    {
			showWeatherDetailsLoadingFailed("获取不到明日天气信息");
			
			return;
	    }        
	    
	    Weather weatherDay3 = weathers.get(2);
	    if (weatherDay3 == null)
	    {
			showWeatherDetailsLoadingFailed("获取不到第三天天气信息");
			
			return;
	    }        

	    Weather weatherDay4 = weathers.get(3);
	    if (weatherDay4 == null)
	    {
			showWeatherDetailsLoadingFailed("获取不到第四天天气信息");
			
			return;
	    }

    	// The details panel becomes visible only after all four entries and today's place pass
    	// their checks.
    	mRLWeatherDetailsLoading.setVisibility(View.GONE);
		mTLWeatherDetails.setVisibility(View.VISIBLE);
		mTLWeatherDetailsLoadingFailed.setVisibility(View.GONE);
	    
	    // The maps are rebuilt here so they exist before the first getImageID call.
	    mWeatherImageIDs = new WeatherImageIDs();
	    mWeatherPreViewImageIDs = new WeatherPreViewImageIDs();
    	
	    mTVPlace.setText(place.getName());
	    
	    // 当日天气预报
		Date date = weatherToday.getDate();
		// "EEEE" gives the full weekday name in the default locale. The same formatter is then
		// switched to the month-day pattern, so each later day must re-apply "EEEE" before
		// formatting.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
		mTVWeekToday.setText(sdf.format(date));
		sdf.applyPattern("M月d日");
		mTVDateToday.setText(sdf.format(date));
		mTVTempToday.setText(weatherToday.getTemperatureDes());
		mTVWeatherDesToday.setText(weatherToday.getDes());
		mTVWindDesToday.setText(weatherToday.getWindDes());
		
		// Today uses the large icon map, while the three later days use the preview map.
		int imageID = mWeatherImageIDs.getImageID(weatherToday.getID());
		if (imageID >= 0)
		{
			mIVWeatherToday.setImageResource(imageID);
		}
		
		// 明日天气预报
		date = weatherDay2.getDate();
		sdf.applyPattern("EEEE");
		mTVWeekDay2.setText(sdf.format(date));
		// Each later day's weekday, icon and texts follow the same steps as day 2.
		imageID = mWeatherPreViewImageIDs.getImageID(weatherDay2.getID());
		if (imageID >= 0)
		{
			mIVWeatherDay2.setImageResource(imageID);
		}
		mTVTempDay2.setText(weatherDay2.getTemperatureDes());
		mTVWeatherDesDay2.setText(weatherDay2.getDes());
		mTVWindDesDay2.setText(weatherDay2.getWindDes());

		// 第三天天气预报
		date = weatherDay3.getDate();
		sdf.applyPattern("EEEE");
		mTVWeekDay3.setText(sdf.format(date));
		imageID = mWeatherPreViewImageIDs.getImageID(weatherDay3.getID());
		if (imageID >= 0)
		{
			mIVWeatherDay3.setImageResource(imageID);
		}
		mTVTempDay3.setText(weatherDay3.getTemperatureDes());
		mTVWeatherDesDay3.setText(weatherDay3.getDes());
		mTVWindDesDay3.setText(weatherDay3.getWindDes());
		
		// 第四天天气预报
		date = weatherDay4.getDate();
		sdf.applyPattern("EEEE");
		mTVWeekDay4.setText(sdf.format(date));
		imageID = mWeatherPreViewImageIDs.getImageID(weatherDay4.getID());
		if (imageID >= 0)
		{
			mIVWeatherDay4.setImageResource(imageID);
		}
		mTVTempDay4.setText(weatherDay4.getTemperatureDes());
		mTVWeatherDesDay4.setText(weatherDay4.getDes());
		mTVWindDesDay4.setText(weatherDay4.getWindDes());
		
		return;
	}
	
    @Override
	protected void onResume()
    {
        super.onResume();
        // This call pairs with StatService.onPause below to bracket the time the page is visible
        // for the statistics library.
        StatService.onResume(this);
    }

    @Override
	protected void onPause()
    {
        super.onPause();
        StatService.onPause(this);
    }

    /**
     * The task is cancelled first, then the timer. Timer.cancel ends the timer thread so no daily
     * fetch runs after the page is gone, and purge drops the cancelled tasks from its queue.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (mWeatherForecasting != null)
		{
        	mWeatherForecasting.cancel();
		}
        
        if(mTimer != null)
		{
        	mTimer.cancel();
        	mTimer.purge();
		}
    }
	/*--------------------METHOD DEFINING END--------------------*/
}
