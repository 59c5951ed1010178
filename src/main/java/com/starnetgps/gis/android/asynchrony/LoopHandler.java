/*
 * A handler that turns EXCEPTION and LOOPED messages from a Looping thread into onException and
 * onLooped calls. It runs them on the thread whose looper it was created with.
 */
package com.starnetgps.gis.android.asynchrony;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 循环消息处理器：在UI线程中创建，接收Looping循环线程的事件，
 * 循环已就绪（onInitializing()已完成）时调用onLooped()，循环过程中出现异常时调用onException()，
 * 两个方法均在UI响应线程中被调用，继承该类重载以实现具体响应
 */
public class LoopHandler extends Handler {
	static final int EXCEPTION = 0; //循环异常编号
	static final int LOOPED = 1; //循环就绪编号

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case EXCEPTION:
			// A missing or non-Exception payload is replaced by an IllegalArgumentException, so
			// onException always receives a value.
			if (msg.obj != null && msg.obj instanceof Exception) {
				onException((Exception) msg.obj);
			} else {
				onException(new IllegalArgumentException("异常信息无效"));
			}
			break;
		case LOOPED:
			onLooped();
			break;
		}
	}

	/**
	 * 循环过程中出现异常时被调用，默认记录日志
	 * 
	 * @param e ：异常
	 */
	protected void onException(Exception e) {
		Log.e("LoopHandler", "循环异常：" + e);
	}

	/**
	 * 循环已就绪时被调用，默认不做任何响应
	 */
	protected void onLooped() {
	}
}
