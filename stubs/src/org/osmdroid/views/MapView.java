// Stand-in for osmdroid's MapView (the fork this app was written against): a Web-Mercator map ViewGroup drawing its tiles, then each overlay in order.
package org.osmdroid.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;

public class MapView extends ViewGroup {
	private static final double MAX_LATITUDE = 85.05112878;

	private final int mTileSizePixels;
	private final MapTileProviderBase mTileProvider;
	private final TilesOverlay mMapOverlay;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController;
	private final Projection mProjection = new Projection();
	private final GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;
	private int mZoomLevel;
	private double mCenterLatitude;
	private double mCenterLongitude;
	private BoundingBoxE6 mScrollableAreaLimit;

	public MapView(final Context context, final int tileSizePixels, final ResourceProxy resourceProxy,
			final MapTileProviderBase tileProvider, final Handler tileRequestCompleteHandler, final AttributeSet attrs) {
		super(context, attrs);
		mTileSizePixels = tileSizePixels;
		mTileProvider = tileProvider;
		mTileProvider.setTileRequestCompleteHandler(tileRequestCompleteHandler != null ? tileRequestCompleteHandler
				: new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(final Message msg) {
						if (msg.what == MapTileProviderBase.MAPTILE_SUCCESS_ID)
							invalidate();
					}
				});
		mMapOverlay = new TilesOverlay(mTileProvider, context);
		mController = new MapController(this);
		mGestureDetector = new GestureDetector(context, new MapGestureListener());
		setWillNotDraw(false);
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public MapTileProviderBase getTileProvider() {
		return mTileProvider;
	}

	public void setTileSource(final ITileSource aTileSource) {
		mTileProvider.setTileSource(aTileSource);
		setZoomLevel(mZoomLevel);
	}

	public void setBuiltInZoomControls(final boolean on) {
		// this stand-in has no zoom buttons of its own
	}

