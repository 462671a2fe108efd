/*
 * Opens the map screen's sliding menu through the home button and checks its rows from child 1 to
 * child 5 by title. It also checks that a recycled row view is rebound to the entry it is asked
 * for, and that rows 2 to 5 each start their own screen. Row 1 must instead close the menu and
 * centre the map on the head office.
 */
package com.eltania.tsquare.libra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eltania.tsquare.libra.AboutDealer;
import com.eltania.tsquare.libra.AppTest;
import com.eltania.tsquare.libra.Catalog;
import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.map.Map;
import com.eltania.tsquare.libra.message.MessageListView;
import com.eltania.tsquare.libra.twitter.TweetListView;

import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The sliding menu of map.Map. */
public class SlidingMenuTest extends AppTest {

	@Test
	public void menuRowsLeadToTheHeadOfficeAndTheOtherScreens() throws Exception {
		Map m = map(inDays(30)).setup().get();
		Shadows.shadowOf(m).clickMenuItem(android.R.id.home);
		// Runs the work that the home click posted, so the menu state and its list are in place
		// before they are read.
		ShadowLooper.idleMainLooper();
		assertTrue(m.getSlidingMenu().isMenuShowing());
		ListView menu = ((SlidingListFragment) m.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
		int[] titles = { R.string.dealer_sliding_menu_map, R.string.dealer_sliding_menu_news, R.string.dealer_sliding_menu_messages,
				R.string.dealer_sliding_menu_twitter, R.string.dealer_sliding_menu_contact };
		// screens[k] is the activity expected for menu child k + 2; row 1 has no entry because it
		// stays on this screen.
		Class<?>[] screens = { Catalog.class, MessageListView.class, TweetListView.class, AboutDealer.class };
		for (int i = 1; i <= 5; i++)
			assertEquals(m.getString(titles[i - 1]), ((TextView) menu.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		// a row the list recycles for another entry (as on scrolling) shows that entry
		View recycled = menu.getAdapter().getView(1, menu.getChildAt(3), menu);
		assertEquals(m.getString(titles[0]), ((TextView) recycled.findViewById(R.id.row_title)).getText().toString());
		// Empties the queue of activities started so far, so each nextStarted call in the loop
		// below returns the intent from that loop's own click.
		while (nextStarted(m) != null)
			;
		for (int i = 2; i <= 5; i++) {
			menu.performItemClick(menu.getChildAt(i), i, i);
			assertEquals(screens[i - 2].getName(), nextStarted(m).getComponent().getClassName());
		}
		// Map: the menu closes on the head office
		menu.performItemClick(menu.getChildAt(1), 1, 1);
		assertFalse(m.getSlidingMenu().isMenuShowing());
		MapView v = m.getMapView();
		// The centre pixel is mapped back to a geo point, and E6 values divided by 1E6 give
		// degrees. The 1E-4 tolerance is about 11 m of latitude.
		IGeoPoint c = v.getProjection().fromPixels(v.getWidth() / 2, v.getHeight() / 2);
		assertEquals(13.828642, c.getLatitudeE6() / 1E6, 1E-4);
		assertEquals(100.624014, c.getLongitudeE6() / 1E6, 1E-4);
	}
}
