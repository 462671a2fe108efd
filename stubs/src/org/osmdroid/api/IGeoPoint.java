// Stand-in for osmdroid's IGeoPoint: a point in E6 degrees.
package org.osmdroid.api;

public interface IGeoPoint {
	int getLatitudeE6();

	int getLongitudeE6();
}
