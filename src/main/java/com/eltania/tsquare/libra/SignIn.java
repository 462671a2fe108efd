/*
 * Runs the sign-in screen. On launch it picks the locale from saved preferences, fills the fields
 * with stored credentials and, if a saved username exists, signs in at once. The sign-in button
 * checks that both fields are filled, then starts SignInAsync. That task double-hashes the
 * password and calls TSquareAPI.signIn off the UI thread. Back on the UI thread it shows an error
 * dialog, a network toast, or stores the key, status and expiry in TSUtility before Next opens
 * Map. onResume finishes the activity when TSUtility's quit flag is set and otherwise reloads the
 * localized labels.
 */
package com.eltania.tsquare.libra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.eltania.tsquare.libra.api.TSquareAPI;
import com.eltania.tsquare.libra.map.Map;
import com.eltania.tsquare.libra.util.TSUtility;

public class SignIn extends Activity {
	
	private EditText usernameEditText, passwordEditText;
	private TextView forgetPwdTextView, contactTextView;
	private Button signinButton, signupButton;
	private ProgressDialog mLoadingDialog;
	private SignInAsync mSignInAsync;
	
	/**
	 * Filled only by a successful sign-in in onPostExecute. Next sends these to Map as extras, so
	 * they must be set before Next runs.
	 */
	private String mKey, mExpireDate;
	private int mStatus;
	
	/**
	 * Matched in onActivityResult, where any result for this request goes on to Next with the
	 * fields above.
	 */
	private final int TUTORIAL_REQUEST_CODE = 1;
	
	/**
	 * Chooses the message DialogAciton shows. Each case offers the same contact and OK buttons.
	 */
	enum dialogActionState {
		USR_PWD_BLANK, USR_PWD_INVALID, USR_PWD_DUPLICATE
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);	
		
