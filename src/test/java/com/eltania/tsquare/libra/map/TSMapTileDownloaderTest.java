/*
 * Checks the traffic tile layer from download to drawn bitmap. traffic builds a
 * TrafficTileProvider over a TSTileSource, polls until the requested tile is ready and turns its
 * centre pixel back into a level. The tests compare that level with level, the colouring rule of
 * the tile server. One test covers a tile at its own zoom, deeper tiles that must carry an
 * ancestor's level, and the same after switching to an xxhdpi screen. The other counts the
 * process's open file descriptors around twenty downloads.
 */
package com.eltania.tsquare.libra.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.eltania.tsquare.libra.AppTest;
import com.eltania.tsquare.libra.util.TSUtility;

import java.io.File;

import org.junit.Test;
import org.osmdroid.tileprovider.MapTile;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TSMapTileDownloaderTest extends AppTest {

	/** The traffic level the stand-in server colours a tile with: 0 green, 1 yellow, 2 red. */
	static int level(int z, int x, int y) {
		// For example, z 15, x 25500, y 15100 gives (25500 + 30200 + 15) % 3 = 55715 % 3 = 2.
		return (x + 2 * y + z) % 3;
	}

	/** The traffic level drawn on the tile the traffic layer of map.Map gets. */
	static int traffic(int z, int x, int y) throws Exception {
		final TrafficTileProvider p = new TrafficTileProvider(RuntimeEnvironment.getApplication());
		p.setTileSource(new TSTileSource("RTICTraffic", null, 12, 18, 256, ".png", "https://tiles.traffic.example/apis/?api=tiles"));
		final MapTile tile = new MapTile(z, x, y);
		// The first request starts the download and returns before the tile exists; the next line
		// polls until the provider has the bitmap.
		p.getMapTile(tile);
		assertTrue(waitFor(() -> p.getMapTile(tile) != null));
		int c = ((BitmapDrawable) p.getMapTile(tile)).getBitmap().getPixel(128, 128);
		// Every traffic tile must be drawn at half opacity, whatever its level.
		assertEquals(0x80, Color.alpha(c));
		// A red channel below 128 is read as 0, a green channel below 128 as 2, and anything else
		// as 1.
		return Color.red(c) < 128 ? 0 : Color.green(c) < 128 ? 2 : 1;
	}

	@Test
	public void decodesAndScalesUpTiles() throws Exception {
		assertEquals(level(15, 25500, 15100), traffic(15, 25500, 15100));
		// At zoom 16 the tile must carry its zoom-15 parent's level: 51000 / 2 = 25500 and 30201 /
		// 2 = 15100.
		assertEquals(level(15, 25500, 15100), traffic(16, 51000, 30201));

		RuntimeEnvironment.setQualifiers("xxhdpi");
		TSUtility.getInstance().initDeviceScreen(Robolectric.setupActivity(Activity.class));
		// On xxhdpi one more zoom level is dropped: zoom 14 takes zoom 13's level (12750 / 2 =
		// 6375, 7551 / 2 = 3775), and zoom 16 takes zoom 14's (51000 / 4 = 12750, 30201 / 4 =
		// 7550).
		assertEquals(level(13, 6375, 3775), traffic(14, 12750, 7551));
		assertEquals(level(14, 12750, 7550), traffic(16, 51000, 30201));
	}

	@Test
	public void tileDownloadsLeaveNoConnectionOpen() throws Exception {
		// A warm-up download comes before the count, so descriptors opened once on first use are
		// not charged to the loop.
		traffic(15, 25500, 15100);
		int open = new File("/proc/self/fd").list().length;
		for (int x = 25501; x <= 25520; x++)
			traffic(15, x, 15100);
		// Twenty more downloads may leave fewer than ten extra descriptors, so per-tile
		// connections must be closed.
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}
}
