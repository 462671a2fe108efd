/*
 * Opens the point bubble on the map screen's map view and checks that it sits after the existing
 * children and shows only its title. A click writes the point's coordinates into the start field
 * for index 1, or the destination field for index 0, then closes and removes the bubble and shows
 * the drawer on pager page 2.
 */
package com.eltania.tsquare.libra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.eltania.tsquare.libra.AppTest;
import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.map.Map;
import com.eltania.tsquare.libra.map.TSMapView;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;

public class PointInfoWindowTest extends AppTest {
	@Test
	public void tapWritesThePointIntoTheMapScreensStartOrDestination() {
		Map m = map(inDays(30)).setup().get();
		TSMapView map = m.getMapView();
		PointInfoWindow bubble = new PointInfoWindow(R.layout.bonuspack_bubble_white, map);
		bubble.setDirectionteHandler(new Handler());
		// The child count taken first locates the bubble: it is expected at index before, and the
		// count must drop back to before once the bubble closes.
		int before = map.getChildCount();
		bubble.open(new GeoPoint(13.7563, 100.5018), 1);
		assertTrue(bubble.isOpen());
		View v = map.getChildAt(before);
		assertEquals("Tap again to confirm", ((TextView) v.findViewById(R.id.bubble_title)).getText().toString());
		assertEquals(View.GONE, v.findViewById(R.id.bubble_description).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.bubble_image).getVisibility());

		v.performClick();
		assertEquals("FROM: 13.7563,100.5018", ((EditText) m.findViewById(R.id.editStart)).getText().toString());
		assertFalse(bubble.isOpen());
		assertEquals(before, map.getChildCount());
		assertTrue(((WrappingSlidingDrawer) m.findViewById(R.id.contentSlidingDrawer)).isOpened());
		assertEquals(2, ((ViewPager) m.findViewById(R.id.pager)).getCurrentItem());

		// A second argument of 0 selects the destination field, just as 1 selected the start field
		// above.
		bubble.open(new GeoPoint(13.7, 100.6), 0);
		map.getChildAt(before).performClick();
		assertEquals("TO: 13.7,100.6", ((EditText) m.findViewById(R.id.editDestination)).getText().toString());
	}
}
