/*
 * Screen where a user submits a keyword for a password-reset request and sees the result in a
 * dialog. onCreate picks the app language from two boolean preferences, then wires the submit
 * button to a background SubmitAsync task and the contact text to an email intent. The task shows
 * a cancelable progress dialog and calls TSquareAPI.forgetPassword off the UI thread. On return it
 * picks one of the dialogs that DialogAciton builds from dialogActionState, or shows a toast when
 * no reply came back. A new submit cancels the task held in mSubmitAsync before starting another.
 */
package com.eltania.tsquare.libra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.eltania.tsquare.libra.api.TSquareAPI;
import com.eltania.tsquare.libra.util.TSUtility;

public class ForgetPassword extends Activity{

	/**
	 * Selects which message and button behaviour DialogAciton builds: blank input, a rejected
	 * request, or a success that closes the screen.
	 */
	enum dialogActionState{
		
		KEYWORD_BLANK, USR_EMAIL_INVALID, USR_EMAIL_SUCCESS
		
	}	
	
	/**
	 * Progress dialog for one SubmitAsync run; it is created in onPreExecute and dismissed in
	 * onPostExecute.
	 */
	private ProgressDialog mLoadingDialog;
	
	private EditText keywordEditText;
	private Button submitButton;
	/**
	 * Newest submit task; it is replaced on each submit so the progress dialog's cancel listener
	 * reaches the current task.
	 */
	private SubmitAsync mSubmitAsync;
	private TextView contactTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		
		setTitle("Forgot password");
		
		// Thai takes precedence over Japanese when both flags are set; with neither set, English
		// is used.
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("language_thai", false)){
        	TSUtility.getInstance().setLanguage("th");
        }
        else if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("language_japan", false)){
        	TSUtility.getInstance().setLanguage("jp");
        }
        else
        {
        	TSUtility.getInstance().setLanguage("en");
        }
		
		// Pushes the chosen language code into this activity's locale through TSUtility.
		TSUtility.getInstance().updateLocale(TSUtility.getInstance().getLanguage(), this);
		
		keywordEditText = (EditText)findViewById(R.id.keywordEditText);
		submitButton = (Button)findViewById(R.id.submitButton);
		contactTextView = (TextView)findViewById(R.id.contactTextView);
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only non-empty input starts a request; an empty field shows the KEYWORD_BLANK
				// dialog instead.
				if(keywordEditText.length() > 0)
				{
					// Requests cancellation of an earlier task still held here, so the field only
					// ever points at the newest request.
					if(mSubmitAsync != null){
						mSubmitAsync.cancel(true);
						mSubmitAsync = null;
					}
					mSubmitAsync = new SubmitAsync();
					mSubmitAsync.execute(keywordEditText.getText().toString());
					
				}
				else {
					AlertDialog alertDialog = new AlertDialog.Builder(ForgetPassword.this).create();
					DialogAciton(dialogActionState.KEYWORD_BLANK).show();
				}
				
			}
		});
		
		
		contactTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Delegates to TSUtility to open an email composer from this activity.
				TSUtility.getInstance().emailIntent(ForgetPassword.this);
			}
		});
		
		
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}
	
	public void makeToast(String pMsg, int pLength){
		
		Toast.makeText(this, pMsg, pLength).show();
	}

/**
 * Builds but does not show an alert themed with AboutDialog; callers call show() on the result.
 * Each case makes the dialog non-cancelable, so the user must press OK. Only the success case also
 * ends the activity after closing the dialog.
 */
private AlertDialog DialogAciton(dialogActionState pOptions){
		
		AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AboutDialog)).create();
		
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setTitle(getResources().getString(R.string.infodialog_title));

		switch(pOptions){
		
			case KEYWORD_BLANK:
				alert.setMessage(getResources().getString(R.string.request_blank));	
				alert.setCancelable(false);
				alert.setButton(getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						
					   	dialog.cancel();
					   	}
					  });
				break;
		
			case USR_EMAIL_INVALID:
				alert.setMessage(getResources().getString(R.string.request_invalid));	
				alert.setCancelable(false);
				alert.setButton(getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
					   	dialog.cancel();
					   	}
					  });
				break;
				
			case USR_EMAIL_SUCCESS:
				alert.setMessage(getResources().getString(R.string.request_success));	
				alert.setCancelable(false);
				alert.setButton(getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
					   	dialog.cancel();
					   	// Ends this activity once the success message is acknowledged.
					   	ForgetPassword.this.finish();
					   	
					   	}
					  });
				break;
			
				default:
					break;	
		}
		
		
		return alert;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Starts an analytics session for each visible period; onStop ends it with onEndSession.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
 
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	
	}
	
	/**
	 * Runs the reset request; the String parameter is the typed keyword and the String result is
	 * the raw server reply, or null on failure.
	 */
	private class SubmitAsync extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			// The dialog is indeterminate and cancelable; cancelling it cancels the current
			// mSubmitAsync, so onPostExecute is not run for that task.
			mLoadingDialog = ProgressDialog.show(ForgetPassword.this, getResources().getString(R.string.infodialog_title), 
					getResources().getString(R.string.request_message), true, true,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface pd) {

							mSubmitAsync.cancel(true);

						}
					});
		}
		
		@Override
        protected String doInBackground(String... urls) 
        {	
			String responseEmail = null;
			
			try {
				
				// Only the first argument is used.
				responseEmail = TSquareAPI.getInstance().forgetPassword(urls[0]);
				
			} catch (Exception e) {
				
				e.printStackTrace();
				// Any exception marks the task cancelled, so onPostExecute is skipped and
				// responseEmail stays null.
				this.cancel(true);
			}
			
			
			return responseEmail;
        }
		
		 @Override
         protected void onPostExecute(String sResult) {
			 mLoadingDialog.dismiss();
			 
			 // A reply of "0" shows the success dialog and any other reply shows the invalid
			 // dialog. A null reply shows the network warning toast. For example, "0" leads to
			 // USR_EMAIL_SUCCESS, and pressing OK there finishes the screen.
			 if(sResult != null)
			 {	
				 if(sResult.equals("0"))
				 {
					 AlertDialog alertDialog = new AlertDialog.Builder(ForgetPassword.this).create();
					 DialogAciton(dialogActionState.USR_EMAIL_SUCCESS).show();
				 }
				 else {
					 
					 AlertDialog alertDialog = new AlertDialog.Builder(ForgetPassword.this).create();
					 DialogAciton(dialogActionState.USR_EMAIL_INVALID).show();
				 }
				 
			 }
			 else {
				
				 makeToast(getResources().getString(R.string.network_problem_warning), Toast.LENGTH_LONG);
			 }
		 }
	}
	
	
}
