/*
 * Runs the Twitter flow through TweetListView, TweetOAuth and Setting in one test. Sign-in is
 * confirmed in a dialog, and TweetOAuth opens a browser intent whose authorisation page answers
 * with a redirect. The redirect target goes back to TweetOAuth as a VIEW intent, which then opens
 * the timeline. The timeline is checked for the default follower, after a follower change through
 * a menu dialog, and after a pull-down refresh. Setting then shows the account and follower,
 * changes the follower and signs out, which disables the follower preference.
 */
package com.eltania.tsquare.libra.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.eltania.tsquare.libra.AboutTest;
import com.eltania.tsquare.libra.AppTest;
import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.Setting;
import com.eltania.tsquare.libra.util.TSUtility;
import com.markupartist.android.widget.PullToRefreshListView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class TwitterTest extends AppTest {
	private static AlertDialog confirm(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A null message skips the text check, for dialogs whose content is a custom view.
		if (message != null)
			assertEquals(message, Shadows.shadowOf(d).getMessage());
		return d;
	}

	private static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the button posted before the caller checks the result.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void signInReadTimelineChangeFollowerAndSignOut() throws Exception {
		final TweetListView list = Robolectric.buildActivity(TweetListView.class).setup().get();
		list.findViewById(R.id.signinButton).performClick();
		ok(confirm(list.getString(R.string.twitter_signin_confirm)));
		final TweetOAuth start = Robolectric.buildActivity(TweetOAuth.class, nextStarted(list)).setup().get();
		// The first TweetOAuth finishes itself after launching the browser intent.
		assertTrue(waitFor(() -> start.isFinishing()));
		Intent browser = nextStarted(start);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Redirects are not followed, so the 302 status and its Location header can be read.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
		// The manifest must route the callback URI to TweetOAuth.
		assertEquals(TweetOAuth.class.getName(), list.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
		final TweetOAuth back = Robolectric.buildActivity(TweetOAuth.class, callback).setup().get();
		assertTrue(waitFor(() -> back.isFinishing()));
		Intent open = nextStarted(back);
		assertEquals(TweetListView.class.getName(), open.getComponent().getClassName());

		// the default follower's timeline
		final TweetListView tweets = Robolectric.buildActivity(TweetListView.class, open).setup().get();
		final PullToRefreshListView rows = (PullToRefreshListView) tweets.findViewById(R.id.twitterListView);
		assertEquals(View.GONE, tweets.findViewById(R.id.signinButton).getVisibility());
		// Adapter counts include header views; the later 7, minus headers, is 6 tweets, so one
		// header is counted.
		assertTrue(waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3));

		Shadows.shadowOf(tweets).clickMenuItem(com.actionbarsherlock.view.Menu.FIRST);
		AlertDialog follow = confirm(null);
		((EditText) follow.findViewById(R.id.custom_edittext)).setText("js100radio");
		ok(follow);
		assertTrue(waitFor(() -> rows.getAdapter().getCount() == 7));
		assertEquals("Twitter - js100radio", ((TextView) tweets.findViewById(R.id.mytext)).getText().toString());
		// The adapter is kept so the refresh can be detected by a new adapter instance.
		ListAdapter shown = rows.getAdapter();
		assertEquals(6, shown.getCount() - rows.getHeaderViewsCount());
		View row = shown.getView(1, null, rows);
		assertEquals("JS100 Radio", ((TextView) row.findViewById(R.id.username)).getText().toString());
		assertEquals("Heavy traffic on Rama IV Road inbound near Lumphini.",
				((TextView) row.findViewById(R.id.message)).getText().toString());

		long t = SystemClock.uptimeMillis();
		// The drag runs from y 10 down to 400, the pull that triggers a reload.
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 200, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 400, 0));
		// The refresh must install a new adapter while keeping the same six tweets.
		assertTrue(waitFor(() -> rows.getAdapter() != shown));
		assertEquals(6, rows.getAdapter().getCount() - rows.getHeaderViewsCount());

		// Setting: the account, the follower, signing out
		Setting s = Robolectric.buildActivity(Setting.class).setup().get();
		assertEquals("tsq_driver", s.findPreference("TSQ_TWITTER_USERNAME").getSummary());
		EditTextPreference follower = (EditTextPreference) s.findPreference("TSQ_TWITTER_FOLLOWER");
		assertEquals("js100radio", follower.getSummary());
		AboutTest.click(s, "TSQ_TWITTER_FOLLOWER");
		follower.getEditText().setText("fm91trafficpro");
		// The preference's dialog is the latest dialog; its positive button saves the typed
		// follower.
		ok((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals("fm91trafficpro", follower.getSummary());
		assertEquals("fm91trafficpro", TSUtility.getInstance().getTwitterFollower());
		AboutTest.click(s, "TSQ_TWITTER_USERNAME");
		// Clicking the username preference while signed in asks to sign out.
		ok(confirm(s.getString(R.string.twitter_signout_confirm)));
		assertEquals(s.getString(R.string.ui_twitter_account_no_login), s.findPreference("TSQ_TWITTER_USERNAME").getSummary());
		assertFalse(follower.isEnabled());
		assertFalse(TSUtility.getInstance().isTwitterLogin());
	}
}
