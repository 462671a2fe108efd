/*
 * Tests the POI drawer of map.Map against simulated GPS fixes. The helpers find the four
 * ItemizedIconOverlay layers by their order among the map's overlays and read their items through
 * reflection. They switch the ViewPager and fetch a page's ListView by its FragmentPagerAdapter
 * tag, and they render rows as name|distance text. The first test toggles layers and checks each
 * list's nearest rows, bubbles and map centring. It then reloads after a move, and finally checks
 * a refresh while offline. The second opens the CCTV camera dialog from a bubble, watches its
 * pictures cycle, and retries a camera that fails.
 */
package com.eltania.tsquare.libra.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.eltania.tsquare.libra.AppTest;
import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.map.Map;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The POI drawer of map.Map, its markers and bubbles, and the CCTV camera dialog. */
public class PoiDrawerTest extends AppTest {
	/**
	 * These serve both as the index among ItemizedIconOverlay overlays and as the ViewPager page
	 * index; page 4 is the options page.
	 */
	static final int WONGNAI = 0, WIKI = 1, JUNCTION = 2, CCTV = 3;

	static void until(Callable<Boolean> c) throws Exception {
		assertTrue(waitFor(c));
	}

	/** A GPS fix at the given point. */
	static void at(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled before the fix is delivered, and the main looper is idled so
		// location listeners run before the caller continues.
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Shadows.shadowOf(lm).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	/** Titles of the markers of one POI layer (the map adds them as Wongnai, Wiki, Junction, CCTV). */
	static List<String> markers(Map m, int layer) throws Exception {
		List<String> titles = new ArrayList<String>();
		int i = 0;
		for (Overlay o : m.getMapView().getOverlays())
			if (o instanceof ItemizedIconOverlay && i++ == layer) {
				// The titles come from the overlay's private mItemList field, read by reflection.
				Field f = ItemizedIconOverlay.class.getDeclaredField("mItemList");
				f.setAccessible(true);
				for (Object item : (List<?>) f.get(o))
					titles.add(((OverlayItem) item).getTitle());
			}
		return titles;
	}

	/** The newest bubble on the map and its title. */
	static View bubbleView(Map m) {
		// The newest bubble is taken to be the MapView's last child.
		return m.getMapView().getChildAt(m.getMapView().getChildCount() - 1);
	}

	static String bubble(Map m) {
		return ((TextView) bubbleView(m).findViewById(R.id.bubble_title)).getText().toString();
	}

	static ListView page(Map m, int page) {
		((ViewPager) m.findViewById(R.id.pager)).setCurrentItem(page);
		// Idling lets the pager create the page's fragment before it is looked up.
		ShadowLooper.idleMainLooper();
		// android:switcher:<pager id>:<position> is the tag FragmentPagerAdapter gives the
		// fragments it adds.
		return (ListView) m.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page)
				.getView().findViewById(R.id.listView);
	}

