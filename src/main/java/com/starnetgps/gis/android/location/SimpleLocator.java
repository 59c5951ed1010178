/*
 * A single-shot locator. getLocation cancels any earlier request, records the listener as current
 * and posts locate to the result looper. locate checks the enabled GPS and network providers,
 * answers at once with the newest last-known fix, or else registers one update listener on those
 * providers. mListener marks the active request, and each step returns unless it still matches its
 * own listener. Each result calls release before notifying, so one request yields one callback.
 */
package com.starnetgps.gis.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * 简单定位器：通过系统LocationManager（GPS和网络定位）取得一次当前位置，
 * 已有最近位置时直接返回，否则等待新的位置；结果在定位器的Looper线程中交给SimpleLocationListener。
 * release()停止当前定位，之后可再次调用getLocation()
 */
public class SimpleLocator {
	protected Context mContext = null;
	protected Looper mLooper = null;
	protected Handler mHandler = null;
	protected LocationManager mLocationManager = null;

	//当前定位的监听器
	protected SimpleLocationListener mListener = null;
	protected LocationListener mLocationListener = null;

	/**
	 * 构造函数，结果在当前线程的Looper中返回，当前线程没有Looper时在主线程中返回
	 */
	public SimpleLocator(Context context) {
		this(context, Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
	}

	/**
	 * 构造函数
	 * 
	 * @param context ：上下文
	 * @param looper ：返回定位结果的Looper
	 */
	public SimpleLocator(Context context, Looper looper) {
		if (context == null) {
			throw new NullPointerException("Context无效");
		}
		mContext = context;
		mLooper = looper;
		mHandler = new Handler(mLooper);
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * 开始定位，取代尚未完成的定位，可在任意线程中调用
	 * 
	 * @param listener ：定位结果的监听器
	 */
	public void getLocation(final SimpleLocationListener listener) {
		release();
		synchronized (this) {
			// Set before posting so locate sees this request as the current one.
			mListener = listener;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				locate(listener);
			}
		});
	}

	/**
	 * 停止当前定位，可在任意线程中（包括监听器中）调用
	 */
	public void release() {
		LocationListener locationListener;
		synchronized (this) {
			mListener = null;
			locationListener = mLocationListener;
			mLocationListener = null;
		}
		// The field is cleared under the lock first, so a second release finds nothing to remove.
		if (locationListener != null) {
			mLocationManager.removeUpdates(locationListener);
		}
	}

	protected void locate(final SimpleLocationListener listener) {
		synchronized (this) {
			// A newer getLocation or a release has replaced this request.
			if (mListener != listener) {
				return;
			}
		}
		try {
			List<String> providers = new ArrayList<String>();
			if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				providers.add(LocationManager.GPS_PROVIDER);
			}
			if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				providers.add(LocationManager.NETWORK_PROVIDER);
			}
			if (providers.size() <= 0) {
				release();
				listener.onNoProvider();
				return;
			}

			//取最新的已知位置
			Location lastLocation = null;
			for (String provider : providers) {
				Location location = mLocationManager.getLastKnownLocation(provider);
				// Picks the fix with the latest time; for example, GPS at t=100 beats network at
				// t=90.
				if (location != null
						&& (lastLocation == null || location.getTime() > lastLocation.getTime())) {
					lastLocation = location;
				}
			}
			if (lastLocation != null) {
				// Releasing before the callback lets the listener start a new getLocation from
				// inside it.
				release();
				listener.onLocated(lastLocation);
				return;
			}

			LocationListener locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					synchronized (SimpleLocator.this) {
						// Drops updates that arrive after the request was replaced but before
						// removeUpdates took effect.
						if (mListener != listener) {
							return;
						}
					}
					release();
					listener.onLocated(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			synchronized (this) {
				// Rechecked under the lock, so a release during setup keeps updates from being
				// registered for a request that is already gone.
				if (mListener != listener) {
					return;
				}
				mLocationListener = locationListener;
				for (String provider : providers) {
					// A minimum time and distance of 0 ask for every update; the first one ends
					// the request.
					mLocationManager.requestLocationUpdates(provider, 0, 0, locationListener, mLooper);
				}
			}
		} catch (Exception e) {
			release();
			listener.onException(e);
		}
	}
}
