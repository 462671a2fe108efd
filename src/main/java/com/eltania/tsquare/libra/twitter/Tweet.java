/*
 * Holds the four text fields of one tweet, set together by the constructor and exposed as public
 * fields.
 */
package com.eltania.tsquare.libra.twitter;

public class Tweet {
	public String username, message, image_url, created_at;
	
	public Tweet(String username, String message, String image_url, String created_at) {
		this.username = username;
		this.message = message;
		this.image_url = image_url;
		this.created_at = created_at;
	}
}
