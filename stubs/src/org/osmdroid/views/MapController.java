// Stand-in for osmdroid's MapController (the fork adds animateTo(double, double)): zoom and centre of a MapView.
package org.osmdroid.views;

import org.osmdroid.api.IGeoPoint;

public class MapController {
	private final MapView mMapView;

	public MapController(final MapView mapView) {
		mMapView = mapView;
	}

	public int setZoom(final int zoomlevel) {
		return mMapView.setZoomLevel(zoomlevel);
	}

	public boolean zoomIn() {
		final int zoom = mMapView.getZoomLevel();
		return setZoom(zoom + 1) != zoom;
	}

	public boolean zoomOut() {
		final int zoom = mMapView.getZoomLevel();
		return setZoom(zoom - 1) != zoom;
	}

	public void setCenter(final IGeoPoint point) {
		mMapView.setMapCenter(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
	}

	/**
	 * This just jumps to the point, unlike osmdroid's animateTo, which scrolls the map there in an
	 * animation.
	 */
	public void animateTo(final IGeoPoint point) {
		setCenter(point);
	}

	public void animateTo(final double latitude, final double longitude) {
		mMapView.setMapCenter(latitude, longitude);
	}
}
