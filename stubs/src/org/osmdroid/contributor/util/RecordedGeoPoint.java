// Stand-in for osmdroid's RecordedGeoPoint: a GeoPoint with its fix time.
package org.osmdroid.contributor.util;

import org.osmdroid.util.GeoPoint;

public class RecordedGeoPoint extends GeoPoint {
	private final long mTimeStamp;

	public RecordedGeoPoint(final int latitudeE6, final int longitudeE6, final long aTimeStamp,
			final int aNumSatellites) {
		super(latitudeE6, longitudeE6);
		mTimeStamp = aTimeStamp;
	}

	public long getTimeStamp() {
		return mTimeStamp;
	}
}
