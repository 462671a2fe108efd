/*
 * Draws a taxi icon at a GeoPoint on an osmdroid map. setLocation stores the point. Each
 * non-shadow draw projects the point to map pixels and offsets the bitmap by a density-scaled
 * hotspot, so that spot of the icon sits on the location. A follow flag is kept and reported
 * through its own methods, and draw does not read it.
 */
package com.eltania.tsquare.libra.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class TaxiLocationOverlay extends Overlay {

	/** Current location to draw */
	protected GeoPoint mLocation;
	/** Paint settings */
	protected final Paint mPaint = new Paint();
	/** Taxi icon to draw */
	protected final Bitmap TAXI_ICON;
	/** Icon hotspot */
	protected final Point TAXI_HOTSPOT = new Point(24, 48);

	/**
	 * Reused for every projection so that draw allocates no Point.
	 */
	private final Point screenCoords = new Point();

	/**
	 * Set and cleared by enableFollowLocation and disableFollowLocation, and reported by
	 * getFollowStatus.
	 */
	boolean mFollow = false;

	// ===========================================================
	// Constructors
	// ===========================================================

	public TaxiLocationOverlay(final Context ctx,
			final ResourceProxy pResourceProxy) {
		super(pResourceProxy);
		// Replaces the default hotspot with (16, 44) scaled by screen density, so a density of 2.0
		// gives x 32 and y 88.
		this.TAXI_ICON = mResourceProxy.getBitmap(ResourceProxy.bitmap.taxi);
		// set hotspot
		TAXI_HOTSPOT.y = (int) (1.0f * 44 * ctx.getResources()
				.getDisplayMetrics().density);
		TAXI_HOTSPOT.x = (int) (1.0f * 16 * ctx.getResources()
				.getDisplayMetrics().density);
	}

	public TaxiLocationOverlay(final Context ctx) {
		this(ctx, new DefaultResourceProxyImpl(ctx));
		// set hotspot
		TAXI_HOTSPOT.y = (int) (1.0f * 44 * ctx.getResources()
				.getDisplayMetrics().density);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================
	public void setLocation(final GeoPoint mp) {
		this.mLocation = mp;
	}

	public GeoPoint getMyLocation() {
		return mLocation;
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void draw(final Canvas c, final MapView osmv, final boolean shadow) {
		// Drawing happens only in the non-shadow pass and only once a location has been set.
		if (shadow)
			return;
		if (mLocation == null)
			return;

		final MapView.Projection pj = osmv.getProjection();
		// Converts the location to map pixels, and subtracting the hotspot then places the icon's
		// anchor point on the location.
		pj.toMapPixels(mLocation, screenCoords);

		// Draw the bitmap icon
		c.drawBitmap(TAXI_ICON,
				screenCoords.x - TAXI_HOTSPOT.x,
				screenCoords.y - TAXI_HOTSPOT.y, mPaint);
	}
	
	public void enableFollowLocation(){
		mFollow = true;
	}
	
	public void disableFollowLocation(){
		mFollow = false;
	}
	
	public boolean getFollowStatus(){
		return mFollow;
	}
}
