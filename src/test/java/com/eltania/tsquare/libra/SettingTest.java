/*
 * Opens Setting from a running Map's menu and checks that the language, map theme and Twitter rows
 * act on both the settings and that Map. A language tap finishes Setting and starts it again in
 * that locale, while the same Map instance switches its map file. The day, night and auto rows
 * each change the map's render theme and uncheck the other two.
 */
package com.eltania.tsquare.libra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.CheckBoxPreference;

import com.eltania.tsquare.libra.map.Map;
import com.eltania.tsquare.libra.twitter.TweetOAuth;
import com.eltania.tsquare.libra.util.TSUtility;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.mapsforge.android.maps.MapsforgeOSMTileSource;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class SettingTest extends AppTest {
	private static boolean checked(Setting s, String key) {
		return ((CheckBoxPreference) s.findPreference(key)).isChecked();
	}

	private static String labelMapFile(Map map) throws Exception {
		// Reads a private field by name, so renaming that field in Map breaks this helper.
		Field f = Map.class.getDeclaredField("mapForgeTileSourceName");
		f.setAccessible(true);
		return ((MapsforgeOSMTileSource) f.get(map)).getMapFile();
	}

	private static String theme(Map map) {
		// Expects the map's current tile source to be a Mapsforge one; any other source throws
		// ClassCastException here.
		return ((MapsforgeOSMTileSource) map.getMapView().getTileProvider().getTileSource()).getRenderTheme();
	}

	@Test
	public void languageMapModeAndTwitterAccount() throws Exception {
		// A null expiry gives Status 0 and no ExpireDate.
		Map map = map(null).setup().get();
		// Menu item id 6 is the one expected to open Setting.
		Shadows.shadowOf(map).clickMenuItem(6);
		Intent intent = nextStarted(map);
		assertEquals(Setting.class.getName(), intent.getComponent().getClassName());
		Setting s = Robolectric.buildActivity(Setting.class, intent).setup().get();
		// Each row holds the preference key, the expected locale code and the expected map file;
		// Japanese uses the English map.
		String[][] langs = { { "language_thai", "th", "tsthaimap_th.map" }, { "language_japan", "jp", "tsthaimap_en.map" },
				{ "language_english", "en", "tsthaimap_en.map" } };
		for (String[] l : langs) {
			AboutTest.click(s, l[0]);
			assertTrue(s.isFinishing());
			Intent again = nextStarted(s);
			assertEquals(Setting.class.getName(), again.getComponent().getClassName());
			s = Robolectric.buildActivity(Setting.class, again).setup().get();
			// The restarted screen's title must equal the title a context set to that locale
			// gives.
			Configuration c = new Configuration(s.getResources().getConfiguration());
			c.setLocale(new Locale(l[1]));
			assertEquals(s.createConfigurationContext(c).getString(R.string.pref_language_title),
					s.getString(R.string.pref_language_title));
			// Exactly the tapped language is checked; o == l compares the array rows by identity.
			for (String[] o : langs)
				assertEquals(o == l, checked(s, o[0]));
			assertEquals(l[1], TSUtility.getInstance().getLanguage());
			// The Map built before the loop follows the language without being restarted.
			assertTrue(labelMapFile(map).endsWith(l[2]));
		}

		AboutTest.click(s, "map_night");
		assertEquals("osmarender_night.xml", theme(map));
		assertFalse(checked(s, "map_day") || checked(s, "map_auto"));
		AboutTest.click(s, "map_day");
		assertEquals("osmarender.xml", theme(map));
		assertFalse(checked(s, "map_night") || checked(s, "map_auto"));
		AboutTest.click(s, "map_auto");
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Auto picks the day theme from 7:00 until just before 19:00 on the device clock, and the
		// night theme otherwise.
		assertEquals(hour >= 7 && hour < 19 ? "osmarender.xml" : "osmarender_night.xml", theme(map));
		assertFalse(checked(s, "map_day") || checked(s, "map_night"));

		assertEquals(s.getString(R.string.ui_twitter_account_no_login), s.findPreference("TSQ_TWITTER_USERNAME").getSummary());
		// The follower row stays disabled while no Twitter account is signed in.
		assertFalse(s.findPreference("TSQ_TWITTER_FOLLOWER").isEnabled());
		AboutTest.click(s, "TSQ_TWITTER_USERNAME");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.twitter_signin_confirm), Shadows.shadowOf(d).getMessage());
		// Confirming starts TweetOAuth and closes Setting.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(TweetOAuth.class.getName(), nextStarted(s).getComponent().getClassName());
		assertTrue(s.isFinishing());
	}
}
