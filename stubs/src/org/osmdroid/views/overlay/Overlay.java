// Stand-in for osmdroid's Overlay: something a MapView draws over its tiles and offers touches to.
package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;

public abstract class Overlay {
	protected final ResourceProxy mResourceProxy;

	public Overlay(final Context ctx) {
		this(new DefaultResourceProxyImpl(ctx));
	}

	public Overlay(final ResourceProxy pResourceProxy) {
		mResourceProxy = pResourceProxy;
	}

	/** Called twice per frame, first with shadow true. */
	public abstract void draw(Canvas c, MapView osmv, boolean shadow);

	public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
		return false;
	}

	public boolean onSingleTapUp(final MotionEvent e, final MapView mapView) {
		return false;
	}

	public boolean onLongPress(final MotionEvent e, final MapView mapView) {
		return false;
	}

	public void onDetach(final MapView mapView) {
	}
}
