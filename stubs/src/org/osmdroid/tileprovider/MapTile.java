// Stand-in for osmdroid's MapTile: a tile's zoom level and x/y index.
package org.osmdroid.tileprovider;

public class MapTile {
	private final int mZoomLevel;
	private final int mX;
	private final int mY;

	public MapTile(final int zoomLevel, final int tileX, final int tileY) {
		mZoomLevel = zoomLevel;
		mX = tileX;
		mY = tileY;
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}

	public int getX() {
		return mX;
	}

	public int getY() {
		return mY;
	}

	@Override
	public String toString() {
		return "/" + mZoomLevel + "/" + mX + "/" + mY;
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof MapTile))
			return false;
		final MapTile t = (MapTile) o;
		return t.mZoomLevel == mZoomLevel && t.mX == mX && t.mY == mY;
	}

	@Override
	public int hashCode() {
		return (mZoomLevel * 31 + mX) * 31 + mY;
	}
}
