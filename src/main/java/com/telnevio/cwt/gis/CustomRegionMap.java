/*
 * Map view that shows one custom region and, unless read-only, lets the user add region points by
 * long-pressing the map. Each constructor sets the tile mode, a default center and zoom and a card
 * cache, then builds the adjuster before the overlays, because the region container receives it.
 * Touch events go to the map first so panning still works. ACTION_DOWN schedules a delayed add,
 * and lifting, cancelling or moving past the touch slop unschedules it. A failed add is handed to
 * a handler that shows a toast.
 */
package com.telnevio.cwt.gis;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.stargis.android.gps.Adjuster;
import com.stargis.android.gps.Extent;

import java.util.List;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.MapViewMode;
import org.mapsforge.android.maps.Overlay;
import org.mapsforge.android.maps.Projection;

public class CustomRegionMap extends MapView {
	public static final int DEFAULT_ZOOM = 13;

	protected Toast mToast = null;
	
	protected Context mContext = null;
	
	protected Projection mProj = null;
	protected Adjuster mAdjuster = null;
	
	protected CustomRegionContainer mCustomRegionContainer = null;
	
	/**
	 * Screen position of the last ACTION_DOWN, converted to a map point when the long press fires;
	 * NaN until the first touch.
	 */
	private double preX = Double.NaN;
	private double preY = Double.NaN;
	protected Runnable mRegionNodeAdding = null;
	
	protected boolean mReadOnly = false;	//为true时只能地图交互或显示自定义区域，但不能编辑；为false时既能地图交互又能编辑

	protected Handler mNodeAddingExHandler = null;
	
	/**
	 * Layout constructor: the longitude, latitude and zoom attributes are read without a namespace
	 * and override the defaults when non-empty. A value that isn't a number throws
	 * NumberFormatException. This path never sets read-only, so the map stays editable.
	 */
	public CustomRegionMap(Context context, AttributeSet attrs) {
		super(context);
		
		if (context == null)
			throw new NullPointerException("Context无效");
		mContext = context;
		
		mProj = getProjection();
		if (mProj == null)
			throw new NullPointerException("Projection无效");
		
		MapViewMode mode = MapViewMode.GOOGLEMAPS_TILE_DOWNLOAD;
		double longitude = 119.3;
		double latitude = 26.03;
		int zoom = DEFAULT_ZOOM;
		
		String longitudeValue = attrs.getAttributeValue(null, "longitude");
		if (longitudeValue != null && longitudeValue.length() > 0)
			longitude = Double.parseDouble(longitudeValue);
		String latitudeValue = attrs.getAttributeValue(null, "latitude");
		if (latitudeValue != null && latitudeValue.length() > 0)
			latitude = Double.parseDouble(latitudeValue);
		String zoomValue = attrs.getAttributeValue(null, "zoom");
		if (zoomValue != null && zoomValue.length() > 0)
			zoom = Integer.parseInt(zoomValue);
		
		setMapViewMode(mode);
		setCenterAndZoom(new GeoPoint(latitude, longitude), (byte) zoom);
		setMemoryCardCachePersistence(true);
		setMemoryCardCacheSize(1000);
		
		// The adjuster must exist before initializeOverlays, which hands it to the region
		// container.
		mAdjuster = new Adjuster(mProj);
		
		initializeOverlays();
		
		setClickable(true);
		setBuiltInZoomControls(ZoomControlsShowMode.HIDE);
		
		initialRegionNodeAdding();
	}
	
	/**
	 * Read-only is stored after setup, so the flag only affects touch handling, not construction.
	 */
	public CustomRegionMap(Context context, boolean readOnly) {
		super(context);
		
		if (context == null)
			throw new NullPointerException("Context无效");
		mContext = context;
		
		mProj = getProjection();
		if (mProj == null)
			throw new NullPointerException("Projection无效");
		
		MapViewMode mode = MapViewMode.GOOGLEMAPS_TILE_DOWNLOAD;
		double longitude = 119.3;
		double latitude = 26.03;
		int zoom = DEFAULT_ZOOM;
		
		setMapViewMode(mode);
		setCenterAndZoom(new GeoPoint(latitude, longitude), (byte) zoom);
		setMemoryCardCachePersistence(true);
		setMemoryCardCacheSize(1000);
		
		mAdjuster = new Adjuster(mProj);
		
		initializeOverlays();
		
		setClickable(true);
		setBuiltInZoomControls(ZoomControlsShowMode.HIDE);
		
		initialRegionNodeAdding();
		
		mReadOnly = readOnly;
	}
	
