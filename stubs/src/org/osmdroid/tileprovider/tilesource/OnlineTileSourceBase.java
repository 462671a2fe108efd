// Stand-in for osmdroid's OnlineTileSourceBase: a bitmap tile source downloaded from a base url.
package org.osmdroid.tileprovider.tilesource;

import org.osmdroid.tileprovider.MapTile;

public abstract class OnlineTileSourceBase extends BitmapTileSourceBase {
	private final String mBaseUrl;

	public OnlineTileSourceBase(final String aName, final int aZoomMinLevel, final int aZoomMaxLevel,
			final int aTileSizePixels, final String aImageFilenameEnding, final String aBaseUrl) {
		super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding);
		mBaseUrl = aBaseUrl;
	}

	public abstract String getTileURLString(MapTile aTile);

	protected String getBaseUrl() {
		return mBaseUrl;
	}
}
