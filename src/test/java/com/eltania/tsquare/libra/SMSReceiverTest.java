package com.eltania.tsquare.libra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.TextView;

import com.eltania.tsquare.libra.map.Map;
import com.eltania.tsquare.libra.map.TaxiLocationOverlay;
import com.eltania.tsquare.libra.util.TSUtility;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class SMSReceiverTest extends AppTest {

	/** A GSM SMS-DELIVER PDU in the 7-bit alphabet. */
	static byte[] pdu(String from, String text) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// A leading plus sign is dropped; only decimal digits are expected after it.
		String digits = from.replace("+", "");
		o.write(0);
		o.write(0x04);
		// Counts digits, not bytes: 11 digits take 6 bytes below.
		o.write(digits.length());
		o.write(0x91);
		for (int i = 0; i < digits.length(); i += 2)
			o.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | digits.charAt(i) - '0');
		o.write(0);
		o.write(0);
		o.write(new byte[] { 0x31, 0x60, 0x03, 0x21, 0, 0, 0 }, 0, 7);
		// Counts characters, not the packed bytes that follow.
		o.write(text.length());
		int acc = 0, bits = 0;
		for (char c : text.toCharArray()) {
			// Each character's code is packed as 7 bits above the bits already waiting: for "TX",
			// T (0x54) waits alone in 7 bits, then X (0x58) shifted by 7 makes 0x2C54 in 14 bits.
			acc |= c << bits;
			// Writes every full byte: for "TX", 0x54 goes out and 6 bits (0x2C) remain.
			for (bits += 7; bits >= 8; bits -= 8, acc >>= 8)
				o.write(acc & 0xFF);
		}
		// Flushes the last partial byte, 0x2C for "TX".
		if (bits > 0)
			o.write(acc);
		return o.toByteArray();
	}

	/** The phone receives an SMS in the given parts. */
	static Intent receive(String from, String... parts) {
		// Each part becomes its own PDU, as a message split across several SMS arrives.
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++)
			pdus[i] = pdu(from, parts[i]);
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
		// Delivers the broadcast to the receiver before asking what it started.
		ShadowLooper.idleMainLooper();
		// Null when the receiver started no activity.
		return Shadows.shadowOf(app).getNextStartedActivity();
	}

	static int taxiLat(Map m) {
		// Latitude of the first taxi overlay, in micro-degrees; 0 while the map has no taxi
		// overlay.
		for (Overlay o : m.getMapView().getOverlays())
			if (o instanceof TaxiLocationOverlay)
				return ((TaxiLocationOverlay) o).getMyLocation().getLatitudeE6();
		return 0;
	}

	@Test
	public void taxiSms() throws Exception {
		PhoneContacts.install();
		// With no map running, the SMS opens the app at its splash screen.
		assertEquals(SplashScreen.class.getName(), receive(PhoneContacts.NUMBER, "TSQL://TX1001").getComponent().getClassName());
		// Set up after the SMS, the map finds the stored request and offers to follow the taxi,
		// naming the sender as the contacts give it.
		final Map m = map(inDays(30)).setup().get();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(PhoneContacts.NAME + " " + m.getString(R.string.taxi_request_heading_message) + " TX1001\n"
				+ m.getString(R.string.taxi_request_ending_message), Shadows.shadowOf(offer).getMessage());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting starts tracking, and the id appears once the first reply comes back.
		assertTrue(waitFor(() -> ((TextView) m.findViewById(R.id.taxiIDText)).getText().toString().equals("TX1001")));
		// the taxi moves on every poll of the monitoring time the server gives (60 polls), then the time-out is shown
		for (int poll = 2; poll < 60; poll++) {
			// The latitude is read before the clock moves, so a change shows that this 15 s step
			// brought a new position; the loop makes 58 such steps.
			final int lat = taxiLat(m);
			ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
			assertTrue("poll " + poll, waitFor(() -> taxiLat(m) != lat));
		}
		// One more step ends tracking with the time-out dialog.
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
		assertTrue(waitFor(() -> m.getString(R.string.taxi_tracking_timeout).equals(
				String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
	}

	@Test
	public void tsqlParsing() throws Exception {
		for (String text : new String[] { "Hello", "HTTP://TX1001" }) {
			assertNull(text, receive(PhoneContacts.NUMBER, text));
			assertFalse(text, TSUtility.getInstance().getSMSRequest());
		}

		Context app = TSUtility.getInstance().getAppContext();
		// With no context in TSUtility, the receiver treats the app as not running.
		TSUtility.getInstance().setAppContext(null);
		// The two parts are joined before parsing, so "TX10" and "02" give TX1002.
		Intent started = receive(PhoneContacts.NUMBER, "TSQL://TX10", "02");
		assertEquals(SplashScreen.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
		assertTrue(TSUtility.getInstance().getSMSRequest());
		assertEquals(PhoneContacts.NUMBER, TSUtility.getInstance().getTelephoneRequest());
		assertEquals("TX1002", TSUtility.getInstance().getTaxiIDRequest());

		TSUtility.getInstance().setAppContext(app);
		PhoneContacts.install();
		ActivityController<Map> running = map(inDays(30));
		running.setup();
		// A running task whose base is SplashScreen lets the receiver find the app open and route
		// the SMS to Map.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(app, SplashScreen.class);
		Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		// A number other than the contact's; the sender is stored exactly as it arrived.
		started = receive("+66899999999", "TSQL://TX1001");
		assertEquals(Map.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
		assertEquals("+66899999999", TSUtility.getInstance().getTelephoneRequest());
		assertEquals("TX1001", TSUtility.getInstance().getTaxiIDRequest());
		// the running map is brought to the front with the SMS and offers to follow that taxi
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(started.getComponent(), 0).launchMode);
		running.newIntent(started);
		// The new offer names the taxi from this SMS.
		assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(" TX1001\n"));
	}
}
