// Stand-in for osmdroid's MapTileProviderArray (the fork adds clearConcurrentHashMap/isConcurrentHashMapEmpty): asks its modules in turn for each tile.
package org.osmdroid.tileprovider;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class MapTileProviderArray extends MapTileProviderBase {
	protected final List<MapTileModuleProviderBase> mTileProviderList = new ArrayList<MapTileModuleProviderBase>();
	/** Tiles asked for and not yet finished. */
	private final ConcurrentHashMap<MapTile, MapTileRequestState> mWorking = new ConcurrentHashMap<MapTile, MapTileRequestState>();

	public MapTileProviderArray(final ITileSource pTileSource, final IRegisterReceiver pRegisterReceiver) {
		super(pTileSource);
	}

	@Override
	public Drawable getMapTile(final MapTile pTile) {
		final Drawable cached = getTileFromCache(pTile);
		if (cached != null || mWorking.containsKey(pTile))
			return cached;
		final MapTileRequestState state = new MapTileRequestState(pTile,
				mTileProviderList.toArray(new MapTileModuleProviderBase[0]), this);
		final MapTileModuleProviderBase provider = nextProvider(state);
		if (provider != null) {
			mWorking.put(pTile, state);
			provider.loadMapTileAsync(state);
		}
		return null;
	}

	@Override
	public void mapTileRequestCompleted(final MapTileRequestState aState, final Drawable aDrawable) {
		mWorking.remove(aState.getMapTile());
		super.mapTileRequestCompleted(aState, aDrawable);
	}

	@Override
	public void mapTileRequestFailed(final MapTileRequestState aState) {
		final MapTileModuleProviderBase provider = nextProvider(aState);
		if (provider != null) {
			provider.loadMapTileAsync(aState);
		} else {
			mWorking.remove(aState.getMapTile());
			super.mapTileRequestFailed(aState);
		}
	}

	private MapTileModuleProviderBase nextProvider(final MapTileRequestState aState) {
		final int zoom = aState.getMapTile().getZoomLevel();
		MapTileModuleProviderBase provider;
		while ((provider = aState.getNextProvider()) != null) {
			if (zoom >= provider.getMinimumZoomLevel() && zoom <= provider.getMaximumZoomLevel()
					&& (useDataConnection() || !provider.getUsesDataConnection()))
				return provider;
		}
		return null;
	}

	public void clearConcurrentHashMap() {
		mWorking.clear();
	}

	public boolean isConcurrentHashMapEmpty() {
		return mWorking.isEmpty();
	}

	@Override
	public void setTileSource(final ITileSource aTileSource) {
		super.setTileSource(aTileSource);
		for (final MapTileModuleProviderBase provider : mTileProviderList)
			provider.setTileSource(aTileSource);
	}

	@Override
	public void detach() {
		for (final MapTileModuleProviderBase provider : mTileProviderList)
			provider.detach();
		mWorking.clear();
		clearTileCache();
	}

	@Override
	public int getMinimumZoomLevel() {
		int result = Integer.MAX_VALUE;
		for (final MapTileModuleProviderBase provider : mTileProviderList)
			result = Math.min(result, provider.getMinimumZoomLevel());
		return mTileProviderList.isEmpty() ? 0 : result;
	}

	@Override
	public int getMaximumZoomLevel() {
		int result = 0;
		for (final MapTileModuleProviderBase provider : mTileProviderList)
			result = Math.max(result, provider.getMaximumZoomLevel());
		return result;
	}
}
