/*
 * Drives the About and AboutDealer preference screens. It checks the version summary, then checks
 * that tapping the phone, e-mail and website rows starts a dial, a mail chooser and a browser
 * intent carrying the configured values. The click helper finds a preference's list row by
 * identity, and SettingTest uses it too.
 */
package com.eltania.tsquare.libra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Extends AppTest, so each test runs with the device id, the permissions and freshly reset
 * singletons.
 */
public class AboutTest extends AppTest {
	/** Taps the row of the preference with the given key, as a finger on the list does. */
	public static void click(PreferenceActivity a, String key) {
		Preference p = a.findPreference(key);
		ListAdapter l = a.getListView().getAdapter();
		// The adapter's items are the Preference objects themselves, so identity with
		// findPreference's result gives the row position.
		for (int i = 0; i < l.getCount(); i++)
			if (l.getItem(i) == p) {
				// No row view is passed; position and id are both the row index.
				a.getListView().performItemClick(null, i, i);
				return;
			}
		// Reached when the key names no preference, or names one that isn't a row of this list.
		throw new AssertionError("no row " + key);
	}

	private static Intent tap(PreferenceActivity a, String key) {
		click(a, key);
		// Returns null if the tap started no activity, and the caller's next assertion then
		// throws.
		return nextStarted(a);
	}

	@Test
	public void aboutAndDealerContacts() throws Exception {
		About a = Robolectric.buildActivity(About.class).setup().get();
		assertEquals(a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName,
				a.findPreference("version").getSummary());
		Intent dial = tap(a, "telephone");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + a.getString(R.string.ui_contact_phone_summary), dial.getDataString());
		Intent mail = tap(a, "email");
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(a.getString(R.string.tsquare_email), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The IMEI line must carry the device id that AppTest gives the telephony service.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("IMEI: " + DEVICE_ID));
		Intent web = tap(a, "website");
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(a.getString(R.string.tsquare_website), web.getDataString());

		// The dealer screen is checked as its own activity, through the same tap helper.
		AboutDealer d = Robolectric.buildActivity(AboutDealer.class).setup().get();
		assertEquals(d.getString(R.string.dealer_head_office_title), d.findPreference("address").getTitle());
		assertEquals(d.getString(R.string.dealer_wattcharapol_office_desc), d.findPreference("address2").getSummary());
		assertEquals("tel:" + d.getString(R.string.dealer_callcenter), tap(d, "telephone").getDataString());
		assertEquals(d.getString(R.string.toyota_libra_website), tap(d, "website").getDataString());
	}
}
