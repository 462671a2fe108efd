package com.eltania.tsquare.libra.ui;

import org.osmdroid.views.MapView;

/**
 * Bubble for a wiki POI; tapping it opens the article.
 */
public class WikiInfoWindow extends POIInfoWindow {

	public WikiInfoWindow(int iconId, int layoutResId, MapView mapView) {
		super(iconId, layoutResId, mapView);
	}
}
