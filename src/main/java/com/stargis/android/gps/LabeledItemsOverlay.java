/*
 * A map overlay that draws each item's marker at its projected pixel, with a text box of its title
 * and snippet to the right. Items sit in a list guarded by its own lock. Drawing and tap tests
 * work on a copy from getItems, so items can be added or removed from other threads during a draw.
 * onTap tests the topmost item first and hands the hit to onItemTap, which subclasses override.
 */
package com.stargis.android.gps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Overlay;
import org.mapsforge.android.maps.Projection;

/**
 * 标注要素图层：在各要素的点上绘制标记，旁边显示其标题和说明；点击落在某要素的标记上时交给onItemTap。
 * 可在任意线程中增删要素
 */
public class LabeledItemsOverlay extends Overlay {
	private final Drawable mDefaultMarker;
	private final Paint mTextPaint;
	private final Paint mTextBackgroundPaint;
	private final List<LabeledItem> mItems = new ArrayList<LabeledItem>();

	/**
	 * @param context ：程序上下文，用于按屏幕密度确定默认的文字大小
	 * @param defaultMarker ：要素没有设置标记时使用的标记
	 * @param textPaint ：提示文字画笔，为null时用黑色文字
	 * @param textBackgroundPaint ：提示文字的底色画笔，为null时用白色底
	 */
	public LabeledItemsOverlay(Context context, Drawable defaultMarker, Paint textPaint, Paint textBackgroundPaint) {
		mDefaultMarker = defaultMarker;

		if (textPaint == null) {
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(Color.BLACK);
			// Text size scales with screen density; for example, 12 at density 2 gives 24 px. With
			// no context, density 1 is used.
			float density = context == null ? 1 : context.getResources().getDisplayMetrics().density;
			textPaint.setTextSize(12 * density);
		}
		mTextPaint = textPaint;

		if (textBackgroundPaint == null) {
			textBackgroundPaint = new Paint();
			textBackgroundPaint.setColor(0xE0FFFFFF);
		}
		mTextBackgroundPaint = textBackgroundPaint;
	}

	public void addItem(LabeledItem item) {
		synchronized (mItems) {
			mItems.add(item);
		}
	}

	public void removeItem(LabeledItem item) {
		synchronized (mItems) {
			mItems.remove(item);
		}
	}

	/**
	 * 图层上现有要素的副本，按加入顺序
	 */
	public List<LabeledItem> getItems() {
		synchronized (mItems) {
			return new ArrayList<LabeledItem>(mItems);
		}
	}

	/**
	 * 点击落在要素的标记上时调用
	 * 
	 * @param item ：被点击的要素
	 * @return 处理了此次点击时返回true
	 */
	protected boolean onItemTap(LabeledItem item) {
		return false;
	}

	@Override
	protected boolean onTap(GeoPoint tapPoint, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tapPixel = projection.toPixels(tapPoint, null);
		Point itemPixel = new Point();

		List<LabeledItem> items = getItems();
		// Goes in reverse order so the item drawn last, which is on top, is tested first.
		for (int i = items.size() - 1; i >= 0; i--) {
			LabeledItem item = items.get(i);
			Drawable marker = markerOf(item);
			if (item.getPoint() == null || marker == null)
				continue;

			projection.toPixels(item.getPoint(), itemPixel);
			// Marker bounds are relative to the item point, so the tap is shifted into that frame.
			// For example, a tap 6 px right of a radius-10 car falls inside -10..10.
			if (marker.getBounds().contains(tapPixel.x - itemPixel.x, tapPixel.y - itemPixel.y))
				return onItemTap(item);
		}
		return false;
	}

	@Override
	protected void drawOverlay(Canvas canvas, Projection projection) {
		Point pixel = new Point();
		for (LabeledItem item : getItems()) {
			if (item.getPoint() == null)
				continue;
			projection.toPixels(item.getPoint(), pixel);

			Drawable marker = markerOf(item);
			int textLeft = pixel.x;
			if (marker != null) {
				canvas.save();
				// The translation puts the marker's origin-centered bounds onto the item pixel.
				canvas.translate(pixel.x, pixel.y);
				marker.draw(canvas);
				canvas.restore();
				// Text starts to the right of the marker; for example, radius 9 plus the 4 px gap
				// puts it 13 px right of the point.
				textLeft += marker.getBounds().right;
			}

			if (!item.isHintHiding())
				drawHint(canvas, item, textLeft + 4, pixel.y);
		}
	}

	/**
	 * 在(left, centerY)右侧绘制要素的标题和说明，每行一段
	 */
	private void drawHint(Canvas canvas, LabeledItem item, int left, int centerY) {
		List<String> lines = new ArrayList<String>();
		// Title and snippet are split into lines, and null or empty parts are dropped. No box is
		// drawn when nothing is left.
		for (String text : new String[] { item.getTitle(), item.getSnippet() }) {
			if (text == null)
				continue;
			for (String line : text.split("\n")) {
				if (line.length() > 0)
					lines.add(line);
			}
		}
		if (lines.isEmpty())
			return;

		Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
		float lineHeight = metrics.descent - metrics.ascent;
		float width = 0;
		for (String line : lines)
			width = Math.max(width, mTextPaint.measureText(line));
		// The text block is centered on the point; for example, 2 lines of 16 px start 16 px above
		// it.
		float top = centerY - lineHeight * lines.size() / 2;

		canvas.drawRect(new Rect(left, (int) top - 2, (int) (left + width) + 4, (int) (top + lineHeight * lines.size()) + 2),
				mTextBackgroundPaint);
		for (int i = 0; i < lines.size(); i++)
			canvas.drawText(lines.get(i), left + 2, top + lineHeight * i - metrics.ascent, mTextPaint);
	}

	private Drawable markerOf(LabeledItem item) {
		return item.getMarker() != null ? item.getMarker() : mDefaultMarker;
	}
}
