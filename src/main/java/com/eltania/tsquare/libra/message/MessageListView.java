/*
 * Shows the user's inbox in a pull-to-refresh list and lets them read or delete single messages.
 * onCreate starts a MessageTask that fetches messages through TSquareAPI on a background thread
 * and swaps in a new MessageItemAdapter, and pulling the list restarts that task. Tapping a row
 * starts UpdateReadFlagAsync and opens a dialog whose delete button starts DeleteMessageAsync.
 * Both tasks end by calling onRefresh, and so does closing the dialog, so the list reloads after
 * each change. Each task is kept in a field so that a newer run, a back press or onDestroy can
 * cancel it.
 */
package com.eltania.tsquare.libra.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.markupartist.android.widget.PullToRefreshListView;
import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.api.TSquareAPI;
import com.eltania.tsquare.libra.util.TSUtility;

import java.util.ArrayList;

public class MessageListView extends Activity {

	private PullToRefreshListView mMessageListView;
	private ProgressBar mMessageProgressbar;
	private ArrayAdapter<Message> mAdapter;
	private Activity mActivity;
	/**
	 * Each of these three fields tracks at most one running task; starting a new task of the same
	 * kind cancels and replaces the old one.
	 */
	private MessageTask mMessageTask;
	private UpdateReadFlagAsync mUpdateReadFlagAsync;
	private DeleteMessageAsync mDeleteMessageAsync;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		mActivity = this;
		mMessageListView = (PullToRefreshListView) findViewById(R.id.messageListView);
		mMessageProgressbar = (ProgressBar) findViewById(R.id.messageProgressbar);

		// Set a listener to be invoked when the list should be refreshed.
		mMessageListView
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

