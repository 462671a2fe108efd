// Stand-in for osmdroid's BitmapTileSourceBase: a tile source whose tiles are decoded images.
package org.osmdroid.tileprovider.tilesource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

public abstract class BitmapTileSourceBase implements ITileSource {
	private final String mName;
	private final int mMinimumZoomLevel;
	private final int mMaximumZoomLevel;
	private final int mTileSizePixels;
	protected final String mImageFilenameEnding;

	public BitmapTileSourceBase(final String aName, final int aZoomMinLevel, final int aZoomMaxLevel,
			final int aTileSizePixels, final String aImageFilenameEnding) {
		mName = aName;
		mMinimumZoomLevel = aZoomMinLevel;
		mMaximumZoomLevel = aZoomMaxLevel;
		mTileSizePixels = aTileSizePixels;
		mImageFilenameEnding = aImageFilenameEnding;
	}

	@Override
	public String name() {
		return mName;
	}

	@Override
	public int getMinimumZoomLevel() {
		return mMinimumZoomLevel;
	}

	@Override
	public int getMaximumZoomLevel() {
		return mMaximumZoomLevel;
	}

	@Override
	public int getTileSizePixels() {
		return mTileSizePixels;
	}

	/** The decoded tile, or null if the stream is no image. */
	public Drawable getDrawable(final InputStream aFileInputStream) throws LowMemoryException {
		try {
			final Bitmap bitmap = BitmapFactory.decodeStream(aFileInputStream);
			return bitmap == null ? null : new BitmapDrawable(bitmap);
		} catch (final OutOfMemoryError e) {
			throw new LowMemoryException(e);
		}
	}

	public static final class LowMemoryException extends Exception {
		public LowMemoryException(final Throwable pThrowable) {
			super(pThrowable);
		}
	}
}
