/*
 * A vehicle-monitoring map view with four overlays stacked bottom-up: track lines, track points,
 * flags and cars. Three maps, keyed by car ID or flag name, mirror what the overlays hold. The
 * public methods are synchronized on the map and convert raw coordinates through the adjuster.
 * They then call placeCar or placeFlag, which swap the old item out of both the map and the
 * overlay. placeCar also recenters on the tracked car, so tracking follows every update. Item
 * changes end with postInvalidate, and taps on cars or flags reach the listener through
 * DetailItemsOverlay.
 */
package com.stargis.android.gps;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.MapViewMode;
import org.mapsforge.android.maps.Overlay;

/**
 * 车辆监控地图：在地图图层上显示车辆、车辆轨迹和标注（POI），可跟踪车辆，点击车辆或标注时通知监听器显示详细信息。
 * 车辆和定位得到的经纬度先经纠偏再显示，标注的经纬度已是地图坐标，直接显示。
 * 各方法可在任意线程中调用，地图的重绘交给界面线程
 */
public class GPSMap extends MapView {
	/** 各种标记的半径（像素） */
	private static final int CAR_RADIUS = 10;
	private static final int FLAG_RADIUS = 9;
	private static final int TRACK_POINT_RADIUS = 4;

	/** 报警车辆 */
	private static final int WARNING = 1;

	/**
	 * Converts raw coordinates to map coordinates one for one. It returns null on NaN, which
	 * callers turn into an exception or a skipped point.
	 */
	private final Adjuster mAdjuster;

	/** 地图初始化时建立的图层，自下而上：轨迹线、轨迹点、标注、车辆 */
	private final VisibilityWaysOverlay mTrackLinesOverlay;
	private final LabeledItemsOverlay mTrackPointsOverlay;
	private final LabeledItemsOverlay mFlagsOverlay;
	private final LabeledItemsOverlay mCarsOverlay;

	private final Drawable mWarningCarSymbol = Symbolizer.buildMarkerSymbol(Symbolizer.WARNING_CAR_COLOR, CAR_RADIUS);
	private final Drawable mHighlightFlagSymbol = Symbolizer.buildMarkerSymbol(Symbolizer.HIGHLIGHT_FLAG_COLOR, FLAG_RADIUS);

	/** 车辆ID对应的车辆、轨迹，标注名称对应的标注 */
	private final Map<String, Car> mCars = new HashMap<String, Car>();
	private final Map<String, Track> mTracks = new HashMap<String, Track>();
	private final Map<String, POI> mFlags = new HashMap<String, POI>();

	/** 正在跟踪（保持在地图中心）的车辆ID */
	private String mTrackingCarId = null;

	private volatile ShowItemDetailListener mItemDetailShowListener = null;

	/**
	 * 车辆的轨迹：依次经过的轨迹点，连成轨迹线
	 */
	private static class Track extends VisibilityWay {
		/**
		 * The ordered points of the track. Each point is also an item in mTrackPointsOverlay, and
		 * updateWayData must follow any change so the drawn line matches.
		 */
		final List<LabeledItem> mPoints = new ArrayList<LabeledItem>();

		void updateWayData() {
			GeoPoint[] wayData = new GeoPoint[mPoints.size()];
			for (int i = 0; i < wayData.length; i++)
				wayData[i] = mPoints.get(i).getPoint();
			setWayData(wayData);
		}
	}

	/**
	 * 点击其中要素时通知显示详细信息的图层
	 */
	private class DetailItemsOverlay extends LabeledItemsOverlay {
		DetailItemsOverlay(Context context, Drawable defaultMarker) {
			super(context, defaultMarker, null, null);
		}

		@Override
		protected boolean onItemTap(LabeledItem item) {
			// The volatile field is read once, so a concurrent release cannot null it between the
			// check and the call.
			ShowItemDetailListener listener = mItemDetailShowListener;
			if (listener == null)
				return false;
			listener.onShow(new ShowItemDetailEvent(item));
			return true;
		}
	}

