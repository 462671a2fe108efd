// Stand-in for osmdroid's RecordedRouteGPXFormatter: a GPX 1.1 track of the recorded points.
package org.osmdroid.contributor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RecordedRouteGPXFormatter {
	/** null when there is nothing to write. */
	public static String create(final List<RecordedGeoPoint> someRecords) {
		if (someRecords == null || someRecords.isEmpty())
			return null;
		final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		final StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<gpx version=\"1.1\" creator=\"osmdroid\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
				.append("<trk>\n<trkseg>\n");
		for (final RecordedGeoPoint rgp : someRecords) {
			sb.append("<trkpt lat=\"").append(rgp.getLatitudeE6() / 1E6).append("\" lon=\"")
					.append(rgp.getLongitudeE6() / 1E6).append("\"><time>")
					.append(time.format(new Date(rgp.getTimeStamp()))).append("</time></trkpt>\n");
		}
		return sb.append("</trkseg>\n</trk>\n</gpx>\n").toString();
	}
}
