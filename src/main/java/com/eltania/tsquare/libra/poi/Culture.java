/*
 * Plain holder for one cultural article point: id, coordinates, distance, title as name, type as
 * catagory, description, thumbnail and link URL.
 */
package com.eltania.tsquare.libra.poi;

public class Culture {
	public int id;
	public double latitude;
	public double longitude;
	/**
	 * Metres as sent by the service, or 0 when the article has none.
	 */
	public double distance;
	public String name;
	public String catagory;
	public String description;
	public String thumbnail;
	public String url;
	
	public Culture(int id,double latitude, double longitude,double distance,String name, String catagory, String description, String thumbnail, String url){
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
