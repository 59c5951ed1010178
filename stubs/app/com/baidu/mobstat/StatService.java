/*
 * Only logs; the Baidu SDK uploads these records for statistics.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

/**
 * 代替百度移动统计SDK的统计服务（com.baidu.mobstat.StatService）：不上报任何数据，
 * 只把页面的进入、离开和自定义事件记入日志。可在任意线程中调用
 */
public class StatService {
	private static final String TAG = "StatService";

	/**
	 * 页面进入
	 */
	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + (context != null ? context.getClass().getName() : ""));
	}

	/**
	 * 页面离开
	 */
	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + (context != null ? context.getClass().getName() : ""));
	}

	/**
	 * 自定义事件
	 * 
	 * @param eventId ：事件ID
	 * @param label ：事件标签
	 */
	public static void onEvent(Context context, String eventId, String label) {
		Log.i(TAG, "onEvent " + eventId + " " + label);
	}
}
