// Stand-in for osmdroid's StreamUtils: copy and quiet close.
package org.osmdroid.tileprovider.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
	public static long copy(final InputStream in, final OutputStream out) throws IOException {
		long length = 0;
		final byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			length += read;
		}
		return length;
	}

	public static void closeStream(final Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (final IOException e) {
				// nothing left to do with a stream that will not close
			}
		}
	}
}
