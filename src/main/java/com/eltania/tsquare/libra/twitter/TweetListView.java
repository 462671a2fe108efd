/*
 * Shows a pull-to-refresh list of tweets for the account name kept in the shared TSUtility
 * instance. On every resume, checkTwitterUserLogin either shows a sign-in button, whose
 * confirmation dialog opens TweetOAuth, or hides the button and starts a TwitterTask. TwitterTask
 * fetches off the UI thread and swaps in a new adapter when it finishes. The pull-to-refresh
 * listener and the follower dialog both cancel any running task held in mTwitterTask before
 * starting another, and onDestroy cancels the last one.
 */
package com.eltania.tsquare.libra.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.markupartist.android.widget.PullToRefreshListView;
import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.util.TSUtility;

import java.util.ArrayList;

import twitter4j.TwitterException;

public class TweetListView extends SherlockActivity {
	private static final int SETTING = Menu.FIRST;
	private PullToRefreshListView mTwitterListView;
	private ProgressBar mTwitterProgressbar;
	private ArrayAdapter<Tweet> mAdapter;
	private Activity mActivity;
	private Button mSignInButton;
	private TwitterTask mTwitterTask = null;
	private TextView mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter);

		mActivity = this;

		mTwitterListView = (PullToRefreshListView) this
				.findViewById(R.id.twitterListView);
		mTwitterProgressbar = (ProgressBar) this
				.findViewById(R.id.twitterProgressbar);
		mSignInButton = (Button) this.findViewById(R.id.signinButton);

		// Only the custom view is shown in the bar, so the inflated home_title layout, centred by
		// the layout params, takes the place of the default title.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = mInflater.inflate(R.layout.home_title, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		getSupportActionBar().setCustomView(v, lp);

		// The title text is later rewritten by checkTwitterUserLogin and by the follower dialog to
		// show the followed account name.
		mTitle = (TextView) findViewById(R.id.mytext);

		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	/**
	 * Called from onResume, so returning from TweetOAuth re-runs this check. After a successful
	 * sign-in, the list path is taken and a fetch starts at once.
	 */
	public void checkTwitterUserLogin() {
		if (TSUtility.getInstance().isTwitterLogin()) {
			mTitle.setText("Twitter - " + TSUtility.getInstance().getTwitterFollower());
			mSignInButton.setVisibility(View.GONE);

			mTwitterListView.removeAllViewsInLayout();
			// The listener is only registered on the logged-in path. A pull made before sign-in
			// therefore starts no fetch.
			mTwitterListView
					.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
						@Override
						public void onRefresh() {
							// Cancelling with cancel(true) means the older task's onPostExecute
							// never runs, so a slow earlier fetch cannot overwrite the results of
							// this newer one.
							if (mTwitterTask != null) {
								mTwitterTask.cancel(true);
								mTwitterTask = null;
							}
							mTwitterTask = new TwitterTask();
							mTwitterTask.execute();
						}
					});

			mTwitterTask = new TwitterTask();
			mTwitterTask.execute();
		} else {
			mTitle.setText("Twitter");
			mTwitterListView.removeAllViewsInLayout();
			mSignInButton.setVisibility(View.VISIBLE);
			// The listener is set again on every logged-out resume and replaces the previous one;
			// each click builds a fresh sign-in dialog.
			mSignInButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog alert = DialogAciton(packageActionState.TWITTER_SIGN_IN);
					alert.show();
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The settings item is added with an empty title and shows only its icon; its id SETTING
		// is what onOptionsItemSelected matches.
		menu.add(Menu.NONE, SETTING, Menu.NONE, "")
				.setIcon(R.drawable.ic_setting)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		if (TSUtility.getInstance().getAppContext() == null)
			finish();

		checkTwitterUserLogin();
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		// The same icon opens different dialogs: the follower-name editor when logged in,
		// otherwise the sign-in prompt that leads to TweetOAuth.
		case SETTING:
			if (TSUtility.getInstance().isTwitterLogin()){
				AlertDialog alert = DialogAciton(packageActionState.TWITTER_FOLLOWER);
				alert.show();
			}
			else {
				AlertDialog alert = DialogAciton(packageActionState.TWITTER_SIGN_IN);
				alert.show();
			}
			break;
		// The up/home button set up in onCreate just closes this activity.
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops onPostExecute from touching the list and progress bar after the views
		// are gone.
		if (mTwitterTask != null)
			mTwitterTask.cancel(true);

		super.onDestroy();
	}

	/**
	 * Runs the network fetch in doInBackground and applies the result in onPostExecute on the UI
	 * thread. A null result means the fetch failed.
	 */
	private class TwitterTask extends AsyncTask<Object, Void, ArrayList<Tweet>> {
		@Override
		protected void onPreExecute() {
			mTwitterProgressbar.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<Tweet> doInBackground(Object... params) {
			// Stays null when getTweets throws TwitterException, which onPostExecute treats as
			// failure and uses to hide the list.
			ArrayList<Tweet> tweets = null;
			try {
				tweets = TweetItemAdapter.getTweets(TSUtility.getInstance().getTwitterFollower(), 1);
			} catch (TwitterException e) {
				e.printStackTrace();
			}

			return tweets;
		}

		@Override
		protected void onPostExecute(ArrayList<Tweet> tweets) {
			mTwitterProgressbar.setVisibility(View.GONE);

			if (tweets != null) {
				// The old adapter is emptied and dropped before a new one is built from the fresh
				// list, so no rows from the previous account remain.
				if (mAdapter != null) {
					mAdapter.clear();
					mAdapter = null;
				}

				mAdapter = new TweetItemAdapter(mActivity, R.layout.listitem, tweets);
				mTwitterListView.removeAllViewsInLayout();
				mTwitterListView.setAdapter(mAdapter);
				mTwitterListView.setVisibility(View.VISIBLE);
			} else {
				// On failure, the list is emptied and hidden rather than left showing stale
				// tweets.
				mTwitterListView.postInvalidate();
				mTwitterListView.removeAllViewsInLayout();
				mTwitterListView.setVisibility(View.GONE);
			}

			// Runs in both branches, so the pull header leaves its refreshing state whether or not
			// the fetch succeeded.
			mTwitterListView.onRefreshComplete();
		}
	}

	/**
	 * Selects which of the two dialogs DialogAciton builds.
	 */
	enum packageActionState {
		TWITTER_SIGN_IN,
		TWITTER_FOLLOWER
	}
	/**
	 * Builds but does not show the dialog; every caller calls show() on the result. The sign-in
	 * variant cannot be dismissed by back and its OK opens TweetOAuth. The follower variant is
	 * prefilled with the stored name, and its OK saves the edited name and restarts the fetch.
	 */
	private AlertDialog DialogAciton(packageActionState pOptions) {
		AlertDialog alert = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.AboutDialog)).create();
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setTitle(getResources().getString(R.string.infodialog_title));
		
		View followerLayout;

		switch (pOptions) {
		case TWITTER_SIGN_IN:
			alert.setMessage(getResources().getString(
					R.string.twitter_signin_confirm));
			alert.setCancelable(false);
			alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(
					R.string.ok_button_text),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							Intent tweetOAuthIntent = new Intent(
									getApplicationContext(), TweetOAuth.class);
							startActivity(tweetOAuthIntent);
						}
					});
			alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(
					R.string.cancel_button_text),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			break;
		case TWITTER_FOLLOWER:
			// Declared final so the OK listener below can read the field's text when it is
			// clicked.
			final EditText twitterFollower;
			
			followerLayout = View.inflate(new ContextThemeWrapper(this, R.style.AboutDialog), R.layout.custom_dialog2, null);
			alert.setView(followerLayout);
			TextView tv = (TextView)followerLayout.findViewById(R.id.custom_message);
			tv.setText(getResources().getString(R.string.ui_twitter_enter_follow));
			
			twitterFollower =(EditText) followerLayout.findViewById(R.id.custom_edittext);
			twitterFollower.setText(TSUtility.getInstance().getTwitterFollower());
			
			alert.setCancelable(true);
			alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(
					R.string.ok_button_text),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// An empty entry stores a fixed default account name instead of an
							// empty string. For example, clearing the box and pressing OK sets the
							// title to that default.
							if (twitterFollower.getText().length() == 0)
								TSUtility.getInstance().setTwitterFollower("js100radio");
							else
								TSUtility.getInstance().setTwitterFollower(twitterFollower.getText().toString());
							
							mTitle.setText("Twitter - " + TSUtility.getInstance().getTwitterFollower());
							// This uses the same cancel-then-restart order as the pull-to-refresh
							// listener, so only the fetch for the newly saved name can update the
							// list.
							if (mTwitterTask != null) {
								mTwitterTask.cancel(true);
								mTwitterTask = null;
							}
							mTwitterTask = new TwitterTask();
							mTwitterTask.execute();
						}
					});
			alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(
					R.string.cancel_button_text),
					new DialogInterface.OnClickListener() {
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
		// The analytics session is opened here and closed in onStop, pairing with the activity's
		// visible lifetime.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
