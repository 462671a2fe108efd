// Stand-in for osmdroid's MapTileModuleProviderBase: a queue of tile requests worked off by its own threads.
package org.osmdroid.tileprovider.modules;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public abstract class MapTileModuleProviderBase {
	private final int mThreadPoolSize;
	private final int mPendingQueueSize;
	private final LinkedHashMap<MapTile, MapTileRequestState> mPending = new LinkedHashMap<MapTile, MapTileRequestState>();
	private ExecutorService mExecutor;

	public MapTileModuleProviderBase(final int pThreadPoolSize, final int pPendingQueueSize) {
		mThreadPoolSize = pThreadPoolSize;
		mPendingQueueSize = pPendingQueueSize;
	}

	public abstract boolean getUsesDataConnection();

	protected abstract String getName();

	protected abstract String getThreadGroupName();

	protected abstract Runnable getTileLoader();

	public abstract int getMinimumZoomLevel();

	public abstract int getMaximumZoomLevel();

	public abstract void setTileSource(ITileSource pTileSource);

	public void loadMapTileAsync(final MapTileRequestState pState) {
		MapTileRequestState dropped = null;
		synchronized (mPending) {
			mPending.put(pState.getMapTile(), pState);
			if (mPending.size() > mPendingQueueSize) {
				final Iterator<MapTileRequestState> it = mPending.values().iterator();
				dropped = it.next();
				it.remove();
			}
			// The pool is made on first use and made again after detach, whereas the library
			// builds it once in its constructor.
			if (mExecutor == null) {
				mExecutor = Executors.newFixedThreadPool(mThreadPoolSize, new ThreadFactory() {
					@Override
					public Thread newThread(final Runnable r) {
						final Thread t = new Thread(r, getThreadGroupName());
						t.setDaemon(true);
						return t;
					}
				});
			}
			mExecutor.execute(getTileLoader());
		}
		if (dropped != null)
			dropped.getCallback().mapTileRequestFailed(dropped);
	}

	public void detach() {
		synchronized (mPending) {
			mPending.clear();
			if (mExecutor != null)
				mExecutor.shutdownNow();
			mExecutor = null;
		}
	}

	private ArrayList<MapTileRequestState> takePending(final boolean all) {
		final ArrayList<MapTileRequestState> result = new ArrayList<MapTileRequestState>();
		synchronized (mPending) {
			final Iterator<MapTileRequestState> it = mPending.values().iterator();
			while (it.hasNext() && (all || result.isEmpty())) {
				result.add(it.next());
				it.remove();
			}
		}
		return result;
	}

	public abstract class TileLoader implements Runnable {
		protected abstract Drawable loadTile(MapTileRequestState pState) throws CantContinueException;

		@Override
		public void run() {
			ArrayList<MapTileRequestState> next;
			// Takes the oldest pending request first, whereas the library's loader takes the most
			// recently added one, so there the tiles asked for last load first.
			while (!(next = takePending(false)).isEmpty()) {
				final MapTileRequestState state = next.get(0);
				Drawable result = null;
				try {
					result = loadTile(state);
				} catch (final CantContinueException e) {
					Log.i(getName(), "Tile loader can't continue: " + state.getMapTile() + " " + e);
					for (final MapTileRequestState dropped : takePending(true))
						dropped.getCallback().mapTileRequestFailed(dropped);
				} catch (final Throwable e) {
					Log.e(getName(), "Error downloading tile: " + state.getMapTile(), e);
				}
				if (result == null)
					state.getCallback().mapTileRequestFailed(state);
				else
					state.getCallback().mapTileRequestCompleted(state, result);
			}
		}
	}

	public static class CantContinueException extends Exception {
		public CantContinueException(final Throwable aThrowable) {
			super(aThrowable);
		}
	}
}
