// Stand-in for the mapsforge adapter's MapsforgeOSMTileSource: names the offline map file and the render theme.
package org.mapsforge.android.maps;

import org.osmdroid.tileprovider.tilesource.ITileSource;

public class MapsforgeOSMTileSource implements ITileSource {
	private final String mName;
	private volatile String mRenderTheme;
	private volatile String mMapFile;

	public MapsforgeOSMTileSource(final String name, final String renderTheme) {
		mName = name;
		mRenderTheme = renderTheme;
	}

	public void setMapFile(final String mapFile) {
		mMapFile = mapFile;
	}

	public String getMapFile() {
		return mMapFile;
	}

	/**
	 * textScale is dropped here; the real source passes it on to size label text.
	 */
	public void changeRenderTheme(final String renderTheme, final float textScale) {
		mRenderTheme = renderTheme;
	}

	public String getRenderTheme() {
		return mRenderTheme;
	}

	@Override
	public String name() {
		return mName;
	}

	@Override
	public int getMinimumZoomLevel() {
		return 0;
	}

	@Override
	public int getMaximumZoomLevel() {
		return 20;
	}

	@Override
	public int getTileSizePixels() {
		return 256;
	}
}
