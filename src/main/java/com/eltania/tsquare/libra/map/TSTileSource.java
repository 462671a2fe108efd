package com.eltania.tsquare.libra.map;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * The traffic tile source. Every tile has the same url: TSMapTileDownloader posts x, y and z to it.
 */
public class TSTileSource extends OnlineTileSourceBase {

	public TSTileSource(final String aName, final String aResourceId, final int aZoomMinLevel,
			final int aZoomMaxLevel, final int aTileSizePixels, final String aImageFilenameEnding,
			final String aBaseUrl) {
		super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
	}

	@Override
	public String getTileURLString(final MapTile aTile) {
		return getBaseUrl();
	}
}
