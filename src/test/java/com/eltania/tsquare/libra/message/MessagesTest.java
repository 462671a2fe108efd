/*
 * Drives messaging across map.Map, GCMIntentService and MessageListView in one test. Once sign-in
 * details are saved, the map must show the warning logo and an unread badge of 2. A push must
 * raise a notification and a dialog, and the inbox must list messages newest first. Opening a
 * message marks it read, and the delete button removes it. Back on the map the plain logo must
 * return with no badge, and after the map is destroyed a push must show no dialog. The helpers
 * read the screen: resource ids of drawables, a depth-first badge search, and the adapter
 * flattened to text.
 */
package com.eltania.tsquare.libra.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eltania.tsquare.libra.AppTest;
import com.eltania.tsquare.libra.GCMIntentService;
import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.map.Map;
import com.eltania.tsquare.libra.util.TSUtility;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The unread count on the map, a pushed message, and the inbox in MessageListView. */
public class MessagesTest extends AppTest {

	static int icon(ImageView v) {
		// Compares by the resource id the drawable was created from, so callers test against
		// R.drawable constants.
		return Shadows.shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	static int logo(Map m) {
		return icon((ImageView) m.getWindow().getDecorView().findViewById(android.R.id.home));
	}

	static BadgeView badge(View v) {
		// Depth-first search that stops at the first BadgeView found and returns null when the
		// tree holds none.
		BadgeView b = v instanceof BadgeView ? (BadgeView) v : null;
		for (int i = 0; b == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			b = badge(((ViewGroup) v).getChildAt(i));
		return b;
	}

	static String badgeShown(Map m) {
		BadgeView b = badge(m.getSlidingMenu());
		// A missing badge and a hidden one both give null, so callers treat either as nothing
		// unread.
		return b == null || b.getVisibility() != View.VISIBLE ? null : b.getText().toString();
	}

	/** The inbox rows as "date|payload|read icon". */
	static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		// Adapter position 0 is skipped. A null adapter yields an empty string, which the waits
		// treat as not loaded yet.
		for (int i = 1; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build each row afresh, so no earlier row's
			// state leaks in.
			View v = list.getAdapter().getView(i, null, list);
			s.append(((TextView) v.findViewById(R.id.date)).getText()).append('|').append(((TextView) v.findViewById(R.id.payload)).getText())
					.append('|').append(icon((ImageView) v.findViewById(R.id.avatar)) == R.drawable.ic_msg_read ? "read" : "unread").append('\n');
		}
		return s.toString();
	}

	static void until(Callable<Boolean> c) throws Exception {
		assertTrue(waitFor(c));
	}

	@Test
	public void unreadCountPushAndInbox() throws Exception {
		TSUtility.getInstance().saveUsernamePassword("demo", "demo123"); // as SignIn keeps them
		ActivityController<Map> c = map(inDays(30));
		final Map m = c.setup().get();
		// Both the logo and the badge change only after a background load, so they are polled
		// rather than read once.
		until(() -> logo(m) == R.drawable.logo_warning && "2".equals(badgeShown(m)));

		// a push while the map is open: a notification and a dialog
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("payload", "Road works on Rama IV tonight.");
		// The push is delivered by starting the service with an intent that carries the C2DM
		// RECEIVE action and a payload extra.
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Road works on Rama IV tonight.", ((TextView) d.findViewById(R.id.custom_message)).getText().toString());
		// Index 0 assumes the push produced the only active notification.
		Notification n = ((NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()[0].getNotification();
		assertEquals(m.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Road works on Rama IV tonight.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// the inbox, newest first
		ShadowAlertDialog.reset();
		final MessageListView inbox = Robolectric.buildActivity(MessageListView.class).setup().get();
		final ListView list = (ListView) inbox.findViewById(R.id.messageListView);
		until(() -> rows(list).length() > 0);
		// Only the oldest message starts read; the two newer ones are unread.
		assertEquals("2013-06-28 17:45:00|Service campaign: free check-up this weekend at the head office.|unread\n"
				+ "2013-06-20 08:30:00|Your package expires on 2013-06-30. Renew at http://www.dealer.example/|unread\n"
				+ "2013-06-01 09:00:00|Welcome to the traffic service. Your package is active.|read\n", rows(list));
		// opening one shows it and marks it read; delete removes it
		list.performItemClick(null, 1, 1);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2013-06-28 17:45:00", Shadows.shadowOf(shown).getTitle().toString());
		until(() -> rows(list).startsWith("2013-06-28 17:45:00|Service campaign: free check-up this weekend at the head office.|read\n"));
		// The negative button deletes the shown message, so its date must disappear from the list.
		shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		until(() -> !rows(list).contains("2013-06-28"));
		list.performItemClick(null, 1, 1);
		// The next message is opened and then closed with the positive button, which only marks it
		// read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> rows(list).equals("2013-06-20 08:30:00|Your package expires on 2013-06-30. Renew at http://www.dealer.example/|read\n"
				+ "2013-06-01 09:00:00|Welcome to the traffic service. Your package is active.|read\n"));

		// No request recorded under query may contain the text pword.
		assertFalse(stubserver.StubServer.recorded("query").toString().contains("pword"));

		// back on the map: nothing unread
		c.pause().resume();
		until(() -> logo(m) == R.drawable.logo && badgeShown(m) == null);

		// the map is gone (closed by the system, not signed out): a push no longer reaches it
		c.pause().stop().destroy();
		ShadowAlertDialog.reset();
		// The map is fully destroyed before the service runs again, so the push arrives with no
		// map open.
		final GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1).get();
		until(() -> Shadows.shadowOf(gcm).isStoppedBySelf());
		// The main looper is idled so that any dialog the service posted would exist before the
		// null check.
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