	public CustomRegionMap(Context context) {
		this(context, false);
	}
	
	protected void initialRegionNodeAdding() {
		// Handler() binds to the looper of the thread running this method, so the toast is shown
		// on that thread.
		mNodeAddingExHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				String exMsgDes = "添加节点失败";
				if (msg != null && msg.obj != null && msg.obj instanceof Exception) {
					Exception e = (Exception) msg.obj;
					exMsgDes = String.format("添加节点失败：%s", e.getMessage());
				}
				
				prompt(exMsgDes);
			}
		};
		
		// Posted through postDelayed, so it runs on the UI thread. Any failure from fromPixels or
		// addRegionPoint is forwarded as the message object instead of being thrown.
		mRegionNodeAdding = new Runnable() {
			public void run() {
				try {
					GeoPoint regionNode = mProj.fromPixels((int) Math.round(preX), (int) Math.round(preY));
					mCustomRegionContainer.addRegionPoint(regionNode);
				} catch (Exception e) {
					Message exMsg = Message.obtain();
					exMsg.obj = e;
					mNodeAddingExHandler.sendMessage(exMsg);
				}
			}
		};	
	}
	
	protected void initializeOverlays() {
		Context initContext = this.getContext();
		List<Overlay> initMaplays = this.getOverlays();
		mCustomRegionContainer = new CustomRegionContainer(initContext, initMaplays, mAdjuster);
	}
	
	/**
	 * Takes longitude before latitude and passes them through the adjuster, unlike the inherited
	 * setter that takes a ready GeoPoint.
	 */
	public void setCenterAndZoom(double lon, double lat, int zoom) {
		GeoPoint center = mAdjuster.adjust(lon, lat);
		setCenterAndZoom(center, (byte) zoom);
	}
	
	public void setExtent(Extent extent) {
		if (extent == null)
			throw new IllegalArgumentException("范围无效");
		
		// Zoom is chosen from the extent's longitude width alone; the latitude span is not
		// considered.
		int zoomLevel = getProjection().calculateZoomLevel(extent.getLongitudeWidth());
		setCenterAndZoom(extent.getCenterLongitude(), extent.getCenterLatitude(), zoomLevel);
	}
	
	public CustomRegion getRegion() {
		return mCustomRegionContainer == null ? null : mCustomRegionContainer.getRegion();
	}
	
	public void setRegion(CustomRegion region) {
		if (mCustomRegionContainer != null)
			mCustomRegionContainer.setRegion(region);
	}
	
	public void clear(){
		if (mCustomRegionContainer != null)
			mCustomRegionContainer.clear();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The map always gets the event first and its result is returned unchanged, so adding
		// points never stops panning or zooming.
		boolean handled = super.onTouchEvent(event);
		
		if (!mReadOnly) {
			int action = event.getAction();
			
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				preX = event.getX();
				preY = event.getY();
		
	            // The add only happens if no UP, CANCEL or large MOVE arrives within the
	            // long-press timeout.
	            postDelayed(mRegionNodeAdding, ViewConfiguration.getLongPressTimeout());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(mRegionNodeAdding);
				break;
			case MotionEvent.ACTION_MOVE:
				Context context = getContext();
				ViewConfiguration configuration = ViewConfiguration.get(context);
				int moveSlop = configuration.getScaledTouchSlop();
				// Distance is measured from the DOWN position, not from the previous MOVE. With a
				// slop of, say, 16 px, a drift of 20 px on either axis cancels the pending add.
				if (Math.abs(event.getX() - preX) > moveSlop || Math.abs(event.getY() - preY) > moveSlop) {
					removeCallbacks(mRegionNodeAdding);
				}
				break;
			default:
				break;
			}
		}
		
		return handled;
	}
	
	/**
	 * Reuses one toast so repeated messages replace each other instead of queuing.
	 */
	protected void prompt(String message) {
		if (mToast != null)
			mToast.setText(message);
		else
			mToast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
		mToast.show();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Cancels any showing toast when the view leaves the window.
		super.onDetachedFromWindow();

		if (mToast != null)
			mToast.cancel();
	}
}
