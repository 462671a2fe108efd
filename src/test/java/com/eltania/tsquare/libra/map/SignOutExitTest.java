/*
 * Signs out from the map screen and exits the app: sign-out must be confirmed, shows a contacting
 * message, finishes the map and sends one sign_out2 request with the saved user name and the
 * device ID. Exit from the back key finishes the map, and SignIn, built and stopped behind it,
 * finishes once it is restarted.
 */
package com.eltania.tsquare.libra.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.eltania.tsquare.libra.AppTest;
import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.SignIn;
import com.eltania.tsquare.libra.util.TSUtility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import stubserver.StubServer;

public class SignOutExitTest extends AppTest {
	/**
	 * Checks the latest dialog's message, confirms it and idles so its handler runs.
	 */
	private static void confirm(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, Shadows.shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void signOutAtTheServerAndExit() throws Exception {
		ActivityController<SignIn> signIn = Robolectric.buildActivity(SignIn.class).setup().pause().stop();
		TSUtility.getInstance().saveUsernamePassword("demo", "demo123");
		// Requests recorded before this test; the new one must land at this index.
		int calls = StubServer.recorded("sign_out2").size();
		final Map map = map(null).setup().get();
		Shadows.shadowOf(map).clickMenuItem(7);
		confirm(map.getString(R.string.sign_out_message));
		assertEquals("Contacting the server…", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(waitFor(() -> map.isFinishing()));
		assertEquals(calls + 1, StubServer.recorded("sign_out2").size());
		assertTrue(StubServer.recorded("sign_out2").get(calls).contains("uname=demo"));
		assertTrue(StubServer.recorded("sign_out2").get(calls).contains("udid=" + DEVICE_ID));

		Map again = map(null).setup().get();
		again.onBackPressed();
		confirm(again.getString(R.string.exit_application_message));
		assertTrue(again.isFinishing());
		// SignIn stays until it comes back to the front, then finishes.
		assertFalse(signIn.get().isFinishing());
		signIn.restart().resume();
		assertTrue(signIn.get().isFinishing());
	}
}
