// Stand-in for osmdroid's TilesOverlay: draws the visible tiles its provider has and asks it for the others.
package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;

public class TilesOverlay extends Overlay {
	protected final MapTileProviderBase mTileProvider;
	private final Paint mLoadingPaint = new Paint();
	private int mOvershootTileCache = 0;
	private final Rect mTileRect = new Rect();

	public TilesOverlay(final MapTileProviderBase aTileProvider, final Context aContext) {
		super(aContext);
		mTileProvider = aTileProvider;
		mLoadingPaint.setColor(Color.rgb(216, 208, 208));
	}

	public void setLoadingBackgroundColor(final int pLoadingBackgroundColor) {
		mLoadingPaint.setColor(pLoadingBackgroundColor);
	}

	/** Extra tiles the provider's memory cache keeps beyond those on screen. */
	public void setOvershootTileCache(final int overshoot) {
		mOvershootTileCache = overshoot;
	}

	@Override
	public void draw(final Canvas c, final MapView osmv, final boolean shadow) {
		if (shadow)
			return;
		final MapView.Projection pj = osmv.getProjection();
		final Rect screen = pj.getScreenRect();
		final int size = pj.getTileSizePixels();
		final int zoom = pj.getZoomLevel();
		final int x0 = Math.floorDiv(screen.left, size);
		final int y0 = Math.floorDiv(screen.top, size);
		final int x1 = Math.floorDiv(screen.right - 1, size);
		final int y1 = Math.floorDiv(screen.bottom - 1, size);
		mTileProvider.ensureCapacity((x1 - x0 + 1) * (y1 - y0 + 1) + mOvershootTileCache);
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				// Tiles outside the world's range are skipped, so the map doesn't repeat, unlike
				// osmdroid's TilesOverlay, which wraps tile numbers around.
				if (x < 0 || y < 0 || x >= 1 << zoom || y >= 1 << zoom)
					continue;
				mTileRect.set(x * size - screen.left, y * size - screen.top, (x + 1) * size - screen.left,
						(y + 1) * size - screen.top);
				final Drawable tile = mTileProvider.getMapTile(new MapTile(zoom, x, y));
				if (tile != null) {
					tile.setBounds(mTileRect);
					tile.draw(c);
				} else if (mLoadingPaint.getColor() != Color.TRANSPARENT) {
					c.drawRect(mTileRect, mLoadingPaint);
				}
			}
		}
	}

	@Override
	public void onDetach(final MapView pMapView) {
		mTileProvider.detach();
	}
}
