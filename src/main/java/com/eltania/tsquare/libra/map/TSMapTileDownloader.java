/*
 * Fetches map tiles for osmdroid on a background pool and turns each response into a Drawable. For
 * each request, TileLoader uses screen density and zoom to choose between a direct download and an
 * overzoomed tile cut from a lower-zoom parent. A direct download POSTs the tile coordinates and
 * device ID to the source's URL. It then XORs the body with a repeating key and lets the tile
 * source decode the result. Each download builds its own HttpClient through getNewHttpClient and
 * shuts its connection manager down afterwards. mTileSource, set by setTileSource, is read by all
 * of these paths, and a null source makes downloads return null.
 */
package com.eltania.tsquare.libra.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.eltania.tsquare.libra.util.TSUtility;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads tiles in the background from an {@link OnlineTileSourceBase} web url, decrypting each response before
 * decoding it.
 */
public class TSMapTileDownloader extends MapTileModuleProviderBase {
	private static final Logger logger = LoggerFactory
			.getLogger(TSMapTileDownloader.class);

	/**
	 * Optional network check; when null, downloads are attempted without checking connectivity.
	 */
	private final INetworkAvailablityCheck mNetworkAvailablityCheck;

	// ===========================================================
	// Fields
	// ===========================================================

	private OnlineTileSourceBase mTileSource;

	// ===========================================================
	// Constructors
	// ===========================================================

	public TSMapTileDownloader(final ITileSource pTileSource) {
		this(pTileSource, null);
	}

