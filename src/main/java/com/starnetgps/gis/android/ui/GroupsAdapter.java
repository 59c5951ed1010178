/*
 * Adapts a list of groups, each a list of maps, so that every list row is one group. getView()
 * fills the group layout's TextViews from the first map of the group. It then builds one item view
 * per map with a SimpleAdapter over the same maps and appends them all to the container named by
 * groupItemsViewID.
 */
package com.starnetgps.gis.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 分组适配器：每组一行，该组的各数据项按SimpleAdapter的方式生成后逐个放入组布局中的数据项视图（如纵向LinearLayout；
 * 列表行中的GridView等可滚动列表只显示得下一行）；
 * 组布局中的TextView按groupFrom/groupTo显示该组第一项中的对应值
 */
public class GroupsAdapter extends BaseAdapter {
	protected Context mContext = null;
	protected LayoutInflater mInflater = null;
	protected List<? extends List<? extends Map<String, ?>>> mGroups = null;
	protected int mGroupResource = 0;
	protected String[] mGroupFrom = null;
	protected int[] mGroupTo = null;
	protected int mGroupItemsViewID = 0;
	protected int mItemResource = 0;
	protected String[] mItemFrom = null;
	protected int[] mItemTo = null;

	/**
	 * 构造函数
	 * 
	 * @param context ：上下文
	 * @param groups ：各组的数据项
	 * @param groupResource ：组的布局
	 * @param groupFrom ：组显示的键
	 * @param groupTo ：组布局中显示对应键值的TextView
	 * @param groupItemsViewID ：组布局中放入数据项的视图
	 * @param itemResource ：数据项的布局
	 * @param itemFrom ：数据项显示的键
	 * @param itemTo ：数据项布局中显示对应键值的TextView
	 */
	public GroupsAdapter(Context context, List<? extends List<? extends Map<String, ?>>> groups,
			int groupResource, String[] groupFrom, int[] groupTo, int groupItemsViewID,
			int itemResource, String[] itemFrom, int[] itemTo) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mGroups = groups;
		mGroupResource = groupResource;
		mGroupFrom = groupFrom;
		mGroupTo = groupTo;
		mGroupItemsViewID = groupItemsViewID;
		mItemResource = itemResource;
		mItemFrom = itemFrom;
		mItemTo = itemTo;
	}

	@Override
	public int getCount() {
		return mGroups != null ? mGroups.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the whole list of item maps for that group.
		return mGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View groupView = convertView != null ? convertView
				: mInflater.inflate(mGroupResource, parent, false);
		List<? extends Map<String, ?>> group = mGroups.get(position);

		if (group.size() > 0) {
			Map<String, ?> first = group.get(0);
			// Pairs keys with TextView IDs up to the shorter of the two arrays; a missing key or a
			// null value shows as an empty string.
			for (int i = 0; i < mGroupFrom.length && i < mGroupTo.length; i++) {
				Object value = first.get(mGroupFrom[i]);
				((TextView) groupView.findViewById(mGroupTo[i])).setText(value != null ? value.toString() : "");
			}
		}

		ViewGroup itemsView = (ViewGroup) groupView.findViewById(mGroupItemsViewID);
		SimpleAdapter items = new SimpleAdapter(mContext, group, mItemResource, mItemFrom, mItemTo);
		// A recycled convertView still holds the previous group's item views, so they are removed
		// before the new ones are added.
		itemsView.removeAllViews();
		for (int i = 0; i < items.getCount(); i++) {
			// Passing null as convertView makes SimpleAdapter inflate a fresh view for every item;
			// none are recycled.
			itemsView.addView(items.getView(i, null, itemsView));
		}
		return groupView;
	}
}
