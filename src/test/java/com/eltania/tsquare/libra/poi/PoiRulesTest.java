/*
 * Checks two rules under the POI lists without the map activity. WongnaiItemAdapter.getWongnais
 * must round each server rating down to a multiple of 0.5, and the adapter's RatingBar must show
 * that value. CCTVListView and JunctionListView, added to a bare FragmentActivity, must list in
 * data order without distances until a fix exists. After a fix they must list nearest first with
 * kilometres to two decimals. The markers handed to the map through the handler must follow that
 * same order.
 */
package com.eltania.tsquare.libra.poi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.eltania.tsquare.libra.AppTest;
import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.map.TSMapView;
import com.eltania.tsquare.libra.util.TSUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.robolectric.Robolectric;

/** The rules under the POI lists: Wongnai half stars; camera and junction distances in km, nearest first. */
public class PoiRulesTest extends AppTest {

	@Test
	public void wongnaiRatingIsRoundedDownToAHalfStar() throws Exception {
		List<Float> rates = new ArrayList<Float>();
		ArrayList<Wongnai> all = WongnaiItemAdapter.getWongnais(0, 0, "en");
		for (Wongnai w : all)
			rates.add(w.rate);
		// the server's ratings: 4.2 4.6 3.8 4.7 4.1 3.9
		assertEquals(Arrays.asList(4.0f, 4.5f, 3.5f, 4.5f, 4.0f, 3.5f), rates);
		Activity a = Robolectric.setupActivity(Activity.class);
		// Row 1 has rating 4.6, so the bar must show 4.5.
		View row = new WongnaiItemAdapter(a, R.layout.poi_pane_rate, all).getView(1, null, null);
		assertEquals(4.5f, ((RatingBar) row.findViewById(R.id.rating)).getRating(), 0);
	}

	static List<String> rows(Fragment f) {
		ListView list = (ListView) f.getView().findViewById(R.id.listView);
		List<String> rows = new ArrayList<String>();
		// Starts at 1 and stops at the first missing row, which gives the data rows only.
		for (int i = 1; PoiDrawerTest.row(list, i) != null; i++)
			rows.add(PoiDrawerTest.row(list, i));
		return rows;
	}

	@Test
	public void camerasAndJunctionsListNearestFirstWithKilometres() throws Exception {
		TSUtility.getInstance().setLanguage("en");
		FragmentActivity a = Robolectric.setupActivity(FragmentActivity.class);
		TSMapView mapView = new TSMapView(a, null);
		MyLocationOverlay me = new MyLocationOverlay(a, mapView, new DefaultResourceProxyImpl(a));
		final List<CCTV> markers = new ArrayList<CCTV>();
		Handler handler = new Handler(Looper.getMainLooper(), msg -> {
			// Both fragments post through this handler, so only a what 0 list whose first item is
			// a CCTV replaces the recorded markers.
			if (msg.what == 0 && ((List<?>) msg.obj).get(0) instanceof CCTV) {
				markers.clear();
				markers.addAll((List<CCTV>) msg.obj);
			}
			return true;
		});
		final CCTVListView cctv = CCTVListView.newInstance(mapView, me, handler);
		final JunctionListView junctions = JunctionListView.newInstance(mapView, me, handler);
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, cctv)
				.add(android.R.id.content, junctions).commit();

		// no fix: the order of the data, no distance
		PoiDrawerTest.until(() -> rows(cctv).size() == 5 && rows(junctions).size() == 8);
		assertEquals(Arrays.asList("Victory Monument|", "Pathumwan Junction|", "Ratchaprasong Junction|", "Asok Junction|",
				"Lat Phrao Junction|"), rows(cctv));
		assertEquals("Asok Intersection|", rows(junctions).get(0));
		assertEquals("Phaya Thai Intersection|", rows(junctions).get(7));

		// at Siam: nearest first, kilometres from the user
		PoiDrawerTest.at(13.7462, 100.5347);
		// The fix is set before the overlay is enabled, and each list is then refreshed to pick it
		// up.
		me.enableMyLocation();
		cctv.refresh();
		junctions.refresh();
		PoiDrawerTest.until(() -> rows(cctv).get(0).endsWith("km.") && rows(junctions).get(0).endsWith("km."));
		assertEquals(Arrays.asList("Pathumwan Junction|0.38 km.", "Ratchaprasong Junction|0.57 km.",
				"Victory Monument|2.11 km.", "Asok Junction|2.94 km.", "Lat Phrao Junction|8.25 km."), rows(cctv));
		assertEquals(Arrays.asList("Pathum Wan Intersection|0.36 km.", "Ratchaprasong Intersection|0.57 km.",
				"Phaya Thai Intersection|1.18 km.", "Sala Daeng Intersection|1.90 km.", "Victory Monument|2.11 km.",
				"Asok Intersection|2.95 km.", "Din Daeng Intersection|3.19 km.", "Lat Phrao Intersection|8.29 km."), rows(junctions));
		float[] metres = new float[1];
		// Marker 3 is Asok Junction, the fourth nearest, and its distance must equal the
		// framework's distanceBetween in kilometres.
		Location.distanceBetween(13.7462, 100.5347, 13.7372, 100.5603, metres);
		assertEquals(metres[0] / 1000, markers.get(3).distance, 1E-6);

		// the map's markers come in the same order even while the camera page is not shown
		markers.clear();
		// This fragment is never added to the activity, so the markers must arrive sorted even
		// without a visible page.
		CCTVListView.newInstance(mapView, me, handler).getCCTVTask();
		PoiDrawerTest.until(() -> markers.size() == 5);
		assertEquals("Pathumwan Junction", markers.get(0).name);
		assertEquals("Lat Phrao Junction", markers.get(4).name);
	}
}
