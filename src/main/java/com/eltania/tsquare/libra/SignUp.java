/*
 * Collects username, password, email and key, checks that all four are filled in, then signs up on
 * a background task. The task asks the server, in order, whether the username is taken, whether
 * the email is taken and whether the key is valid, and it stops at the first refusal. Only when
 * all three pass does it call signUp. onPostExecute then shows a refusal dialog or a network
 * toast, or it stores the credentials, key, status and expiry and opens Map. mSignUpAsync is
 * shared by the click handler and the progress dialog's cancel listener.
 */
package com.eltania.tsquare.libra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.eltania.tsquare.libra.api.TSquareAPI;
import com.eltania.tsquare.libra.map.Map;
import com.eltania.tsquare.libra.util.TSUtility;

public class SignUp extends Activity {

	private EditText usernameEditText, passwordEditText, emailEditText, keyEditText;
	private Button signupButton;
	private ProgressDialog mLoadingDialog;
	private SignUpAsync mSignUpAsync;

	/**
	 * Filled from the sign-up result on success and handed to Map by Next.
	 */
	private String mKey, mExpireDate;
	private int mStatus;

	/**
	 * Each value picks one message in DialogAciton.
	 */
	enum dialogActionState {
		FIELD_BLANK, USERNAME_DUPLICATE, EMAIL_DUPLICATE, KEY_INVALID, SIGN_UP_REFUSED
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TSUtility.getInstance().updateLocale(TSUtility.getInstance().getLanguage(), SignUp.this);
		setContentView(R.layout.activity_sign_up);

		usernameEditText = (EditText)findViewById(R.id.usernameEditText);
		passwordEditText = (EditText)findViewById(R.id.passwordEditText);
		emailEditText = (EditText)findViewById(R.id.emailEditText);
		keyEditText = (EditText)findViewById(R.id.keyEditText);
		signupButton = (Button)findViewById(R.id.signupButton);

		signupButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the soft keyboard before any dialog or progress box appears.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// Any one empty field stops here. Text is not trimmed, so a single space counts as
				// filled.
				if(usernameEditText.getText().length() == 0 || passwordEditText.getText().length() == 0
						|| emailEditText.getText().length() == 0 || keyEditText.getText().length() == 0) {
					DialogAciton(dialogActionState.FIELD_BLANK).show();
				}
				else {
					// A new task on each click, since an AsyncTask can run only once. The field
					// lets the progress dialog's cancel listener reach it.
					mSignUpAsync = new SignUpAsync();
					mSignUpAsync.execute(usernameEditText.getText().toString(), passwordEditText.getText().toString(),
							emailEditText.getText().toString(), keyEditText.getText().toString());
				}
			}
		});
	}

	private class SignUpAsync extends AsyncTask<String, Void, String[]> {

		String username, password, passwordMd5Md5;
		/**
		 * Set in doInBackground when a check fails. onPostExecute reads it first, so a refusal
		 * wins over the null result returned with it.
		 */
		dialogActionState mRefusal = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Indeterminate and cancelable. Backing out cancels the task with interruption, and a
			// cancelled AsyncTask gets onCancelled instead of onPostExecute, so no dialog or
			// navigation follows.
			mLoadingDialog = ProgressDialog.show(SignUp.this, getResources().getString(R.string.infodialog_title), getResources().getString(R.string.sign_up_message), true, true,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface pd) {
						mSignUpAsync.cancel(true);
					}
				});
		}

		@Override
		protected String[] doInBackground(String... params) {

			username = params[0];
			password = params[1];
			// The server is sent the MD5 of the MD5 of the password. The plain password stays in
			// the field so it can be saved after success.
			passwordMd5Md5 = TSUtility.getInstance().convertStringToMD5(TSUtility.getInstance().convertStringToMD5(password));

			// 1 = taken (also the answer when the server cannot be read)
			if(TSquareAPI.getInstance().checkDublicate("username", username) != 0) {
				mRefusal = dialogActionState.USERNAME_DUPLICATE;
				return null;
			}
			// params[2] is the email and params[3] the key.
			if(TSquareAPI.getInstance().checkDublicate("email", params[2]) != 0) {
				mRefusal = dialogActionState.EMAIL_DUPLICATE;
				return null;
			}
			// 1 = valid key, 0 = invalid
			if(TSquareAPI.getInstance().checkKey(params[3]) != 1) {
				mRefusal = dialogActionState.KEY_INVALID;
				return null;
			}

			// A null from here with no refusal set is later treated as a network problem.
			return TSquareAPI.getInstance().signUp(username, passwordMd5Md5, params[2], params[3]);
		}

		@Override
		protected void onPostExecute(String[] sResult) {

			mLoadingDialog.dismiss();

			if(mRefusal != null) {
				DialogAciton(mRefusal).show();
			}
			else if(sResult != null) {
				// Index 3 is the server's result code, and anything but "0" is a refusal. Indexes
				// 0 to 2 hold the key, status and expiry date.
				if(!sResult[3].equals("0")) {
					DialogAciton(dialogActionState.SIGN_UP_REFUSED).show();
				}
				else {
					TSUtility.getInstance().saveUsernamePassword(username, password);

					mKey = sResult[0];
					// Throws NumberFormatException if the status is not an integer.
					mStatus = Integer.parseInt(sResult[1]);
					mExpireDate = sResult[2];

					// Stored globally here and also passed to Map as extras in Next.
					TSUtility.getInstance().setKey(mKey);
					TSUtility.getInstance().setIDStatus(mStatus);
					TSUtility.getInstance().setExpireDate(mExpireDate);

					Next();
				}
			}
			else {
				// Reached only when no check refused and signUp gave null.
				makeToast(getResources().getString(R.string.network_problem_warning), Toast.LENGTH_LONG);
			}
		}
	}

	public void makeToast(String pMsg, int pLength) {
		Toast.makeText(this, pMsg, pLength).show();
	}

	/**
	 * CLEAR_TOP removes any activities above an existing Map in the task instead of stacking
	 * another one. SignUp itself is not finished here.
	 */
	public void Next() {
		Intent mIntent = new Intent(getApplicationContext(), Map.class);
		mIntent.putExtra("Status", mStatus);
		mIntent.putExtra("ExpireDate", mExpireDate);
		mIntent.putExtra("Key", mKey);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SignUp.this.startActivity(mIntent);
	}

	/**
	 * Builds the alert but does not show it, so callers call show(). It is not cancelable, so the
	 * user must pick the contact button, which opens an email through TSUtility, or OK.
	 */
	private AlertDialog DialogAciton(dialogActionState pOptions) {
		AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(SignUp.this, R.style.AboutDialog)).create();
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setTitle(getResources().getString(R.string.infodialog_title));

		switch(pOptions) {
			case FIELD_BLANK:
				alert.setMessage(getResources().getString(R.string.sign_up_blank));
				break;
			case USERNAME_DUPLICATE:
				alert.setMessage(getResources().getString(R.string.sign_up_username_duplicate));
				break;
			case EMAIL_DUPLICATE:
				alert.setMessage(getResources().getString(R.string.sign_up_email_duplicate));
				break;
			case KEY_INVALID:
				alert.setMessage(getResources().getString(R.string.sign_up_key_invalid));
				break;
			case SIGN_UP_REFUSED:
				alert.setMessage(getResources().getString(R.string.sign_up_refused));
				break;
		}

		alert.setCancelable(false);
		alert.setButton(getResources().getString(R.string.dealer_sliding_menu_contact), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				TSUtility.getInstance().emailIntent(SignUp.this);
			}
		});
		alert.setButton2(getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		return alert;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Paired with the session end in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}
}
