// Stand-in for osmdroid's MapTileRequestState: one tile request and the modules still to try.
package org.osmdroid.tileprovider;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;

public class MapTileRequestState {
	private final Queue<MapTileModuleProviderBase> mProviderQueue;
	private final MapTile mMapTile;
	private final IMapTileProviderCallback mCallback;

	public MapTileRequestState(final MapTile mapTile, final MapTileModuleProviderBase[] providers,
			final IMapTileProviderCallback callback) {
		mProviderQueue = new LinkedList<MapTileModuleProviderBase>(Arrays.asList(providers));
		mMapTile = mapTile;
		mCallback = callback;
	}

	public MapTile getMapTile() {
		return mMapTile;
	}

	public IMapTileProviderCallback getCallback() {
		return mCallback;
	}

	public MapTileModuleProviderBase getNextProvider() {
		return mProviderQueue.poll();
	}
}
