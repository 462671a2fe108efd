/*
 * Holds one restaurant entry as built by WongnaiItemAdapter.getWongnais and read by its getView;
 * all fields are public and filled by the constructor, with distance in metres, since the adapter
 * divides it by 1000.
 */
package com.eltania.tsquare.libra.poi;

public class Wongnai {
	public String id,name,address,catagory,thumbnail,url;
	public double latitude,longitude,distance;
	public float rate;

	public Wongnai(String id, String name, String address, String catagory, String thumbnail, String url,
			double latitude, double longitude, double distance, float rate) {
		super();
		this.id = id;
		this.name = name;
		this.address = address;
		this.catagory = catagory;
		this.thumbnail = thumbnail;
		this.url = url;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.rate = rate;
	}
}
