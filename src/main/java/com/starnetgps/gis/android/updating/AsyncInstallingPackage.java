/*
 * Downloads the package URL of a Version on a background thread into a file in the JVM temp
 * directory, named after the URL's last path segment. Progress percentages, then either the
 * finished file or the exception, go to the DownloadingHandler as messages. close(), send() and
 * the connection setup share the object lock, so once close() returns no further message is
 * delivered and already queued ones are removed.
 */
package com.starnetgps.gis.android.updating;

import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * 异步下载安装包：在子线程中下载Version所指的安装包到临时目录，
 * 通过DownloadingHandler在UI线程中返回下载进度和下载完成的文件
 */
public class AsyncInstallingPackage {
	protected Version mVersion = null;
	protected DownloadingHandler mHandler = null;

	protected HttpURLConnection mConnection = null;
	protected boolean mClosed = false;

	/**
	 * 构造函数
	 * 
	 * @param version ：要下载的版本
	 * @param handler ：下载过程的处理器
	 */
	public AsyncInstallingPackage(Version version, DownloadingHandler handler) {
		if (version == null) {
			throw new NullPointerException("Version无效");
		}
		if (handler == null) {
			throw new NullPointerException("DownloadingHandler无效");
		}
		mVersion = version;
		mHandler = handler;
	}

	/**
	 * 开始异步下载
	 */
	public void download() {
		new Thread() {
			@Override
			public void run() {
				File file = null;
				try {
					HttpURLConnection conn;
					// The closed check and the connection assignment happen together under the
					// lock, so close() either stops the download before it connects or finds the
					// connection to disconnect.
					synchronized (AsyncInstallingPackage.this) {
						if (mClosed) {
							return;
						}
						conn = (HttpURLConnection) mVersion.mPackageURL.openConnection();
						conn.setConnectTimeout(10 * 1000);
						conn.setReadTimeout(10 * 1000);
						conn.setUseCaches(false);
						mConnection = conn;
					}
					int code = conn.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK) {
						throw new IOException(String.format("下载安装包失败：%d", code));
					}
					int length = conn.getContentLength();
					file = new File(System.getProperty("java.io.tmpdir"),
							new File(mVersion.mPackageURL.getPath()).getName());
					InputStream in = conn.getInputStream();
					try {
						OutputStream out = new FileOutputStream(file);
						try {
							byte[] buffer = new byte[8192];
							long total = 0;
							int lastPercent = -1;
							int count;
							while ((count = in.read(buffer)) != -1) {
								out.write(buffer, 0, count);
								total += count;
								if (length > 0) {
									// total is a long, so total * 100 cannot overflow; a
									// 200000-byte package after one 8192-byte read gives 819200 /
									// 200000 = 4 percent. A message goes out only when the integer
									// percent changes, and none when the length is unknown.
									int percent = (int) (total * 100 / length);
									if (percent != lastPercent) {
										lastPercent = percent;
										send(mHandler.obtainMessage(DownloadingHandler.DOWNLOADING, percent, 0));
									}
								}
							}
						} finally {
							out.close();
						}
					} finally {
						in.close();
					}
					// Sent only after both streams are closed, so the handler receives a fully
					// written file.
					send(mHandler.obtainMessage(DownloadingHandler.DOWNLOADED, file));
				} catch (Exception e) {
					// A partly written file is deleted so a failed download leaves no file behind.
					if (file != null) {
						file.delete();
					}
					send(mHandler.obtainMessage(DownloadingHandler.EXCEPTION, e));
				}
			}
		}.start();
	}

	/**
	 * 停止下载，不再返回结果
	 */
	public void close() {
		HttpURLConnection conn;
		synchronized (this) {
			mClosed = true;
			conn = mConnection;
			mConnection = null;
			mHandler.removeMessages(DownloadingHandler.EXCEPTION);
			mHandler.removeMessages(DownloadingHandler.DOWNLOADING);
			mHandler.removeMessages(DownloadingHandler.DOWNLOADED);
		}
		if (conn != null) {
			conn.disconnect();
		}
	}

	/**
	 * Checked under the same lock close() uses, so no message is queued after close() has removed
	 * the pending ones.
	 */
	protected synchronized void send(Message msg) {
		if (!mClosed) {
			mHandler.sendMessage(msg);
		}
	}
}
