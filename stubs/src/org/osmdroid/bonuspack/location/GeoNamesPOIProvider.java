// Stand-in for osmbonuspack's GeoNamesPOIProvider: Wikipedia points from the GeoNames service.
package org.osmdroid.bonuspack.location;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.bonuspack.utils.BonusPackHelper;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

public class GeoNamesPOIProvider {
	private static final String SERVICE_URL = "http://api.geonames.org/";
	private final String mUserName;

	public GeoNamesPOIProvider(final String account) {
		mUserName = account;
	}

	/** Up to maxResults points within maxDistance km; null on failure. */
	public ArrayList<POI> getPOICloseTo(final GeoPoint position, final int maxResults, final double maxDistance) {
		return getThem(SERVICE_URL + "findNearbyWikipediaJSON?lat=" + position.getLatitudeE6() / 1E6 + "&lng="
				+ position.getLongitudeE6() / 1E6 + "&maxRows=" + maxResults + "&radius=" + maxDistance
				+ "&username=" + mUserName);
	}

	/** Up to maxResults points inside the box; null on failure. */
	public ArrayList<POI> getPOIInside(final BoundingBoxE6 boundingBox, final int maxResults) {
		return getThem(SERVICE_URL + "wikipediaBoundingBoxJSON?north=" + boundingBox.getLatNorthE6() / 1E6
				+ "&south=" + boundingBox.getLatSouthE6() / 1E6 + "&east=" + boundingBox.getLonEastE6() / 1E6
				+ "&west=" + boundingBox.getLonWestE6() / 1E6 + "&maxRows=" + maxResults + "&username=" + mUserName);
	}

	private ArrayList<POI> getThem(final String url) {
		try {
			final JSONArray results = new JSONObject(BonusPackHelper.requestStringFromUrl(url))
					.getJSONArray("geonames");
			final ArrayList<POI> pois = new ArrayList<POI>(results.length());
			for (int i = 0; i < results.length(); i++) {
				final JSONObject json = results.getJSONObject(i);
				final POI poi = new POI(POI.POI_SERVICE_GEONAMES_WIKIPEDIA);
				poi.mLocation = new GeoPoint(json.getDouble("lat"), json.getDouble("lng"));
				poi.mType = json.optString("title");
				poi.mDescription = json.optString("summary");
				poi.mThumbnailPath = json.optString("thumbnailImg", null);
				poi.mDistance = json.optDouble("distance", 0);
				final String wikipediaUrl = json.optString("wikipediaUrl", null);
				if (wikipediaUrl != null)
					poi.mUrl = wikipediaUrl.startsWith("http") ? wikipediaUrl : "http://" + wikipediaUrl;
				pois.add(poi);
			}
			return pois;
		} catch (final Exception e) {
			return null;
		}
	}
}
