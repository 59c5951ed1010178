/*
 * Lets the user pick a start moment and a stop moment, each as a date and a time shown in four
 * text views, and hands each back as one string joined with "$". onCreate inflates the layout,
 * findViews wires the four picker buttons, and initTime then fills both moments with the current
 * time. The views exist only after onCreate, so the public methods need it to have run first. Each
 * picker button builds its own date or time picker dialog when first used, seeds it from the shown
 * text, and writes the picked value back on confirm. Time confirms also refresh mGpsStartTime or
 * mGpsStopTime, which getStartTime and getStopTime append.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

public class GpsDateSettings extends GPSClientDialog{

	private Context mContext;
	private ImageView mStartDateBtn, mStopDateBtn;
	private ImageView mStartTimeBtn, mStopTimeBtn;
	private Button mSettingOver;

	private Calendar calendar;
	private View dateSettingView;
	private TextView mStartDate, mStartTime;
	private TextView mStopDate, mStopTime;
	private LayoutInflater mInflater;

	/**
	 * Transfer-form times such as "07!05!30", paired with the date text in getStartTime and
	 * getStopTime. They are set by initTime, setStartAndStopCalendar and the time pickers' confirm
	 * buttons, never by the date pickers.
	 */
	private String mGpsStartTime;
	private String mGpsStopTime;

	/**
	 * Each picker is built on its button's first click and reused afterwards, so later opens
	 * reseed the existing instance through setDate or setTime.
	 */
	private GpsDatePickerDialog mStartDateDialog;
	private GpsDatePickerDialog mStopDateDialog;
	private GpsTimePickerDialog mStartTimeDialog;
	private GpsTimePickerDialog mStopTimeDialog;

	private String mFormatStartTime = null;
	private String mFormatStopTime = null;

	/**
	 * These are also passed to GpsTimePickerDialog.getFixingTime, so their values must stay equal
	 * to the constants of the same names there.
	 */
	private static final int FORMAT_SHOW = 1;// format show to user
	private static final int FORMAT_TRANSFER = 2;// format transfer

	public GpsDateSettings(Context context) {
		super(context);
		mContext = context;
	}

	public GpsDateSettings(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dateSettingView = LayoutInflater.from(mContext).inflate(
				R.layout.track_settings, null);
		setContentView(dateSettingView);
		// findViews must run before initTime, because initTime writes into the text views that
		// findViews looks up.
		findViews();
		initTime();
	}

	private void findViews() {
		mStartDateBtn = (ImageView) dateSettingView
				.findViewById(R.id.start_date_btn);
		mStartTimeBtn = (ImageView) dateSettingView
				.findViewById(R.id.start_time_btn);
		mStopDateBtn = (ImageView) dateSettingView
				.findViewById(R.id.stop_date_btn);
		mStopTimeBtn = (ImageView) dateSettingView
				.findViewById(R.id.stop_time_btn);
		mSettingOver = (Button) dateSettingView
				.findViewById(R.id.set_time_ok);
		mStartDate = (TextView) dateSettingView
				.findViewById(R.id.gps_start_date);
		mStartTime = (TextView) dateSettingView
				.findViewById(R.id.gps_start_time);
		mStopDate = (TextView) dateSettingView
				.findViewById(R.id.gps_stop_date);
		mStopTime = (TextView) dateSettingView
				.findViewById(R.id.gps_stop_time);

		// The seed is today, with Calendar.MONTH shifted by one to a 1-based month. The shown text
		// overrides it when it splits on "-" into at least three parts, as formatFixingDate writes
		// it.
		mStartDateBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Show dialog to deal with
				calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH) + 1;
				int date = calendar.get(Calendar.DATE);
				// A non-numeric part is only logged. Parts parsed before it keep their parsed
				// values, so a valid year can combine with today's month and day.
				try {
					String startDateDes = mStartDate.getText().toString();
					if (startDateDes != null && startDateDes.length() > 0) {
						String[] startDateDesArray = startDateDes.split("-");
						if (startDateDesArray != null
								&& startDateDesArray.length >= 3) {
							year = Integer.parseInt(startDateDesArray[0]);
							month = Integer.parseInt(startDateDesArray[1]);
							date = Integer.parseInt(startDateDesArray[2]);
						}
					}
				} catch (Exception e) {
					Log.e("GpsDateSettings", "转换起始日期出错：" + e.getMessage());
				}
				if (mStartDateDialog == null) {
					mStartDateDialog = new GpsDatePickerDialog(mContext, year,
							month, date);
				} else {
					mStartDateDialog.setDate(year, month, date);
				}
				mStartDateDialog.show();
				// The buttons are looked up after show() and get new listeners on every open, each
				// replacing the one set on the previous open.
				Button setOver = (Button) mStartDateDialog
						.findViewById(R.id.set_date_over);
				setOver.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Only the date text changes. getStartTime later reads it straight from
						// this view, so no separate transfer string is kept for dates.
						mStartDate.setText(mStartDateDialog.getDate());
						if (mStartDateDialog != null) {
							mStartDateDialog.dismiss();

						}

					}
				});
				Button setCancel = (Button) mStartDateDialog
						.findViewById(R.id.set_date_cancel);
				setCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (mStartDateDialog != null) {
							mStartDateDialog.dismiss();

						}

					}
				});

			}
		});

		// Seeded like the date picker, but with the current hour, minute and second, and with the
		// shown text split on ":".
		mStartTimeBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				int second = calendar.get(Calendar.SECOND);
				try {
					String startTimeDes = mStartTime.getText().toString();
					if (startTimeDes != null && startTimeDes.length() > 0) {
						String[] startTimeDesArray = startTimeDes.split(":");
						if (startTimeDesArray != null
								&& startTimeDesArray.length >= 3) {
							hour = Integer.parseInt(startTimeDesArray[0]);
							minute = Integer.parseInt(startTimeDesArray[1]);
							second = Integer.parseInt(startTimeDesArray[2]);
						}
					}
				} catch (Exception e) {
					Log.e("GpsDateSettings", "转换起始时间出错：" + e.getMessage());
				}
				if (mStartTimeDialog == null) {
					mStartTimeDialog = new GpsTimePickerDialog(mContext, hour,
							minute, second);
				} else {
					mStartTimeDialog.setTime(hour, minute, second);
				}
				mStartTimeDialog.show();
				Button setOver = (Button) mStartTimeDialog
						.findViewById(R.id.set_time_over);
				setOver.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The picker's text values are parsed back to ints and stored twice:
						// padded and joined with ":" for display, and with "!" for transfer. For
						// example, 7, 5, 30 gives "07:05:30" and "07!05!30".
						int hour = Integer.valueOf(mStartTimeDialog.getHour());
						int minute = Integer.valueOf(mStartTimeDialog
								.getMinute());
						int seconds = Integer.valueOf(mStartTimeDialog
								.getSeconds());
						mStartTime.setText(mStartTimeDialog.getFixingTime(hour,
								minute, seconds, FORMAT_SHOW));
						mGpsStartTime = mStartTimeDialog.getFixingTime(hour,
								minute, seconds, FORMAT_TRANSFER);
						if (mStartTimeDialog != null) {
							mStartTimeDialog.dismiss();
						}

					}
				});
				Button timeCancel = (Button) mStartTimeDialog
						.findViewById(R.id.set_time_cancel);
				timeCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (mStartTimeDialog != null) {
							mStartTimeDialog.dismiss();
						}

					}
				});

			}
		});

		// Mirrors the start date handler, using the stop date view and its own dialog.
		mStopDateBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Show dialog to deal with
				calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH) + 1;
				int date = calendar.get(Calendar.DATE);
				try {
					String stopDateDes = mStopDate.getText().toString();
					if (stopDateDes != null && stopDateDes.length() > 0) {
						String[] stopDateDesArray = stopDateDes.split("-");
						if (stopDateDesArray != null
								&& stopDateDesArray.length >= 3) {
							year = Integer.parseInt(stopDateDesArray[0]);
							month = Integer.parseInt(stopDateDesArray[1]);
							date = Integer.parseInt(stopDateDesArray[2]);
						}
					}
				} catch (Exception e) {
					Log.e("GpsDateSettings", "转换结束日期出错：" + e.getMessage());
				}
				if (mStopDateDialog == null) {
					mStopDateDialog = new GpsDatePickerDialog(mContext, year,
							month, date);
				} else {
					mStopDateDialog.setDate(year, month, date);
				}

				mStopDateDialog.show();

				Button setOver = (Button) mStopDateDialog
						.findViewById(R.id.set_date_over);
				setOver.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mStopDate.setText(mStopDateDialog.getDate());
						if (mStopDateDialog != null) {
							mStopDateDialog.dismiss();

						}

					}
				});
				Button setCancel = (Button) mStopDateDialog
						.findViewById(R.id.set_date_cancel);
				setCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (mStopDateDialog != null) {
							mStopDateDialog.dismiss();

						}

					}
				});

			}
		});

		// Mirrors the start time handler; its confirm button updates mStopTime and mGpsStopTime.
		mStopTimeBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Show dialog to deal with
				calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				int second = calendar.get(Calendar.SECOND);

				try {
					String stopTimeDes = mStopTime.getText().toString();
					if (stopTimeDes != null && stopTimeDes.length() > 0) {
						String[] stopTimeDesArray = stopTimeDes.split(":");
						if (stopTimeDesArray != null
								&& stopTimeDesArray.length >= 3) {
							hour = Integer.parseInt(stopTimeDesArray[0]);
							minute = Integer.parseInt(stopTimeDesArray[1]);
							second = Integer.parseInt(stopTimeDesArray[2]);
						}
					}
				} catch (Exception e) {
					Log.e("GpsDateSettings", "转换结束时间出错：" + e.getMessage());
				}
				if (mStopTimeDialog == null) {
					mStopTimeDialog = new GpsTimePickerDialog(mContext, hour,
							minute, second);
				} else {
					mStopTimeDialog.setTime(hour, minute, second);
				}
				mStopTimeDialog.show();
				Button setOver = (Button) mStopTimeDialog
						.findViewById(R.id.set_time_over);
				setOver.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int hour = Integer.valueOf(mStopTimeDialog.getHour());
						int minute = Integer.valueOf(mStopTimeDialog
								.getMinute());
						int seconds = Integer.valueOf(mStopTimeDialog
								.getSeconds());
						mStopTime.setText(mStopTimeDialog.getFixingTime(hour,
								minute, seconds, FORMAT_SHOW));
						mGpsStopTime = mStopTimeDialog.getFixingTime(hour,
								minute, seconds, FORMAT_TRANSFER);
						if (mStopTimeDialog != null) {
							mStopTimeDialog.dismiss();
						}

					}
				});
				Button timeCancel = (Button) mStopTimeDialog
						.findViewById(R.id.set_time_cancel);
				timeCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (mStopTimeDialog != null) {
							mStopTimeDialog.dismiss();
						}

					}
				});

			}
		});
	}

	/**
	 * This class sets no listener on the returned button, so the caller attaches its own to react
	 * when the user finishes.
	 */
	public Button getSettingOverBtn() {
		return mSettingOver;
	}

	/**
	 * Joins the shown date text, "$" and the transfer time. A date written as year-3-7 with a time
	 * of 07:05:30 yields that date text followed by "$07!05!30". The result is also kept in
	 * mFormatStartTime.
	 */
	public String getStartTime() {
		mFormatStartTime = new StringBuilder(mStartDate.getText().toString())
				.append("$").append(mGpsStartTime).toString();
		return mFormatStartTime;
	}

	public String getStopTime() {
		mFormatStopTime = new StringBuilder(mStopDate.getText().toString())
				.append("$").append(mGpsStopTime).toString();
		return mFormatStopTime;
	}
	/**
	 * Overwrites both moments from the given calendars, filling the same three slots per moment
	 * that initTime fills. Neither calendar may be null, since each is read directly.
	 */
	public void setStartAndStopCalendar(Calendar startCalendar,Calendar stopCalendar){
		mStartTime.setText(formatFixingTime(startCalendar, FORMAT_SHOW));
		mGpsStartTime = formatFixingTime(startCalendar, FORMAT_TRANSFER);
		mStartDate.setText(formatFixingDate(startCalendar));
		
		mStopTime.setText(formatFixingTime(stopCalendar, FORMAT_SHOW));
		mGpsStopTime = formatFixingTime(stopCalendar, FORMAT_TRANSFER);
		mStopDate.setText(formatFixingDate(stopCalendar));
	}
	/**
	 * Reads the fields through the deprecated Date getters, which use the default time zone, and
	 * zero-pads each value below 10: hour 9 gives "09", while hour 10 stays "10". FORMAT_SHOW
	 * separates with ":" and FORMAT_TRANSFER with "!"; any other type returns null.
	 */
	private String formatFixingTime(Calendar calendar, int formatType) {
		String formatTime = null;
		int hour = calendar.getTime().getHours();
		int minute = calendar.getTime().getMinutes();
		int seconds = calendar.getTime().getSeconds();
		
		if (formatType == FORMAT_SHOW) {
			formatTime = new StringBuilder(hour > 9 ? String.valueOf(hour)
					: "0" + hour).append(":").append(
					minute > 9 ? String.valueOf(minute) : "0" + minute).append(
					":").append(
					seconds > 9 ? String.valueOf(seconds) : "0" + seconds)
					.toString();
		} else if (formatType == FORMAT_TRANSFER) {
			formatTime = new StringBuilder(hour > 9 ? String.valueOf(hour)
					: "0" + hour).append("!").append(
					minute > 9 ? String.valueOf(minute) : "0" + minute).append(
					"!").append(
					seconds > 9 ? String.valueOf(seconds) : "0" + seconds)
					.toString();
		}

		return formatTime;
	}
	private String formatFixingDate(Calendar calendar){
		// Date.getYear counts from 1900 and getMonth from 0, hence the offsets. The parts are not
		// padded, so March 7 gives a month of "3" and a day of "7", which the date handlers split
		// back on "-".
		int year = calendar.getTime().getYear()+1900;
		int month = calendar.getTime().getMonth()+1;
		int day = calendar.getTime().getDate();
		return new StringBuilder(String.valueOf(year)).append("-").append(month).append("-")
			.append(day).toString();
		
	}
	
	/**
	 * Seeds both moments with the same current instant, so start and stop are equal until the user
	 * changes one of them.
	 */
	private void initTime() {
		calendar = Calendar.getInstance();
		DateFormat.getDateFormat(mContext);
		mStartTime.setText(formatFixingTime(calendar, FORMAT_SHOW));
		mGpsStartTime = formatFixingTime(calendar, FORMAT_TRANSFER);
		mStartDate.setText(formatFixingDate(calendar));
		
		mStopTime.setText(formatFixingTime(calendar, FORMAT_SHOW));
		mGpsStopTime = formatFixingTime(calendar, FORMAT_TRANSFER);
		mStopDate.setText(formatFixingDate(calendar));
	}
}
