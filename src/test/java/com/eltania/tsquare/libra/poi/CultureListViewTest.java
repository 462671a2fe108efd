/*
 * Exercises CultureListView inside a bare FragmentActivity. A simulated GPS fix at 13.8, 100.55
 * feeds a MyLocationOverlay on a TSMapView. Pressing the enable button turns the culture setting
 * on and loads five articles. Clicking the first row recentres the map and posts messages to the
 * handler, recorded as what:arg1. The test also checks that CultureItemAdapter hides the distance
 * on a reused row whose article has distance 0, and that a failed reload while offline hides the
 * progress bar.
 */
package com.eltania.tsquare.libra.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eltania.tsquare.libra.AppTest;
import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.map.TSMapView;
import com.eltania.tsquare.libra.util.TSUtility;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

public class CultureListViewTest extends AppTest {
	@Test
	public void articlesNearTheUser() throws Exception {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(13.8);
		here.setLongitude(100.55);
		Shadows.shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// Idling delivers the simulated fix before the overlay is created and enabled.
		ShadowLooper.idleMainLooper();
		TSMapView map = new TSMapView(a, null);
		MyLocationOverlay me = new MyLocationOverlay(a, map, new DefaultResourceProxyImpl(a));
		me.enableMyLocation();
		final List<String> got = new ArrayList<String>();
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				got.add(m.what + ":" + m.arg1);
			}
		};
		CultureListView f = CultureListView.newInstance(map, me, h);
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		ShadowLooper.idleMainLooper();
		View enable = f.getView().findViewById(R.id.enablebutton);
		assertEquals(View.VISIBLE, enable.getVisibility());
		enable.performClick();
		assertTrue(TSUtility.getInstance().getCultureEnable());
		final ListView list = (ListView) f.getView().findViewById(R.id.listView);
		// More than one row is required because position 0 is not an article.
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1));
		// Header views are subtracted, so the five counted are articles only.
		assertEquals(5, list.getAdapter().getCount() - list.getHeaderViewsCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Chatuchak Weekend Market", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals(View.GONE, f.getView().findViewById(R.id.progressbar).getVisibility());
		list.performItemClick(row, 1, 1);
		ShadowLooper.idleMainLooper();
		// The map's top-left pixel must sit exactly at latitude 13.7999 in microdegrees after the
		// row click.
		assertEquals(13799900, map.getProjection().fromPixels(0, 0).getLatitudeE6(), 0);
		// The order counts: what 2 first, then 0, then 1 with arg1 1.
		assertEquals("[2:0, 0:0, 1:1]", got.toString());

		// a recycled row, reused for an article sent without a distance, shows none
		ArrayList<Culture> two = new ArrayList<Culture>();
		two.add(new Culture(1, 13.8, 100.55, 1500, "A", "", "", null, null));
		two.add(new Culture(2, 13.8, 100.55, 0, "B", "", "", null, null));
		CultureItemAdapter adapter = new CultureItemAdapter(a, R.layout.poi_pane, two);
		// The row built for A (1500) is passed back as convertView for B (0), so the adapter must
		// reset the distance view, not keep A's.
		View recycled = adapter.getView(1, adapter.getView(0, null, list), list);
		assertEquals(View.GONE, recycled.findViewById(R.id.distance).getVisibility());

		// offline, a reload that fails ends the loading
		offline(true);
		try {
			f.updateStatus();
			assertTrue(waitFor(() -> f.getView().findViewById(R.id.progressbar).getVisibility() == View.GONE));
		} finally {
			offline(false);
		}
	}
}
