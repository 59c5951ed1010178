/*
 * Activity in which the user picks a start and a stop date and time for a track query, then
 * returns them to the caller as a result. onCreate reads the login name, the car info and a flag
 * from the launching intent, inflates the layout, wires the picker buttons in findViews, and fills
 * both ends with the current time in initTime. Each date dialog writes its choice into a label.
 * Each time dialog writes a "HH:mm:ss" label and also stores an "HH!mm!ss" string in mGpsStartTime
 * or mGpsStopTime. The OK button joins each date and stored time with "$", rejects the pair unless
 * start is before stop, and otherwise returns RESULT_OK with the strings and download set to true.
 * Back or Home returns RESULT_OK with null times and pressed_back_home set to true.
 */
package com.telnevio.cwt.gis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateSettings extends Activity
{
	private static final String TAG = "DateSettings";
	
	private Context mContext;
	private GpsTitleBar mTitleBar;
	private String mUserName;
	private CarInfo mCurChild;
	private LayoutInflater mInflater;
	/**
	 * Set in onCreate and used only in the log line there.
	 */
	private int mWinWidth;
	private int mWinHeight;
	private View dateSettingView;
	
	private ImageView mStartDateBtn;
	private ImageView mStartTimeBtn;
	private ImageView mStopDateBtn;
	private ImageView mStopTimeBtn;
	private TextView mStartDate;
	private TextView mStartTime;
	private TextView mStopDate;
	private TextView mStopTime;
	private Button mSettingOver;
	private GpsDatePickerDialog mStartDateDialog;
	private GpsTimePickerDialog mStartTimeDialog;
	private GpsDatePickerDialog mStopDateDialog;
	private GpsTimePickerDialog mStopTimeDialog;
	/**
	 * Shared by all pickers and initTime; it is replaced with a fresh current-time instance each
	 * time a picker opens.
	 */
	private Calendar calendar;
	/**
	 * Selects the "HH:mm:ss" display form; FORMAT_TRANSFER selects the "HH!mm!ss" form that the OK
	 * handler parses.
	 */
	private static final int FORMAT_SHOW = 1;
	private static final int FORMAT_TRANSFER = 2;
	
	/**
	 * Holds the transfer form of the start time, while the label holds the display form; both are
	 * written together, so the value sent always matches what is shown.
	 */
	private String mGpsStartTime;
	private String mGpsStopTime;
	/**
	 * Copied from the "set_btn_pressed" extra; when leaving by Back or Home it decides the
	 * returned real_time_show_car value.
	 */
	private boolean mSetBtnPressed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView below, or the window has
		// already been set up.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Display display = getWindowManager().getDefaultDisplay();
		mWinWidth = display.getWidth();
		mWinHeight = display.getHeight();
		Log.i(TAG, "mWinWidth:"+mWinWidth+" mWinHeight:"+mWinHeight);
		
		mContext = this;
		// The launching intent must carry extras; the login name and the car are passed back
		// unchanged on both exit paths.
		mUserName = getIntent().getExtras().getString("loginName");
		mCurChild = (CarInfo) getIntent().getExtras().getParcelable("cur_child");
		mSetBtnPressed = getIntent().getBooleanExtra("set_btn_pressed", false);
		
		dateSettingView = LayoutInflater.from(mContext).inflate(R.layout.track_settings, null);
		setContentView(dateSettingView);
		
		// findViews must run first, because initTime writes into the labels it looks up.
		findViews();
		initTime();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	private void findViews()
	{
		mStartDateBtn = (ImageView) dateSettingView.findViewById(R.id.start_date_btn);
		mStartTimeBtn = (ImageView) dateSettingView.findViewById(R.id.start_time_btn);
		mStopDateBtn = (ImageView) dateSettingView.findViewById(R.id.stop_date_btn);
		mStopTimeBtn = (ImageView) dateSettingView.findViewById(R.id.stop_time_btn);
		mSettingOver = (Button) dateSettingView.findViewById(R.id.set_time_ok);
		mStartDate = (TextView) dateSettingView.findViewById(R.id.gps_start_date);
		mStartTime = (TextView) dateSettingView.findViewById(R.id.gps_start_time);
		mStopDate = (TextView) dateSettingView.findViewById(R.id.gps_stop_date);
		mStopTime = (TextView) dateSettingView.findViewById(R.id.gps_stop_time);
		
		mStartDateBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				calendar = Calendar.getInstance();
				// Calendar.MONTH is zero-based, so +1 hands the dialog a 1–12 month; March is
				// passed as 3.
				mStartDateDialog = new GpsDatePickerDialog(mContext, calendar.get(Calendar.YEAR), 
						calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
				mStartDateDialog.show();
				
				Button setOver = (Button) mStartDateDialog.findViewById(R.id.set_date_over);
				setOver.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						// OK copies the dialog's date string into the start date label and closes
						// the dialog; Cancel below only closes it and leaves the label unchanged.
						mStartDate.setText(mStartDateDialog.getDate());
						if(mStartDateDialog != null)
						{
							mStartDateDialog.dismiss();
						}
					}
				});
				
				Button setCancel = (Button) mStartDateDialog.findViewById(R.id.set_date_cancel);
				setCancel.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						if(mStartDateDialog != null)
						{
							mStartDateDialog.dismiss();
						}
					}
				});
			}
		});
		
		mStartTimeBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				calendar = Calendar.getInstance();
				mStartTimeDialog = new GpsTimePickerDialog(mContext, calendar.get(Calendar.HOUR_OF_DAY), 
						calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
				mStartTimeDialog.show();
				
				Button setOver = (Button) mStartTimeDialog.findViewById(R.id.set_time_over);
				setOver.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						// The dialog's fields are parsed once, and both the label text and
						// mGpsStartTime are built from the same three numbers.
						int hour = Integer.valueOf(mStartTimeDialog.getHour());
						int minute = Integer.valueOf(mStartTimeDialog.getMinute());
						int seconds = Integer.valueOf(mStartTimeDialog.getSeconds());
						
						mStartTime.setText(mStartTimeDialog.getFixingTime(hour, minute, seconds, FORMAT_SHOW));
						mGpsStartTime = mStartTimeDialog.getFixingTime(hour, minute, seconds, FORMAT_TRANSFER);
						
						if(mStartTimeDialog != null)
						{
							mStartTimeDialog.dismiss();
						}
					}
				});
				
				Button setCancel = (Button) mStartTimeDialog.findViewById(R.id.set_time_cancel);
				setCancel.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						if(mStartTimeDialog != null)
						{
							mStartTimeDialog.dismiss();
						}
					}
				});
			}
		});
		
		mStopDateBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				calendar = Calendar.getInstance();
				mStopDateDialog = new GpsDatePickerDialog(mContext, calendar.get(Calendar.YEAR), 
						calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
				mStopDateDialog.show();
				
				Button setOver = (Button) mStopDateDialog.findViewById(R.id.set_date_over);
				setOver.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						// Same flow as the start date: OK fills the stop date label, Cancel leaves
						// it unchanged.
						mStopDate.setText(mStopDateDialog.getDate());
						if(mStopDateDialog != null)
						{
							mStopDateDialog.dismiss();
						}
					}
				});
				Button setCancel = (Button) mStopDateDialog.findViewById(R.id.set_date_cancel);
				setCancel.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						if(mStopDateDialog != null)
						{
							mStopDateDialog.dismiss();
						}
					}
				});
			}
		});
		
		mStopTimeBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				calendar = Calendar.getInstance();
				mStopTimeDialog = new GpsTimePickerDialog(mContext, calendar.get(Calendar.HOUR_OF_DAY), 
						calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
				mStopTimeDialog.show();
				
				Button setOver = (Button) mStopTimeDialog.findViewById(R.id.set_time_over);
				setOver.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						// The stop time mirrors the start time handler, keeping the mStopTime
						// label and mGpsStopTime consistent.
						int hour = Integer.valueOf(mStopTimeDialog.getHour());
						int minute = Integer.valueOf(mStopTimeDialog.getMinute());
						int seconds = Integer.valueOf(mStopTimeDialog.getSeconds());
						
						mStopTime.setText(mStopTimeDialog.getFixingTime(hour, minute, seconds, FORMAT_SHOW));
						mGpsStopTime = mStopTimeDialog.getFixingTime(hour, minute, seconds, FORMAT_TRANSFER);
						
						if(mStopTimeDialog != null)
						{
							mStopTimeDialog.dismiss();
						}
					}
				});
				
				Button setCancel = (Button) mStopTimeDialog.findViewById(R.id.set_time_cancel);
				setCancel.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						if(mStopTimeDialog != null)
						{
							mStopTimeDialog.dismiss();
						}
					}
				});
			}
		});
		
		mSettingOver.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				String startTime = mStartDate.getText().toString() + "$" + mGpsStartTime;
				String stopTime = mStopDate.getText().toString()+ "$" + mGpsStopTime;
				// The pattern matches the built strings: "yyyy-M-d" accepts the unpadded month and
				// day that formatFixingDate produces, and "$" and "!" are literal separators from
				// the transfer time form.
				SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-M-d$HH!mm!ss");
				// Equal instants count as invalid too, e.g. start and stop both at 08!30!00 on the
				// same date compare as 0 and raise the warning.
				if(timeFormat.parse(startTime, new ParsePosition(0)).compareTo(timeFormat.parse(stopTime, new ParsePosition(0))) >= 0)
				{
					Toast.makeText(mContext, getResources().getString(R.string.wrong_time_set), Toast.LENGTH_LONG).show();
				}
				else
				{
					// On a valid range the caller gets both joined strings with download true and
					// real_time_show_car false.
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("loginName", mUserName);
					bundle.putParcelable("cur_child", mCurChild);
					bundle.putBoolean("real_time_show_car", false);
					bundle.putString("track_start_time", startTime);
					bundle.putString("track_stop_time", stopTime);
					bundle.putBoolean("pressed_back_home", false);
					bundle.putBoolean("download", true);
					intent.putExtras(bundle);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});
	} 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Home and Back share one exit that always reports RESULT_OK with null track times and
		// download false, so the caller tells this path apart by pressed_back_home.
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_BACK:
				String startTime = mStartDate.getText().toString() + "$" + mGpsStartTime;
				String stopTime = mStopDate.getText().toString()+ "$" + mGpsStopTime;
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("loginName", mUserName);
				bundle.putParcelable("cur_child", mCurChild);
				// The real-time display flag is returned exactly as it arrived in
				// "set_btn_pressed".
				if(mSetBtnPressed)
				{
					bundle.putBoolean("real_time_show_car", true);
				}
				else
				{
					bundle.putBoolean("real_time_show_car", false);
				}
				bundle.putString("track_start_time", null);
				bundle.putString("track_stop_time", null);
				bundle.putBoolean("pressed_back_home", true);
				bundle.putBoolean("download", false);
				intent.putExtras(bundle);
				setResult(Activity.RESULT_OK, intent);
				finish();
				
				break;
		}
		
		// The key event is still passed to the default handling after finish() has been requested.
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Pads each field below 10 with a leading zero; 9 h 5 min 30 s gives "09:05:30" for
	 * FORMAT_SHOW and "09!05!30" for FORMAT_TRANSFER, and any other type returns null.
	 */
	private String formatFixingTime(Calendar calendar, int formatType)
	{
		String formatTime = null;
		
		int hour = calendar.getTime().getHours();
		int minute = calendar.getTime().getMinutes();
		int seconds = calendar.getTime().getSeconds();
		
		if(formatType == FORMAT_SHOW)
		{
			formatTime = (hour > 9 ? String.valueOf(hour) : "0" + hour) + ":" +
						 (minute > 9 ? String.valueOf(minute) : "0" + minute) + ":" +
						 (seconds > 9 ? String.valueOf(seconds) : "0" + seconds);
		}
		else if(formatType == FORMAT_TRANSFER)
		{
			formatTime = (hour > 9 ? String.valueOf(hour) : "0" + hour) + "!" + 
			 	 	 	 (minute > 9 ? String.valueOf(minute) : "0" + minute) + "!" +
			 	 	 	 (seconds > 9 ? String.valueOf(seconds) : "0" + seconds);
		}
		return formatTime;
	}
	
	private String formatFixingDate(Calendar calendar)
	{
		// Date.getYear counts from 1900 and getMonth is zero-based, hence the +1900 and +1; no
		// zero padding is added, so month 3 day 5 ends in "-3-5".
		int year = calendar.getTime().getYear() + 1900;
		int month = calendar.getTime().getMonth() + 1;
		int day = calendar.getTime().getDate();
		
		return year + "-" + month + "-" + day;
	}
	
	private void initTime()
	{
		java.text.DateFormat dateInitFormat;
		calendar = Calendar.getInstance();
		dateInitFormat = DateFormat.getDateFormat(mContext);
		
		// Both ends start at the same instant, so pressing OK without changing anything yields
		// equal times, and the start-before-stop check rejects them.
		mStartTime.setText(formatFixingTime(calendar, FORMAT_SHOW));
		mGpsStartTime = formatFixingTime(calendar, FORMAT_TRANSFER);
		mStartDate.setText(formatFixingDate(calendar));
		
		mStopTime.setText(formatFixingTime(calendar, FORMAT_SHOW));
		mGpsStopTime = formatFixingTime(calendar, FORMAT_TRANSFER);
		mStopDate.setText(formatFixingDate(calendar));
	}
	
}
