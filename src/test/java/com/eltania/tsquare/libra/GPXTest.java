/*
 * Records two GPS fixes with GPXRecorder and saves them as a GPX file under the name typed into
 * the save dialog. It then loads that file through GPXViewer onto a 480×480 TSMapView and checks
 * by pixel colour that the track is drawn. The second test feeds getGPXPoints a complete track, a
 * file with no points and broken XML, and pins what each returns.
 */
package com.eltania.tsquare.libra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.eltania.tsquare.libra.map.TSMapView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class GPXTest extends AppTest {
	/**
	 * A fix stamped with the current wall-clock and elapsed-realtime times.
	 */
	private static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void recordSaveAndShowATrack() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		GPXRecorder recorder = new GPXRecorder(a);
		recorder.enableDoGPSRecording();
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(lm).simulateLocation(fix(13.7563, 100.5018));
		// Moves the clock on by a minute, so the second fix comes a minute after the first.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		// 0.01 degrees east at the same latitude, so the track is a short horizontal line.
		Shadows.shadowOf(lm).simulateLocation(fix(13.7563, 100.5118));
		ShadowLooper.idleMainLooper();
		recorder.disableDoGPSRecording();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		// The save dialog's view is the name field, prefilled as track_ followed by 8 digits, an
		// underscore and 6 digits.
		EditText name = (EditText) Shadows.shadowOf(save).getView();
		assertTrue(name.getText().toString().matches("track_\\d{8}_\\d{6}\\.gpx"));
		name.setText("drive.gpx");
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The file is written under tsquare/gpx on external storage, with the typed name.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "tsquare/gpx/drive.gpx").isFile());

		final TSMapView map = new TSMapView(a, null);
		map.getController().setZoom(15);
		// Centred midway between the fixes' longitudes 100.5018 and 100.5118, at their latitude,
		// so the track runs through the centre of the view.
		map.getController().setCenter(new GeoPoint(13.7563, 100.5068));
		// Measure and layout give the view its 480×480 size before it is drawn.
		map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 480, 480);
		GPXViewer viewer = new GPXViewer(map);
		viewer.showChooseGpxFileDialog();
		ShadowAlertDialog chooser = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Finds the saved file among the listed names by its text, not by a fixed position.
		chooser.clickOnItem(Arrays.asList(chooser.getItems()).indexOf("drive.gpx"));
		// The file loads in the background, and the overlay appears only when loading is done.
		assertTrue(waitFor(() -> !map.getOverlays().isEmpty()));
		// The starting point is the first recorded fix.
		assertEquals(100.5018, viewer.getGpxStartingPoint().getLongitude(), 1E-6);
		Bitmap b = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(b));
		// Pixel (240,240) is on the line through the centre, and (240,200) is 40 px above it.
		int on = b.getPixel(240, 240), off = b.getPixel(240, 200);
		// On the track, red exceeds green by more than 50; off it, red and green stay within 20 of
		// each other.
		assertTrue(Color.red(on) - Color.green(on) > 50);
		assertTrue(Math.abs(Color.red(off) - Color.green(off)) < 20);
	}

	private static List<Location> parse(String xml) {
		// The string is encoded in the platform's default charset; the samples are plain ASCII.
		return GPXViewer.getGPXPoints(new ByteArrayInputStream(xml.getBytes()));
	}

	@Test
	public void gpxPointsOfGoodEmptyAndBrokenFiles() {
		List<Location> pts = parse("<gpx><trk><trkseg><trkpt lat=\"13.5\" lon=\"100.25\"><ele>12.5</ele>"
				+ "<time>2013-06-28T08:40:00Z</time></trkpt><trkpt lat=\"13.75\" lon=\"100.5\"/></trkseg></trk></gpx>");
		assertEquals(2, pts.size());
		assertEquals(13.5, pts.get(0).getLatitude(), 0);
		assertEquals(100.25, pts.get(0).getLongitude(), 0);
		assertEquals(12.5, pts.get(0).getAltitude(), 0);
		// The time element is read as UTC into epoch milliseconds.
		assertEquals(1372408800000L, pts.get(0).getTime());
		// A point without ele or time still counts.
		assertEquals(100.5, pts.get(1).getLongitude(), 0);
		// A well-formed file without points gives an empty list, while broken or empty input gives
		// null.
		assertEquals(0, parse("<gpx version=\"1.1\"/>").size());
		assertNull(parse("<gpx><trk><trkpt lat="));
		assertNull(parse(""));
	}
}