	/**
	 * @param context ：地图所在的MapActivity
	 * @param mode ：底图来源
	 * @param lon ：初始中心经度
	 * @param lat ：初始中心纬度
	 * @param zoom ：初始缩放级别
	 */
	public GPSMap(Context context, MapViewMode mode, double lon, double lat, int zoom) {
		super(context);

		setMapViewMode(mode);
		// Must be assigned before the next line, because that setCenterAndZoom overload runs the
		// coordinates through mAdjuster.
		mAdjuster = new Adjuster(getProjection());
		setCenterAndZoom(lon, lat, zoom);

		mTrackLinesOverlay = new VisibilityWaysOverlay(null, Symbolizer.buildLinePaint(Symbolizer.TRACK_COLOR));
		mTrackPointsOverlay = new LabeledItemsOverlay(context,
				Symbolizer.buildMarkerSymbol(Symbolizer.TRACK_COLOR, TRACK_POINT_RADIUS), null, null);
		mFlagsOverlay = new DetailItemsOverlay(context, Symbolizer.buildMarkerSymbol(Symbolizer.FLAG_COLOR, FLAG_RADIUS));
		mCarsOverlay = new DetailItemsOverlay(context, Symbolizer.buildMarkerSymbol(Symbolizer.CAR_COLOR, CAR_RADIUS));

		List<Overlay> lays = getOverlays();
		lays.add(mTrackLinesOverlay);
		lays.add(mTrackPointsOverlay);
		lays.add(mFlagsOverlay);
		lays.add(mCarsOverlay);
	}

	/**
	 * 设置点击车辆或标注时的监听器
	 */
	public void setItemDetailShowListener(ShowItemDetailListener listener) {
		mItemDetailShowListener = listener;
	}

	/**
	 * 显示车辆：车辆ID已在地图上时移动该车辆，否则添加
	 * 
	 * @param carNum ：车牌号，作为车辆的标题
	 * @param lon ：经度（原始坐标）
	 * @param lat ：纬度（原始坐标）
	 * @param direction ：方向（占位标记不区分）
	 * @param iconType ：图标类型（占位标记不区分）
	 * @param centering ：是否把地图中心移到车辆
	 * @param hint ：提示文字，作为车辆的说明
	 * @param warn ：1为报警，显示报警标记；其他为正常
	 * @param mode ：显示方式（调用方都传1，占位标记不区分）
	 * @param fill ：是否满载（占位标记不区分）
	 * @param acc ：ACC是否开（占位标记不区分）
	 * @param gps ：是否有GPS信号（占位标记不区分）
	 * @param carId ：车辆ID
	 */
	public void showCar(String carNum, double lon, double lat, double direction, int iconType, boolean centering,
			String hint, int warn, int mode, boolean fill, boolean acc, boolean gps, String carId) {
		showCar(carNum, lon, lat, direction, iconType, centering, true, hint, warn, mode, fill, acc, gps, carId);
	}

	/**
	 * 显示车辆，参数同上
	 * 
	 * @param hintShowing ：是否显示车辆的标题和说明
	 */
	public synchronized void showCar(String carNum, double lon, double lat, double direction, int iconType,
			boolean centering, boolean hintShowing, String hint, int warn, int mode, boolean fill, boolean acc,
			boolean gps, String carId) {
		// A NaN longitude or latitude gives null here, and the call then fails instead of placing
		// a car.
		GeoPoint point = mAdjuster.adjust(lon, lat);
		if (point == null)
			throw new IllegalArgumentException("车辆位置无效");

		// Only warn 1 gets the warning marker. Other values pass null, so the overlay's default
		// car dot is drawn. Hint hiding is the inverse of hintShowing.
		placeCar(carNum, point, hint, warn == WARNING ? mWarningCarSymbol : null, !hintShowing, carId);
		if (centering)
			center(point);
		postInvalidate();
	}

