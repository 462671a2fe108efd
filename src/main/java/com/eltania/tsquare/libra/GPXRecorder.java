/*
 * Records a GPS track and offers to save it as a GPX file under tsquare/gpx on external storage.
 * enableDoGPSRecording starts a fresh RouteRecorder and registers a listener that appends each GPS
 * fix together with the last reported satellite count. disableDoGPSRecording stops updates and
 * formats the recorded points as GPX text. If there is text, it asks for a file name before
 * saveTrack writes the bytes. Both methods check mDoGPSRecording, so a repeated enable or disable
 * is ignored.
 */
package com.eltania.tsquare.libra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.osmdroid.contributor.RouteRecorder;
import org.osmdroid.contributor.util.RecordedGeoPoint;
import org.osmdroid.contributor.util.RecordedRouteGPXFormatter;
import org.osmdroid.contributor.util.constants.OpenStreetMapContributorConstants;

public class GPXRecorder implements OpenStreetMapContributorConstants {

	private RouteRecorder mRouteRecorder = new RouteRecorder();
	private boolean mDoGPSRecording = false;
	/**
	 * Last satellite count from a provider status update; MIN_VALUE means none has been reported
	 * yet. Each recorded point carries whatever value is current.
	 */
	private int mNumSatellites = Integer.MIN_VALUE;
	private RouteRecordLocationListener mLocationListener;
	private LocationManager mLocationManager;

	private Activity mActivity;
	
	
	public GPXRecorder(Activity activity)
	{
		this.mActivity = activity;
		
		File gpxDirectory = new File(Environment.getExternalStorageDirectory() + "/tsquare/gpx");
		// Creates the storage directory up front so saveTrack can write into it; an existing
		// directory is left as is.
		gpxDirectory.mkdirs();
	}
	
	private LocationManager getLocationManager() {
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		}
		return mLocationManager;
	}
	
	private void initLocation() {

		mLocationListener = new RouteRecordLocationListener();
		// Asks for GPS fixes at least 2000 ms and 20 m apart.
		getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 20, mLocationListener);
	}

	public boolean doGpsRecording() {
		return mDoGPSRecording;
	}

	public void enableDoGPSRecording() {
		if (!mDoGPSRecording) {
			mRouteRecorder = new RouteRecorder();
			mDoGPSRecording = true;
			initLocation();
		}
	}

	public void disableDoGPSRecording() {
		if (mDoGPSRecording) {

			// The pattern gives a sortable default name of the form track_<date>_<time>.gpx.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String currentDateandTime = sdf.format(new Date());
			final String trackName="track_"+currentDateandTime + ".gpx";

			final ArrayList<RecordedGeoPoint> recordedGeoPoints = mRouteRecorder.getRecordedGeoPoints();
			final String gpxString = RecordedRouteGPXFormatter.create(recordedGeoPoints);
			

			// A null GPX string is treated as an empty track: recording stops and only a toast
			// appears, and nothing is saved.
			if (gpxString == null) {
				mRouteRecorder = null;
				mDoGPSRecording = false;
				mLocationManager.removeUpdates(mLocationListener);

				Toast.makeText(mActivity, "Track Record is zero", Toast.LENGTH_SHORT).show();
			} 
			else 
			{

			    AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

			    alert.setTitle("Save Track");
			    alert.setMessage("Enter file name :");

			    // Set an EditText view to get user input 
			    final EditText input = new EditText(mActivity);
			    // Prefills the generated name; whatever the user leaves in the field becomes the
			    // file name under tsquare/gpx.
			    input.setText(trackName);
			    alert.setView(input);
			    
			    alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	
			    String fileName = input.getText().toString();

	    			saveTrack(gpxString, fileName);
			
					
			  	}
				});

			// Discard only closes the dialog, because the state reset below already runs as soon
			// as the dialog is shown.
			alert.setNegativeButton("Discard",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}
				);

			// show() does not block, so the recorder is cleared and updates are removed at once;
			// Save still works because it uses the captured gpxString.
			alert.show();
			mRouteRecorder = null;
			mDoGPSRecording = false;
			mLocationManager.removeUpdates(mLocationListener);
			
		}
	}
}

private void saveTrack(String gpxString, String fileName){
	
	// Copies the GPX text in 1024-byte chunks into the named file, replacing any file of that
	// name; IO errors are only printed.
	InputStream gpxInputStream = new ByteArrayInputStream(gpxString.getBytes());
	
	File file = new File(Environment.getExternalStorageDirectory() + "/tsquare/gpx/"+fileName);
	
	try {
		OutputStream output = new FileOutputStream(file);		
		byte[] buffer = new byte[1024];
		int bytesRead = 0;
		while ((bytesRead = gpxInputStream.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
		output.close();
	}catch(IOException e) {
		e.printStackTrace();
	}
	
}
	private class RouteRecordLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(android.location.Location loc) {
			// Fixes are stored only while recording is on, so any update that arrives after
			// disable clears the flag is dropped.
			if (loc != null) {
				if (mDoGPSRecording) {
					mRouteRecorder.add(loc, mNumSatellites);
				}
			}
		}

		@Override
		public void onProviderDisabled(String arg0) {
		}

		@Override
		public void onProviderEnabled(String arg0) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Reads the satellites extra from the status bundle, falling back to MIN_VALUE when it
			// is absent.
			mNumSatellites = extras.getInt("satellites", Integer.MIN_VALUE);
		}
	}
	
}