	public void setMultiTouchControls(final boolean on) {
		mScaleDetector = !on ? null : new ScaleGestureDetector(getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					private float mScale;

					@Override
					public boolean onScaleBegin(final ScaleGestureDetector detector) {
						mScale = 1f;
						return true;
					}

					@Override
					public boolean onScale(final ScaleGestureDetector detector) {
						mScale *= detector.getScaleFactor();
						return true;
					}

					@Override
					public void onScaleEnd(final ScaleGestureDetector detector) {
						setZoomLevel(mZoomLevel + Math.round((float) (Math.log(mScale) / Math.log(2))));
					}
				});
	}

	public void setScrollableAreaLimit(final BoundingBoxE6 boundingBox) {
		mScrollableAreaLimit = boundingBox;
		setMapCenter(mCenterLatitude, mCenterLongitude);
	}

	public void onDetach() {
		for (final Overlay overlay : mOverlays)
			overlay.onDetach(this);
		mTileProvider.detach();
	}

	/**
	 * This is package-private here, while osmdroid's MapView.getZoomLevel() is public.
	 */
	int getZoomLevel() {
		return mZoomLevel;
	}

	int setZoomLevel(final int zoomLevel) {
		mZoomLevel = Math.max(mTileProvider.getMinimumZoomLevel(),
				Math.min(zoomLevel, mTileProvider.getMaximumZoomLevel()));
		requestLayout();
		invalidate();
		return mZoomLevel;
	}

	void setMapCenter(double latitude, double longitude) {
		if (mScrollableAreaLimit != null) {
			latitude = Math.max(mScrollableAreaLimit.getLatSouthE6() / 1E6,
					Math.min(latitude, mScrollableAreaLimit.getLatNorthE6() / 1E6));
			longitude = Math.max(mScrollableAreaLimit.getLonWestE6() / 1E6,
					Math.min(longitude, mScrollableAreaLimit.getLonEastE6() / 1E6));
		}
		mCenterLatitude = latitude;
		mCenterLongitude = longitude;
		requestLayout();
		invalidate();
	}

	// Web-Mercator world pixels at the current zoom level
	private double worldSize() {
		return (double) mTileSizePixels * (1 << mZoomLevel);
	}

	private double longitudeToX(final double longitude) {
		return (longitude + 180) / 360 * worldSize();
	}

	private double latitudeToY(final double latitude) {
		final double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(latitude, MAX_LATITUDE))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	private double xToLongitude(final double x) {
		return x / worldSize() * 360 - 180;
	}

	private double yToLatitude(final double y) {
		return 90 - 360 * Math.atan(Math.exp((y / worldSize() - 0.5) * 2 * Math.PI)) / Math.PI;
	}

	@Override
	protected void onDraw(final Canvas c) {
		mMapOverlay.draw(c, this, false);
		for (final Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(c, this, true);
			overlay.draw(c, this, false);
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		final Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE || !(child.getLayoutParams() instanceof LayoutParams))
				continue;
			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			mProjection.toMapPixels(lp.geoPoint, p);
			final int w = child.getMeasuredWidth();
			final int h = child.getMeasuredHeight();
			final int left = p.x + lp.offsetX - w / 2;
			final int top = p.y + lp.offsetY - h;
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		for (final Overlay overlay : reversedOverlays())
			if (overlay.onTouchEvent(event, this))
				return true;
		if (mScaleDetector != null)
			mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	private List<Overlay> reversedOverlays() {
		final ArrayList<Overlay> result = new ArrayList<Overlay>(mOverlays);
		java.util.Collections.reverse(result);
		return result;
	}

	private class MapGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(final MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(final MotionEvent e) {
			for (final Overlay overlay : reversedOverlays())
				if (overlay.onSingleTapUp(e, MapView.this))
					return true;
			return false;
		}

		@Override
		public void onLongPress(final MotionEvent e) {
			for (final Overlay overlay : reversedOverlays())
				if (overlay.onLongPress(e, MapView.this))
					return;
		}

		@Override
		public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
			setMapCenter(yToLatitude(latitudeToY(mCenterLatitude) + distanceY),
					xToLongitude(longitudeToX(mCenterLongitude) + distanceX));
			return true;
		}
	}

	/** Pixels relative to this view's top left corner. */
	public class Projection {
		public Point toMapPixels(final IGeoPoint in, final Point reuse) {
			final Point out = reuse != null ? reuse : new Point();
			out.x = (int) Math.round(longitudeToX(in.getLongitudeE6() / 1E6) - longitudeToX(mCenterLongitude)
					+ getWidth() / 2.0);
			out.y = (int) Math.round(latitudeToY(in.getLatitudeE6() / 1E6) - latitudeToY(mCenterLatitude)
					+ getHeight() / 2.0);
			return out;
		}

		public IGeoPoint fromPixels(final int x, final int y) {
			return new GeoPoint(yToLatitude(latitudeToY(mCenterLatitude) + y - getHeight() / 2.0),
					xToLongitude(longitudeToX(mCenterLongitude) + x - getWidth() / 2.0));
		}

		public int getZoomLevel() {
			return mZoomLevel;
		}

		public int getTileSizePixels() {
			return mTileSizePixels;
		}

		/** The visible area in world pixels. */
		public Rect getScreenRect() {
			final int left = (int) Math.round(longitudeToX(mCenterLongitude) - getWidth() / 2.0);
			final int top = (int) Math.round(latitudeToY(mCenterLatitude) - getHeight() / 2.0);
			return new Rect(left, top, left + getWidth(), top + getHeight());
		}
	}

	/** Places a child with its bottom centre at a GeoPoint. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 8;

		public IGeoPoint geoPoint;
		public int offsetX;
		public int offsetY;

		/**
		 * The alignment argument is ignored, so every child is placed bottom-centred, unlike
		 * osmdroid, which places the child according to that alignment.
		 */
		public LayoutParams(final int width, final int height, final IGeoPoint geoPoint, final int alignment,
				final int offsetX, final int offsetY) {
			super(width, height);
			this.geoPoint = geoPoint;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
		}
	}
}
