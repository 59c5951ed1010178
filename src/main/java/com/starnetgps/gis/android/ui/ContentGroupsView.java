/*
 * Displays a two-level map as a scrollable list: for each group an optional title view, then the
 * group's items in horizontal rows of a fixed column count. The layout IDs, TextView IDs and
 * column count are set first through the setters. setData() then inflates everything into one
 * vertical LinearLayout held inside the ScrollView. Each item view gets a click handler that
 * passes its key and data object to every listener registered at the time of the click.
 */
package com.starnetgps.gis.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;
import java.util.Vector;

/**
 * 分组内容视图：按组显示数据项，每组先显示组标题（组键，根组键为空时不显示标题），再按列数逐行显示该组的数据项，
 * 数据项的标题为数据对象的文本；点击数据项时通知各OnItemClickListener。内容超出时可滚动
 */
public class ContentGroupsView extends ScrollView {

	/**
	 * 数据项点击监听器
	 */
	public interface OnItemClickListener {
		/**
		 * 数据项被点击
		 * 
		 * @param itemView ：数据项视图
		 * @param key ：数据项的键
		 * @param data ：数据对象
		 */
		void onItemClick(View itemView, String key, Object data);
	}

	/**
	 * The ScrollView's only direct child; setData() rebuilds its contents instead of adding views
	 * to the ScrollView, which takes a single child.
	 */
	protected LinearLayout mLLGroups = null;
	protected int mGroupTitleViewID = 0;
	protected int mGroupTitleCaptionViewID = 0;
	protected int mDataItemViewID = 0;
	protected int mDataItemCaptionViewID = 0;
	/**
	 * Items per row; it is read each time a row is created in setData(), so a change shows at the
	 * next setData().
	 */
	protected int mColCount = 3;
	protected Vector<OnItemClickListener> mListeners = new Vector<OnItemClickListener>();

	public ContentGroupsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mLLGroups = new LinearLayout(context);
		mLLGroups.setOrientation(LinearLayout.VERTICAL);
		addView(mLLGroups, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 设置组标题的布局
	 */
	public void setGroupTitleViewID(int layoutID) {
		mGroupTitleViewID = layoutID;
	}

	/**
	 * 设置组标题布局中显示组键的TextView
	 */
	public void setGroupTitleCaptionViewID(int viewID) {
		mGroupTitleCaptionViewID = viewID;
	}

	/**
	 * 设置数据项的布局
	 */
	public void setDataItemViewID(int layoutID) {
		mDataItemViewID = layoutID;
	}

	/**
	 * 设置数据项布局中显示数据对象文本的TextView
	 */
	public void setDataItemCaptionViewID(int viewID) {
		mDataItemCaptionViewID = viewID;
	}

	/**
	 * 设置每行显示的数据项数，在下一次setData()时生效
	 */
	public void setColCount(int colCount) {
		mColCount = colCount;
	}

	/**
	 * 设置并显示数据，取代原有内容
	 * 
	 * @param data ：组键 -> (数据项的键 -> 数据对象)
	 */
	public void setData(Map<String, Map<String, Object>> data) {
		mLLGroups.removeAllViews();
		if (data == null) {
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (Map.Entry<String, Map<String, Object>> group : data.entrySet()) {
			String groupKey = group.getKey();
			// A null or empty group key gets no title view, so that group's items follow the
			// previous group's items directly.
			if (groupKey != null && groupKey.length() > 0) {
				View titleView = inflater.inflate(mGroupTitleViewID, mLLGroups, false);
				((TextView) titleView.findViewById(mGroupTitleCaptionViewID)).setText(groupKey);
				mLLGroups.addView(titleView);
			}
			if (group.getValue() == null) {
				continue;
			}

			LinearLayout row = null;
			for (Map.Entry<String, Object> item : group.getValue().entrySet()) {
				// A new row starts when this group has none yet or the current row is full; with 7
				// items and 3 columns the rows hold 3, 3 and 1.
				if (row == null || row.getChildCount() >= mColCount) {
					row = new LinearLayout(getContext());
					row.setOrientation(LinearLayout.HORIZONTAL);
					// The weight sum equals the column count and each item has zero width with
					// weight 1, so each item takes 1/mColCount of the row, even the lone item of a
					// short last row.
					row.setWeightSum(mColCount);
					mLLGroups.addView(row, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				final String key = item.getKey();
				final Object itemData = item.getValue();
				View itemView = inflater.inflate(mDataItemViewID, row, false);
				((TextView) itemView.findViewById(mDataItemCaptionViewID)).setText(String.valueOf(itemData));
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Iterates over a copy so a listener that adds or clears listeners during
						// the callback does not disturb this loop.
						for (Object listener : mListeners.toArray()) {
							((OnItemClickListener) listener).onItemClick(v, key, itemData);
						}
					}
				});
				row.addView(itemView, new LinearLayout.LayoutParams(0,
						ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
		}
	}

	/**
	 * 添加数据项点击监听器
	 */
	public void addOnItemClickListener(OnItemClickListener listener) {
		mListeners.add(listener);
	}

	/**
	 * 清除所有数据项点击监听器
	 */
	public void clearOnItemClickListener() {
		mListeners.clear();
	}
}
