/*
 * Performs blocking HTTP requests to one service URI, either a GET or a URL-encoded UTF-8 form
 * POST, and parses the response body as a JSONObject. Each request calls open(), which records the
 * connection, then connect() and readJson(), and finally close(), which clears the record. The
 * current connection is kept under the object lock, so release() from another thread can
 * disconnect it and makes every later open() fail.
 */
package com.starnetgps.gis.android.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web客户端：以同步方式访问服务函数URI（GET或POST表单），并将服务端返回的JSON解析为JSONObject。
 * 请求会阻塞调用线程，调用方应在子线程中使用；release()可在其他线程中调用，以中止正在进行的请求
 */
public class WebClient {
	protected String mServiceURI = null;
	protected int mConnectionTimeout = 10 * 1000;
	protected int mSoTimeout = 10 * 1000;

	//当前正在进行的连接
	protected HttpURLConnection mConnection = null;
	/**
	 * Once true it stays true: later requests fail in open(), and a response read while release()
	 * runs is discarded.
	 */
	protected boolean mReleased = false;

	/**
	 * 构造函数
	 * 
	 * @param serviceURI ：服务函数URI（完整的请求Url）
	 */
	public WebClient(String serviceURI) {
		mServiceURI = serviceURI;
	}

	/**
	 * 构造函数
	 * 
	 * @param serviceURI ：服务函数URI（完整的请求Url）
	 * @param connectionTimeout ：连接超时（毫秒）
	 * @param soTimeout ：读取超时（毫秒）
	 */
	public WebClient(String serviceURI, int connectionTimeout, int soTimeout) {
		mServiceURI = serviceURI;
		mConnectionTimeout = connectionTimeout;
		mSoTimeout = soTimeout;
	}

	/**
	 * 设置之后请求的服务函数URI
	 */
	public void setServiceURI(String serviceURI) {
		mServiceURI = serviceURI;
	}

	/**
	 * 以GET方式请求服务函数URI，返回JSON对象，返回内容为空时返回null
	 */
	public JSONObject getByJson() throws ClientProtocolException, IOException, JSONException {
		HttpURLConnection conn = open();
		try {
			conn.setRequestMethod("GET");
			connect(conn);
			return readJson(conn);
		} finally {
			close(conn);
		}
	}

	/**
	 * 以POST方式向服务函数URI提交表单参数（UTF-8编码），接受gzip压缩的返回内容，返回JSON对象，返回内容为空时返回null
	 */
	public JSONObject executeForJsonWithGZip(List<NameValuePair> params) throws ClientProtocolException, IOException, JSONException {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (NameValuePair param : params) {
				// Pairs become name=value joined by '&'; [("a","1 2"),("b",null)] encodes as
				// a=1+2&b=.
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(param.getName(), "UTF-8"));
				form.append('=');
				if (param.getValue() != null) {
					form.append(URLEncoder.encode(param.getValue(), "UTF-8"));
				}
			}
		}
		byte[] body = form.toString().getBytes("UTF-8");

		HttpURLConnection conn = open();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body length is known in advance, so it is sent with a fixed Content-Length
			// rather than chunked.
			conn.setFixedLengthStreamingMode(body.length);
			connect(conn);
			// connect() runs first so connection failures surface as the mapped exceptions before
			// any body is written.
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			return readJson(conn);
		} finally {
			close(conn);
		}
	}

	/**
	 * 释放客户端，中止正在进行的请求，可在其他线程中调用
	 */
	public void release() {
		HttpURLConnection conn;
		synchronized (this) {
			mReleased = true;
			conn = mConnection;
			mConnection = null;
		}
		if (conn != null) {
			conn.disconnect();
		}
	}

	protected HttpURLConnection open() throws IOException {
		synchronized (this) {
			if (mReleased) {
				throw new IOException("Web客户端已释放");
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(mServiceURI).openConnection();
			conn.setConnectTimeout(mConnectionTimeout);
			conn.setReadTimeout(mSoTimeout);
			conn.setUseCaches(false);
			// gzip is requested on every request, GET included; readJson() unwraps the body only
			// when the response declares gzip.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			mConnection = conn;
			return conn;
		}
	}

	/**
	 * 建立连接；连接超时抛出ConnectTimeoutException，连接被拒绝抛出HttpHostConnectException，调用者据此提示访问服务器失败
	 */
	protected void connect(HttpURLConnection conn) throws IOException {
		// Only the connect phase is mapped: a timeout becomes ConnectTimeoutException, and a
		// refusal becomes HttpHostConnectException carrying host, port and scheme.
		try {
			conn.connect();
		} catch (SocketTimeoutException e) {
			throw new ConnectTimeoutException("连接服务器超时：" + mServiceURI);
		} catch (ConnectException e) {
			URL url = conn.getURL();
			throw new HttpHostConnectException(e, new HttpHost(url.getHost(), url.getPort(), url.getProtocol()));
		}
	}

	protected void close(HttpURLConnection conn) {
		synchronized (this) {
			// Clears the field only if it still refers to this request's connection, so a
			// connection opened later is never dropped.
			if (mConnection == conn) {
				mConnection = null;
			}
		}
	}

	protected JSONObject readJson(HttpURLConnection conn) throws IOException, JSONException {
		int code = conn.getResponseCode();
		// Any status other than 200 becomes a ClientProtocolException with code and message, such
		// as 500 Internal Server Error.
		if (code != HttpURLConnection.HTTP_OK) {
			throw new ClientProtocolException(String.format("服务端响应错误：%d %s", code,
					conn.getResponseMessage() != null ? conn.getResponseMessage() : ""));
		}
		InputStream in = conn.getInputStream();
		try {
			if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
				in = new GZIPInputStream(in);
			}
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				content.write(buffer, 0, count);
			}
			// Checked after the whole body is read, so a response that finishes just as release()
			// runs is thrown away rather than parsed.
			synchronized (this) {
				if (mReleased) {
					throw new IOException("请求已中止");
				}
			}
			String text = new String(content.toByteArray(), "UTF-8").trim();
			// A body that is empty after trimming yields null, not a parse error.
			if (text.length() <= 0) {
				return null;
			}
			return new JSONObject(text);
		} finally {
			in.close();
		}
	}
}
