/*
 * Plain data holder for one wiki point: its id, position, distance from the user, name, catagory,
 * description text, and thumbnail and url strings, all set by the constructor.
 */
package com.eltania.tsquare.libra.poi;

public class Wiki {

	public int id;
	public double latitude;
	public double longitude;
	public double distance;
	public String name;
	public String catagory;
	public String description;
	public String thumbnail;
	public String url;

	public Wiki(int id, double latitude, double longitude, double distance, String name, String catagory, String description, String thumbnail, String url) {
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.name = name;
		this.catagory = catagory;
		this.description = description;
		this.thumbnail = thumbnail;
		this.url = url;
	}

}
