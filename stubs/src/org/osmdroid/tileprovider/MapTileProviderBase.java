// Stand-in for osmdroid's MapTileProviderBase: tile source, memory cache and the completion handler.
package org.osmdroid.tileprovider;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.util.LinkedHashMap;
import java.util.Map;

import org.osmdroid.tileprovider.tilesource.ITileSource;

public abstract class MapTileProviderBase implements IMapTileProviderCallback {
	public static final int MAPTILE_SUCCESS_ID = 0;
	public static final int MAPTILE_FAIL_ID = 1;

	protected ITileSource mTileSource;
	protected Handler mTileRequestCompleteHandler;
	private boolean mUseDataConnection = true;
	private int mCacheCapacity = 9;
	private final LinkedHashMap<MapTile, Drawable> mCache = new LinkedHashMap<MapTile, Drawable>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(final Map.Entry<MapTile, Drawable> eldest) {
			return size() > mCacheCapacity;
		}
	};

	public MapTileProviderBase(final ITileSource pTileSource) {
		mTileSource = pTileSource;
	}

	/** The cached tile, or null after asking for it. */
	public abstract Drawable getMapTile(MapTile pTile);

	public abstract void detach();

	public abstract int getMinimumZoomLevel();

	public abstract int getMaximumZoomLevel();

	public ITileSource getTileSource() {
		return mTileSource;
	}

	public void setTileSource(final ITileSource pTileSource) {
		mTileSource = pTileSource;
		clearTileCache();
	}

	public void setTileRequestCompleteHandler(final Handler handler) {
		mTileRequestCompleteHandler = handler;
	}

	public void setUseDataConnection(final boolean pMode) {
		mUseDataConnection = pMode;
	}

	@Override
	public boolean useDataConnection() {
		return mUseDataConnection;
	}

	public void clearTileCache() {
		synchronized (mCache) {
			mCache.clear();
		}
	}

	public void ensureCapacity(final int pCapacity) {
		synchronized (mCache) {
			mCacheCapacity = Math.max(mCacheCapacity, pCapacity);
		}
	}

	protected Drawable getTileFromCache(final MapTile pTile) {
		synchronized (mCache) {
			return mCache.get(pTile);
		}
	}

	@Override
	public void mapTileRequestCompleted(final MapTileRequestState pState, final Drawable pDrawable) {
		synchronized (mCache) {
			mCache.put(pState.getMapTile(), pDrawable);
		}
		if (mTileRequestCompleteHandler != null)
			mTileRequestCompleteHandler.sendEmptyMessage(MAPTILE_SUCCESS_ID);
	}

	@Override
	public void mapTileRequestFailed(final MapTileRequestState pState) {
		if (mTileRequestCompleteHandler != null)
			mTileRequestCompleteHandler.sendEmptyMessage(MAPTILE_FAIL_ID);
	}
}
