// Stand-in for osmbonuspack's MapEventsOverlay: passes single taps and long presses on the map to a MapEventsReceiver.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MapEventsOverlay extends Overlay {
	private final MapEventsReceiver mReceiver;

	public MapEventsOverlay(final Context ctx, final MapEventsReceiver receiver) {
		super(ctx);
		mReceiver = receiver;
	}

	@Override
	public void draw(final Canvas c, final MapView osmv, final boolean shadow) {
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e, final MapView mapView) {
		return mReceiver.singleTapUpHelper(mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY()));
	}

	@Override
	public boolean onLongPress(final MotionEvent e, final MapView mapView) {
		return mReceiver.longPressHelper(mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY()));
	}
}
