// Stand-in for osmbonuspack's ExtendedOverlayItem: an OverlayItem with description, sub-description, image, related object and a bubble.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

public class ExtendedOverlayItem extends OverlayItem {
	private String mSubDescription;
	private Drawable mImage;
	private Object mRelatedObject;

	public ExtendedOverlayItem(final String aTitle, final String aDescription, final GeoPoint aGeoPoint,
			final Context context) {
		super(aTitle, aDescription, aGeoPoint);
	}

	public void setTitle(final String aTitle) {
		mTitle = aTitle;
	}

	public void setDescription(final String aDescription) {
		mSnippet = aDescription;
	}

	public String getDescription() {
		return mSnippet;
	}

	/**
	 * This and getImage always give null, since this stub lacks the library's setSubDescription
	 * and setImage.
	 */
	public String getSubDescription() {
		return mSubDescription;
	}

	public Drawable getImage() {
		return mImage;
	}

	public void setRelatedObject(final Object o) {
		mRelatedObject = o;
	}

	public Object getRelatedObject() {
		return mRelatedObject;
	}

	/** Opens the bubble just above the marker. */
	public void showBubble(final InfoWindow bubble, final MapView mapView) {
		int offsetY = 0;
		if (mMarker != null && mMarker.getIntrinsicHeight() > 0)
			offsetY = mHotspotPlace == HotspotPlace.CENTER ? -mMarker.getIntrinsicHeight() / 2
					: -mMarker.getIntrinsicHeight();
		bubble.open(this, 0, offsetY);
	}
}