	/** "name|distance" of a row as shown (row 0 is the pull-to-refresh header), null while none is shown. */
	static String row(ListView list, int position) {
		ShadowLooper.idleMainLooper();
		// Returning null while the list is hidden, unbound or too short lets until keep polling
		// instead of failing.
		if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null || list.getAdapter().getCount() <= position)
			return null;
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(R.id.name)).getText() + "|" + ((TextView) v.findViewById(R.id.distance)).getText();
	}

	static void tap(ListView list, int position) {
		// The clicked view may be null when the row is not laid out as a child; the position and
		// id still identify it.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		ShadowLooper.idleMainLooper();
	}

	static void centredOn(Map m, double lat, double lng) {
		MapView v = m.getMapView();
		// The centre pixel is converted to coordinates and compared to a tolerance of 1E-4
		// degrees.
		IGeoPoint c = v.getProjection().fromPixels(v.getWidth() / 2, v.getHeight() / 2);
		assertEquals(lat, c.getLatitudeE6() / 1E6, 1E-4);
		assertEquals(lng, c.getLongitudeE6() / 1E6, 1E-4);
	}

	@Test
	public void drawerListsPlacesNearTheUserAndShowsThemOnTheMap() throws Exception {
		at(13.7462, 100.5347); // Siam
		final Map m = map(inDays(30)).setup().get();
		// At start the junction layer (8 markers) and the CCTV layer (5 markers) are shown, while
		// Wongnai and Wiki are off.
		until(() -> markers(m, JUNCTION).size() == 8 && markers(m, CCTV).size() == 5);
		assertTrue(markers(m, WONGNAI).isEmpty() && markers(m, WIKI).isEmpty());

		// the first open showed the options page in the open drawer (Robolectric draws no frame, so the
		// pager's smooth scroll to it is ended here); the page scrolls to each toggle, shown whole at full size
		assertTrue(((SlidingDrawer) m.findViewById(R.id.contentSlidingDrawer)).isOpened());
		ViewPager pager = (ViewPager) m.findViewById(R.id.pager);
		assertEquals(4, pager.getCurrentItem());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		pager.computeScroll();
		int full = m.findViewById(R.id.wongnaiButton).getHeight();
		assertTrue(full > 0);
		for (int id : new int[] { R.id.wongnaiButton, R.id.wikiButton, R.id.junctionButton, R.id.cctvButton }) {
			View b = m.findViewById(id);
			// Each toggle asks to be scrolled fully into view; its visible height must then equal
			// its full height, so none is clipped.
			b.requestRectangleOnScreen(new Rect(0, 0, b.getWidth(), full), true);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Rect r = new Rect();
			assertTrue(b.getGlobalVisibleRect(r));
			assertEquals(full, r.height());
		}

		// the options page: Wongnai and Wiki on, junctions off
		m.findViewById(R.id.wongnaiButton).performClick();
		m.findViewById(R.id.wikiButton).performClick();
		m.findViewById(R.id.junctionButton).performClick();
		until(() -> markers(m, WONGNAI).size() == 6 && markers(m, WIKI).size() == 8);
		assertTrue(markers(m, JUNCTION).isEmpty());
		// the junction page offers to show them again
		ListView junctions = page(m, JUNCTION);
		((View) junctions.getParent()).findViewById(R.id.enablebutton).performClick();
		until(() -> markers(m, JUNCTION).size() == 8 && "Pathum Wan Intersection|0.36 km.".equals(row(junctions, 1)));
		// Enabling from the junction page must also check the junction toggle on the options page.
		assertTrue(((CompoundButton) m.findViewById(R.id.junctionButton)).isChecked());

		final ListView wiki = page(m, WIKI);
		until(() -> "Jim Thompson House|0.77 km.".equals(row(wiki, 2)));
		final ListView wongnai = page(m, WONGNAI);
		until(() -> "Somtam Nua|0.19 km.".equals(row(wongnai, 1)));
		tap(wongnai, 1);
		assertEquals("Somtam Nua", bubble(m));
		// Tapping a row must centre the map on that place's coordinates.
		centredOn(m, 13.7448, 100.5337);

		final ListView cctv = page(m, CCTV);
		until(() -> "Ratchaprasong Junction|0.57 km.".equals(row(cctv, 2)));
		assertEquals("Pathumwan Junction|0.38 km.", row(cctv, 1));
		tap(cctv, 2);
		assertEquals("Ratchaprasong Junction", bubble(m));
		centredOn(m, 13.7469, 100.5399);

		// the user moves: pulling the list down, then the refresh button, reload near the new place
		at(13.7650, 100.5385); // Victory Monument
		long t = SystemClock.uptimeMillis();
		// The touch drags down from y 5 to 250 at the top of the list, the pull that starts a
		// reload.
		cctv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		cctv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 150, 0));
		cctv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 250, 0));
		// The new nearest row, 0.02 km away, shows the reload used the new fix.
		until(() -> "Victory Monument|0.02 km.".equals(row(cctv, 1)));
		m.findViewById(R.id.refreshPoi).performClick();
		assertEquals(m.getString(R.string.poi_refresh), ShadowToast.getTextOfLatestToast());
		// String.valueOf turns a null row into "null", so startsWith does not throw while the list
		// is loading.
		until(() -> String.valueOf(row(wongnai, 1)).startsWith("Kuang Heng Chicken Rice|"));

		// offline, a refresh that fails ends the loading of each list it reaches
		offline(true);
		try {
			m.findViewById(R.id.refreshPoi).performClick();
			// The junction page is not checked here.
			for (int p : new int[] { CCTV, WONGNAI, WIKI }) {
				View v = (View) page(m, p).getParent();
				until(() -> v.findViewById(R.id.progressbar).getVisibility() == View.GONE);
			}
		} finally {
			offline(false);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cctvBubbleOpensTheCameraDialog() throws Exception {
		at(13.7462, 100.5347);
		final Map m = map(inDays(30)).setup().get();
		final ListView cctv = page(m, CCTV);
		until(() -> row(cctv, 1) != null);
		assertEquals("Pathumwan Junction|0.38 km.", row(cctv, 1));
		tap(cctv, 1);
		assertEquals("Pathumwan Junction", bubble(m));
		bubbleView(m).performClick();
		final Dialog d = ShadowDialog.getLatestDialog();
		// The dialog is ready once its download progress is hidden.
		until(() -> d.findViewById(R.id.progressNumber).getVisibility() == View.GONE);
		// its three pictures, one after another every 800 ms
		ImageView image = (ImageView) d.findViewById(R.id.cctvImage);
		// Four samples 800 ms apart: the first three must differ from their neighbours and the
		// fourth must match the first, so three pictures loop.
		int[] shown = new int[4];
		for (int i = 0; i < 4; i++) {
			shown[i] = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1);
			ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
		}
		assertNotEquals(shown[0], shown[1]);
		assertNotEquals(shown[1], shown[2]);
		assertEquals(shown[0], shown[3]);
		d.findViewById(R.id.exitButton).performClick();
		assertFalse(d.isShowing());

		// an offline camera: retry, which fails again
		assertTrue(row(cctv, 4).startsWith("Asok Junction|"));
		tap(cctv, 4);
		assertEquals("Asok Junction", bubble(m));
		bubbleView(m).performClick();
		final Dialog offline = ShadowDialog.getLatestDialog();
		final View retry = offline.findViewById(R.id.retryButton);
		until(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals(m.getString(R.string.network_problem_warning), ShadowToast.getTextOfLatestToast());
		retry.performClick();
		// Retry hides itself and shows the progress bar at once; the failure must then bring it
		// back.
		assertEquals(View.GONE, retry.getVisibility());
		assertEquals(View.VISIBLE, offline.findViewById(R.id.progressbar).getVisibility());
		until(() -> retry.getVisibility() == View.VISIBLE);
	}
}
