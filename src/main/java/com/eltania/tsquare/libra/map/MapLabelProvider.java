package com.eltania.tsquare.libra.map;

import android.content.Context;

import org.mapsforge.android.maps.MapsforgeOSMDroidTileProvider;
import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

/**
 * Tile provider of the label layer, built like TSMapView's base map provider. Map gives it the
 * label tile source through setTileSource.
 */
public class MapLabelProvider extends MapTileProviderArray implements IMapTileProviderCallback {

	public MapLabelProvider(final Context pContext) {
		super(TileSourceFactory.THAIOSM, new SimpleRegisterReceiver(pContext));

		final MapsforgeOSMDroidTileProvider mapsforgeProvider = new MapsforgeOSMDroidTileProvider(
				TileSourceFactory.THAIOSM, null);
		mTileProviderList.add(mapsforgeProvider);
	}
}
