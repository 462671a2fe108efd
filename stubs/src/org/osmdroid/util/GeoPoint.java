// Stand-in for osmdroid's GeoPoint: latitude and longitude in millionths of a degree.
package org.osmdroid.util;

import org.osmdroid.api.IGeoPoint;

public class GeoPoint implements IGeoPoint {
	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(final int aLatitudeE6, final int aLongitudeE6) {
		mLatitudeE6 = aLatitudeE6;
		mLongitudeE6 = aLongitudeE6;
	}

	public GeoPoint(final double aLatitude, final double aLongitude) {
		this((int) Math.round(aLatitude * 1E6), (int) Math.round(aLongitude * 1E6));
	}

	public GeoPoint(final GeoPoint aGeopoint) {
		this(aGeopoint.mLatitudeE6, aGeopoint.mLongitudeE6);
	}

	/** "lat<spacer>lon" in degrees. */
	public static GeoPoint fromDoubleString(final String s, final char spacer) {
		final int i = s.indexOf(spacer);
		return new GeoPoint(Double.parseDouble(s.substring(0, i).trim()),
				Double.parseDouble(s.substring(i + 1).trim()));
	}

	@Override
	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	@Override
	public int getLongitudeE6() {
		return mLongitudeE6;
	}

	/**
	 * Prints degrees, such as 13.75,100.5, whereas osmdroid's GeoPoint prints the E6 integers
	 * followed by the altitude.
	 */
	@Override
	public String toString() {
		return mLatitudeE6 / 1E6 + "," + mLongitudeE6 / 1E6;
	}
}
