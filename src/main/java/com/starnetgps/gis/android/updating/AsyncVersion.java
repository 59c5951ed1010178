/*
 * Fetches the version XML on a background thread, reads its four fields and turns them into a
 * Version and an UpdatingMode. check() runs checking() and sends either its CHECKED message or an
 * EXCEPTION message through the CheckingHandler. close() sets a flag, disconnects any open
 * connection and removes queued messages. The closed flag and the current connection are only
 * touched under the object lock, so after close() returns the handler receives nothing.
 */
package com.starnetgps.gis.android.updating;

import android.os.Message;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

/**
 * 异步检查新版本：在子线程中读取服务端的版本文件，与当前版本号比较后通过CheckingHandler在UI线程中返回结果。
 * 版本文件的格式：
 * <pre>
 * &lt;update&gt;
 * 	&lt;versionCode&gt;2&lt;/versionCode&gt;                 新版本号
 * 	&lt;versionName&gt;1.1&lt;/versionName&gt;               新版本名称
 * 	&lt;minVersionCode&gt;1&lt;/minVersionCode&gt;           仍可继续使用的最低版本号
 * 	&lt;apk&gt;gis-1.1.apk&lt;/apk&gt;                       安装包地址（相对于版本文件的地址）
 * &lt;/update&gt;
 * </pre>
 * 当前版本号不低于新版本号时没有新版本；低于最低版本号时为必要更新；否则为非必要更新
 */
public class AsyncVersion {
	protected String mURL = null;
	protected int mCurVersionCode = 0;
	protected CheckingHandler mHandler = null;

	protected HttpURLConnection mConnection = null;
	protected boolean mClosed = false;

	/**
	 * 构造函数
	 * 
	 * @param url ：版本文件的地址
	 * @param curVersionCode ：当前版本号
	 * @param handler ：检查结果的处理器
	 */
	public AsyncVersion(String url, int curVersionCode, CheckingHandler handler) {
		if (handler == null) {
			throw new NullPointerException("CheckingHandler无效");
		}
		mURL = url;
		mCurVersionCode = curVersionCode;
		mHandler = handler;
	}

	/**
	 * 开始异步检查
	 */
	public void check() {
		new Thread() {
			@Override
			public void run() {
				Message msg;
				try {
					msg = checking();
				} catch (Exception e) {
					msg = mHandler.obtainMessage(CheckingHandler.EXCEPTION, e);
				}
				// Sending under the lock pairs with close(): either the message is queued before
				// close() removes it, or the closed flag suppresses it.
				synchronized (AsyncVersion.this) {
					mConnection = null;
					if (!mClosed) {
						mHandler.sendMessage(msg);
					}
				}
			}
		}.start();
	}

	/**
	 * 停止检查，不再返回结果
	 */
	public void close() {
		HttpURLConnection conn;
		synchronized (this) {
			mClosed = true;
			conn = mConnection;
			mConnection = null;
			mHandler.removeMessages(CheckingHandler.EXCEPTION);
			mHandler.removeMessages(CheckingHandler.CHECKED);
		}
		if (conn != null) {
			conn.disconnect();
		}
	}

	protected Message checking() throws Exception {
		URL url = new URL(mURL);
		HttpURLConnection conn;
		// Checking the flag before opening means a check closed early never connects.
		synchronized (this) {
			if (mClosed) {
				throw new IOException("检查已停止");
			}
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setUseCaches(false);
			mConnection = conn;
		}
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException(String.format("获取版本文件失败：%d", code));
		}

		String versionCode = null;
		String versionName = null;
		String minVersionCode = null;
		String apk = null;
		InputStream in = conn.getInputStream();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			int event = parser.getEventType();
			// Scans every start tag whatever its nesting and keeps the last occurrence of each
			// field; nextText() reads the text of a simple element.
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if ("versionCode".equals(name)) {
						versionCode = parser.nextText().trim();
					} else if ("versionName".equals(name)) {
						versionName = parser.nextText().trim();
					} else if ("minVersionCode".equals(name)) {
						minVersionCode = parser.nextText().trim();
					} else if ("apk".equals(name)) {
						apk = parser.nextText().trim();
					}
				}
				event = parser.next();
			}
		} finally {
			in.close();
		}
		// All four elements are required; a missing one is an error rather than a partial Version.
		if (versionCode == null || versionName == null || minVersionCode == null || apk == null) {
			throw new IllegalArgumentException("版本文件无效");
		}

		// The apk path resolves against the version file's URL, so .../update/version.xml with
		// gis-1.1.apk gives .../update/gis-1.1.apk.
		Version version = new Version(Integer.parseInt(versionCode), versionName, new URL(url, apk));
		UpdatingMode mode;
		// With current code 1: new code 2 and minimum 1 gives an optional update, minimum 2 makes
		// it necessary, and new code 1 means nothing new.
		if (mCurVersionCode >= version.mVersionCode) {
			mode = UpdatingMode.HAS_NOT_NEW;
		} else if (mCurVersionCode < Integer.parseInt(minVersionCode)) {
			mode = UpdatingMode.HAS_NECESSARY_NEW;
		} else {
			mode = UpdatingMode.HAS_UNNECESSARY_NEW;
		}
		// The mode travels as its ordinal in arg1, which CheckingHandler decodes with values().
		return mHandler.obtainMessage(CheckingHandler.CHECKED, mode.ordinal(), 0, version);
	}
}
