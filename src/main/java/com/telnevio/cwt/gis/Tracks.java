/*
 * Wraps an ArrayList of TrackInfo so that adding, reading by index, counting and emptying all lock
 * the same Tracks object; the constructor keeps nothing from its context.
 */
package com.telnevio.cwt.gis;

import android.content.Context;

import java.util.ArrayList;

//轨迹回放的轨迹点集合：下载线程添加，界面线程和播放线程同时读取，所以每个方法都加锁
//轨迹点只保存在内存中（一次最多下载11000个点），不需要数据库
public class Tracks {
	protected ArrayList<TrackInfo> mTrackInfos = new ArrayList<TrackInfo>();
	
	public Tracks(Context context) {
	}
	
	public synchronized void add(TrackInfo trackInfo) {
		mTrackInfos.add(trackInfo);
	}
	
	//索引超出已下载的轨迹点时返回null
	public synchronized TrackInfo get(long index) {
		// The bound check before the cast keeps the long index within int range, so the cast
		// cannot truncate it.
		if (index < 0 || index >= mTrackInfos.size()) {
			return null;
		}
		return mTrackInfos.get((int) index);
	}
	
	public synchronized long size() {
		return mTrackInfos.size();
	}
	
	public synchronized void clear() {
		mTrackInfos.clear();
	}
	
	//释放轨迹点占用的内存
	public synchronized void release() {
		mTrackInfos.clear();
		mTrackInfos.trimToSize();
	}
}