	/**
	 * 显示轨迹：把各点依次加到车辆的轨迹上，车辆移到最后一点。参数同showCar，各点共用一个提示文字
	 * 
	 * @param lons ：各点经度（原始坐标）
	 * @param lats ：各点纬度（原始坐标）
	 * @param trackShowing ：是否显示轨迹；为false时只移动车辆，各点不加到轨迹上
	 */
	public void showTrack(String carNum, double[] lons, double[] lats, double direction, int iconType,
			boolean centering, String hint, int warn, int mode, boolean fill, boolean acc, boolean gps,
			boolean trackShowing, String carId) {
		// Expands the single hint and warn into one entry per point; for example, 3 points with
		// warn 1 give {1,1,1}. The array overload can then index them by point.
		String[] hints = new String[lons.length];
		Arrays.fill(hints, hint);
		int[] warns = new int[lons.length];
		Arrays.fill(warns, warn);
		showTrack(carNum, lons, lats, null, null, centering, hints, warns, null, null, null, null, trackShowing, carId);
	}

	/**
	 * 显示轨迹，每点一组属性；除经纬度外各数组可为null
	 */
	public synchronized void showTrack(String carNum, double[] lons, double[] lats, double[] directions,
			int[] iconTypes, boolean centering, String[] hints, int[] warns, int[] modes, boolean[] fills,
			boolean[] accs, boolean[] gpss, boolean trackShowing, String carId) {
		GeoPoint lastPoint = null;
		int lastIndex = -1;
		// The loop stops at the shorter array. A point that adjusts to null is skipped without
		// ending the loop, so lastIndex always names the last valid point.
		for (int i = 0; i < lons.length && i < lats.length; i++) {
			GeoPoint point = mAdjuster.adjust(lons[i], lats[i]);
			if (point == null)
				continue;

			if (trackShowing) {
				Track track = mTracks.get(carId);
				if (track == null) {
					track = new Track();
					mTracks.put(carId, track);
					mTrackLinesOverlay.addWay(track);
				}
				// hints is indexed by i, so a non-null hints array must be at least as long as the
				// coordinates used.
				LabeledItem trackPoint = new LabeledItem(point, carNum, hints == null ? null : hints[i]);
				trackPoint.setHintHiding(true);
				track.mPoints.add(trackPoint);
				// The whole line is rebuilt after each added point, so adding n points copies
				// about n²/2 nodes.
				track.updateWayData();
				mTrackPointsOverlay.addItem(trackPoint);
			}
			lastPoint = point;
			lastIndex = i;
		}
		// With no valid point (empty arrays or all NaN), nothing moves and no redraw is requested.
		if (lastPoint == null)
			return;

		// Only the last valid point's warn and hint set the car's look; for example, warns {1,0}
		// show a normal car.
		boolean warning = warns != null && warns[lastIndex] == WARNING;
		placeCar(carNum, lastPoint, hints == null ? null : hints[lastIndex], warning ? mWarningCarSymbol : null, false,
				carId);
		if (centering)
			center(lastPoint);
		postInvalidate();
	}

	/**
	 * 把车辆的轨迹清除到第index点（保留第0～index点），车辆移到保留的最后一点，标题和说明不变
	 * 
	 * @param carId ：车辆ID
	 * @param index ：保留的最后一点的序号
	 * @param lon ：经度（调用方都传0，未用：车辆移到保留的最后一点）
	 * @param lat ：纬度（同上）
	 */
	public synchronized void clearTrackTo(String carId, int index, double lon, double lat) {
		// Null means there is no track or nothing is left in it, and then the car stays where it
		// was.
		GeoPoint endPoint = cutTrack(carId, index);
		Car car = mCars.get(carId);
		if (endPoint != null && car != null)
			placeCar(car.getTitle(), endPoint, car.getSnippet(), car.getMarker(), car.isHintHiding(), carId);
		postInvalidate();
	}

	/**
	 * 把车辆的轨迹清除到第index点，车辆按给出的属性重新显示在保留的最后一点。参数同clearTrackTo和showCar
	 */
	public synchronized void clearTrackTo(String carId, int index, double lon, double lat, String carNum, boolean acc,
			int warn, boolean gps, boolean fill, double direction, String hint) {
		// Unlike the other overload, this places the car even if it was not on the map, and always
		// with its labels shown.
		GeoPoint endPoint = cutTrack(carId, index);
		if (endPoint != null)
			placeCar(carNum, endPoint, hint, warn == WARNING ? mWarningCarSymbol : null, false, carId);
		postInvalidate();
	}

