/*
 * Map marker for one region vertex, with empty label texts, its hint hidden and the measuring-node
 * symbol as marker, the same symbol the container's default node overlay uses.
 */
package com.telnevio.cwt.gis;

import android.graphics.drawable.Drawable;

import com.stargis.android.gps.LabeledItem;
import com.stargis.android.gps.MeasuringSymbolizer;

import org.mapsforge.android.maps.GeoPoint;

public class CustomRegionNode extends LabeledItem {
	public CustomRegionNode(GeoPoint point) {
		super(point, "", "");
		
		super.setHintHiding(true);
		
        Drawable symbol = MeasuringSymbolizer.buildMeasuringNodeSymbol();
        super.setMarker(symbol);
	}
}
