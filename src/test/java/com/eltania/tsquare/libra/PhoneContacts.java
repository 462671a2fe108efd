/*
 * Provides a contacts provider with one fixed row, so the app's lookups of a phone number get an
 * answer. install registers it under the contacts authority. Only query returns data; the other
 * operations change nothing.
 */
package com.eltania.tsquare.libra;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/** The phone's contacts app: one contact with one number. */
public class PhoneContacts extends ContentProvider {
	/**
	 * The row query returns; the SMS tests compare the app's output against these values.
	 */
	public static final String NAME = "Somchai", NUMBER = "+66812345678", ID = "7";

	public static void install() {
		// Registered under ContactsContract.AUTHORITY, so contacts URIs in the process resolve to
		// this provider.
		Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		// Returning true marks the provider as loaded.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor c = new MatrixCursor(new String[] { Phone._ID, Phone.NUMBER, Phone.DISPLAY_NAME });
		c.addRow(new Object[] { ID, NUMBER, NAME });
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Nothing is stored, so no URI is returned.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Always reports zero rows affected.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
