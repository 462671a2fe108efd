/*
 * Holds one inbox message as its date text, payload text and an integer read value, all public and
 * mutable.
 */
package com.eltania.tsquare.libra.message;

public class Message {

	// --- Variables
	public String date;
	public String payload;
	public int read;

	// --- Constructor
	public Message(String pDate, String pPayload, int pRead) {
		this.date = pDate;
		this.payload = pPayload;
		this.read = pRead;
	}

}
