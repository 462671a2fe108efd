package com.eltania.tsquare.libra.ui;

import org.osmdroid.views.MapView;

/**
 * Bubble for a dealer office; tapping it opens the dealer's website.
 */
public class LibraInfoWindow extends POIInfoWindow {

	public LibraInfoWindow(int layoutResId, MapView mapView) {
		super(0, layoutResId, mapView);
	}
}
