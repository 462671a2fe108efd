/*
 * Runs SplashScreen on a fresh start and checks what it does before SignIn: the device ID check,
 * the free-space check, copying the map files from asset parts, the EULA dialog with its answer
 * sent to the stub server, and the offline prompt. Helpers read the latest alert dialog, press its
 * buttons and idle the main looper, so each clicked handler's work lands before the next assert.
 */
package com.eltania.tsquare.libra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.eltania.tsquare.libra.SignInTest.message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.eltania.tsquare.libra.util.TSUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

public class SplashScreenTest extends AppTest {
	private static File mapFile(String lang) {
		return new File(Environment.getExternalStorageDirectory(), "TSquare_Libra/tsthaimap_" + lang + ".map");
	}

	/** The map parts shipped in the assets, joined. */
	private static byte[] parts(String lang, int n) throws Exception {
		// Reads each asset part byte by byte in order; part names are built as .001, .002 and so
		// on, so this pattern holds only for n up to 9.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 1; i <= n; i++) {
			InputStream in = RuntimeEnvironment.getApplication().getAssets().open("tsthaimap_" + lang + ".map.00" + i);
			for (int c; (c = in.read()) != -1;)
				b.write(c);
			in.close();
		}
		return b.toByteArray();
	}

	private static SplashScreen launch() {
		return Robolectric.buildActivity(SplashScreen.class).setup().get();
	}

	private static AlertDialog eula() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null unless the latest alert dialog is showing and carries the custom_message view,
		// which lets waitFor poll until the EULA is up.
		return d != null && d.isShowing() && d.findViewById(R.id.custom_message) != null ? d : null;
	}

	private static String lastCall(String endpoint) {
		List<String> calls = stubserver.StubServer.recorded(endpoint);
		// Takes the newest recorded request for the endpoint; with none recorded, get(-1) throws.
		return calls.get(calls.size() - 1);
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void firstStartCopiesTheMapsAcceptsTheEulaAndOpensSignIn() throws Exception {
		TSUtility.getInstance().setTrafficRefreshMode(false);
		SplashScreen s = launch();
		assertTrue(waitFor(() -> eula() != null));
		assertArrayEquals(parts("th", 4), Files.readAllBytes(mapFile("th").toPath()));
		assertArrayEquals(parts("en", 3), Files.readAllBytes(mapFile("en").toPath()));
		// Each map copy leaves one dismissed progress dialog at 100, so two copies give two.
		int installs = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && ((ProgressDialog) d).getProgress() == 100 && !d.isShowing())
				installs++;
		assertEquals(2, installs);
		// The negative button accepts here: its request carries flag=1, while the positive button
		// in the next test sends flag=0 and finishes.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(lastCall("eula_acceptance").matches("imei=" + DEVICE_ID + "&flag=1&version=1.0&.*"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(s).getBoolean("1.0", false));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(s).getBoolean("language_english", false));
		assertTrue(TSUtility.getInstance().getTrafficRefreshMode());
		// SignIn starts 3000 ms after acceptance: nothing at 2900 ms, then the intent after 100 ms
		// more.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(nextStarted(s));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(SignIn.class.getName(), nextStarted(s).getComponent().getClassName());
		assertTrue(s.isFinishing());
	}

	@Test
	public void badIdDeclineAndOffline() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// A device ID the splash screen refuses with splash_imei_problem, before any map is
		// copied.
		shadowOf(tm).setDeviceId("35988103031435");
		SplashScreen s = launch();
		assertEquals(s.getString(R.string.splash_imei_problem), message());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(s.isFinishing());
		// Declining leads to a mail intent carrying the refused ID.
		SignInTest.assertMail(nextStarted(s), "35988103031435");
		shadowOf(tm).setDeviceId(DEVICE_ID);
		assertFalse(mapFile("th").exists());

		s = launch();
		assertTrue(waitFor(() -> eula() != null));
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(lastCall("eula_acceptance").contains("&flag=0&"));
		assertTrue(s.isFinishing());
		// A declined EULA stores no acceptance flag.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(s).contains("1.0"));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes the next launch ask to open the wireless settings.
		shadowOf(cm).setActiveNetworkInfo(null);
		SplashScreen offline = launch();
		assertTrue(waitFor(() -> offline.getString(R.string.network_disable_warning).equals(message())));
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(offline.isFinishing());
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted(offline).getAction());
	}

	@Test
	public void mapInstallNeedsFreeSpaceAndTheExactSizes() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		// Too little room: the no-space message shows and no map is copied.
		ShadowStatFs.registerStats(ext, 1000, 1000, 1000);
		SplashScreen s = launch();
		assertEquals(s.getString(R.string.splash_no_space_left_for_map), message());
		assertFalse(mapFile("th").exists());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(s.isFinishing());

		// Even with the install flag for this version set, the files' sizes are checked: the Thai
		// file pre-sized to 4440541 bytes is left alone, while the 2-byte English file is copied
		// again.
		PreferenceManager.getDefaultSharedPreferences(s).edit()
				.putBoolean("TSQ_MAP" + TSUtility.getInstance().getPackageInfo().versionCode, true).commit();
		mapFile("th").getParentFile().mkdirs();
		new RandomAccessFile(mapFile("th"), "rw").setLength(4440541);
		Files.write(mapFile("en").toPath(), new byte[] { 1, 2 });
		ShadowStatFs.registerStats(ext, 1100, 1100, 1100); // room for the English map's 4,118,266 bytes
		launch();
		assertTrue(waitFor(() -> eula() != null));
		assertEquals(4440541, mapFile("th").length());
		assertArrayEquals(parts("en", 3), Files.readAllBytes(mapFile("en").toPath()));
	}
}
