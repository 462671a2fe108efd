/*
 * Checks two behaviours of map.Map that are driven by a service and by alarms. With GPS off, the
 * TrackerService the map starts must show the marquee warning, selected so it scrolls; enabling
 * GPS must hide it. For the day and night look, the map must show day tiles at 10:30 with an alarm
 * set for 19:00. When that alarm fires at 19:30 it must switch to night tiles and white marquee
 * text, and back to day when the next alarm fires at 7:30. The clock is moved by changing the
 * default time zone, and the After method restores that zone.
 */
package com.eltania.tsquare.libra.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltania.tsquare.libra.AppTest;
import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.map.Map;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** The GPS warning that TrackerService drives, and the 7:00 / 19:00 switch of the map's day and night look. */
public class GpsAndDayNightTest extends AppTest {
	/**
	 * The default zone is captured when the test instance is created, before any call to clock
	 * changes it.
	 */
	private final TimeZone mZone = TimeZone.getDefault();

	@After
	public void zone() {
		TimeZone.setDefault(mZone);
	}

	/** Moves the phone's clock (by its time zone) so that it is now hh:30 there. */
	static void clock(int hour) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Both % 1440 steps keep the offset in 0..1439 even when the difference is negative. At
		// 22:10 UTC with hour 19: 1170 − 1330 = −160, which becomes 1280, so GMT+21:20 makes it
		// 19:30 there.
		int offset = ((hour * 60 + 30 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE)) % 1440 + 1440) % 1440;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
	}

	static long today(int hour, int days) {
		// Calendar.getInstance uses the zone clock set, so the result is hh:00 of the shifted
		// local day, moved by days.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, days);
		return c.getTimeInMillis();
	}

	/** The colour of a base map tile as the map draws it now. */
	static int tile(Map m) throws Exception {
		final MapTileProviderBase p = m.getMapView().getTileProvider();
		final MapTile t = new MapTile(14, 12763, 7540);
		assertTrue(waitFor(() -> p.getMapTile(t) != null));
		return ((BitmapDrawable) p.getMapTile(t)).getBitmap().getPixel(128, 128);
	}

	static TextView marquee(Map m) {
		return (TextView) ((ViewGroup) m.findViewById(R.id.helpTextMarquee)).getChildAt(0);
	}

	@Test
	public void gpsWarningFollowsTheGpsAndTheMapTurnsDarkAt19() throws Exception {
		new File(Environment.getExternalStorageDirectory(), "TSquare_Libra").mkdirs();
		// An empty map file is created at this path before the map starts.
		new File(Environment.getExternalStorageDirectory(), "TSquare_Libra/tsthaimap_en.map").createNewFile();
		LocationManager lm = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		clock(10);
		Map m = map(inDays(30)).setup().get();

		// the map starts the tracker, which finds the GPS off
		Intent started = Shadows.shadowOf(m).getNextStartedService();
		assertEquals(TrackerService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(TrackerService.class, started).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, m.findViewById(R.id.helpTextRelative).getVisibility());
		assertEquals(m.getString(R.string.gps_enable_warning), marquee(m).getText().toString());
		assertTrue(marquee(m).isSelected());
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, m.findViewById(R.id.helpTextRelative).getVisibility());

		// auto mode: day tiles and an alarm for 19:00, then night tiles and an alarm for 7:00 the next day, then day again
		int day = Color.rgb(242, 239, 233), night = Color.rgb(40, 44, 52);
		assertEquals(day, tile(m));
		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) m.getSystemService(Context.ALARM_SERVICE));
		// At 10:30 the next switch due is 19:00 today.
		assertEquals(today(19, 0), alarms.peekNextScheduledAlarm().triggerAtTime);
		// The clock moves before the alarm fires, so the map sees 19:30 when it reacts.
		clock(19);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		assertEquals(night, tile(m));
		assertEquals(Color.WHITE, marquee(m).getCurrentTextColor());
		// After the night switch, the next alarm is 7:00 on the following day.
		assertEquals(today(7, 1), alarms.peekNextScheduledAlarm().triggerAtTime);
		clock(7);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		assertEquals(day, tile(m));
		assertEquals(today(19, 0), alarms.peekNextScheduledAlarm().triggerAtTime);
	}
}
