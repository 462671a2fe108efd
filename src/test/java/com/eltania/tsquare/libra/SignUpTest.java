/*
 * Drives the SignUp screen in Robolectric the way a user reaches it: SignIn's sign-up button must
 * start an intent aimed at SignUp, and that intent builds the screen. Each attempt fills the four
 * fields, taps the button and reads the shown dialog message; a blank field is answered at once,
 * while the key and duplicate checks are awaited.
 */
package com.eltania.tsquare.libra;

import static org.junit.Assert.*;
import static com.eltania.tsquare.libra.SignInTest.message;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignUpTest extends AppTest {
	private SignUp signUp;

	private void start() {
		SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
		signIn.findViewById(R.id.signupButton).performClick();
		Intent i = nextStarted(signIn);
		assertEquals(SignUp.class.getName(), i.getComponent().getClassName());
		signUp = Robolectric.buildActivity(SignUp.class, i).setup().get();
	}

	/**
	 * The two arrays pair by index, so ids[i] receives values[i]; both must keep the same order
	 * and length.
	 */
	private void signUp(String user, String password, String email, String key) {
		int[] ids = { R.id.usernameEditText, R.id.passwordEditText, R.id.emailEditText, R.id.keyEditText };
		String[] values = { user, password, email, key };
		for (int i = 0; i < ids.length; i++)
			((EditText) signUp.findViewById(ids[i])).setText(values[i]);
		signUp.findViewById(R.id.signupButton).performClick();
	}

	private boolean shows(int id) {
		return signUp.getString(id).equals(message());
	}

	@Test
	public void productKeyRefusedByTheLicenceCheck() throws Exception {
		start();
		signUp("newuser", "secret1", "new@example.com", "LB-NEWU-0009");
		assertTrue(waitFor(() -> shows(R.string.sign_up_key_invalid)));
		// A refused key opens no further screen after its message.
		assertNull(nextStarted(signUp));
	}

	@Test
	public void blankOrTakenFields() throws Exception {
		start();
		signUp("newuser", "secret1", "new@example.com", "");
		assertTrue(shows(R.string.sign_up_blank));
		signUp("demo", "secret1", "new@example.com", "LB-NEWU-0009");
		assertTrue(waitFor(() -> shows(R.string.sign_up_username_duplicate)));
		signUp("newuser", "secret1", "Somchai@Example.com", "LB-NEWU-0009");
		assertTrue(waitFor(() -> shows(R.string.sign_up_email_duplicate)));
	}
}
