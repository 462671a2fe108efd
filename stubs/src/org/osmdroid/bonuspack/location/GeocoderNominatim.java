// Stand-in for osmbonuspack's GeocoderNominatim: geocoding and reverse geocoding through the Nominatim service.
package org.osmdroid.bonuspack.location;

import android.content.Context;
import android.location.Address;
import android.os.Bundle;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.utils.BonusPackHelper;

public class GeocoderNominatim {
	private static final String SERVICE_URL = "https://nominatim.openstreetmap.org/";
	private static final String[] LINE_KEYS = { "road", "suburb", "city", "state", "postcode", "country" };

	public GeocoderNominatim(final Context context) {
	}

	public List<Address> getFromLocation(final double latitude, final double longitude, final int maxResults)
			throws IOException {
		// No accept-language parameter is sent here, unlike osmbonuspack, which passes its
		// locale's language so Nominatim answers in it.
		final String result = BonusPackHelper.requestStringFromUrl(SERVICE_URL
				+ "reverse?format=json&addressdetails=1&lat=" + latitude + "&lon=" + longitude);
		final List<Address> list = new ArrayList<Address>();
		try {
			final JSONObject json = new JSONObject(result);
			if (!json.has("error"))
				list.add(buildAddress(json));
		} catch (final JSONException e) {
			throw new IOException(e);
		}
		return list;
	}

	public List<Address> getFromLocationName(final String locationName, final int maxResults) throws IOException {
		final String result = BonusPackHelper.requestStringFromUrl(SERVICE_URL
				+ "search?format=json&addressdetails=1&limit=" + maxResults + "&q="
				+ URLEncoder.encode(locationName, "UTF-8"));
		final List<Address> list = new ArrayList<Address>();
		try {
			final JSONArray json = new JSONArray(result);
			for (int i = 0; i < json.length(); i++)
				list.add(buildAddress(json.getJSONObject(i)));
		} catch (final JSONException e) {
			throw new IOException(e);
		}
		return list;
	}

	private Address buildAddress(final JSONObject json) throws JSONException {
		final Address address = new Address(Locale.getDefault());
		final String displayName = json.optString("display_name", "");
		address.setLatitude(json.getDouble("lat"));
		address.setLongitude(json.getDouble("lon"));
		address.setFeatureName(displayName.split(",")[0].trim());
		final JSONObject details = json.optJSONObject("address");
		int line = 0;
		if (details != null) {
			for (final String key : LINE_KEYS) {
				final String value = details.optString(key, "");
				if (value.length() > 0)
					address.setAddressLine(line++, value);
			}
			address.setLocality(details.optString("city", null));
			address.setPostalCode(details.optString("postcode", null));
			address.setCountryName(details.optString("country", null));
			address.setCountryCode(details.optString("country_code", "").toUpperCase(Locale.US));
		}
		if (line == 0)
			address.setAddressLine(0, displayName);
		final Bundle extras = new Bundle();
		extras.putString("display_name", displayName);
		address.setExtras(extras);
		return address;
	}
}
