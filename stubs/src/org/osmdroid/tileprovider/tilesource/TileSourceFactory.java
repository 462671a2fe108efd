// Stand-in for osmdroid's TileSourceFactory (the fork adds THAIOSM): the predefined tile sources.
package org.osmdroid.tileprovider.tilesource;

import org.osmdroid.tileprovider.MapTile;

public class TileSourceFactory {
	/**
	 * This stub gives the Mapnik source one fixed base url, whereas osmdroid's Mapnik source holds
	 * several mirror urls and picks one of them at random for each tile.
	 */
	public static final OnlineTileSourceBase DEFAULT_TILE_SOURCE = new XYTileSource("Mapnik", 0, 18, 256, ".png",
			"https://tile.openstreetmap.org/");
	public static final OnlineTileSourceBase THAIOSM = new XYTileSource("ThaiOSM", 0, 18, 256, ".png",
			"https://tile.openstreetmap.org/");

	private static class XYTileSource extends OnlineTileSourceBase {
		XYTileSource(final String aName, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels,
				final String aImageFilenameEnding, final String aBaseUrl) {
			super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
		}

		@Override
		public String getTileURLString(final MapTile aTile) {
			return getBaseUrl() + aTile.getZoomLevel() + "/" + aTile.getX() + "/" + aTile.getY() + mImageFilenameEnding;
		}
	}
}
