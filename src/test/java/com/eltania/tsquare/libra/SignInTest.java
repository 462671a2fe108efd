/*
 * Drives the SignIn screen against the server's canned accounts. A good sign-in starts Map with
 * the key, status and expiry from the reply and saves the user name; on the next start, sign-in
 * happens without a tap. Blank, wrong and duplicate sign-ins each show their own dialog and start
 * nothing. The static helpers message and assertMail are shared with other tests.
 */
package com.eltania.tsquare.libra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.eltania.tsquare.libra.map.Map;
import com.eltania.tsquare.libra.util.TSUtility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends AppTest {
	private SignIn signIn;

	private void start() {
		signIn = Robolectric.buildActivity(SignIn.class).setup().get();
	}

	private void signIn(String user, String password) {
		((EditText) signIn.findViewById(R.id.usernameEditText)).setText(user);
		((EditText) signIn.findViewById(R.id.passwordEditText)).setText(password);
		signIn.findViewById(R.id.signinButton).performClick();
	}

	private boolean started() {
		// Peeks, so the intent stays queued for nextStarted to take.
		return shadowOf(signIn).peekNextStartedActivity() != null;
	}

	/** The message of the latest dialog, null if none. */
	static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence m = d == null ? null : shadowOf(d).getMessage();
		// Null when no dialog has been shown or the latest one has no message.
		return m == null ? null : m.toString();
	}

	/** The contact mail chooser with the device details. */
	static void assertMail(Intent chooser, String deviceId) {
		// The mail is wrapped in a chooser; the SEND intent inside carries the address and the
		// device details.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tsquare_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IMEI: " + deviceId));
		// Expects the app's version name to read 1.0.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1.0"));
	}

	@Test
	public void signInOpensMapAndNextStartSignsInAtOnce() throws Exception {
		start();
		signIn("demo", "demo123");
		assertTrue(waitFor(this::started));
		Intent map = nextStarted(signIn);
		assertEquals(Map.class.getName(), map.getComponent().getClassName());
		// Status 0, the expiry and the key all come from the server's reply for this account.
		assertEquals(0, map.getIntExtra("Status", -1));
		assertEquals("2013-06-30 23:59:59", map.getStringExtra("ExpireDate"));
		assertEquals("LB-DEMO-0001", map.getStringExtra("Key"));
		// The recorded query text must not carry a pword parameter.
		assertFalse(stubserver.StubServer.recorded("query").toString().contains("pword"));
		// Resets the singletons as a fresh start would; the saved user name survives, and sign-in
		// follows with no tap.
		phone();
		start();
		assertEquals("demo", ((EditText) signIn.findViewById(R.id.usernameEditText)).getText().toString());
		assertTrue(waitFor(this::started));
		assertEquals(Map.class.getName(), nextStarted(signIn).getComponent().getClassName());
	}

	@Test
	public void refusedSignIns() throws Exception {
		start();
		signIn("", "");
		// No wait is needed, because a blank form is refused before any request.
		assertEquals(signIn.getString(R.string.sign_in_blank), message());
		signIn("demo", "wrong1");
		assertTrue(waitFor(() -> signIn.getString(R.string.sign_in_invalid).equals(message())));
		signIn("busy", "busy123");
		assertTrue(waitFor(() -> signIn.getString(R.string.sign_in_duplicate).equals(message())));
		assertNull(nextStarted(signIn));
		// A refused sign-in leaves no saved user name.
		assertEquals("", TSUtility.getInstance().loadUsername());
	}

	@Test
	public void contactMailFromSignInAndAbout() throws Exception {
		start();
		signIn.findViewById(R.id.contactTextView).performClick();
		assertMail(nextStarted(signIn), DEVICE_ID);
		About about = Robolectric.buildActivity(About.class).setup().get();
		// Position 2 of the About list is taken to be the e-mail row.
		about.getListView().performItemClick(null, 2, 2);
		assertMail(nextStarted(about), DEVICE_ID);
	}
}
