/*
 * Logs any exception a thread does not catch and then passes it on to the handler that was the
 * process default when this one was built. Constructing it only records that handler; it does not
 * install itself.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.util.Log;

/**
 * 未捕获异常处理器：记录异常后交给之前安装的处理器
 */
public class GpsClientUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "GpsClientUncaughtExceptionHandler";

	protected Context mContext = null;
	protected Thread.UncaughtExceptionHandler mDefaultHandler = null;

	public GpsClientUncaughtExceptionHandler(Context context) {
		// Keeps the application context rather than the given one, so a passed Activity is not
		// held by the handler.
		mContext = context.getApplicationContext();

		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		//重复安装时沿用第一次记下的处理器，避免交给自己
		if(handler instanceof GpsClientUncaughtExceptionHandler){
			handler = ((GpsClientUncaughtExceptionHandler)handler).mDefaultHandler;
		}
		mDefaultHandler = handler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "线程" + thread.getName() + "出现未捕获异常", ex);

		// With no earlier handler the exception is only logged.
		if(mDefaultHandler != null){
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
