package com.eltania.tsquare.libra.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.util.TSUtility;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TweetOAuth extends Activity {
	/**
	 * Static but rebuilt in every onCreate with the same consumer key and secret.
	 */
	private static Twitter twitter;
	/**
	 * Static so that the request token obtained by the first launch is still available to the
	 * later launch that handles the callback, as long as the process lives.
	 */
	private static RequestToken requestToken;
	private TwitterAuthAsync mTwitterAuthAsync;
	private TwitterRequestTokenAsync mTwitterRequestTokenAsync;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_oauth);

		mContext = TweetOAuth.this.getApplicationContext();

		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
		builder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
		Configuration configuration = builder.build();

		TwitterFactory factory = new TwitterFactory(configuration);
		twitter = factory.getInstance();

		Uri uri = getIntent().getData();
		// The prefix is the same callback URL passed to getOAuthRequestToken below. Only a
		// redirect back from the browser takes the token-exchange path.
		if (uri != null && uri.toString().startsWith("tsql://tweet_oauth")) {
			mTwitterAuthAsync = new TwitterAuthAsync();
			mTwitterAuthAsync.execute(uri.getQueryParameter("oauth_verifier"));
		} else {
			mTwitterRequestTokenAsync = new TwitterRequestTokenAsync();
			mTwitterRequestTokenAsync.execute();
		}
	}

	@Override
	protected void onResume() {
		if (TSUtility.getInstance().getAppContext() == null)
			finish();

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (mTwitterAuthAsync != null)
			mTwitterAuthAsync.cancel(true);

		if (mTwitterRequestTokenAsync != null)
			mTwitterRequestTokenAsync.cancel(true);
		super.onDestroy();
	}

	private class TwitterAuthAsync extends AsyncTask<String, Void, String[]> {
		@Override
		protected String[] doInBackground(String... urls) {
			String[] sResult = null;

			try {
				String verifier = urls[0];
				AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);

				long userID = accessToken.getUserId();
				final User user = twitter.showUser(userID);

				// The order matters: onPostExecute reads index 0 as token, 1 as secret and 2 as
				// screen name.
				sResult = new String[] { 
						accessToken.getToken(), 
						accessToken.getTokenSecret(), 
						user.getScreenName() 
					};
			} catch (Exception e) {
				e.printStackTrace();
			}

			return sResult;
		}

		@Override
		protected void onPostExecute(String[] pResult) {
			if (pResult != null) {
				TSUtility.getInstance().setTwitterOauthToken(pResult[0]);
				TSUtility.getInstance().setTwitterOauthSecret(pResult[1]);
				TSUtility.getInstance().setTwitterUsername(pResult[2]);
				TSUtility.getInstance().setTwitterLogin(true);

				Intent tweetListIntent = new Intent(TweetOAuth.this.mContext, TweetListView.class);
				// CLEAR_TOP removes the activities stacked above an existing TweetListView. The
				// TweetListView that ends up on top then runs checkTwitterUserLogin in onResume
				// with the login flag now true.
				tweetListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				tweetListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(tweetListIntent);
				finish();
			} else
				makeToast(getResources().getString(R.string.network_problem_warning), Toast.LENGTH_LONG);
		}
	}

	private class TwitterRequestTokenAsync extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			String sResult = null;

			try {
				// The callback URL registered here is what the browser redirects to after login,
				// and it must match the prefix tested in onCreate.
				requestToken = twitter.getOAuthRequestToken("tsql://tweet_oauth");
				sResult = requestToken.getAuthenticationURL();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return sResult;
		}

		@Override
		protected void onPostExecute(String pResult) {
			if (pResult != null) {
				// call intent to browser to login
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pResult)));
				// This instance closes once the browser opens. The callback is handled by the
				// onCreate of the instance that the redirect launches.
				finish();
			} else
				makeToast(getResources().getString(R.string.network_problem_warning), Toast.LENGTH_LONG);
		}
	}

	private void makeToast(String pMsg, int pLength) {
		Toast.makeText(this, pMsg, pLength).show();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
