/*
 * An overlay that joins each way's nodes into a Path and draws it with the way's own paints or the
 * overlay defaults. The way list has its own lock and is copied to an array before drawing, so add
 * and remove can run on other threads.
 */
package com.stargis.android.gps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.Overlay;
import org.mapsforge.android.maps.Projection;

/**
 * 路径图层：绘制一组可见路径，可在任意线程中增删路径
 */
public class VisibilityWaysOverlay extends Overlay {
	private final Paint mDefaultFillPaint;
	private final Paint mDefaultOutlinePaint;
	private final List<VisibilityWay> mWays = new ArrayList<VisibilityWay>();

	/**
	 * @param defaultFillPaint ：路径没有设置画笔时的填充画笔，为null时不填充
	 * @param defaultOutlinePaint ：路径没有设置画笔时的轮廓画笔，为null时不画轮廓
	 */
	public VisibilityWaysOverlay(Paint defaultFillPaint, Paint defaultOutlinePaint) {
		mDefaultFillPaint = defaultFillPaint;
		mDefaultOutlinePaint = defaultOutlinePaint;
	}

	public void addWay(VisibilityWay way) {
		synchronized (mWays) {
			mWays.add(way);
		}
	}

	public void removeWay(VisibilityWay way) {
		synchronized (mWays) {
			mWays.remove(way);
		}
	}

	@Override
	protected void drawOverlay(Canvas canvas, Projection projection) {
		VisibilityWay[] ways;
		synchronized (mWays) {
			ways = mWays.toArray(new VisibilityWay[0]);
		}

		Point pixel = new Point();
		for (VisibilityWay way : ways) {
			GeoPoint[] nodes = way.getWayData();
			if (nodes == null)
				continue;

			Path path = new Path();
			boolean starting = true;
			for (GeoPoint node : nodes) {
				// A null node is skipped, and the path continues from the previous valid node.
				if (node == null)
					continue;
				projection.toPixels(node, pixel);
				if (starting)
					path.moveTo(pixel.x, pixel.y);
				else
					path.lineTo(pixel.x, pixel.y);
				// Only the first non-null node starts the path; each later node draws a line to
				// it.
				starting = false;
			}

			Paint fillPaint = way.getFillPaint() != null ? way.getFillPaint() : mDefaultFillPaint;
			Paint outlinePaint = way.getOutlinePaint() != null ? way.getOutlinePaint() : mDefaultOutlinePaint;
			// Fill is drawn first so the outline stays on top. The track overlay has no default
			// fill, so tracks are only stroked.
			if (fillPaint != null)
				canvas.drawPath(path, fillPaint);
			if (outlinePaint != null)
				canvas.drawPath(path, outlinePaint);
		}
	}
}
