/*
 * Shows tweets in list rows and loads them from Twitter through twitter4j. getView reuses recycled
 * rows through a ViewHolder kept in the row's tag, then fills in username, message, date and an
 * avatar that ImageManager loads. getTweets is static and separate from the adapter. It builds a
 * client from the app's consumer credentials and the user's stored access token, then maps one
 * page of a user's timeline to Tweet objects.
 */
package com.eltania.tsquare.libra.twitter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.ui.ImageManager;
import com.eltania.tsquare.libra.util.TSUtility;

import java.util.ArrayList;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Tweets in listitem rows; getTweets reads a user's timeline with the stored OAuth token.
 */
public class TweetItemAdapter extends ArrayAdapter<Tweet> {

	private ArrayList<Tweet> tweets;
	private Activity activity;
	public ImageManager imageManager;

	public TweetItemAdapter(Activity activity, int textViewResourceId, ArrayList<Tweet> tweets) {
		super(activity, textViewResourceId, tweets);
		this.tweets = tweets;
		this.activity = activity;
		imageManager = new ImageManager(activity.getApplicationContext());
	}

	/**
	 * Holds a row's child views so a recycled row skips findViewById.
	 */
	public class ViewHolder {
		public TextView username;
		public TextView message;
		public TextView date;
		public ImageView avatar;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the layout params of the XML root are not applied.
			v = vi.inflate(R.layout.listitem, null);
			holder = new ViewHolder();
			holder.username = (TextView) v.findViewById(R.id.username);
			holder.message = (TextView) v.findViewById(R.id.message);
			holder.date = (TextView) v.findViewById(R.id.date);
			holder.avatar = (ImageView) v.findViewById(R.id.avatar);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		if (tweets != null) {
			Tweet tweet = tweets.get(position);
			if (tweet != null) {
				holder.username.setText(tweet.username);
				holder.message.setText(tweet.message);
				holder.date.setText(tweet.created_at);
				// Shows the twitter_menu drawable until the avatar loads. ImageManager tags the
				// view with the url, so a recycled row keeps only its latest image.
				imageManager.displayImage(tweet.image_url, R.drawable.twitter_menu, activity, holder.avatar);
			}
		}
		return v;
	}

	/**
	 * Does network I/O, so call it off the UI thread. Any failure surfaces as TwitterException,
	 * and an empty timeline gives an empty list.
	 */
	public static ArrayList<Tweet> getTweets(String screenName, int page) throws TwitterException {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
		builder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
		builder.setOAuthAccessToken(TSUtility.getInstance().getTwitterOauthToken());
		builder.setOAuthAccessTokenSecret(TSUtility.getInstance().getTwitterOauthSecret());
		Twitter twitter = new TwitterFactory(builder.build()).getInstance();

		ArrayList<Tweet> tweets = new ArrayList<Tweet>();
		for (Status status : twitter.getUserTimeline(screenName, new Paging(page))) {
			// The date text is Date.toString() of the creation time.
			tweets.add(new Tweet(status.getUser().getName(), status.getText(),
					status.getUser().getProfileImageURL(), String.valueOf(status.getCreatedAt())));
		}
		return tweets;
	}
}