					public void onRefresh() {
						// Cancelling with true interrupts the old fetch, and under AsyncTask rules
						// a cancelled task skips onPostExecute, so a stale list cannot overwrite a
						// newer one.
						if (mMessageTask != null) {
							mMessageTask.cancel(true);
							mMessageTask = null;
						}
						mMessageTask = new MessageTask();
						mMessageTask.execute();
					}
				});

		mMessageListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (mUpdateReadFlagAsync != null) {
							mUpdateReadFlagAsync.cancel(true);
							mUpdateReadFlagAsync = null;
						}
						mUpdateReadFlagAsync = new UpdateReadFlagAsync();
						// Click positions run one ahead of adapter indexes here, so position - 1
						// picks the message; a tap at position 1 marks and shows item 0. The
						// message's date string is the key sent to the server.
						mUpdateReadFlagAsync.execute(mAdapter
								.getItem(position - 1).date);
						dialogDisplayMessage(mAdapter.getItem(position - 1).date,
								mAdapter.getItem(position - 1).payload);
					}
				});

		mMessageTask = new MessageTask();
		mMessageTask.execute();
	}

	private void makeToast(String pMsg, int pLength) {
		Toast.makeText(this, pMsg, pLength).show();
	}

	private class MessageTask extends
			AsyncTask<Object, Void, ArrayList<Message>> {
		@Override
		protected void onPreExecute() {
			mMessageProgressbar.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<Message> doInBackground(Object... params) {
			// The username is sent as stored, and the stored password is run through
			// convertStringToMD5 twice; a null result reaches onPostExecute as a failed fetch.
			ArrayList<Message> message = TSquareAPI.getInstance().getInboxMessages(
					TSUtility.getInstance().loadUsername(),
					TSUtility.getInstance().convertStringToMD5(
							TSUtility.getInstance().convertStringToMD5(
									TSUtility.getInstance().loadPassword())));
			return message;
		}

		@Override
		protected void onPostExecute(ArrayList<Message> messages) {
			mMessageProgressbar.setVisibility(View.GONE);
			// On a null list the old adapter is left in place and only the connection dialog is
			// shown.
			if (messages != null) {
				if (mAdapter != null) {
					mAdapter.clear();
					mAdapter = null;
				}
				mAdapter = new MessageItemAdapter(mActivity, R.layout.listitem_msg,
						messages);
				mMessageListView.removeAllViewsInLayout();
				mMessageListView.setAdapter(mAdapter);
				mMessageListView.setVisibility(View.VISIBLE);
			} else {
				dialogInternetConnection();
			}
			// This runs on both branches, so the pull-to-refresh indicator stops whether or not
			// the fetch succeeded.
			mMessageListView.onRefreshComplete();
		}
	}

	/**
	 * The title is the date, and the payload is linkified with Linkify.ALL, so web addresses,
	 * e-mail addresses, phone numbers and map addresses become links. setMovementMethod further
	 * down is what makes those links respond to taps.
	 */
	public void dialogDisplayMessage(final String date, String payload) {
		AlertDialog alert = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.AboutDialog)).create();
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setTitle(date);
		SpannableString linkedMessage = new SpannableString(payload);
		Linkify.addLinks(linkedMessage, Linkify.ALL);
        View messageLayout = View.inflate(new ContextThemeWrapper(this,
        		R.style.AboutDialog), R.layout.custom_dialog, null);
        alert.setView(messageLayout);
		TextView tv = (TextView) messageLayout.findViewById(R.id.custom_message);
		tv.setText(linkedMessage);
		tv.setTextSize(15);
		tv.setTextColor(Color.WHITE);
		alert.setCancelable(true);
		alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				mMessageListView.onRefresh();
			}
		});
		// The date captured in the enclosing call is the key DeleteMessageAsync deletes by; that
		// task refreshes the list when it finishes.
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.delete_button_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if (mDeleteMessageAsync != null) {
					mDeleteMessageAsync.cancel(true);
					mDeleteMessageAsync = null;
				}
				mDeleteMessageAsync = new DeleteMessageAsync();
				mDeleteMessageAsync.execute(date);
			}
		});
		// Both buttons cancel the dialog, and a cancel also dismisses it, so every way of closing
		// the dialog reaches this listener and reloads the list.
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    @Override
		    public void onDismiss(DialogInterface dialog) {
		    	dialog.cancel();
				mMessageListView.onRefresh();
		    }
		});
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		alert.show();
	}
	
	/**
	 * Shown when the inbox fetch returns null; it has only an OK button, which closes it.
	 */
	public void dialogInternetConnection() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog
				.setTitle(getResources().getString(R.string.infodialog_title));
		alertDialog.setMessage(getResources().getString(
				R.string.network_problem_warning));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
				.getString(R.string.ok_button_text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alertDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						dialog.cancel();
					}
				});
		alertDialog.show();
	}

	@Override
	protected void onResume() {
		// The activity finishes when TSUtility holds no application context, and super.onResume
		// still runs afterwards because Android requires it.
		if (TSUtility.getInstance().getAppContext() == null) {
			finish();
		}
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// Every tracked task is cancelled before leaving, so none delivers results to a closing
		// activity.
		if (mMessageTask != null) {
			mMessageTask.cancel(true);
		}
		if (mUpdateReadFlagAsync != null) {
			mUpdateReadFlagAsync.cancel(true);
		}
		if (mDeleteMessageAsync != null) {
			mDeleteMessageAsync.cancel(true);
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onStart() {
		super.onStart();		
		// The Flurry session opened here is closed in onStop, so sessions match the activity's
		// visible lifetime.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
		// This repeats the back-press cancellation for exits that do not go through onBackPressed.
		if (mMessageTask != null) {
			mMessageTask.cancel(true);
		}
		if (mUpdateReadFlagAsync != null) {
			mUpdateReadFlagAsync.cancel(true);
		}
		if (mDeleteMessageAsync != null) {
			mDeleteMessageAsync.cancel(true);
		}
		super.onDestroy();
	}
	
	private class UpdateReadFlagAsync extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			// urls[0] is the date of the tapped message; when the API returns null, a network
			// warning toast follows the refresh.
			return TSquareAPI.getInstance().updateReadFlag(TSUtility.getInstance().loadUsername(),
					TSUtility.getInstance().convertStringToMD5(TSUtility.getInstance().convertStringToMD5(TSUtility.getInstance().loadPassword())), urls[0]);
		}

		@Override
		protected void onPostExecute(String pResult) {
			mMessageListView.onRefresh();
			if (pResult == null) {
				makeToast(getResources().getString(R.string.network_problem_warning), Toast.LENGTH_LONG);
			}
		}
	}
	
	private class DeleteMessageAsync extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			// Deletes by the date passed from the dialog, using the same twice-hashed password as
			// the inbox fetch.
			return TSquareAPI.getInstance().deleteMessage(TSUtility.getInstance().loadUsername(),
					TSUtility.getInstance().convertStringToMD5(TSUtility.getInstance().convertStringToMD5(TSUtility.getInstance().loadPassword())), urls[0]);
		}

		@Override
		protected void onPostExecute(String pResult) {
			mMessageListView.onRefresh();
			if (pResult == null) {
				makeToast(getResources().getString(R.string.network_problem_warning), Toast.LENGTH_LONG);
			}
		}
	}

}
