package com.eltania.tsquare.libra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.eltania.tsquare.libra.map.Map;
import com.eltania.tsquare.libra.util.TSUtility;

public class SMSReceiver extends BroadcastReceiver {

	public SMSReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		if (bundle != null) {

			Object[] pdus = (Object[]) bundle.get("pdus");

			// The sender comes from the first PDU only, while the loop below decodes every PDU,
			// the first included, to build the full body.
			SmsMessage shortMessage = SmsMessage.createFromPdu((byte[]) pdus[0]);

			String sender = shortMessage.getOriginatingAddress();

			StringBuilder text = new StringBuilder();
			for (int i = 0; i < pdus.length; i++) {
				text.append(SmsMessage.createFromPdu((byte[]) pdus[i]).getDisplayMessageBody());
			}

			// Expected form: TSQL://<taxi id>
			String[] check = text.toString().split("://");
			if (check.length > 1 && check[0].equals("TSQL")) {

				if (TSUtility.getInstance().getAppContext() == null) {

					// The request fields are written before any activity starts, so the launched
					// screen can read them from the singleton.
					TSUtility.getInstance().setSMSRequest(true);
					TSUtility.getInstance().setTelephoneRequest(sender);
					TSUtility.getInstance().setTaxiIDRequest(check[1]);

					Intent mIntent = new Intent(context, SplashScreen.class);
					// NEW_TASK is required because the context is a receiver's, not an Activity's.
					// CLEAR_TOP removes activities stacked above an existing instance.
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(mIntent);
				} else {

					TSUtility.getInstance().setSMSRequest(true);
					TSUtility.getInstance().setTelephoneRequest(sender);
					TSUtility.getInstance().setTaxiIDRequest(check[1]);

					// When the app is already running, the map is opened directly. Otherwise the
					// splash screen is started, without CLEAR_TOP.
					if (TSUtility.getInstance().isRunning()) {
						Intent mIntent = new Intent(context, Map.class);
						mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(mIntent);

					} else {
						Intent mIntent = new Intent(context, SplashScreen.class);
						mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(mIntent);
					}
				}

			}

		}
	}
}
