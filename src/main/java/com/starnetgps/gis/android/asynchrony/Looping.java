/*
 * A worker thread that owns a Looper and passes requests to onRunning in the order they were
 * submitted. Requests made before run() creates the handler are queued in mPendings and sent
 * first, under mLock, so they stay ahead of later requests. mLock also guards mQuitting, which
 * turns request, onLooped and sendException into no-ops after quit.
 */
package com.starnetgps.gis.android.asynchrony;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

/**
 * 循环线程：拥有自己的Looper，request()提交的请求按提交顺序逐个在该线程中交给onRunning()处理。
 * 线程启动后依次调用onInitializing()、onLooped()，然后进入循环，直至quit()；
 * 初始化或处理请求时抛出的异常交给LoopHandler在UI线程中处理
 */
public abstract class Looping extends Thread {
	protected Looper mLooper = null;
	private LoopHandler mLoopHandler = null;

	//在循环线程中分发请求的Handler
	private Handler mRunningHandler = null;
	//循环就绪前提交的请求
	private final ArrayList<Message> mPendings = new ArrayList<Message>();
	private boolean mQuitting = false;
	private final Object mLock = new Object();

	public Looping() {
	}

	/**
	 * 构造函数
	 * 
	 * @param handler ：循环事件的接收者
	 */
	public Looping(LoopHandler handler) {
		mLoopHandler = handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		synchronized (mLock) {
			// If quit() ran before the thread started, the loop is never set up.
			if (mQuitting) {
				return;
			}
			mLooper = Looper.myLooper();
			mRunningHandler = new Handler(mLooper) {
				@Override
				public void handleMessage(Message msg) {
					try {
						onRunning(msg.what, msg.obj);
					} catch (Exception e) {
						// An exception from one request is reported, and the loop keeps running.
						sendException(e);
					}
				}
			};
			for (Message msg : mPendings) {
				// Messages from Message.obtain have no target until they are given one here.
				msg.setTarget(mRunningHandler);
				msg.sendToTarget();
			}
			mPendings.clear();
		}

		try {
			onInitializing();
			onLooped();
		} catch (Exception e) {
			// A failure during setup is reported, and the loop is quit before it starts, so queued
			// requests are discarded.
			sendException(e);
			quit();
			return;
		}

		Looper.loop();
	}

	/**
	 * 循环开始前在循环线程中被调用，此时mLooper已可用，继承该类重载以初始化
	 */
	protected void onInitializing() {
	}

	/**
	 * 初始化完成后在循环线程中被调用，默认通知LoopHandler循环已就绪
	 */
	protected void onLooped() {
		synchronized (mLock) {
			if (mQuitting || mLoopHandler == null) {
				return;
			}
			mLoopHandler.sendEmptyMessage(LoopHandler.LOOPED);
		}
	}

	/**
	 * 在循环线程中处理request()提交的请求
	 * 
	 * @param action ：请求编号
	 * @param param ：请求参数
	 */
	protected abstract void onRunning(int action, Object param);

	/**
	 * 提交请求，请求将按提交顺序在循环线程中交给onRunning()处理，可在任意线程中调用
	 * 
	 * @param action ：请求编号
	 * @param param ：请求参数
	 */
	protected void request(int action, Object param) {
		synchronized (mLock) {
			if (mQuitting) {
				return;
			}
			if (mRunningHandler == null) {
				Message msg = Message.obtain();
				msg.what = action;
				msg.obj = param;
				mPendings.add(msg);
			} else {
				// Once the handler exists, messages go straight into the looper's queue.
				mRunningHandler.obtainMessage(action, param).sendToTarget();
			}
		}
	}

	/**
	 * 退出循环，未处理的请求被丢弃，可在任意线程中调用
	 */
	public void quit() {
		synchronized (mLock) {
			mQuitting = true;
			mPendings.clear();
			if (mLooper != null) {
				mLooper.quit();
			}
		}
	}

	private void sendException(Exception e) {
		synchronized (mLock) {
			if (!mQuitting && mLoopHandler != null) {
				mLoopHandler.obtainMessage(LoopHandler.EXCEPTION, e).sendToTarget();
				return;
			}
		}
		// After quit, or when there is no handler, the exception is only logged.
		Log.e("Looping", "循环异常：" + e);
	}
}
