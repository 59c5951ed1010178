/*
 * An immutable event that carries the tapped car or flag item to the listener.
 */
package com.stargis.android.gps;

/**
 * 显示要素详细信息事件
 */
public class ShowItemDetailEvent {
	private final LabeledItem mItem;

	ShowItemDetailEvent(LabeledItem item) {
		mItem = item;
	}

	/**
	 * 被点击的要素（车辆或标注）
	 */
	public LabeledItem getItem() {
		return mItem;
	}
}
