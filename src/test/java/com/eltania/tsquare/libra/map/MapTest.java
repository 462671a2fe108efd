/*
 * Exercises the map.Map screen against stub services: the expired-plan warning and night map,
 * zoom, bubbles on tap and long press, centring on the GPS fix, traffic tiles and their refresh
 * modes, place search, finding and tracking taxis, sharing a tracked taxi by SMS, and the
 * countdown to the plan's expiry. Helpers build the screen with a chosen expiry, write
 * preferences, feed GPS fixes, send touches in map coordinates and render the map view into a
 * bitmap so drawing is checked by pixel colour. Waits go through waitFor, and timed work is driven
 * by idling the main looper.
 */
package com.eltania.tsquare.libra.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.eltania.tsquare.libra.AboutDealer;
import com.eltania.tsquare.libra.AppTest;
import com.eltania.tsquare.libra.PhoneContacts;
import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.util.TSUtility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends AppTest {
	/**
	 * A past date, so a screen opened with it starts expired.
	 */
	static final String EXPIRED = "2013-06-30 23:59:59";
	/**
	 * Exact pixel colours counted in rendered maps: the day and night backgrounds and the colour
	 * of a tile still loading.
	 */
	static final int DAY = Color.rgb(242, 239, 233), NIGHT = Color.rgb(40, 44, 52), LOADING = Color.rgb(216, 208, 208);

	@Before
	public void phoneState() throws Exception {
		// Empty map files in the app's folder, the GPS provider on and a stub contact installed
		// before each test.
		File dir = new File(Environment.getExternalStorageDirectory(), "TSquare_Libra");
		dir.mkdirs();
		for (String f : new String[] { "tsthaimap_en.map", "tsthaimap_th.map" })
			new File(dir, f).createNewFile();
		Shadows.shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		PhoneContacts.install();
	}

	/** map.Map as SignIn opens it, with the expiry date it keeps. */
	static Map signedIn(String expire) {
		return map(expire).setup().get();
	}

	/** An expiry date the given minutes from now. */
	static String inMinutes(long minutes) {
		// Formatted in the default time zone, in the same pattern as EXPIRED.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + minutes * 60000));
	}

	static Map paid() {
		// 30 * 1440 + 30 = 43230 minutes, 30 days and half an hour ahead; the spare half hour
		// keeps the countdown at 30D 0hr while the test runs.
		return signedIn(inMinutes(30 * 1440 + 30));
	}

	/** The settings as Setting leaves them: the chosen ones on, the automatic day/night map off. */
	static void settings(String... on) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (String k : on)
			e.putBoolean(k, true);
		// map_auto is always written false, so the chosen day or night map holds.
		e.putBoolean("map_auto", false).commit();
	}

	static LocationManager locations() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	static void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		Shadows.shadowOf(locations()).simulateLocation(l);
		// Idles so the location listener handles the fix before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	/** Taps the action bar's menu, then its row with the given title. */
	static void menu(Map m, int title) {
		// The first ActionMenuView in the window holds the overflow at item 0; every row of its
		// submenu whose title matches is run.
		Menu sub = find(m.getWindow().getDecorView(), ActionMenuView.class).getMenu().getItem(0).getSubMenu();
		for (int i = 0; i < sub.size(); i++)
			if (sub.getItem(i).getTitle().equals(m.getString(title)))
				sub.performIdentifierAction(sub.getItem(i).getItemId(), 0);
	}

	static <T> T find(View v, Class<T> type) {
		// Depth-first search: the view itself, then each child's subtree in order; null when no
		// view of the type exists.
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T r = find(((ViewGroup) v).getChildAt(i), type);
			if (r != null)
				return r;
		}
		return null;
	}

	static View view(Map m, int id) {
		return m.getWindow().getDecorView().findViewById(id);
	}

	static void tap(Map m, int id) {
		view(m, id).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String text(Map m, int id) {
		return ((TextView) view(m, id)).getText().toString();
	}

	/** Title of the bubble opened last on the map. */
	static String bubble(Map m) {
		ViewGroup mv = m.getMapView();
		// The bubble is the map view's last child, so this reads the one opened most recently.
		return ((TextView) mv.getChildAt(mv.getChildCount() - 1).findViewById(R.id.bubble_title)).getText().toString();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		// String.valueOf turns a null message into the text null rather than throwing, so
		// comparisons just fail.
		return String.valueOf(Shadows.shadowOf(dialog()).getMessage());
	}

	static void click(int button) {
		dialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static boolean toasted() throws Exception {
		return waitFor(() -> ShadowToast.shownToastCount() > 0);
	}

	static Bitmap draw(Map m) {
		// Renders the whole map view at its current size, so pixel checks see what the screen
		// would show.
		Bitmap b = Bitmap.createBitmap(m.getMapView().getWidth(), m.getMapView().getHeight(), Bitmap.Config.ARGB_8888);
		m.getMapView().draw(new Canvas(b));
		return b;
	}

	static int count(Bitmap b, int colour) {
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				n += b.getPixel(x, y) == colour ? 1 : 0;
		return n;
	}

	/** Every tile of the day map is covered by a traffic tile. */
	static boolean trafficDrawn(Map m) throws Exception {
		return waitFor(() -> {
			Bitmap b = draw(m);
			// The traffic layer counts as drawn once no pixel shows the bare day background or a
			// loading tile.
			return count(b, DAY) == 0 && count(b, LOADING) == 0;
		});
	}

	static boolean centred(Map m, GeoPoint p) {
		Point c = m.getMapView().getProjection().toMapPixels(p, null);
		// Allows one pixel of rounding each way: with a view 480 wide, x from 239 to 241 passes.
		return Math.abs(c.x - m.getMapView().getWidth() / 2) <= 1 && Math.abs(c.y - m.getMapView().getHeight() / 2) <= 1;
	}

	static GeoPoint taxi(Map m) {
		for (Overlay o : m.getMapView().getOverlays())
			if (o instanceof TaxiLocationOverlay)
				return ((TaxiLocationOverlay) o).getMyLocation();
		// Null while no taxi is tracked, which the tests use to see that tracking has ended.
		return null;
	}

	/**
	 * Down time shared by a gesture's events: set on ACTION_DOWN and reused by the MOVE and UP
	 * after it, so they read as one gesture.
	 */
	static long sDown;

	/** A finger on the screen, at a point of the map view. */
	static void touch(Map m, int action, int x, int y) {
		int[] at = new int[2];
		// The activity's dispatchTouchEvent takes window coordinates, so map-view points are
		// shifted by the view's place in the window.
		m.getMapView().getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		sDown = action == MotionEvent.ACTION_DOWN ? now : sDown;
		m.dispatchTouchEvent(MotionEvent.obtain(sDown, now, action, at[0] + x, at[1] + y, 0));
	}

	@Test
	public void mapScreen() throws Exception {
		settings("map_night", "language_thai");
		final Map m = signedIn(EXPIRED);
		// An expired plan greets the user with a warning whose positive button opens AboutDealer.
		assertEquals(m.getString(R.string.package_expired_warning), message());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(AboutDealer.class.getName(), nextStarted(m).getComponent().getClassName());
		// With map_night chosen, more than half the rendered pixels must be the night background.
		assertTrue(waitFor(() -> count(draw(m), NIGHT) > m.getMapView().getWidth() * m.getMapView().getHeight() / 2));

		View zoom = view(m, R.id.zoomControls);
		// A finger down shows the zoom controls; five taps on their first child leave zoom level
		// 9.
		touch(m, MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(View.VISIBLE, zoom.getVisibility());
		for (int i = 0; i < 5; i++)
			((ViewGroup) zoom).getChildAt(0).performClick();
		touch(m, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(9, m.getMapView().getProjection().getZoomLevel());

		Point office = m.getMapView().getProjection().toMapPixels(new GeoPoint(13.828642, 100.624014), null);
		// A tap 4 pixels above the head office's point opens its bubble, titled from the Thai
		// resources since language_thai is set.
		touch(m, MotionEvent.ACTION_DOWN, office.x, office.y - 4);
		touch(m, MotionEvent.ACTION_UP, office.x, office.y - 4);
		Configuration th = new Configuration();
		th.setLocale(new Locale("th"));
		assertEquals(m.createConfigurationContext(th).getString(R.string.dealer_head_office_title), bubble(m));

		Point monument = m.getMapView().getProjection().toMapPixels(new GeoPoint(13.7649, 100.5383), null);
		touch(m, MotionEvent.ACTION_DOWN, monument.x, monument.y);
		// Held a second, the press becomes a long press whose looked-up road name fills the
		// bubble.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		touch(m, MotionEvent.ACTION_UP, monument.x, monument.y);
		assertTrue(waitFor(() -> bubble(m).equals("Phahonyothin Road")));

		final GeoPoint here = new GeoPoint(13.7462, 100.5347);
		fix(13.7462, 100.5347);
		assertTrue(centred(m, here));
		touch(m, MotionEvent.ACTION_DOWN, 100, 50);
		touch(m, MotionEvent.ACTION_MOVE, 150, 80);
		touch(m, MotionEvent.ACTION_UP, 150, 80);
		// A drag moves the map off the fix; the my-location button centres it again.
		assertFalse(centred(m, here));
		view(m, R.id.myloc).performClick();
		assertTrue(centred(m, here));
	}

	@Test
	public void traffic() throws Exception {
		settings("map_day");
		final Map m = paid();
		// The countdown shows whole days and hours.
		assertEquals("30D 0hr", text(m, R.id.expTimeTextView));
		SimpleDateFormat f = new SimpleDateFormat("HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
		assertTrue(waitFor(() -> text(m, R.id.timeStampText).matches("\\d\\d:\\d\\d")));
		// The timestamp is Bangkok time of the last update; the previous minute is allowed in case
		// the clock turned over during loading.
		assertTrue(Arrays.asList(f.format(new Date()), f.format(new Date(System.currentTimeMillis() - 60000)))
				.contains(text(m, R.id.timeStampText)));
		assertTrue(trafficDrawn(m));

		// Tapping the timestamp switches traffic off, leaving the plain day map, and tapping again
		// reloads it.
		view(m, R.id.timeStampText).performClick();
		assertEquals(m.getString(R.string.timestamp_offline_text), text(m, R.id.timeStampText));
		assertTrue(waitFor(() -> count(draw(m), DAY) > m.getMapView().getWidth() * m.getMapView().getHeight() / 2));
		view(m, R.id.timeStampText).performClick();
		assertEquals(m.getString(R.string.timestamp_loading_text), text(m, R.id.timeStampText));
		assertTrue(trafficDrawn(m));
		assertTrue(waitFor(() -> text(m, R.id.timeStampText).matches("\\d\\d:\\d\\d")));

		view(m, R.id.toggle).performClick();
		// Turning auto update off asks first; ticking do-not-show-again makes the next toggle skip
		// the dialog, as checked below.
		assertEquals(m.getString(R.string.auto_update_traffic_disable), ((TextView) dialog().findViewById(R.id.custom_message)).getText());
		CheckBox again = (CheckBox) dialog().findViewById(R.id.custom_checkbox);
		assertEquals(m.getString(R.string.do_not_show_again_text), again.getText());
		again.setChecked(true);
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, view(m, R.id.refresh_btn).getVisibility());
		assertTrue(waitFor(() -> text(m, R.id.timeStampText).matches("\\d\\d:\\d\\d")));
		// With auto update off, the refresh button reloads on demand.
		view(m, R.id.refresh_btn).performClick();
		assertEquals(m.getString(R.string.timestamp_loading_text), text(m, R.id.timeStampText));
		assertTrue(waitFor(() -> text(m, R.id.timeStampText).matches("\\d\\d:\\d\\d")));

		AlertDialog popup = dialog();
		view(m, R.id.toggle).performClick();
		// No new dialog appeared, so the latest is still the one from before.
		assertEquals(popup, dialog());
		assertEquals(View.INVISIBLE, view(m, R.id.refresh_btn).getVisibility());
		assertTrue(waitFor(() -> text(m, R.id.timeStampText).matches("\\d\\d:\\d\\d")));
		// Auto update back on reloads by itself after five minutes.
		ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
		assertEquals(m.getString(R.string.timestamp_loading_text), text(m, R.id.timeStampText));
		assertTrue(waitFor(() -> text(m, R.id.timeStampText).matches("\\d\\d:\\d\\d")));
	}

	@Test
	public void placeSearch() throws Exception {
		final Map m = paid();
		menu(m, R.string.search_menu_option);
		EditText search = (EditText) view(m, R.id.searchEditText);
		view(m, R.id.searchButton).performClick();
		// An empty search is refused at once, with no wait needed.
		assertEquals(m.getString(R.string.cannot_find_searched_location), toast());
		ShadowToast.reset();
		search.setText("Atlantis");
		view(m, R.id.searchButton).performClick();
		// An unknown place answers later, so the toast is awaited.
		assertTrue(toasted());
		assertEquals(m.getString(R.string.cannot_find_searched_location), toast());
		search.setText("Pathum Wan");
		// Enter in the field searches as the button does; the five matches keep duplicate names.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(waitFor(() -> dialog().getListView() != null));
		assertEquals(m.getString(R.string.select_searched_location), Shadows.shadowOf(dialog()).getTitle());
		assertEquals(Arrays.asList("Rama I Road, Pathum Wan", "Phaya Thai Road, Pathum Wan", "Ratchadamri Road, Pathum Wan",
				"Rama IV Road, Pathum Wan", "Rama IV Road, Pathum Wan"), Arrays.asList(Shadows.shadowOf(dialog()).getItems()));
		// Item 1 picks Phaya Thai Road, opening its bubble and centring the map on it.
		Shadows.shadowOf(dialog()).clickOnItem(1);
		assertTrue(waitFor(() -> bubble(m).equals("Phaya Thai Road")));
		assertTrue(centred(m, new GeoPoint(13.7446, 100.5299)));
		// a lookup that fails after one that found places: the problem, not the places found before
		offline(true);
		ShadowToast.reset();
		search.setText("Pathum Wan");
		view(m, R.id.searchButton).performClick();
		boolean failed = toasted();
		// The network is restored before the assertions, which could throw.
		offline(false);
		assertTrue(failed);
		assertEquals(m.getString(R.string.search_location_problem), toast());
	}

	/** Types a plate into the track dialog, accepts the condition and picks that plate from the list found. */
	static void track(Map m, String plate) throws Exception {
		tap(m, R.id.taxiTrackButton);
		final AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.custom_edittext)).setText(plate);
		((CheckBox) d.findViewById(R.id.custom_checkbox)).setChecked(true);
		click(AlertDialog.BUTTON_POSITIVE);
		// Waits for the result list, a new dialog distinct from the entry dialog d.
		assertTrue(waitFor(() -> dialog() != d && dialog().getListView() != null));
		ShadowToast.reset();
		// indexOf gives -1 for a plate not in the list.
		Shadows.shadowOf(dialog()).clickOnItem(Arrays.asList(Shadows.shadowOf(dialog()).getItems()).indexOf(plate));
	}

	@Test
	public void taxi() throws Exception {
		settings("map_day");
		final Map m = paid();
		fix(13.7466, 100.5347);
		menu(m, R.string.taxi_menu_option);
		assertTrue(trafficDrawn(m));
		// Two pixels are sampled before searching: a fixed screen point that changes once the
		// search starts, and the road just above a taxi's expected position.
		int before = draw(m).getPixel(250, 53);
		Point found = m.getMapView().getProjection().toMapPixels(new GeoPoint(13.7455, 100.533), null);
		int road = draw(m).getPixel(found.x, found.y - 4);
		view(m, R.id.taxiSearchButton).performClick();
		assertNotEquals(before, draw(m).getPixel(250, 53));
		assertTrue(toasted());
		assertEquals(m.getString(R.string.find_neartaxi_heading_message) + " 4 " + m.getString(R.string.find_neartaxi_ending_message),
				toast());
		// Three seconds later the fixed point is back to its old colour and a marker covers the
		// road pixel.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(before, draw(m).getPixel(250, 53));
		assertNotEquals(road, draw(m).getPixel(found.x, found.y - 4)); // a found taxi's marker

		tap(m, R.id.taxiTrackButton);
		final AlertDialog d = dialog();
		assertEquals(m.getString(R.string.show_taxi_condition_info), ((TextView) d.findViewById(R.id.custom_message)).getText());
		((EditText) d.findViewById(R.id.custom_edittext)).setText("tx100");
		// The positive button stays disabled until the condition checkbox is ticked.
		assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((CheckBox) d.findViewById(R.id.custom_checkbox)).setChecked(true);
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> dialog() != d && dialog().getListView() != null));
		// The partial plate tx100 lists six matching plates.
		assertEquals(Arrays.asList("TX1001", "TX1002", "TX1003", "TX1004", "TX1005", "TX1006"),
				Arrays.asList(Shadows.shadowOf(dialog()).getItems()));
		Shadows.shadowOf(dialog()).clickOnItem(0);
		assertTrue(waitFor(() -> text(m, R.id.taxiIDText).equals("TX1001")));
		final GeoPoint at = taxi(m);
		assertEquals(100534700, at.getLongitudeE6());
		assertTrue(centred(m, at));
		// After 15 seconds the tracked taxi has a new position and the map still centres on it.
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
		assertTrue(waitFor(() -> taxi(m).getLatitudeE6() != at.getLatitudeE6()));
		assertTrue(centred(m, taxi(m)));

		// A ready SIM is set before sharing, which goes by SMS.
		Shadows.shadowOf((TelephonyManager) m.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
		view(m, R.id.taxiShareButton).performClick();
		assertEquals(m.getString(R.string.taxi_sharing_info), ((TextView) dialog().findViewById(R.id.custom_message)).getText());
		click(AlertDialog.BUTTON_POSITIVE);
		Intent pick = nextStarted(m);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The contact picker returns the stub contact's phone URI; the confirmation names that
		// contact and the SMS goes to its number.
		Shadows.shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, PhoneContacts.ID)));
		assertEquals(m.getString(R.string.taxi_sharing_confirm_message) + " " + PhoneContacts.NAME, message());
		click(AlertDialog.BUTTON_POSITIVE);
		ShadowSmsManager.TextSmsParams sms = Shadows.shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(PhoneContacts.NUMBER, sms.getDestinationAddress());
		assertEquals("TSQL://TX1001", sms.getText());

		view(m, R.id.taxiIDText).performClick();
		// Tapping the plate asks to cancel; confirming hides the tracking view and removes the
		// taxi overlay's position.
		assertEquals(m.getString(R.string.cancel_taxi_tracking_message), message());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.GONE, view(m, R.id.TaxiIDView).getVisibility());
		assertNull(taxi(m));
	}

	@Test
	public void taxiResults() throws Exception {
		final Map m = paid();
		fix(13.7466, 100.5347);
		menu(m, R.string.taxi_menu_option);
		String[][] refused = { { "TX1003", m.getString(R.string.taxi_meter_off_warning) },
				{ "TX2001", m.getString(R.string.taxi_out_of_group_warning) },
				{ "TX1004", m.getString(R.string.taxi_gps_offline_warning) },
				{ "TX1002", m.getString(R.string.taxi_distance_limit_warning) } };
		// Each refused plate gives its own toast and leaves the tracking view hidden.
		for (String[] r : refused) {
			track(m, r[0]);
			assertTrue(toasted());
			assertEquals(r[0], r[1], toast());
			assertEquals(View.GONE, view(m, R.id.TaxiIDView).getVisibility());
		}

		track(m, "TX1005");
		assertTrue(waitFor(() -> text(m, R.id.taxiIDText).equals("TX1005")));
		final GeoPoint at = taxi(m);
		// TX1005 moves once after 15 seconds, then after 15 more the tracking timeout dialog
		// shows.
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
		assertTrue(waitFor(() -> taxi(m).getLatitudeE6() != at.getLatitudeE6()));
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
		assertTrue(waitFor(() -> m.getString(R.string.taxi_tracking_timeout).equals(message())));
		click(AlertDialog.BUTTON_POSITIVE);

		view(m, R.id.taxiIDText).performClick();
		click(AlertDialog.BUTTON_POSITIVE);
		track(m, "TX1001");
		assertTrue(waitFor(() -> text(m, R.id.taxiIDText).equals("TX1001")));
		// Moving the user's fix far north makes the next 15-second update report the distance
		// limit.
		fix(13.80, 100.5347);
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
		assertTrue(waitFor(() -> m.getString(R.string.taxi_distance_limit_warning).equals(message())));
	}

	@Test
	public void expiry() throws Exception {
		Map m = signedIn(EXPIRED);
		// On an expired plan each traffic and taxi action answers with the expired warning instead
		// of loading.
		assertEquals(m.getString(R.string.package_expired), text(m, R.id.expTimeTextView));
		view(m, R.id.timeStampText).performClick();
		assertEquals(m.getString(R.string.package_expired_warning), toast());
		assertEquals(m.getString(R.string.timestamp_offline_text), text(m, R.id.timeStampText));
		view(m, R.id.toggle).performClick();
		click(AlertDialog.BUTTON_POSITIVE);
		view(m, R.id.refresh_btn).performClick();
		assertEquals(m.getString(R.string.package_expired_warning), message());
		fix(13.7466, 100.5347);
		menu(m, R.string.taxi_menu_option);
		ShadowToast.reset();
		view(m, R.id.taxiSearchButton).performClick();
		assertEquals(m.getString(R.string.package_expired_warning), toast());

		m = signedIn(inMinutes(330));
		// 330 minutes is 5 hours 30 minutes, shown as 0D 5hr, and with under a day left the
		// less-than-24-hours toast shows.
		assertEquals("0D 5hr", text(m, R.id.expTimeTextView));
		assertTrue(ShadowToast.showedToast(m.getString(R.string.less_than_24hr_warning)));
	}
}
