// Stand-in for osmdroid's RouteRecorder: collects location fixes as RecordedGeoPoints.
package org.osmdroid.contributor;

import android.location.Location;

import java.util.ArrayList;

import org.osmdroid.contributor.util.RecordedGeoPoint;

public class RouteRecorder {
	private final ArrayList<RecordedGeoPoint> mRecords = new ArrayList<RecordedGeoPoint>();

	public void add(final Location aLocation, final int aNumSatellites) {
		mRecords.add(new RecordedGeoPoint((int) Math.round(aLocation.getLatitude() * 1E6),
				(int) Math.round(aLocation.getLongitude() * 1E6), aLocation.getTime(), aNumSatellites));
	}

	public ArrayList<RecordedGeoPoint> getRecordedGeoPoints() {
		return mRecords;
	}
}
