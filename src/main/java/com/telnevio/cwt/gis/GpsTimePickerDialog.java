/*
 * Dialog for choosing an hour, minute and second, each held only as the text of a view and stepped
 * up or down by paired buttons that wrap around. Every constructor runs init, which inflates the
 * layout, looks up the views and wires the six step buttons. The value constructor and setTime
 * then write the numbers as unpadded text. Callers read the text back through getHour, getMinute
 * and getSeconds, and can pad and join values with getFixingTime.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class GpsTimePickerDialog extends GPSClientDialog{ 
	private Context mContext;
	private ImageView mAddHour,mMinusHour;
	private ImageView mAddMinute,mMinusMinute;
	private ImageView mAddSeconds,mMinusSeconds;
	private TextView mHourValue,mMinuteValue,mSecondsValue;
	private View mView;
	
	/**
	 * GpsDateSettings passes its own constants of the same names into getFixingTime, so the values
	 * must stay equal in both classes.
	 */
	private static final int FORMAT_SHOW = 1;// format show to user
	private static final int FORMAT_TRANSFER = 2;// format transfer
	
	public GpsTimePickerDialog(Context context) {
		super(context);
		mContext = context;
		init();
	}
	public GpsTimePickerDialog(Context context,int theme){
		super(context, theme);
		mContext = context;
		init();
	}

	protected GpsTimePickerDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mContext = context;
		init();
	}

	/**
	 * init must come before the setText calls, since the text views are null until init finds
	 * them.
	 */
	public GpsTimePickerDialog(Context context, int hour, int minute,
			int seconds) {
		super(context);
		mContext = context;
		init();
		mHourValue.setText(String.valueOf(hour));
		mMinuteValue.setText(String.valueOf(minute));
		mSecondsValue.setText(String.valueOf(seconds));
	}
	public void setTime(int hour, int minute,
			int seconds) {
		mHourValue.setText(String.valueOf(hour));
		mMinuteValue.setText(String.valueOf(minute));
		mSecondsValue.setText(String.valueOf(seconds));
	}
	
	private void init() {
		setTitle("时间");
		mView = View.inflate(mContext, R.layout.gps_time_setting, null);
		setContentView(mView);

		mHourValue = (TextView) mView.findViewById(R.id.hour_value);
		mAddHour = (ImageView) mView.findViewById(R.id.add_hour);
		mMinusHour = (ImageView) mView.findViewById(R.id.minus_hour);

		mMinuteValue = (TextView) mView.findViewById(R.id.minute_value);
		mAddMinute = (ImageView) mView.findViewById(R.id.add_minute);
		mMinusMinute = (ImageView) mView.findViewById(R.id.minus_minute);

		mSecondsValue = (TextView) mView.findViewById(R.id.seconds_value);
		mAddSeconds = (ImageView) mView.findViewById(R.id.add_seconds);
		mMinusSeconds = (ImageView) mView.findViewById(R.id.minus_seconds);

		handleListener();

	}

	private void handleListener() {
		mAddHour.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each step handler parses the view's text, so it needs a decimal integer there,
				// as setTime and the value constructor write. Counting up, 0 to 22 rises by one
				// and 23 wraps to 0.
				int hour = Integer.valueOf(getHour());
				if (hour >= 0 && hour < 23) {
					hour++;
				} else if (hour >= 23) {
					hour = 0;
				}
				mHourValue.setText(String.valueOf(hour));
			}
		});

		mMinusHour.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Counting down, 1 to 23 drops by one and 0 wraps to 23.
				int hour = Integer.valueOf(getHour());
				if (hour > 0 && hour <=23) {
					hour--;
				} else if (hour <= 0) {
					hour = 23;
				}
				mHourValue.setText(String.valueOf(hour));
				
			}
		});
		mAddMinute.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int minute = Integer.valueOf(getMinute());
				// Minutes and seconds follow the same pattern over 0 to 59: 59 plus one gives 0,
				// and 0 minus one gives 59.
				if(minute >=0 && minute < 59){
					minute++;
					
				}else if(minute >= 59){
					minute = 0;
						}

				mMinuteValue.setText(String.valueOf(minute));
			}
		});
		mMinusMinute.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int minute = Integer.valueOf(getMinute());
				if(minute > 0 && minute <= 59){
					minute--;
				}else if(minute <= 0){
					minute = 59;
				}
				mMinuteValue.setText(String.valueOf(minute));

			}
		});

		mAddSeconds.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int seconds = Integer.valueOf(getSeconds());
				if(seconds >= 0 && seconds < 59){
					seconds++;
				}else if(seconds >= 59){
					seconds = 0;
				}

				mSecondsValue.setText(String.valueOf(seconds));

			}
		});

		mMinusSeconds.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int seconds = Integer.valueOf(getSeconds());
				if(seconds > 0 && seconds <= 59){
					seconds--;
				}else if(seconds <= 0){
					seconds = 59;
				}

				mSecondsValue.setText(String.valueOf(seconds));
			}
		});

	}

	/**
	 * Zero-pads each value below 10 and joins with ":" for FORMAT_SHOW or "!" for FORMAT_TRANSFER.
	 * For example, 5, 0, 42 gives "05:00:42" or "05!00!42"; any other type returns null. Values
	 * are used as given, with no range check.
	 */
	public String getFixingTime(int hour,
			int minute, int seconds, int formatType) {
		String formatTime = null;
		if (formatType == FORMAT_SHOW) {
			formatTime = new StringBuilder(hour > 9 ? String.valueOf(hour)
					: "0" + hour).append(":").append(
							minute > 9 ? String.valueOf(minute)
									: "0" + minute).append(":").append(
											seconds > 9 ? String.valueOf(seconds)
													: "0" + seconds)
													.toString();
		} else if (formatType == FORMAT_TRANSFER) {
			formatTime = new StringBuilder(hour > 9 ? String.valueOf(hour)
					: "0" + hour).append("!").append(
							minute > 9 ? String.valueOf(minute)
									: "0" + minute).append("!").append(
											seconds > 9 ? String.valueOf(seconds)
					: "0" + seconds).toString();
		}
		

		return formatTime;
	}
	/**
	 * Returns the raw text, so a value set by setTime(5, 0, 42) reads back as "5", not "05".
	 */
	public String getHour(){
		return mHourValue.getText().toString();
	}
	public String getMinute(){
		return mMinuteValue.getText().toString();
	}
	public String getSeconds(){
		return mSecondsValue.getText().toString();
	}
	/**
	 * Joins the raw texts with ":" and no padding, e.g. "5:0:42", which still splits into three
	 * numeric parts on ":".
	 */
	public String getTime(){

		return new StringBuilder(String.valueOf(getHour())).append(":").append(String.valueOf(getMinute())).append(":")
				.append(String.valueOf(getSeconds())).toString();
	
	}

}
