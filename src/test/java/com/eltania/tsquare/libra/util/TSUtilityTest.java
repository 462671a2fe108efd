/*
 * Checks the TSUtility singleton. calculateTimeRemaining gives 0 for null or a past date, and
 * otherwise the seconds left until a yyyy-MM-dd HH:mm:ss time. validateDeviceID rejects the
 * null-text variants, a 14-digit id and an all-zero id, and accepts DEVICE_ID and a 16-digit id.
 */
package com.eltania.tsquare.libra.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.eltania.tsquare.libra.AppTest;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TSUtilityTest extends AppTest {
	@Test
	public void timeRemainingIsZeroOnceExpired() throws Exception {
		TSUtility u = TSUtility.getInstance();
		assertEquals(0, u.calculateTimeRemaining(null));
		assertEquals(0, u.calculateTimeRemaining("2013-06-30 23:59:59"));
		// The target is three days ahead at 23:30, so it is always in the future, and it is parsed
		// in the same local time zone as the code under test.
		String evening = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 3 * 86400000L)) + " 23:30:00";
		long expected = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(evening).getTime() - System.currentTimeMillis()) / 1000;
		// The 2-second delta allows for the clock moving between the two calculations.
		assertEquals(expected, u.calculateTimeRemaining(evening), 2);
	}

	@Test
	public void deviceIdMustBeAtLeast15DigitsAndNotAPlaceholder() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		String[] bad = { null, "null", "NULL", "Null", "35988103031435", "000000000000000" };
		for (String id : bad) {
			shadowOf(tm).setDeviceId(id);
			assertFalse(id, TSUtility.getInstance().validateDeviceID());
		}
		for (String id : new String[] { DEVICE_ID, "3598810303143551" }) {
			shadowOf(tm).setDeviceId(id);
			assertTrue(id, TSUtility.getInstance().validateDeviceID());
		}
	}
}
