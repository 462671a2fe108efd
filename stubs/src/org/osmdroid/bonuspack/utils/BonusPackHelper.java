// Stand-in for osmbonuspack's BonusPackHelper: plain HTTP GET of a string or an image.
package org.osmdroid.bonuspack.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.osmdroid.tileprovider.util.StreamUtils;

public class BonusPackHelper {
	/**
	 * Throws IOException on a non-200 reply or a failed connection, where the library's version
	 * returns null instead.
	 */
	public static String requestStringFromUrl(final String url) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestProperty("User-Agent", "OsmBonusPack");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			final InputStream in = connection.getInputStream();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamUtils.copy(in, out);
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/** The decoded image, or null. */
	public static Bitmap loadBitmap(final String url) {
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				return BitmapFactory.decodeStream(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (final IOException e) {
			return null;
		}
	}
}
