// Stand-in for osmdroid's ITileSource: a named set of tiles with a zoom range and tile size.
package org.osmdroid.tileprovider.tilesource;

public interface ITileSource {
	String name();

	int getMinimumZoomLevel();

	int getMaximumZoomLevel();

	int getTileSizePixels();
}
