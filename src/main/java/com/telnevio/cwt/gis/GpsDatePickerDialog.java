/*
 * A dialog for picking a date, where the user steps the year, month and day up or down with image
 * buttons. The three TextViews are the only state: each click handler reads the displayed text
 * back, parses it as an int, moves one field within its bounds and then clamps the day to fit the
 * month and leap-year rule. init inflates the layout and finds the views, so it must run before
 * any text is set. getDate joins the displayed values into one string.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class GpsDatePickerDialog extends GPSClientDialog {
	private Context mContext;
	private View mView;
	private TextView mYearValue, mMonthValue, mDayValue;
	private ImageView mAddYear, mAddMonth, mAddDay, mMinusYear, mMinusMonth,
			mMinusDay;

	public GpsDatePickerDialog(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public GpsDatePickerDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
		init();
	}

	protected GpsDatePickerDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.mContext = context;
		init();
	}

	/**
	 * init runs before the texts are set, because the TextViews are only found by init in the
	 * inflated layout.
	 */
	public GpsDatePickerDialog(Context context, int year, int month, int day) {
		super(context);
		this.mContext = context;
		init();
		mYearValue.setText(String.valueOf(year));
		mMonthValue.setText(String.valueOf(month));
		mDayValue.setText(String.valueOf(day));
	}

	/**
	 * Writes the values as given, with no range check; bounds are applied only when a button is
	 * clicked.
	 */
	public void setDate(int year, int month, int day) {
		mYearValue.setText(String.valueOf(year));
		mMonthValue.setText(String.valueOf(month));
		mDayValue.setText(String.valueOf(day));
	}

	private void init() {
		setTitle("日期");
		mView = View.inflate(mContext, R.layout.gps_date_setting, null);
		setContentView(mView);
		mYearValue = (TextView) mView.findViewById(R.id.year_value);
		mAddYear = (ImageView) mView.findViewById(R.id.add_year);
		mMinusYear = (ImageView) mView.findViewById(R.id.minus_year);
		mMonthValue = (TextView) mView.findViewById(R.id.month_value);
		mAddMonth = (ImageView) mView.findViewById(R.id.add_month);
		mMinusMonth = (ImageView) mView.findViewById(R.id.minus_month);
		mDayValue = (TextView) mView.findViewById(R.id.day_value);
		mAddDay = (ImageView) mView.findViewById(R.id.add_day);
		mMinusDay = (ImageView) mView.findViewById(R.id.minus_day);
		// Listeners are attached after every view is found, since each handler reads and writes
		// all three TextViews.
		handleListener();
	}

	private void handleListener() {
		mAddYear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The displayed text must parse as an int, so the TextViews always hold plain
				// numbers.
				int year = Integer.valueOf(getYear());
				// 获取用户所选的年份 并且判断是否是闰年
				if (year >= 1900
						&& year < 2100) {
					year += 1;
				} else if (year == 2100) {
					year = 2100;
				}
				mYearValue.setText(String.valueOf(year));
				boolean bLeapYear = isLeapYear(year);
				int month = Integer.valueOf(getMonth());
				int day = Integer.valueOf(getDay());
				// Only February needs clamping here, because a year change moves it between 28 and
				// 29 days: 2024-2-29 plus one year gives 2025, which is not a leap year, so the
				// day becomes 28.
				if (month == 2) {
					if (bLeapYear && day > 29) {
						day = 29;
						mDayValue.setText(String.valueOf(day));
					} else if (!bLeapYear && day > 28) {
						day = 28;
						mDayValue.setText(String.valueOf(day));
					}
				}
			}
		});
		mMinusYear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int year = Integer.valueOf(getYear());
				// 获取用户所选的年份 并且判断是否是闰年
				if (year > 1900 && year <= 2100) {
					year -= 1;
				} else if (year <= 1900) {
					year = 1900;
				}
				mYearValue.setText(String.valueOf(year));
				boolean bLeapYear = isLeapYear(year);
				int month = Integer.valueOf(getMonth());
				int day = Integer.valueOf(getDay());
				if (month == 2) {
					if (bLeapYear && day > 29) {
						day = 29;
						mDayValue.setText(String.valueOf(day));
					} else if (!bLeapYear && day > 28) {
						day = 28;
						mDayValue.setText(String.valueOf(day));
					}
				}
			}
		});
		mAddMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int month = Integer.valueOf(getMonth());
				// The month stays in 1 to 12: 11 becomes 12, and 12 stays 12.
				if (month >= 1 && month < 12) {
					++month;
				} else if (month >= 12) {
					month = 12;
				}
				mMonthValue.setText(String.valueOf(month));
				boolean bLeapYear = isLeapYear(Integer.valueOf(getYear()));
				int day = Integer.valueOf(getDay());
				// After the month changes, the day is clamped to the new month's length, so 3-31
				// stepped to 4 gives 4-30, and 1-31 stepped to 2 in 2023 gives 2-28.
				if (month == 2) {
					if (bLeapYear && day > 29) {
						day = 29;
						mDayValue.setText(String.valueOf(day));
					} else if (!bLeapYear && day > 28) {
						day = 28;
						mDayValue.setText(String.valueOf(day));
					}
				} else if (month == 4 || month == 6 || month == 9 || month == 11) {
					if (day > 30) {
						day = 30;
						mDayValue.setText(String.valueOf(day));
					}
				}
			}
		});
		mMinusMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int month = Integer.valueOf(getMonth());
				// The month steps down only from 2 to 12, so 3-31 stepped down in 2024, a leap
				// year, gives 2-29.
				if (month > 1 && month <= 12) {
					--month;
				} else if (month < 1) {
					month = 1;
				}
				mMonthValue.setText(String.valueOf(month));
				boolean bLeapYear = isLeapYear(Integer.valueOf(getYear()));
				int day = Integer.valueOf(getDay());
				if (month == 2) {
					if (bLeapYear && day > 29) {
						day = 29;
						mDayValue.setText(String.valueOf(day));
					} else if (!bLeapYear && day > 28) {
						day = 28;
						mDayValue.setText(String.valueOf(day));
					}
				} else if (month == 4 || month == 6 || month == 9 || month == 11) {
					if (day > 30) {
						day = 30;
						mDayValue.setText(String.valueOf(day));
					}
				}
			}
		});
		mAddDay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean bLeapYear = isLeapYear(Integer.valueOf(getYear()));
				// The month's length is 31 by default, 30 for April, June, September and November,
				// and 28 or 29 for February.
				int max = 31;
				int month = Integer.valueOf(getMonth());
				if (month == 2 && bLeapYear) {
					max = 29;
				} else if (month == 2 && !bLeapYear) {
					max = 28;
				} else if (month == 4 || month == 6 || month == 9 || month == 11) {
					max = 30;
				}

				int day = Integer.valueOf(getDay());
				// The day increments up to the month's length and then holds, with no wrap into
				// the next month: in February 2023, day 28 stays 28.
				if (day >= 1 && day < max) {
					++day;
				} else if (day >= max) {
					day = max;
				}
				mDayValue.setText(String.valueOf(day));
			}
		});
		mMinusDay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean bLeapYear = isLeapYear(Integer.valueOf(getYear()));
				int max = 31;
				int month = Integer.valueOf(getMonth());
				if (month == 2 && bLeapYear) {
					max = 29;
				} else if (month == 2 && !bLeapYear) {
					max = 28;
				} else if (month == 4 || month == 6 || month == 9 || month == 11) {
					max = 30;
				}
				int day = Integer.valueOf(getDay());
				// The day decrements down to 1 and then holds, and any value at or below 1 is
				// pinned to 1.
				if (day > 1 && day <= max) {
					--day;
				} else if (day <= 1) {
					day = 1;
				}
				mDayValue.setText(String.valueOf(day));
			}
		});
	}

	/**
	 * Gregorian rule, divisible by 4 but not by 100, or divisible by 400: 2024 and 2000 are leap
	 * years, 1900 is not.
	 */
	private boolean isLeapYear(int year) {
		return ((0 == year % 4 && 0 != year % 100) || (0 == year % 400));
	}

	/**
	 * Returns the raw displayed text; the callers parse it with Integer.valueOf.
	 */
	private String getYear() {
		return mYearValue.getText().toString();
	}

	private String getMonth() {
		return mMonthValue.getText().toString();
	}

	private String getDay() {
		return mDayValue.getText().toString();
	}

	/**
	 * The displayed values are joined without zero padding, so year 2024, month 3, day 5 gives
	 * "2024-3-5".
	 */
	public String getDate() {
		return new StringBuilder(getYear()).append("-")
				.append(getMonth()).append("-").append(getDay()).toString();
	}
}
