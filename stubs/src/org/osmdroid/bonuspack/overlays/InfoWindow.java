// Stand-in for osmbonuspack's InfoWindow (with this app's pointFromGeoPoint/geoPointFromScreenCoords): a bubble view shown inside the MapView at a point.
package org.osmdroid.bonuspack.overlays;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public abstract class InfoWindow {
	protected View mView;
	protected boolean mIsVisible = false;
	protected MapView mMapView;

	public InfoWindow(final int layoutResId, final MapView mapView) {
		mMapView = mapView;
		mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, null);
	}

	public abstract void onOpen(ExtendedOverlayItem item);

	public abstract void onClose();

	/** Shows the bubble with its bottom centre at the item's point, moved by the offsets. */
	public void open(final ExtendedOverlayItem item, final int offsetX, final int offsetY) {
		close();
		onOpen(item);
		mMapView.addView(mView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER, offsetX,
				offsetY));
		mIsVisible = true;
	}

	public void close() {
		if (mIsVisible) {
			mIsVisible = false;
			mMapView.removeView(mView);
			onClose();
		}
	}

	public boolean isOpen() {
		return mIsVisible;
	}

	public static Point pointFromGeoPoint(final GeoPoint gp, final MapView mapView) {
		return mapView.getProjection().toMapPixels(gp, null);
	}

	public static GeoPoint geoPointFromScreenCoords(final int x, final int y, final MapView mapView) {
		return (GeoPoint) mapView.getProjection().fromPixels(x, y);
	}
}