	public TSMapTileDownloader(final ITileSource pTileSource,
			final INetworkAvailablityCheck aNetworkAvailablityCheck) {
		// osmdroid's base class gets 4 worker threads and a pending queue of 80 tile requests.
		super(4, 80);
		mNetworkAvailablityCheck = aNetworkAvailablityCheck;
		setTileSource(pTileSource);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public ITileSource getTileSource() {
		return mTileSource;
	}

	@Override
	public boolean getUsesDataConnection() {
		return true;
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	protected String getName() {
		return "Online Tile Download Provider";
	}

	@Override
	protected String getThreadGroupName() {
		return "downloader";
	}

	@Override
	protected Runnable getTileLoader() {
		return new TileLoader();
	}

	@Override
	public int getMinimumZoomLevel() {
		// With no online source set, the zoom range falls back to 0 through 22.
		return mTileSource != null ? mTileSource.getMinimumZoomLevel()
				: 0;
	}

	@Override
	public int getMaximumZoomLevel() {
		return mTileSource != null ? mTileSource.getMaximumZoomLevel()
				: 22;
	}

	@Override
	public void setTileSource(final ITileSource aTileSource) {
		// Any source that is not an OnlineTileSourceBase leaves mTileSource null, so every later
		// download returns null at once.
		if (aTileSource instanceof OnlineTileSourceBase) {
			mTileSource = (OnlineTileSourceBase) aTileSource;
		} else {
			// Only online tile sources can be downloaded
			mTileSource = null;
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private class TileLoader extends MapTileModuleProviderBase.TileLoader {

		/**
		 * Screens of medium, high or extra-high density fetch tiles below zoom 16 directly and
		 * build tiles at zoom 16 or above from the parent one level out. XXHIGH screens always
		 * overzoom: one level out below zoom 16 and two levels out from zoom 16 up. Other
		 * densities always download directly.
		 */
		@Override
		public Drawable loadTile(final MapTileRequestState aState)
				throws CantContinueException {

			final MapTile tile = aState.getMapTile();
			int maxZoomLevel = TSMapTileDownloader.this.getMaximumZoomLevel();
			
			switch (TSUtility.getInstance().getDisplayDensity()) {
			case DisplayMetrics.DENSITY_HIGH:
			case DisplayMetrics.DENSITY_MEDIUM:
			case DisplayMetrics.DENSITY_XHIGH:
				if(tile.getZoomLevel() >= 16) {
					return downloadTrafficOverZoomTile(tile, maxZoomLevel, 1);
				}else {
					return downloadTrafficTile(tile);
				}
			case DisplayMetrics.DENSITY_XXHIGH:
				if(tile.getZoomLevel() >= 16) {
					return downloadTrafficOverZoomTile(tile, maxZoomLevel, 2);
				}else {
					return downloadTrafficOverZoomTile(tile, maxZoomLevel, 1);
				}
			default:
				return downloadTrafficTile(tile);
			}
		}
		
	}

	/**
	 * Builds a tile at pTile's zoom by enlarging one part of the tile zoomTimes levels further
	 * out. The method recurses with a larger zoomTimes until the parent level falls below
	 * maxUpperZoom, and from 8 levels out it draws a notice instead.
	 */
	private Drawable downloadTrafficOverZoomTile(final MapTile pTile, int maxUpperZoom, int zoomTimes) throws CantContinueException {

		Drawable res = null;
		int TileSizePx = mTileSource.getTileSizePixels();


		// Eight or more levels out, a white tile with red "Overzoom Limit" text is returned, which
		// also ends the recursion.
		if(zoomTimes >= 8) {
			// Over the limit: draw an "Overzoom Limit" notice instead of a tile.
			Bitmap bitmap = Bitmap.createBitmap(TileSizePx, TileSizePx, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setColor(Color.RED);
			paint.setTextSize(22);	
			canvas.drawColor(Color.WHITE);
			float textLength = paint.measureText("Overzoom Limit");
			// Centers the text horizontally, with its baseline at half the tile height.
			float x = (TileSizePx - textLength)/2; 
			canvas.drawText("Overzoom Limit", x, TileSizePx/2, paint);
			res = new BitmapDrawable(TSUtility.getInstance().getAppContext().getResources(), bitmap);
		}else { // Within the limit: scale up a part of a tile from a lower zoom level.
			MapTile upperZoomTile = null;
			InputStream in = null;
			int tileZoomLevel = pTile.getZoomLevel();
			// For example, a tile at zoom 17 with zoomTimes 1 uses the parent at zoom 16, so
			// diffZoom is 1.
			int upperZoomLevel = tileZoomLevel - zoomTimes; 
			int diffZoom = Math.abs(tileZoomLevel - upperZoomLevel);
			// Each parent pixel covers 2^diffZoom child pixels per side, so a 256 px tile with
			// diffZoom 1 supplies a 128 px piece.
			int setTileSizePx = TileSizePx >> diffZoom;
			boolean repeat  = false;

			// Shifting by diffZoom maps child x 1000 and y 501 at zoom 17 to parent x 500 and y
			// 250 at zoom 16.
			upperZoomTile = new MapTile(upperZoomLevel, pTile.getX() >> diffZoom, pTile.getY() >> diffZoom);
			try{

				Rect mSrcRect = new Rect();
				Rect mDestRect = new Rect();
				final int pX = pTile.getX();
				final int pY = pTile.getY();


				// If the download returns null or a non-bitmap Drawable, the resulting exception
				// lands in the Throwable catch, which logs it and leaves res null.
				Bitmap old = ((BitmapDrawable)downloadTrafficTile(upperZoomTile)).getBitmap();

				// In the example, offsetX is (1000 % 2) * 128 = 0 and offsetY is (501 % 2) * 128 =
				// 128, which picks the lower-left quarter.
				int offsetX = (pX % (1<<diffZoom)) * setTileSizePx; //(1<<diffZoom) = number of pieces per side after zooming out
				int offsetY = (pY % (1<<diffZoom)) * setTileSizePx;

				mSrcRect.set(offsetX, offsetY, offsetX + setTileSizePx, offsetY + setTileSizePx);
				// The source piece (0,128)-(128,256) is stretched over the whole 256 px
				// destination tile.
				mDestRect.set(0, 0, TileSizePx, TileSizePx);	

				Bitmap bitmap = Bitmap.createBitmap(TileSizePx, TileSizePx, Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(bitmap);
				canvas.drawBitmap(old, mSrcRect, mDestRect, null);

				// a new Drawable from the Bitmap
				res = new BitmapDrawable(TSUtility.getInstance().getAppContext().getResources(), bitmap);
			}
			catch (final CantContinueException e) {
				throw e;
			}
			catch (final Throwable e) {
				logger.error("Error scaling tile", e);
			}finally{
				// repeat is never set, so this branch is the one that runs. Whenever the parent
				// level is still at or above maxUpperZoom, res is replaced by a retry one level
				// further out. With a maximum of 18, a zoom-19 tile tries parent 18, then uses
				// parent 17.
				if (repeat) {
					StreamUtils.closeStream(in);
				} else if (upperZoomTile.getZoomLevel() >= maxUpperZoom) {
					res = downloadTrafficOverZoomTile(pTile, maxUpperZoom, zoomTimes+1);
				}
			}
		}

		return res;
	}

	/**
	 * Returns null when there is no source, no network, an empty URL, a non-200 status or no body.
	 * Unknown hosts and low memory are rethrown as CantContinueException.
	 */
	private Drawable downloadTrafficTile(final MapTile pTile) throws CantContinueException {
		if (mTileSource == null) {
			return null;
		}

		Drawable result = null;
		InputStream in = null;
		OutputStream out = null;
		HttpClient httpclient = null;

		try {
			// The check is skipped entirely when no network check was supplied.
			if ((mNetworkAvailablityCheck != null)
					&& !mNetworkAvailablityCheck.getNetworkAvailable()) {
				return null;
			}
			final String tileURLString = mTileSource.getTileURLString(pTile);

			if (TextUtils.isEmpty(tileURLString)) {
				return null;
			}

			httpclient = getNewHttpClient();
			HttpResponse response = null;
			List<NameValuePair> nameValuePairs = null;
			HttpPost httppost = null;

			nameValuePairs = new ArrayList<NameValuePair>();
			httppost = new HttpPost(tileURLString);

			// Credentials travel as request headers, apart from the form body.
			httppost.addHeader("Username", "YOUR_USERNAME");
			httppost.addHeader("Password", "YOUR_PASSWORD");

			// The form body carries the tile coordinates x, y and z plus the device ID as hwid.
			nameValuePairs.add(new BasicNameValuePair("x", String.valueOf(pTile
					.getX())));
			nameValuePairs.add(new BasicNameValuePair("y", String.valueOf(pTile
					.getY())));
			nameValuePairs.add(new BasicNameValuePair("z", String.valueOf(pTile
					.getZoomLevel())));
			nameValuePairs.add(new BasicNameValuePair("hwid", TSUtility
					.getInstance().getDeviceID()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			response = httpclient.execute(httppost);

			final StatusLine line = response.getStatusLine();
			// Any status other than 200, including redirects, is logged and yields no tile.
			if (line.getStatusCode() != 200) {
				logger.warn("Problem downloading MapTile: " + pTile
						+ " HTTP response: " + line);
				return null;
			}
			final HttpEntity entity = response.getEntity();
			if (entity == null) {
				logger.warn("No content downloading MapTile: " + pTile);
				return null;
			}

			String encrypt_keys = "YOUR_XOR_KEY";

			byte[] responseByte = EntityUtils.toByteArray(entity);
			// The whole body is read into memory and XORed in place with the key's bytes in the
			// platform default charset.
			byte[] decryptedByte = clip_xor(responseByte,
					encrypt_keys.getBytes());

			in = new ByteArrayInputStream(decryptedByte);

			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			// Copies the decoded bytes through an 8 KB buffer into a fresh array, which then goes
			// to the tile source as a stream.
			out = new BufferedOutputStream(dataStream, 8 * 1024);
			StreamUtils.copy(in, out);
			out.flush();
			final byte[] data = dataStream.toByteArray();
			final ByteArrayInputStream byteStream = new ByteArrayInputStream(
					data);
			// The tile source turns the bytes into a Drawable and can throw LowMemoryException,
			// which is handled below.
			result = this.mTileSource.getDrawable(byteStream);
		} catch (final UnknownHostException e) {
			logger.warn("UnknownHostException downloading MapTile: " + pTile
					+ " : " + e);
			// Rethrowing as CantContinueException makes the failure reach the osmdroid loader
			// instead of yielding a null tile.
			throw new CantContinueException(e);
		} catch (final BitmapTileSourceBase.LowMemoryException e) {
			logger.warn("LowMemoryException downloading MapTile: " + pTile + " : " + e);
			throw new CantContinueException(e);
		} catch (final FileNotFoundException e) {
			// These failures are logged only, and the method returns null.
			logger.warn("Tile not found: " + pTile + " : " + e);
		} catch (final IOException e) {
			logger.warn("IOException downloading MapTile: " + pTile + " : " + e);
		} catch (final Throwable e) {
			logger.error("Error downloading MapTile: " + pTile, e);
		} finally {
			StreamUtils.closeStream(in);
			StreamUtils.closeStream(out);
			// The client is created per call, so shutting down its connection manager frees that
			// call's connections.
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * XORs source in place with key repeated end to end and returns the same array. An empty key
	 * leaves the bytes unchanged.
	 */
	private byte[] clip_xor(byte[] source, byte[] key) {
		int keyLen = key.length;
		int sourceLen = source.length;
		if (keyLen > 0) {
			try {
				// j wraps modulo keyLen, so with a 3-byte key, source byte 4 is combined with
				// key[1].
				for (int i = 0, j = 0; i < sourceLen; i++, j = (j + 1) % keyLen) {
					source[i] ^= key[j];
				}
			} catch (Exception e) {
				Log.i("error", e.toString());
				return source;
			}
			return source;
		} else {
			return source;
		}
	}

	/**
	 * Apache SSLSocketFactory whose sockets come from its own TLS SSLContext instead of the
	 * truststore handed to the superclass.
	 */
	public class TSSSLSocketFactory extends SSLSocketFactory {

		SSLContext sslContext = SSLContext.getInstance("TLS");

		public TSSSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// Use the platform's default trust managers
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			// Both overrides delegate to sslContext's factory, so the truststore given to super
			// takes no part in these sockets.
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}

	/**
	 * Builds an HTTP/1.1 client with a UTF-8 content charset and a thread-safe connection manager.
	 * The manager sends http on port 80 through plain sockets and https on port 443 through
	 * TSSSLSocketFactory.
	 */
	public HttpClient getNewHttpClient() {
		HttpClient httpclient = null;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = new TSSSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			httpclient = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// On any setup failure, a default DefaultHttpClient is returned instead, so callers
			// never receive null.
			return new DefaultHttpClient();
		}

		return httpclient;
	}
}
