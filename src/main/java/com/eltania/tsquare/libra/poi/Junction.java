/*
 * Plain data holder for one intersection: its index id, coordinates, distance in kilometres from
 * the user, and display name.
 */
package com.eltania.tsquare.libra.poi;

public class Junction {

	public int id;
	public double latitude;
	public double longitude;
	public double distance;
	public String name;

	public Junction(int id, double latitude, double longitude, double distance, String name) {
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.name = name;
	}
}
