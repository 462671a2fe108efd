/*
 * Plain holder for one traffic camera, filled by getCCTVs: its id, display name, thumbnail URL,
 * list value, coordinates in degrees and distance from the user.
 */
package com.eltania.tsquare.libra.poi;

public class CCTV {
	public String id;
	public String name;
	public String thumbnail;
	public String list;
	public double latitude;
	public double longitude;
	/**
	 * Kilometres when set by getCCTVs, and 0 there when no user position was known.
	 */
	public double distance;
	
	public CCTV(String id, String name, String thumbnail, String list, double latitude, double longitude, double distance){
		this.id = id;
		this.name = name;
	    this.thumbnail = thumbnail;
	    this.list = list;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
	}
}
