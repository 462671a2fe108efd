// Stand-in for osmbonuspack's MapEventsReceiver: gets taps and long presses on the map with their GeoPoint.
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.api.IGeoPoint;

public interface MapEventsReceiver {
	boolean singleTapUpHelper(IGeoPoint p);

	boolean longPressHelper(IGeoPoint p);
}
