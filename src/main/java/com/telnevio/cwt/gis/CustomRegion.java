/*
 * Keeps a user-drawn alarm polygon in two forms: a closed point array in the inherited way data,
 * whose last point repeats the first, and a list of CustomRegionNode objects without that closing
 * point. Constructors close an open array before storing it and build the node list from it; add
 * inserts each new point just before the closing point and appends a node. getCount and getExtent
 * read the way data, so getCount includes the closing point, while getRegionNodes and
 * getEndingNode read the list. mainCopy builds a new region from copied points, and clear empties
 * both forms.
 */
package com.telnevio.cwt.gis;

import android.graphics.Color;

import com.stargis.android.gps.Extent;
import com.stargis.android.gps.Symbolizer;
import com.stargis.android.gps.VisibilityWay;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.GeoPoint;

/**
 * 功能描述：报警自定义区域地图覆盖物显示对象
 *
 */
public class CustomRegion extends VisibilityWay{
	protected List<CustomRegionNode>    mNodes              = null;   //区域节点集合，不含闭合用的末尾节点
	protected String                    mName               = null;   //区域名称
	/**
	 * Compared with the way-data length, closing point included, before a point is added.
	 */
	protected final int                 MAX_NODE_COUNT      = 19;     //节点限制个数
  public CustomRegion() {
  	super();
  	super.setPaint(Symbolizer.buildFillPaint(Color.RED), Symbolizer.buildLinePaint(Color.BLACK));
  	super.setWayData(new GeoPoint[0]);
  	mNodes = new ArrayList<CustomRegionNode>();
  }
  /**
   * 构造方法：根据参数指定的闭合区域节点集合和区域名称，建立报警自定义区域
   * @param initClosedNodes         区域闭合节点集合
   * @param initName                区域名称
   * @param justInit                如果为true则不检查节点集合有效性，否则节点集合无效时抛出异常；区域未闭合时对其进行闭合
   */
  public CustomRegion(GeoPoint[] initClosedNodes, String initName, boolean justInit) { 	
    super();
    if ((!justInit) && ((initClosedNodes == null) || (initClosedNodes.length < 3))) { //需要对节点集合检查
      throw new IllegalArgumentException("节点集合无效");
    }
    // Closes an open ring by appending the first point, so {A,B,C} becomes {A,B,C,A}; an array
    // whose ends compare equal is kept as it is.
    if ((initClosedNodes.length > 0) && (initClosedNodes[0].compareTo(initClosedNodes[initClosedNodes.length - 1]) != 0)) { //未闭合，主动闭合
    	GeoPoint[] closedNodes = new GeoPoint[initClosedNodes.length + 1];
    	System.arraycopy(initClosedNodes, 0, closedNodes, 0, initClosedNodes.length);
    	closedNodes[initClosedNodes.length] = initClosedNodes[0]; //尾部必然和首部一致
    	initClosedNodes = closedNodes;
    }
    super.setPaint(Symbolizer.buildFillPaint(Color.RED), Symbolizer.buildLinePaint(Color.BLACK));
    super.setWayData(initClosedNodes);
    //根据闭合节点集合（除末尾闭合节点外）生成区域节点
    mNodes = new ArrayList<CustomRegionNode>();
    for (int i = 0; i < initClosedNodes.length; i++) {
      GeoPoint initClosedNode = initClosedNodes[i];
      // The last entry is the closing point and gets no node, so a closed {A,B,C,A} yields three
      // nodes; null points are skipped.
      if ((initClosedNode != null) && (i < (initClosedNodes.length - 1))) {
	      CustomRegionNode node = new CustomRegionNode(initClosedNode);
	      mNodes.add(node);
      }
    }
    mName = initName;
  }
  public CustomRegion(GeoPoint[] initClosedNodes, String initName) {
  	this(initClosedNodes, initName, false);
  }
  public String getName() {
  	return mName;
  }
  public void setName(String name) {
  	mName = name;
  }
  /**
   * 将新的节点添加到用户绘制区域中，如果节点数已超过指定的节点个数则抛出异常。
   * @param addingPoint            添加的区域节点
   */
  void add(GeoPoint addingPoint) {
  	GeoPoint[] oriPoints = super.getWayData();
  	if (oriPoints == null) {
  		oriPoints = new GeoPoint[0];
    }
  	else if(oriPoints.length > MAX_NODE_COUNT) { //已经超过指定的节点个数
  		throw new IllegalArgumentException(String.format("节点数超过%d", MAX_NODE_COUNT));
    }
	  GeoPoint[] newPoints = null;
	  // With fewer than two points the new point is stored twice, forming a ring closed on itself.
	  if (oriPoints.length < 2) { //无第一个点或者只有一个点
  		newPoints = new GeoPoint[]{addingPoint,addingPoint};
    }
  	else {
  		// Inserts before the closing point so the ring stays closed: {A,B,A} plus C becomes
  		// {A,B,C,A}.
  		newPoints = new GeoPoint[oriPoints.length + 1];
  		System.arraycopy(oriPoints, 0, newPoints, 0, oriPoints.length - 1);
  		newPoints[oriPoints.length - 1] = addingPoint;
  		newPoints[oriPoints.length] = oriPoints[oriPoints.length - 1];
    }
  	super.setWayData(newPoints);
    CustomRegionNode endingNode = new CustomRegionNode(addingPoint);
    mNodes.add(endingNode);
  }
  /**
   * 获取当前绘制或者保留的区域节点集合
   * @return                       当前区域节点集合
   */
  public List<CustomRegionNode> getRegionNodes() {
    return mNodes;
  }
  /**
   * 设置当前区域节点集合，注意调用该方法时需要将整个区域节点集合放在方法参数中
   * @param regionNodes            区域节点集合
   */
  public void setRegionNodes(List<CustomRegionNode> regionNodes) {
  	if (regionNodes == null) {
  		throw new NullPointerException("区域节点集合无效");
    }
  	mNodes = regionNodes;
  }
  /**
   * 获取当前自定义区域末尾节点
   * @return                       区域末尾节点
   */
  public CustomRegionNode getEndingNode() {
  	return ((mNodes != null) && (mNodes.size() > 0)) ? mNodes.get(mNodes.size() - 1) : null;
  }
  /**
   * 获取当前用户绘制区域中节点个数
   * @return                    节点个数
   */
  public int getCount() {
  	GeoPoint[] locations = super.getWayData();
  	// Counts the closing point too, so a triangle gives 4 while getRegionNodes holds 3.
  	return locations == null ? 0 : locations.length;
  }
  /**
   * 获取包含当前所有路径的外包矩形
   * @return                    外包矩形
   */
  public Extent getExtent() {
  	GeoPoint[] nodes = super.getWayData();
  	if (nodes != null) {
  		// NaN marks a bound not yet set; if the array is empty or every point is null, all four
  		// bounds stay NaN. Example: points (lon 1, lat 2) and (lon 3, lat 0) give minLon 1, minLat
  		// 0, maxLon 3, maxLat 2.
  		double minLon = Double.NaN,
           minLat = Double.NaN,
           maxLon = Double.NaN,
           maxLat = Double.NaN;
  		double newLon, newLat;
  		for (GeoPoint node : nodes) {
  			if (node == null) continue;
  			newLon = node.getLongitude();
  			newLat = node.getLatitude();
  			if (Double.isNaN(minLon) || (minLon > newLon)) {
  				minLon = newLon;
        }
  			if (Double.isNaN(minLat) || (minLat > newLat)) {
  				minLat = newLat;
        }
  			if (Double.isNaN(maxLon) || (maxLon < newLon)) {
  				maxLon = newLon;
        }
  			if (Double.isNaN(maxLat) || (maxLat < newLat)) {
  				maxLat = newLat;
        }
  		}
  		return new Extent(minLon, minLat, maxLon, maxLat);
    }
  	return null;
  }
  /**
   * 清空用户绘制路径
   */
  public void clear() {
  	super.setWayData(new GeoPoint[0]);
  	if (mNodes != null) {
  		mNodes.clear();
    }
  }
  /**
   * 对当前自定义区域的主要数据进行拷贝后，返回拷贝后的自定义区域
   * @return                  拷贝后主要数据和当前数据一直的自定义区域
   */
  public CustomRegion mainCopy() {
  	GeoPoint[] newNodes = null;
    GeoPoint[] oriNodes = this.getWayData(); 
    if (oriNodes != null) {
      int count = oriNodes.length;
      newNodes = new GeoPoint[count];
      GeoPoint oriNode = null;
      for (int i = 0; i < count; i++) {
        oriNode = oriNodes[i];
        if (oriNode != null) {
          // Builds a new GeoPoint from latitude and longitude; null entries stay null in the copy.
          newNodes[i] = new GeoPoint(oriNode.getLatitude(), oriNode.getLongitude()); 
        }
      }
    }
  	// justInit true skips the three-point minimum, so a partly drawn region can be copied; the
  	// node list is rebuilt from the copied points.
  	return new CustomRegion(newNodes, this.getName(), true);
  }
  @Override
  public String toString() {
  	// Returns the name, which is null if none was set.
  	return mName;
  }
}
