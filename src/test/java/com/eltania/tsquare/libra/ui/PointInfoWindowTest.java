package com.eltania.tsquare.libra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.eltania.tsquare.libra.AppTest;
import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.map.TSMapView;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;

public class PointInfoWindowTest extends AppTest {
	@Test
	public void opensAtThePointWithItsTitle() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		TSMapView map = new TSMapView(a, null);
		PointInfoWindow bubble = new PointInfoWindow(R.layout.bonuspack_bubble_white, map);
		bubble.open(new GeoPoint(13.7563, 100.5018), 1);
		assertTrue(bubble.isOpen());
		assertEquals(1, map.getChildCount());
		View v = map.getChildAt(0);
		assertEquals("Tap again to confirm", ((TextView) v.findViewById(R.id.bubble_title)).getText().toString());
		assertEquals(View.GONE, v.findViewById(R.id.bubble_description).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.bubble_image).getVisibility());
		bubble.close();
		assertEquals(0, map.getChildCount());
	}
}
