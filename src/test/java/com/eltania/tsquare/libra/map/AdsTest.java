package com.eltania.tsquare.libra.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.eltania.tsquare.libra.AppTest;
import com.eltania.tsquare.libra.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The image ad under the map rotates every 15 s and opens its link; the text ad scrolls. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest extends AppTest {

	static String ad(Map m) {
		ShadowWebView.LoadDataWithBaseURL d = Shadows.shadowOf((WebView) m.findViewById(R.id.webViewAds)).getLastLoadDataWithBaseURL();
		return d == null ? "" : d.data;
	}

	static String tapAd(Map m) {
		long t = SystemClock.uptimeMillis();
		WebView ad = (WebView) m.findViewById(R.id.webViewAds);
		ad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		ad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		Intent i = nextStarted(m);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getDataString();
	}

	@Test
	public void imageAdRotatesAndOpensItsLinkTextAdScrolls() throws Exception {
		// the text ad's answer comes before the screen's first layout; then the open goes on as setup() does
		ActivityController<Map> c = map(inDays(30)).create();
		final TextView text = (TextView) c.get().findViewById(R.id.textViewAds);
		assertTrue(waitFor(() -> text.length() > 0));
		assertNull(text.getLayout());
		final Map m = c.start().postCreate(null).resume().visible().topActivityResumed(true).get();
		// onCreate showed the first image ad, onResume the next
		assertTrue(waitFor(() -> ad(m).contains("/ad_newcar_en.png")));
		while (nextStarted(m) != null);
		assertEquals("http://www.dealer.example/promo/newcar", tapAd(m));
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
		assertTrue(waitFor(() -> ad(m).contains("/ad_service_en.png")));
		assertEquals("http://www.dealer.example/promo/service", tapAd(m));
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
		assertTrue(waitFor(() -> ad(m).contains("/ad_newcar_en.png")));

		// the text ad, wider than the screen, scrolls to its end, then starts over
		assertEquals("Free check-up at the head office every Saturday in June. Call the dealer to book a time.", text.getText().toString());
		HorizontalScrollView scroll = (HorizontalScrollView) m.findViewById(R.id.textAdsScrollView);
		int max = 0;
		for (int i = 0; i < 100 && scroll.getScrollX() >= max; i++) {
			max = scroll.getScrollX();
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		assertTrue(max > 0);
		assertEquals(text.getWidth() - scroll.getWidth(), max);
		assertTrue(scroll.getScrollX() < 10);
	}
}