	/**
	 * 删除所有车辆及其轨迹（跟踪设置保留，车辆再显示时仍跟踪）
	 */
	public synchronized void deleteAllCar() {
		for (Car car : mCars.values())
			mCarsOverlay.removeItem(car);
		mCars.clear();

		for (Track track : mTracks.values()) {
			for (LabeledItem trackPoint : track.mPoints)
				mTrackPointsOverlay.removeItem(trackPoint);
			mTrackLinesOverlay.removeWay(track);
		}
		mTracks.clear();
		postInvalidate();
	}

	/**
	 * 显示标注，名称相同的标注被替换
	 * 
	 * @param name ：标注名称
	 * @param lon ：经度（地图坐标）
	 * @param lat ：纬度（地图坐标）
	 * @param symbol ：图标路径（本库不带图标文件，标注都用占位标记）
	 */
	public void showFlag(String name, double lon, double lat, String symbol) {
		// The empty area becomes an empty snippet, which drawHint drops, so only the name is
		// drawn.
		showFlag(name, "", lon, lat, symbol);
	}

	/**
	 * 显示标注，参数同上
	 * 
	 * @param area ：所在区域，作为标注的说明
	 */
	public synchronized void showFlag(String name, String area, double lon, double lat, String symbol) {
		// Flag coordinates are already map coordinates, so only NaN is rejected and no adjustment
		// is made.
		if (Double.isNaN(lon) || Double.isNaN(lat))
			throw new IllegalArgumentException("标注位置无效");
		placeFlag(new POI(new GeoPoint(lat, lon), name, area));
	}

	/**
	 * 显示高亮标注（如我的位置），名称相同的标注被替换
	 * 
	 * @param name ：标注名称
	 * @param snippet ：说明
	 * @param lon ：经度（定位得到的原始坐标）
	 * @param lat ：纬度（同上）
	 * @param symbolPath ：图标路径（本库不带图标文件，用高亮的占位标记）
	 */
	public synchronized void showHighlightFlag(String name, String snippet, double lon, double lat, String symbolPath) {
		GeoPoint point = mAdjuster.adjust(lon, lat);
		if (point == null)
			throw new IllegalArgumentException("标注位置无效");

		POI flag = new POI(point, name, snippet);
		// The shared highlight marker replaces the overlay default. The flag is still keyed by
		// name, so it can replace, or be replaced by, a plain flag with the same name.
		flag.setMarker(mHighlightFlagSymbol);
		placeFlag(flag);
	}

	/**
	 * 删除指定名称的标注
	 */
	public synchronized void deleteFlag(String name) {
		POI flag = mFlags.remove(name);
		if (flag != null)
			mFlagsOverlay.removeItem(flag);
		postInvalidate();
	}

	/**
	 * 删除所有标注
	 */
	public synchronized void clearAllFlag() {
		for (POI flag : mFlags.values())
			mFlagsOverlay.removeItem(flag);
		mFlags.clear();
		postInvalidate();
	}

	/**
	 * 跟踪车辆：地图中心移到该车辆，此后车辆位置变化时地图随之移动
	 */
	public synchronized void setTrackingCar(String carId) {
		mTrackingCarId = carId;
		// The ID is stored even when no such car exists yet. The first placeCar for that ID will
		// then center the map.
		Car car = mCars.get(carId);
		if (car != null)
			center(car.getPoint());
	}

	public synchronized void clearTrackingCar() {
		mTrackingCarId = null;
	}

	public synchronized boolean isTrackingCar(String carId) {
		return carId != null && carId.equals(mTrackingCarId);
	}

	/**
	 * 地图中心移到给出的经纬度（原始坐标），缩放级别不变
	 */
	public void setCenter(double lon, double lat) {
		center(mAdjuster.adjust(lon, lat));
	}

	/**
	 * 设置地图中心（原始坐标）和缩放级别
	 */
	public void setCenterAndZoom(double lon, double lat, int zoom) {
		setCenterAndZoom(mAdjuster.adjust(lon, lat), (byte) zoom);
	}

