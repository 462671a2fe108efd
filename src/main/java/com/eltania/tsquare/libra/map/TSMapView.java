/*
 * Provides a MapView whose tiles come from a provider array that combines the THAIOSM tile source
 * with a Mapsforge tile module.
 */
package com.eltania.tsquare.libra.map;

import android.content.Context;
import android.util.AttributeSet;

import org.mapsforge.android.maps.MapsforgeOSMDroidTileProvider;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.views.MapView;

public class TSMapView extends MapView {

	// ===========================================================
	// Constructors
	// ===========================================================

	public TSMapView(final Context context, final AttributeSet attrs) {
		// Tiles are 256 pixels per side, and no Handler is passed to the map view.
		super(context, 256, new DefaultResourceProxyImpl(context),
				mapTileProvider(context), null, attrs);
	}

	private static MapTileProviderBase mapTileProvider(Context context) {
		return new CycleMapTileProvider(context);
	}

	// ===========================================================
	// Inner class
	// ===========================================================

	private static class CycleMapTileProvider extends MapTileProviderArray
			implements IMapTileProviderCallback {

		public CycleMapTileProvider(Context context) {
			// Uses THAIOSM as the tile source and registers receivers through a
			// SimpleRegisterReceiver on the given context.
			this(context, TileSourceFactory.THAIOSM,
					new SimpleRegisterReceiver(context));
		}

		private CycleMapTileProvider(Context context,
				ITileSource pTileSource, IRegisterReceiver pRegisterReceiver) {
			super(pTileSource, pRegisterReceiver);

			MapsforgeOSMDroidTileProvider mapsforgeProvider = new MapsforgeOSMDroidTileProvider(
					pTileSource, null);
			// The Mapsforge module is the only entry this constructor adds to the provider list,
			// and it uses the same tile source.
			mTileProviderList.add(mapsforgeProvider);
		}

	}

}
