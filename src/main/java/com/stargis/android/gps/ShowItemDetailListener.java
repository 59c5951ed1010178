package com.stargis.android.gps;

/**
 * 地图上的车辆或标注被点击、要显示其详细信息时的监听器
 */
public interface ShowItemDetailListener {
	/**
	 * 在界面线程中调用
	 */
	void onShow(ShowItemDetailEvent e);
}
