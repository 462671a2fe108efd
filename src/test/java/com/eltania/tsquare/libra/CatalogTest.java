/*
 * Tests the Catalog pager: each page loads into a WebView as HTML naming catalog_N.png. The arrows
 * and horizontal swipes move between pages 1 and 4, and the counter reads "N/4". Each load
 * replaces the WebView's last-loaded record, so comparing that record by reference tells a new
 * load from an old one; expect waits on that, then taps the screen to check the counter. Offline,
 * the screen shows a warning toast and hides the progress bar.
 */
package com.eltania.tsquare.libra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class CatalogTest extends AppTest {
	private Catalog c;

	/**
	 * Returns the most recent loadDataWithBaseURL call, or null before the first one.
	 */
	private ShadowWebView.LoadDataWithBaseURL shown() {
		return Shadows.shadowOf((WebView) c.findViewById(R.id.imageView)).getLastLoadDataWithBaseURL();
	}

	/** Waits for the page the last action asked for and checks it and the counter after a tap. */
	private void expect(final ShadowWebView.LoadDataWithBaseURL before, int page) throws Exception {
		// Reference comparison, so any new load passes, even a reload of the same page; with
		// before null, the first load passes.
		assertTrue(waitFor(() -> shown() != before));
		assertTrue(shown().data.contains("catalog_" + page + ".png"));
		// A tap without movement, from (200,200) to (200,200), before the counter is checked.
		swipe(200, 200, 200);
		TextView counter = (TextView) c.findViewById(R.id.pageText);
		assertEquals(page + "/4", counter.getText().toString());
		assertEquals(View.VISIBLE, counter.getVisibility());
	}

	private void click(int id, int page) throws Exception {
		ShadowWebView.LoadDataWithBaseURL before = shown();
		c.findViewById(id).performClick();
		expect(before, page);
	}

	/**
	 * Down at (fromX, 200), one move at the midpoint, up at (toX, toY), all within 100 ms;
	 * swipe(400, 100, 200) drags 300 px to the left.
	 */
	private void swipe(float fromX, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		c.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (200 + toY) / 2, 0));
		c.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void pagesArrowsAndSwipes() throws Exception {
		c = Robolectric.buildActivity(Catalog.class).setup().get();
		expect(null, 1);
		assertEquals(View.GONE, c.findViewById(R.id.leftArrowImage).getVisibility());
		assertEquals(View.VISIBLE, c.findViewById(R.id.rightArrowImage).getVisibility());
		click(R.id.rightArrowImage, 2);
		ShadowWebView.LoadDataWithBaseURL before = shown();
		// A leftward drag goes forward, from 2 to 3; the rightward drag below goes back.
		swipe(400, 100, 200);
		expect(before, 3);
		before = shown();
		swipe(100, 400, 200);
		expect(before, 2);
	}

	@Test
	public void offlineShowsTheWarningAndStopsLoading() throws Exception {
		// Connections fail from here on; the finally restores the network even when the wait
		// fails, so later tests aren't left offline.
		offline(true);
		try {
			c = Robolectric.buildActivity(Catalog.class).setup().get();
			assertTrue(waitFor(() -> ShadowToast.shownToastCount() > 0));
		} finally {
			offline(false);
		}
		assertEquals(c.getString(R.string.network_problem_warning), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, c.findViewById(R.id.loadProgressBar).getVisibility());
	}

	@Test
	public void pageStaysWithinTheCatalog() throws Exception {
		c = Robolectric.buildActivity(Catalog.class).setup().get();
		expect(null, 1);
		click(R.id.leftArrowImage, 1);
		ShadowWebView.LoadDataWithBaseURL before = shown();
		// A rightward drag on page 1 reloads page 1 instead of going below it.
		swipe(100, 400, 200);
		expect(before, 1);
		// Neither drag moves the page: one is as tall as it is wide, the other only 50 px long,
		// and the next arrow tap still lands on page 2.
		swipe(400, 100, 500);
		swipe(400, 350, 200);
		click(R.id.rightArrowImage, 2);
		click(R.id.rightArrowImage, 3);
		click(R.id.rightArrowImage, 4);
		assertEquals(View.GONE, c.findViewById(R.id.rightArrowImage).getVisibility());
		// performClick still fires on the GONE arrow, and it must reload page 4 rather than go to
		// a fifth page.
		click(R.id.rightArrowImage, 4);
		before = shown();
		swipe(400, 100, 200);
		expect(before, 4);
	}
}
