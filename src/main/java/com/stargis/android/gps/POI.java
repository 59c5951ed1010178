/*
 * A labeled item whose title is the flag name and whose snippet is the area.
 */
package com.stargis.android.gps;

import org.mapsforge.android.maps.GeoPoint;

/**
 * 地图上的标注（POI）：标题为标注名称，说明为所在区域
 */
public class POI extends LabeledItem {
	POI(GeoPoint point, String name, String area) {
		super(point, name, area);
	}
}
