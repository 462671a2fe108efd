// Stand-in for osmdroid's OverlayItem: a titled point with an optional marker.
package org.osmdroid.views.overlay;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;

public class OverlayItem {
	/**
	 * Only two places exist here, while osmdroid's HotspotPlace also offers others, such as
	 * TOP_CENTER and the corners.
	 */
	public enum HotspotPlace {
		CENTER, BOTTOM_CENTER
	}

	protected String mTitle;
	protected String mSnippet;
	protected final GeoPoint mGeoPoint;
	protected Drawable mMarker;
	protected HotspotPlace mHotspotPlace = HotspotPlace.BOTTOM_CENTER;

	public OverlayItem(final String aTitle, final String aSnippet, final GeoPoint aGeoPoint) {
		mTitle = aTitle;
		mSnippet = aSnippet;
		mGeoPoint = aGeoPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public GeoPoint getPoint() {
		return mGeoPoint;
	}

	public Drawable getMarker() {
		return mMarker;
	}

	public void setMarker(final Drawable marker) {
		mMarker = marker;
	}

	public HotspotPlace getMarkerHotspot() {
		return mHotspotPlace;
	}

	public void setMarkerHotspot(final HotspotPlace place) {
		mHotspotPlace = place;
	}
}
