/*
 * Watches the GPS provider and broadcasts 1 when it is enabled and 0 when it is disabled, using a
 * package-named action and extra key. onStartCommand sends the current state at once, the listener
 * sends each later change, and onDestroy stops listening.
 */
package com.eltania.tsquare.libra.tracker;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Reports whether the GPS provider is on (1) or off (0) to Map's GPS warning.
 */
public class TrackerService extends Service {

	private LocationManager mLocationManager;

	private final LocationListener mGPSListener = new LocationListener() {
		public void onLocationChanged(Location location) {
		}

		public void onProviderEnabled(String provider) {
			sendGPSStatus(1);
		}

		public void onProviderDisabled(String provider) {
			sendGPSStatus(0);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Location fixes are ignored; registering is what brings the provider enable and disable
		// callbacks. Asks for at most one fix a minute (60000 ms), at any distance.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, mGPSListener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		sendGPSStatus(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 1 : 0);
		// The system restarts the service if it is killed, and onCreate registers again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mLocationManager.removeUpdates(mGPSListener);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; the service is used only by starting it.
		return null;
	}

	private void sendGPSStatus(int pValue) {
		Intent intent = new Intent("com.eltania.tsquare.libra.GPS_PROVIDER_INTENT");
		intent.putExtra("com.eltania.tsquare.libra.GPS_PROVIDER_INTENT_VALUE", pValue);
		sendBroadcast(intent);
	}
}
