package org.mapsforge.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * 代替旧版 mapsforge 地图库（0.2 版接口）的 org.mapsforge.android.maps.MapView：
 * 地图视图。记录中心点、缩放级别和图层集，按Web墨卡托投影换算坐标，拖动时平移地图，
 * 点击交给图层。本替代品不下载也不绘制地图瓦片，只在纯色底上绘制各图层。
 * 中心点和缩放级别可在任意线程中设置
 */
public class MapView extends View {
	/** 最大缩放级别 */
	static final byte MAX_ZOOM_LEVEL = 18;
	/** 底色 */
	private static final int BACKGROUND_COLOR = 0xFFEDE9E0;

	/**
	 * 内置缩放控件的显示方式
	 */
	public enum ZoomControlsShowMode {
		/** 不显示 */
		HIDE
	}

	private GeoPoint mCenter = new GeoPoint(0, 0);
	private byte mZoomLevel = 0;
	private final Projection mProjection = new Projection(this);
	private final OverlayList mOverlays = new OverlayList();

	private MapViewMode mMapViewMode = null;
	private ZoomControlsShowMode mZoomControlsShowMode = ZoomControlsShowMode.HIDE;
	private boolean mMemoryCardCachePersistence = false;
	private int mMemoryCardCacheSize = 0;

	/** 触笔按下时的坐标和时间，以及上一次移动到的坐标 */
	private float mDownX, mDownY, mLastX, mLastY;
	private long mDownTime = -1;
	/** 本次触摸是否已超出触摸容差而成为拖动 */
	private boolean mDragging = false;

	public MapView(Context context) {
		super(context);
	}

	/**
	 * 每个地图瓦片位图占用的字节数（256×256像素，每像素2字节）
	 */
	public static int getTileSizeInBytes() {
		return Projection.TILE_SIZE * Projection.TILE_SIZE * 2;
	}

	public Projection getProjection() {
		return mProjection;
	}

	/**
	 * 图层集：加入的图层随即绘制在地图上，移出的图层不再绘制
	 */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public synchronized GeoPoint getMapCenter() {
		return mCenter;
	}

	public synchronized byte getZoomLevel() {
		return mZoomLevel;
	}

	/**
	 * 设置地图中心点和缩放级别
	 * 
	 * @param point ：中心点；为null或坐标无效（NaN）时地图保持不动
	 * @param zoomLevel ：缩放级别，超出0～18时取最近的有效级别
	 */
	public void setCenterAndZoom(GeoPoint point, byte zoomLevel) {
		if (point == null || Double.isNaN(point.getLatitude()) || Double.isNaN(point.getLongitude()))
			return;
		synchronized (this) {
			mCenter = new GeoPoint(Math.max(-Projection.MAX_LATITUDE, Math.min(Projection.MAX_LATITUDE, point.getLatitude())),
					Math.max(-180, Math.min(180, point.getLongitude())));
			mZoomLevel = (byte) Math.max(0, Math.min(MAX_ZOOM_LEVEL, zoomLevel));
		}
		postInvalidate();
	}

	/**
	 * Only stores the mode, which nothing here reads; mapsforge's view uses it to choose how tiles
	 * are produced.
	 */
	public void setMapViewMode(MapViewMode mapViewMode) {
		mMapViewMode = mapViewMode;
	}

	public void setBuiltInZoomControls(ZoomControlsShowMode showMode) {
		mZoomControlsShowMode = showMode;
	}

	/**
	 * 瓦片缓存是否保留到下次启动（本替代品不缓存瓦片，只记下设置）
	 */
	public void setMemoryCardCachePersistence(boolean persistence) {
		mMemoryCardCachePersistence = persistence;
	}

	/**
	 * 瓦片缓存的瓦片个数（本替代品不缓存瓦片，只记下设置）
	 */
	public void setMemoryCardCacheSize(int size) {
		mMemoryCardCacheSize = size;
	}

	/**
	 * 拖动平移地图；触笔按下又在长按时限内、触摸容差内抬起即为点击，点击处的经纬度从最上层起交给各图层
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mDownTime = event.getEventTime();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int moveSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(x - mDownX) > moveSlop || Math.abs(y - mDownY) > moveSlop)
				mDragging = true;
			if (mDragging) {
				GeoPoint center = mProjection.fromPixels(Math.round(getWidth() / 2f + mLastX - x),
						Math.round(getHeight() / 2f + mLastY - y));
				setCenterAndZoom(center, getZoomLevel());
				mLastX = x;
				mLastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!mDragging && mDownTime >= 0
					&& event.getEventTime() - mDownTime < ViewConfiguration.getLongPressTimeout()) {
				GeoPoint tapPoint = mProjection.fromPixels(Math.round(x), Math.round(y));
				Overlay[] lays = mOverlays.toArray(new Overlay[0]);
				for (int i = lays.length - 1; i >= 0; i--) {
					if (lays[i].onTap(tapPoint, this))
						break;
				}
			}
			mDownTime = -1;
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * 地图视图总是占满父视图给出的空间
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND_COLOR);
		for (Overlay lay : mOverlays.toArray(new Overlay[0]))
			lay.drawOverlay(canvas, mProjection);
	}

	/**
	 * 线程安全的图层集，加入或移出图层时登记或清除图层所在的地图视图并重绘
	 */
	private class OverlayList extends AbstractList<Overlay> {
		private final ArrayList<Overlay> mLays = new ArrayList<Overlay>();

		@Override
		public synchronized Overlay get(int index) {
			return mLays.get(index);
		}

		@Override
		public synchronized int size() {
			return mLays.size();
		}

		@Override
		public synchronized void add(int index, Overlay lay) {
			if (lay == null)
				throw new NullPointerException("图层无效");
			mLays.add(index, lay);
			lay.mMapView = MapView.this;
			postInvalidate();
		}

		@Override
		public synchronized Overlay remove(int index) {
			Overlay lay = mLays.remove(index);
			lay.mMapView = null;
			postInvalidate();
			return lay;
		}

		@Override
		public synchronized <T> T[] toArray(T[] a) {
			return mLays.toArray(a);
		}
	}
}
