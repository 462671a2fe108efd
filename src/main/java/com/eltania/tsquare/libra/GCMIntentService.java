/*
 * Receives push messages. On registration the new id is stored through GCMRegistrar. Each
 * message's "payload" extra is rebroadcast inside the app as a local "libra-msg" intent under
 * "msg". Unregistration and errors are only logged.
 */
package com.eltania.tsquare.libra;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		// The base class registers with this sender id.
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		GCMRegistrar.setRegistrationId(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "unregistered");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Map shows the notification and the dialog.
		Intent msgIntent = new Intent("libra-msg");
		// If the push carries no "payload" extra, "msg" is null.
		msgIntent.putExtra("msg", intent.getStringExtra("payload"));
		LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(TAG, "error: " + errorId);
	}
}