		// The language preferences are checked in order: Thai, then Japanese, then English, and
		// the first true one wins. If none is set, the current TSUtility language is applied
		// again.
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("language_thai", false))  
			TSUtility.getInstance().setLanguage("th");
		else if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("language_japan", false))  
			TSUtility.getInstance().setLanguage("jp");
		else if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("language_english", false))  
			TSUtility.getInstance().setLanguage("en");
		else
			TSUtility.getInstance().updateLocale(TSUtility.getInstance().getLanguage(), SignIn.this);
		
		// Runs after any setLanguage call above, so the chosen language is in effect before the
		// views are looked up and given text.
		TSUtility.getInstance().updateLocale(TSUtility.getInstance().getLanguage(), SignIn.this);
		
		usernameEditText = (EditText)findViewById(R.id.usernameEditText);
		passwordEditText = (EditText)findViewById(R.id.passwordEditText);
		
		signinButton = (Button)findViewById(R.id.signinButton);
		signupButton = (Button)findViewById(R.id.signupButton);
		
		forgetPwdTextView = (TextView)findViewById(R.id.forgetPwdTextView);
		contactTextView = (TextView)findViewById(R.id.contactTextView);
		
		
		
		signinButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
				// Hides the soft keyboard so it does not cover the alert or progress dialog that
				// follows.
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0); 
				
				// If either field is empty, only the blank-input dialog is shown and no request is
				// sent.
				if(usernameEditText.getText().length() == 0 || passwordEditText.getText().length() == 0) {
					AlertDialog alertDialog = new AlertDialog.Builder(SignIn.this).create();
					DialogAciton(dialogActionState.USR_PWD_BLANK).show();
				}
				else {
					mSignInAsync = new SignInAsync();
					mSignInAsync.execute(usernameEditText.getText().toString(), passwordEditText.getText().toString());
				}
			}

		});
		
		signupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(getApplicationContext(), SignUp.class);
				// Uses the same CLEAR_TOP and NEW_TASK flags as the other screen launches in this
				// class.
				mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mIntent);
			}
		});
		
		forgetPwdTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(getApplicationContext(), ForgetPassword.class);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mIntent);
			}
		});
		
		contactTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TSUtility.getInstance().emailIntent(SignIn.this);
			}
		});
		
		
		// These values are written only by saveUsernamePassword after a successful sign-in, so a
		// filled username means a previous sign-in worked.
		String username = TSUtility.getInstance().loadUsername();
		String password = TSUtility.getInstance().loadPassword();
		usernameEditText.setText(username);
		passwordEditText.setText(password);
		
		
		// An empty username skips auto sign-in and leaves the user to type their credentials.
		if (!username.equals("")) {
			mSignInAsync = new SignInAsync();
			mSignInAsync.execute(username, password);
		}
		
			
	}	
	
	@Override
	protected void onPause() {
		super.onPause();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(TSUtility.getInstance().getQuitApp()) {
			// The flag is reset before finish, so the next launch of this screen does not close
			// straight away.
			TSUtility.getInstance().setQuitApp(false);
			finish();
		}
		else {
			// The labels are reloaded on every resume, so a language change made on another screen
			// shows here on return.
			usernameEditText.setHint(getResources().getString(R.string.username_text));
			passwordEditText.setHint(getResources().getString(R.string.password_text));
			signinButton.setText(getResources().getString(R.string.sign_in_button));
			signupButton.setText(getResources().getString(R.string.sign_up_button));
			forgetPwdTextView.setText(getResources().getString(R.string.forget_password_button));
			contactTextView.setText(getResources().getString(R.string.contact_button));
		}
	}
	
	@Override
	protected void onDestroy() {
		// Shows any pending information message as one toast, then clears it so it is not shown
		// again.
		if(TSUtility.getInstance().getInformation() != null) {
			makeToast(TSUtility.getInstance().getInformation(), Toast.LENGTH_SHORT);
			TSUtility.getInstance().setInformation(null);
		}
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) { 
	    super.onConfigurationChanged(newConfig);//Do nothing
	}
	
	/**
	 * Takes the username and password as parameters. The result array holds the key at index 0,
	 * the status at 1, the expiry at 2 and a result code at 3.
	 */
	private class SignInAsync extends AsyncTask<String, Void, String[]> {
		
		
		String username, password, passwordMd5Md5;

		@Override
        protected void onPreExecute() {
			super.onPreExecute();
			
			// The progress dialog can be cancelled. Cancelling it cancels the task, and a
			// cancelled AsyncTask does not call onPostExecute.
			mLoadingDialog = ProgressDialog.show(SignIn.this, getResources().getString(R.string.infodialog_title), getResources().getString(R.string.authentication_text), true, true,  
					
				    new DialogInterface.OnCancelListener() {  
	
				            @Override  
				            public void onCancel(DialogInterface pd)  
				            {  
				               mSignInAsync.cancel(true);
				            }  
				          });
		}
		
		@Override
		protected String[] doInBackground(String... urls) {
			
			username = urls[0];			
			password = urls[1];
			// MD5 is applied twice and only the hash is sent. The plain password stays in the
			// field so it can be saved after success.
			passwordMd5Md5 = TSUtility.getInstance().convertStringToMD5(TSUtility.getInstance().convertStringToMD5(password));
			
			String[] sReturn = null;
			
			try {
				
				sReturn = TSquareAPI.getInstance().signIn(username, passwordMd5Md5);
					
			} catch (Exception e) {
				e.printStackTrace();
				// Cancelling here means AsyncTask skips onPostExecute, so the null sReturn never
				// reaches the network-warning branch.
				this.cancel(true);
			}
			
			return sReturn;
		}
		
		@Override
		protected void onPostExecute(String[] sResult) {
			
			mLoadingDialog.dismiss();
			
			// A null result here comes from signIn returning null and leads to the network warning
			// toast.
			if(sResult != null) {
			
				// Code "1" means invalid credentials and "2" means a duplicate sign-in. Any other
				// value counts as success.
				if(sResult[3].equals("1")) {
					AlertDialog alertDialog = new AlertDialog.Builder(SignIn.this).create();
					DialogAciton(dialogActionState.USR_PWD_INVALID).show();
				}
				else if(sResult[3].equals("2")) {
					AlertDialog alertDialog = new AlertDialog.Builder(SignIn.this).create();
					DialogAciton(dialogActionState.USR_PWD_DUPLICATE).show();
				}
				else {
					TSUtility.getInstance().saveUsernamePassword(username, password);
					
					mKey = sResult[0];
					// The status must be a decimal string: "3" becomes 3, while a non-numeric
					// value makes parseInt throw NumberFormatException.
					mStatus = Integer.parseInt(sResult[1]);
					mExpireDate = sResult[2];
					
					TSUtility.getInstance().setKey(mKey);
					TSUtility.getInstance().setIDStatus(mStatus);
					TSUtility.getInstance().setExpireDate(mExpireDate);
					
					Next();
				}
			}
			else {
				makeToast(getResources().getString(R.string.network_problem_warning), Toast.LENGTH_LONG);
			}
		}
	}
	
	public void makeToast(String pMsg, int pLength) {
		Toast.makeText(this, pMsg, pLength).show();
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			
		if(requestCode == TUTORIAL_REQUEST_CODE) {
				Next();
		}
	}
	
	/**
	 * Opens Map with the stored key, status and expiry. This activity is not finished here, so
	 * onResume and onDestroy still run for it later.
	 */
	public void Next() {
		
				Intent mIntent = new Intent(getApplicationContext(), Map.class);
				mIntent.putExtra("Status", mStatus);
				mIntent.putExtra("ExpireDate", mExpireDate);
				mIntent.putExtra("Key", mKey);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				SignIn.this.startActivity(mIntent);
		
	}
	
	private AlertDialog DialogAciton(dialogActionState pOptions) {
		// The dialog is themed through a ContextThemeWrapper with the AboutDialog style. Each case
		// makes it non-cancelable, so it closes only through one of its two buttons.
		AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(SignIn.this, R.style.AboutDialog)).create();
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setTitle(getResources().getString(R.string.infodialog_title));
			
		switch(pOptions) {	
			case USR_PWD_BLANK:
				alert.setMessage(getResources().getString(R.string.sign_in_blank));
				alert.setCancelable(false);
				alert.setButton(getResources().getString(R.string.dealer_sliding_menu_contact), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						TSUtility.getInstance().emailIntent(SignIn.this);
					}
				});
				alert.setButton2(getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				break;
				
			case USR_PWD_INVALID:
				alert.setMessage(getResources().getString(R.string.sign_in_invalid));
				alert.setCancelable(false);
				alert.setButton(getResources().getString(R.string.dealer_sliding_menu_contact), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						TSUtility.getInstance().emailIntent(SignIn.this);
					}
				});
				alert.setButton2(getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				break;
				
			case USR_PWD_DUPLICATE:
				alert.setMessage(getResources().getString(R.string.sign_in_duplicate));
				alert.setCancelable(false);
				alert.setButton(getResources().getString(R.string.dealer_sliding_menu_contact), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						TSUtility.getInstance().emailIntent(SignIn.this);
					}
				});
				alert.setButton2(getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				break;
		}
		
		
		return alert;

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Starts an analytics session on each onStart. onStop ends it, so the two calls stay
		// paired.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
}
