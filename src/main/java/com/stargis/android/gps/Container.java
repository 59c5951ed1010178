/*
 * Base class for feature containers. It holds an optional adjuster that subclasses share.
 */
package com.stargis.android.gps;

/**
 * 地图要素容器的基类：在地图图层上管理一组要素，显示前用纠偏对象换算坐标
 */
public class Container {
	/**
	 * 纠偏对象，可为null（不纠偏）
	 */
	protected Adjuster adjuster = null;

	public Container(Adjuster adjuster) {
		this.adjuster = adjuster;
	}
}
