package com.eltania.tsquare.libra.ui;

import android.widget.RatingBar;

import com.eltania.tsquare.libra.R;

import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.views.MapView;

/**
 * Bubble for a Wongnai restaurant: a POI bubble with the restaurant's rating.
 */
public class WongnaiInfoWindow extends POIInfoWindow {

	public WongnaiInfoWindow(int iconId, int layoutResId, MapView mapView) {
		super(iconId, layoutResId, mapView);
	}

	@Override
	public void onOpen(ExtendedOverlayItem item) {
		super.onOpen(item);
		((RatingBar) mView.findViewById(R.id.bubble_rating))
				.setRating(mSelectedPOI.mRate);
	}
}
