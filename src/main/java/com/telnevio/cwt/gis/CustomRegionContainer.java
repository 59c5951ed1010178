/*
 * Keeps one editable region on a map's overlay list, drawn as a polygon in a ways overlay and as
 * vertex markers in a labeled-items overlay. The constructor reuses overlays of those types
 * already in the list or appends new default-styled ones, and both stay shared with the map until
 * release takes them out. setRegion passes an incoming region's points through the adjuster and
 * shows the result. getRegion hands out a rebuilt copy, addRegionPoint grows the region one point
 * at a time, and clear takes it off both overlays.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.stargis.android.gps.Adjuster;
import com.stargis.android.gps.Container;
import com.stargis.android.gps.LabeledItemsOverlay;
import com.stargis.android.gps.MeasuringSymbolizer;
import com.stargis.android.gps.Symbolizer;
import com.stargis.android.gps.VisibilityWaysOverlay;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.Overlay;

public class CustomRegionContainer extends Container {
	protected Context mContext = null;
	
	/**
	 * The map's own overlay list, held by reference so overlays appended here are drawn by the map
	 * and release can remove them again.
	 */
	protected List<Overlay> maplays = null;

	/**
	 * Region currently shown; null until setRegion or the first addRegionPoint, and null again
	 * after clear.
	 */
	protected CustomRegion mCustomRegion = null;
	protected VisibilityWaysOverlay mCustomRegionslay = null;
	
	protected LabeledItemsOverlay mCustomNodeslay = null;
	
	public CustomRegionContainer(Context initContext, List<Overlay> initMaplays, Adjuster initAdjuster) {
		super(initAdjuster);
		
		if (initMaplays == null)
			throw new NullPointerException("地图图层集合无效！");
		
		mContext = initContext;
		maplays = initMaplays;
		
		// The scan stops once both overlay types are found; until then a later overlay of the same
		// type replaces an earlier one.
		for (Overlay lay : maplays) {
			if (lay == null)
				continue;
			
			if (lay instanceof LabeledItemsOverlay) {
				mCustomNodeslay = (LabeledItemsOverlay) lay;
				if (mCustomRegionslay == null)
					continue;
				else
					break;
			} else if (lay instanceof VisibilityWaysOverlay) {
				mCustomRegionslay = (VisibilityWaysOverlay) lay;
				if (mCustomNodeslay == null)
					continue;
				else
					break;
			} else
				;
		}
		
		// Any missing overlay is created with default symbols and appended, so after construction
		// both overlay fields are set.
		if (mCustomNodeslay == null) {
			Drawable defaultMeasuringNodeSymbol = MeasuringSymbolizer.buildMeasuringNodeSymbol();
			mCustomNodeslay = new LabeledItemsOverlay(initContext, defaultMeasuringNodeSymbol, null, null);
			maplays.add(mCustomNodeslay);
		}
		
		if (mCustomRegionslay == null) {
			Paint defaultFillPaint = Symbolizer.buildFillPaint(Color.RED);
			Paint defaultOutlinePaint = Symbolizer.buildLinePaint(Color.BLACK);
			mCustomRegionslay = new VisibilityWaysOverlay(defaultFillPaint, defaultOutlinePaint);
			maplays.add(mCustomRegionslay);
		}
	}
	
	public CustomRegion getRegion() {
		CustomRegion region = null;
		
		if (mCustomRegion == null)
			region = null;
		else {
			// The shown region is passed to mainCopy first and only that result is rebuilt, so
			// unAdjustRegion's rewriting lands on the returned object.
			CustomRegion oriRegion = mCustomRegion.mainCopy();
			if (oriRegion == null)
				region = null;
			else {
				region = unAdjustRegion(oriRegion);
			}
		}
		
		return region;
	}

	public void setRegion(CustomRegion region) {
		if (region != null) {
			// The caller's region goes through mainCopy before adjusting, because adjustRegion
			// rewrites the points of the object it is given.
			CustomRegion settingRegion = region.mainCopy();
			if (settingRegion != null) {
				CustomRegion adjustedRegion = adjustRegion(settingRegion);
				if (adjustedRegion != null)
					mCustomRegion = adjustedRegion;
				else
					mCustomRegion = settingRegion;
				
				// The new region is added alongside whatever the overlays already hold; clear is
				// what removes a previously shown region.
				mCustomRegionslay.addWay(mCustomRegion);
				
				List<CustomRegionNode> regionNodes = mCustomRegion.getRegionNodes();
				if (regionNodes != null) {
					for (CustomRegionNode regionNode : regionNodes) {
						if (regionNode != null)
							mCustomNodeslay.addItem(regionNode);
					}
				}
				
				mCustomRegionslay.requestRedraw();
				mCustomNodeslay.requestRedraw();
			}
		}
	}
	
	/**
	 * Returns the same object after rebuilding it: the way points are copied as they are into a
	 * new array, and a region node is made for each non-null point except the last. With no
	 * adjuster or no way data the region is returned untouched. Example: 5 way points give 4
	 * region nodes.
	 */
	protected CustomRegion unAdjustRegion(CustomRegion region) {
		if (region == null)
			region = null;
		else if (adjuster == null)
			;
		else {
			List<CustomRegionNode> unAdjustedRegionNodes = new ArrayList<CustomRegionNode>();
			
			GeoPoint[] oriNodes = region.getWayData();
			if (oriNodes == null)
				;
			else {
				int count = oriNodes.length;
				GeoPoint[] newNodes = new GeoPoint[count];
				
				for (int i = 0; i < count; i++) {
					GeoPoint unAdjustedNode = oriNodes[i];
					if (unAdjustedNode != null) {
						newNodes[i] = unAdjustedNode;
						
						if (i < count - 1) {	//最后一个节点是作为终点节点存放于区域内的，而不是区域节点图标的位置
							CustomRegionNode unAdjustedRegionNode = new CustomRegionNode(unAdjustedNode);
							unAdjustedRegionNodes.add(unAdjustedRegionNode);
						}
					}
				}
				
				region.setWayData(newNodes);
				
				region.setRegionNodes(unAdjustedRegionNodes);
			}
		}
		
		return region;
	}

	/**
	 * Rewrites the region in place with adjuster.adjust applied to every way point. A point that
	 * adjusts to null leaves a null slot in the new array and gets no region node, and the last
	 * point never gets one. The argument itself is returned, unchanged when the adjuster or the
	 * way data is null.
	 */
	protected CustomRegion adjustRegion(CustomRegion region) {
		if (region == null)
			region = null;
		else if (adjuster == null)
			;
		else {
			List<CustomRegionNode> adjustedRegionNodes = new ArrayList<CustomRegionNode>();
			
			GeoPoint[] oriNodes = region.getWayData();
			if (oriNodes == null)
				;
			else {
				int count = oriNodes.length;
				GeoPoint[] newNodes = new GeoPoint[count];
				
				for (int i = 0; i < count; i++) {
					GeoPoint oriNode = oriNodes[i];
					GeoPoint adjustedNode = adjuster.adjust(oriNode);
					if (adjustedNode != null) {
						newNodes[i] = adjustedNode;
						
						if (i < count - 1) {	//最后一个节点是作为终点节点存放于区域内的，而不是区域节点图标的位置
							CustomRegionNode adjustedRegionNode = new CustomRegionNode(adjustedNode);
							adjustedRegionNodes.add(adjustedRegionNode);
						}
					}
				}
				
				region.setWayData(newNodes);
				
				region.setRegionNodes(adjustedRegionNodes);
			}
		}
		
		return region;
	}

	/**
	 * The region is created on first use and registered with the ways overlay once; later points
	 * reuse it. The marker added is the region's ending node after the new point has been
	 * appended.
	 */
	public void addRegionPoint(GeoPoint newLocation) {
		if (mCustomRegion == null) {
			mCustomRegion = new CustomRegion();
			mCustomRegionslay.addWay(mCustomRegion);
		}
		
		mCustomRegion.add(newLocation);
		mCustomNodeslay.addItem(mCustomRegion.getEndingNode());
		
		mCustomRegionslay.requestRedraw();
		mCustomNodeslay.requestRedraw();
	}
	
	/**
	 * Removes the markers listed by getRegionNodes, then the polygon, then empties the region;
	 * does nothing when no region is shown.
	 */
	public void clear() {
		if (mCustomRegion != null) {
			List<CustomRegionNode> regionNodes = mCustomRegion.getRegionNodes();
			if (regionNodes != null) {
				for (CustomRegionNode regionNode : regionNodes) {
					mCustomNodeslay.removeItem(regionNode);
				}
			}
			
			mCustomRegionslay.removeWay(mCustomRegion);
			
			mCustomRegion.clear();
			mCustomRegion = null;
			
			mCustomRegionslay.requestRedraw();
			mCustomNodeslay.requestRedraw();
		}
	}
	
	/**
	 * Takes both overlays out of the map's list, whether they were found there or created by the
	 * constructor.
	 */
	public void release() {
		maplays.remove(mCustomRegionslay);
		maplays.remove(mCustomNodeslay);
	}
}
