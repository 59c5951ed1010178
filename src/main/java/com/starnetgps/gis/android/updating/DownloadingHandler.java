/*
 * Receives download messages on the thread whose looper it was created on and maps them to empty,
 * overridable callbacks; AsyncInstallingPackage posts progress percentages, then the finished file
 * or an exception.
 */
package com.starnetgps.gis.android.updating;

import android.os.Handler;
import android.os.Message;

import java.io.File;

/**
 * 安装包下载的处理器：在UI线程中创建，AsyncInstallingPackage下载过程中在UI响应线程中调用对应的方法，
 * 继承该类重载以实现具体响应
 */
public class DownloadingHandler extends Handler {
	static final int EXCEPTION = 0; //下载异常编号
	static final int DOWNLOADING = 1; //下载进度编号，arg1为百分比
	static final int DOWNLOADED = 2; //下载完成编号，obj为安装包文件

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case EXCEPTION:
			// A missing or non-Exception object still calls onException, with an
			// IllegalArgumentException in its place.
			if (msg.obj != null && msg.obj instanceof Exception) {
				onException((Exception) msg.obj);
			} else {
				onException(new IllegalArgumentException("异常信息无效"));
			}
			break;
		case DOWNLOADING:
			// arg1 runs from 0 to 100 and is sent only when the whole percent changes.
			onDownloading(msg.arg1);
			break;
		case DOWNLOADED:
			onDownloaded((File) msg.obj);
			break;
		}
	}

	/**
	 * 下载进度
	 * 
	 * @param percent ：已下载的百分比（0～100）
	 */
	public void onDownloading(int percent) {
	}

	/**
	 * 下载完成
	 * 
	 * @param installingFile ：安装包文件
	 */
	public void onDownloaded(File installingFile) {
	}

	/**
	 * 下载出现异常
	 */
	public void onException(Exception e) {
	}
}