	/**
	 * 缩放地图以完整显示给出的经纬度范围（原始坐标），范围的中点为地图中心。
	 * 范围无效（有NaN）或为空（最小值大于最大值）时地图保持不动；范围只是一点时以最大级别显示该点
	 */
	public void setExtent(double minLon, double minLat, double maxLon, double maxLat) {
		GeoPoint minPoint = mAdjuster.adjust(minLon, minLat);
		GeoPoint maxPoint = mAdjuster.adjust(maxLon, maxLat);
		// NaN corners and inverted boxes are rejected; for example, minLon 121 with maxLon 120
		// leaves the map unchanged.
		if (minPoint == null || maxPoint == null || minPoint.getLongitude() > maxPoint.getLongitude()
				|| minPoint.getLatitude() > maxPoint.getLatitude())
			return;

		// The center is the midpoint of the adjusted corners; for example, (120,30) to (122,32)
		// gives lon 121, lat 31. The projection then picks a zoom that fits both corners.
		GeoPoint center = new GeoPoint((minPoint.getLatitude() + maxPoint.getLatitude()) / 2,
				(minPoint.getLongitude() + maxPoint.getLongitude()) / 2);
		setCenterAndZoom(center, (byte) getProjection().calculateZoomLevel(minPoint, maxPoint));
	}

	/**
	 * 移出地图初始化时建立的图层，此后车辆、轨迹和标注不再绘制
	 */
	public void quitInitOverlays() {
		List<Overlay> lays = getOverlays();
		lays.remove(mTrackLinesOverlay);
		lays.remove(mTrackPointsOverlay);
		lays.remove(mFlagsOverlay);
		lays.remove(mCarsOverlay);
	}

	/**
	 * 释放地图上的车辆、轨迹、标注、跟踪和监听器，Activity销毁后调用也无妨
	 */
	public synchronized void release() {
		deleteAllCar();
		clearAllFlag();
		mTrackingCarId = null;
		mItemDetailShowListener = null;
	}

	/**
	 * 在车辆图层上放置车辆，替换同一ID的车辆；跟踪的车辆保持在地图中心
	 * 
	 * @param marker ：车辆标记，为null时用图层的默认车辆标记
	 */
	private void placeCar(String carNum, GeoPoint point, String hint, Drawable marker, boolean hintHiding, String carId) {
		// A new Car is built each time instead of moving the old one, because an item's point,
		// title and snippet are final.
		Car car = new Car(point, carNum, hint, carId);
		car.setMarker(marker);
		car.setHintHiding(hintHiding);

		// put returns the previous car with this ID. That car must leave the overlay, or both cars
		// would be drawn.
		Car oldCar = mCars.put(carId, car);
		if (oldCar != null)
			mCarsOverlay.removeItem(oldCar);
		mCarsOverlay.addItem(car);

		// This makes every show or trim of the tracked car move the map with it.
		if (isTrackingCar(carId))
			center(point);
	}

	/**
	 * 把车辆轨迹清除到第index点
	 * 
	 * @return 保留的最后一点；轨迹不存在或已清空时为null
	 */
	private GeoPoint cutTrack(String carId, int index) {
		Track track = mTracks.get(carId);
		if (track == null)
			return null;

		// Keeps the first index+1 points and removes from the end. With 5 points, index 2 removes
		// 2 points, index -3 removes all of them, and index 10 removes none.
		while (track.mPoints.size() > Math.max(index + 1, 0))
			mTrackPointsOverlay.removeItem(track.mPoints.remove(track.mPoints.size() - 1));
		track.updateWayData();
		// When the track ends up empty, the result is null, but the empty Track stays in mTracks
		// and in the line overlay.
		return track.mPoints.isEmpty() ? null : track.mPoints.get(track.mPoints.size() - 1).getPoint();
	}

	private void placeFlag(POI flag) {
		POI oldFlag = mFlags.put(flag.getTitle(), flag);
		if (oldFlag != null)
			mFlagsOverlay.removeItem(oldFlag);
		mFlagsOverlay.addItem(flag);
		postInvalidate();
	}

	/**
	 * 地图中心移到给出的点，缩放级别不变
	 */
	private void center(GeoPoint point) {
		setCenterAndZoom(point, getZoomLevel());
	}
}
