/*
 * Opens ForgetPassword through SignIn's link and checks the replies to a keyword. A blank keyword
 * is refused at once and an unknown one after a server round trip. A known address closes the
 * screen once the success dialog is confirmed.
 */
package com.eltania.tsquare.libra;

import static org.junit.Assert.*;
import static com.eltania.tsquare.libra.SignInTest.message;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class ForgetPasswordTest extends AppTest {
	private ForgetPassword screen;

	/**
	 * Goes through SignIn so the screen gets the intent SignIn really builds.
	 */
	private void start() {
		SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
		signIn.findViewById(R.id.forgetPwdTextView).performClick();
		Intent i = nextStarted(signIn);
		assertEquals(ForgetPassword.class.getName(), i.getComponent().getClassName());
		screen = Robolectric.buildActivity(ForgetPassword.class, i).setup().get();
	}

	private void submit(String keyword) {
		((EditText) screen.findViewById(R.id.keywordEditText)).setText(keyword);
		screen.findViewById(R.id.submitButton).performClick();
	}

	private boolean shows(int id) {
		// False while no dialog is showing, since message() then returns null.
		return screen.getString(id).equals(message());
	}

	private void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the button click posted, such as the finish checked after it.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void requestForAKnownEmailClosesTheScreen() throws Exception {
		start();
		submit("somchai@example.com");
		assertTrue(waitFor(() -> shows(R.string.request_success)));
		ok();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void blankOrUnknownKeyword() throws Exception {
		start();
		submit("");
		// Checked without waiting, because a blank keyword is refused before any network call.
		assertTrue(shows(R.string.request_blank));
		ok();
		submit("nobody");
		assertTrue(waitFor(() -> shows(R.string.request_invalid)));
		ok();
		// Neither refusal may close the screen.
		assertFalse(screen.isFinishing());
	}
}
