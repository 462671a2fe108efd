// Stand-in for osmdroid's ItemizedIconOverlay: draws each item's marker at its point and finds the tapped one.
package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;

public class ItemizedIconOverlay<Item extends OverlayItem> extends Overlay {
	protected final List<Item> mItemList;
	protected final Drawable mDefaultMarker;
	private final Point mPoint = new Point();

	public ItemizedIconOverlay(final Context pContext, final List<Item> pList, final ResourceProxy pResourceProxy) {
		super(pResourceProxy);
		mItemList = pList;
		mDefaultMarker = new BitmapDrawable(pContext.getResources(),
				pResourceProxy.getBitmap(ResourceProxy.bitmap.marker_default));
	}

	public boolean addItem(final Item item) {
		return mItemList.add(item);
	}

	public boolean removeItem(final Item item) {
		return mItemList.remove(item);
	}

	public void removeAllItems() {
		mItemList.clear();
	}

	/** A tap on a marker; true when handled. */
	protected boolean onItemSingleTapUp(final int index, final Item item, final MapView mapView) {
		return false;
	}

	protected Drawable getMarker(final Item item) {
		return item.getMarker() != null ? item.getMarker() : mDefaultMarker;
	}

	/** The marker's rectangle on the view, placed by its hotspot. */
	protected Rect getMarkerRect(final Item item, final MapView mapView) {
		final Drawable marker = getMarker(item);
		final int w = marker.getIntrinsicWidth() > 0 ? marker.getIntrinsicWidth() : 32;
		final int h = marker.getIntrinsicHeight() > 0 ? marker.getIntrinsicHeight() : 32;
		mapView.getProjection().toMapPixels(item.getPoint(), mPoint);
		final int top = item.getMarkerHotspot() == OverlayItem.HotspotPlace.CENTER ? mPoint.y - h / 2 : mPoint.y - h;
		return new Rect(mPoint.x - w / 2, top, mPoint.x - w / 2 + w, top + h);
	}

	@Override
	public void draw(final Canvas c, final MapView osmv, final boolean shadow) {
		if (shadow)
			return;
		for (final Item item : mItemList) {
			final Drawable marker = getMarker(item);
			marker.setBounds(getMarkerRect(item, osmv));
			marker.draw(c);
		}
	}

	/**
	 * No onLongPress override here, so long presses on markers go unreported, unlike osmdroid's
	 * ItemizedIconOverlay, which passes them on for the pressed item.
	 */
	@Override
	public boolean onSingleTapUp(final MotionEvent e, final MapView mapView) {
		for (int i = mItemList.size() - 1; i >= 0; i--) {
			final Item item = mItemList.get(i);
			if (getMarkerRect(item, mapView).contains((int) e.getX(), (int) e.getY()))
				return onItemSingleTapUp(i, item, mapView);
		}
		return false;
	}
}
