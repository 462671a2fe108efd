/*
 * Builds an osmdroid tile provider array whose only module is a TSMapTileDownloader for the given
 * tile source. The two shorter constructors fill in defaults and delegate down: the one-argument
 * form uses osmdroid's default tile source, and the two-argument form wraps the Context in a
 * SimpleRegisterReceiver and a NetworkAvailabliltyCheck.
 */
package com.eltania.tsquare.libra.map;

import android.content.Context;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class TrafficTileProvider extends MapTileProviderArray implements IMapTileProviderCallback {
    public TrafficTileProvider(final Context pContext) {
        this(pContext, TileSourceFactory.DEFAULT_TILE_SOURCE);
    }

    public TrafficTileProvider(final Context pContext, final ITileSource pTileSource) {
        this(new SimpleRegisterReceiver(pContext), new NetworkAvailabliltyCheck(pContext), pTileSource);
    }

    public TrafficTileProvider(final IRegisterReceiver pRegisterReceiver, final INetworkAvailablityCheck aNetworkAvailablityCheck, final ITileSource pTileSource) {
        super(pTileSource, pRegisterReceiver);

        final TSMapTileDownloader downloaderProvider = new TSMapTileDownloader(pTileSource, aNetworkAvailablityCheck);
        // The superclass starts with an empty provider list, so without this entry the array has
        // no module to load tiles from.
        mTileProviderList.add(downloaderProvider);
    }


}
