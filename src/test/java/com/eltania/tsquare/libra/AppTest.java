package com.eltania.tsquare.libra;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.eltania.tsquare.libra.map.Map;
import com.eltania.tsquare.libra.util.TSUtility;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** What a phone has and Robolectric lacks: a device id, the permissions, free storage; and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	public static final String DEVICE_ID = "359881030314355";

	@BeforeClass
	public static void startServer() {
		stubserver.StubServer.start();
	}

	@Before
	public void phone() throws Exception {
		for (Class<?> c : new Class<?>[] { TSUtility.class, com.eltania.tsquare.libra.api.TSquareAPI.class,
				android.support.v4.content.LocalBroadcastManager.class })
			for (Field f : c.getDeclaredFields())
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		Shadows.shadowOf(app).grantPermissions(permission.READ_PHONE_STATE, permission.ACCESS_FINE_LOCATION,
				permission.ACCESS_COARSE_LOCATION, permission.READ_CONTACTS, permission.SEND_SMS,
				permission.RECEIVE_SMS, permission.WRITE_EXTERNAL_STORAGE);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		TSUtility.getInstance().setAppContext(app);
		TSUtility.getInstance().setPreference();
	}

	/** No network (or with false, the network back): every connection goes through a SOCKS proxy on a closed port, and fails. */
	public static void offline(boolean off) {
		if (off) {
			System.setProperty("socksProxyHost", "127.0.0.1");
			System.setProperty("socksProxyPort", "9");
		} else {
			System.clearProperty("socksProxyHost");
			System.clearProperty("socksProxyPort");
		}
	}

	/** Runs the main looper while background work (network calls) goes on, until the condition holds or 20 s pass. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** map.Map as SignIn hands it over, with the given expiry date ("yyyy-MM-dd HH:mm:ss"). */
	public static ActivityController<Map> map(String expireDate) {
		TSUtility.getInstance().setExpireDate(expireDate);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Map.class);
		i.putExtra("Key", "K-demo");
		i.putExtra("Status", expireDate == null ? 0 : 1);
		i.putExtra("ExpireDate", expireDate);
		return Robolectric.buildActivity(Map.class, i);
	}

	/** An expiry date the given number of days from now. */
	public static String inDays(int days) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	public static Intent nextStarted(Activity a) {
		return Shadows.shadowOf(a).getNextStartedActivity();
	}
}
