// Stand-in for the mapsforge adapter's MapsforgeOSMDroidTileProvider: instead of rendering the map file, plain tiles (light for day themes, dark for night ones; label themes only a faint grid).
package org.mapsforge.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class MapsforgeOSMDroidTileProvider extends MapTileModuleProviderBase {
	private volatile MapsforgeOSMTileSource mTileSource;

	public MapsforgeOSMDroidTileProvider(final ITileSource pTileSource, final IRegisterReceiver pRegisterReceiver) {
		super(2, 40);
		setTileSource(pTileSource);
	}

	@Override
	public boolean getUsesDataConnection() {
		return false;
	}

	@Override
	protected String getName() {
		return "Mapsforge Tile Provider";
	}

	@Override
	protected String getThreadGroupName() {
		return "mapsforge";
	}

	@Override
	protected Runnable getTileLoader() {
		return new TileLoader() {
			@Override
			protected Drawable loadTile(final MapTileRequestState pState) {
				// pState is never read, so every tile at any position and zoom gets the same
				// picture, where the real provider renders the requested tile from the map file.
				final MapsforgeOSMTileSource source = mTileSource;
				if (source == null || source.getMapFile() == null || !new File(source.getMapFile()).isFile())
					return null;
				final String theme = source.getRenderTheme();
				final boolean night = theme != null && theme.contains("night");
				final int size = source.getTileSizePixels();
				final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				if (theme != null && theme.contains("label")) {
					final Paint paint = new Paint();
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(night ? Color.rgb(90, 90, 100) : Color.rgb(200, 200, 200));
					new Canvas(bitmap).drawRect(0, 0, size - 1, size - 1, paint);
				} else {
					bitmap.eraseColor(night ? Color.rgb(40, 44, 52) : Color.rgb(242, 239, 233));
				}
				return new BitmapDrawable(bitmap);
			}
		};
	}

	@Override
	public int getMinimumZoomLevel() {
		return mTileSource != null ? mTileSource.getMinimumZoomLevel() : 0;
	}

	@Override
	public int getMaximumZoomLevel() {
		return mTileSource != null ? mTileSource.getMaximumZoomLevel() : 20;
	}

	@Override
	public void setTileSource(final ITileSource pTileSource) {
		mTileSource = pTileSource instanceof MapsforgeOSMTileSource ? (MapsforgeOSMTileSource) pTileSource : null;
	}
}
