/*
 * Startup screen that prepares the shared utility singleton, then makes sure two map files exist
 * on external storage with the expected byte lengths before letting the user in. Control moves
 * from onCreate to checkToInstallMap, which starts a background copy of the Thai map; that task's
 * completion checks the English map the same way and may start the English copy. Once both files
 * pass, a network check leads to the one-time agreement dialog. After that, a 3-second delayed
 * post opens SignIn. Both copy tasks share mProgressDialog and report through it, and each failure
 * path ends in a dialog that finishes the activity.
 */
package com.eltania.tsquare.libra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.eltania.tsquare.libra.api.TSquareAPI;
import com.eltania.tsquare.libra.util.TSUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class SplashScreen extends Activity {
	/**
	 * Kept in a field so onDestroy can remove the pending launch runnable if the activity goes
	 * away during the delay.
	 */
	private Handler mAppLunchHandler;
	/**
	 * Combined with versionCode to make a per-version preference key, so each new app version
	 * starts with the flag unset and reinstalls the maps.
	 */
	private final String MAP_PREF_CONSTANT = "TSQ_MAP";
	/**
	 * A result arriving with this request code goes straight on to Next.
	 */
	private final int TUTORIAL_REQUEST_CODE = 1;
	public PackageInfo mVersionInfo;
	private int mStatus = 0;
	private String mDeviceID;
	private String mEulaKey;
	private SharedPreferences mPreferences;
	private Boolean isShownOnce;
	private String mCurrentPackage;
	private String mExpireDate;
	/**
	 * At most one task of each kind is tracked; the install methods cancel a previous one before
	 * starting a new one.
	 */
	private installMapThaiTask mInstallMapThaiFile = null;
	private installMapEngTask mInstallMapEngFile = null;
	private String mMapInstallPref;
	/**
	 * A single dialog shared by both tasks: each install method creates a new one before
	 * executing, because onPreExecute shows it and onProgressUpdate writes to it.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Posted with a delay by mainProcess; running it leaves the splash for SignIn.
	 */
	private Runnable appLaunchTask = new Runnable() {
		@Override
		public void run() {

			Next();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// The application context is handed to the singleton before the other setup calls that run
		// on the same instance; the image cache folder is then cleared on every start.
		TSUtility.getInstance().setAppContext(getApplicationContext());
		TSUtility.getInstance().setPreference();
		TSUtility.getInstance().setTokenId();
		TSUtility.getInstance().initDeviceScreen(this);
		TSUtility.getInstance().deleteFiles(Environment.getExternalStorageDirectory() + "/TSquare_Libra/imgcache");

		// Locks whatever orientation the device has now, so a rotation cannot recreate the
		// activity while a copy task and its dialog are running; the agreement dialog's dismiss
		// listener unlocks it again.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// With an invalid device ID the map check never runs; the dialog offers only exit or
		// contact, and both finish the activity.
		if (!TSUtility.getInstance().validateDeviceID()) {
			dialogImeiProblem();
		} else {
			checkToInstallMap();
		}
	}

	/**
	 * Every way out of this dialog finishes the activity. OK also opens the wireless settings
	 * screen, so the startup chain stops here.
	 */
	public void dialogInternetIndicator() {
		AlertDialog d = new AlertDialog.Builder(this).create();
		d.setIcon(android.R.drawable.ic_dialog_alert);
		d.setTitle(this.getResources().getString(R.string.infodialog_title));
		d.setMessage(this.getResources().getString(R.string.network_disable_warning));

		d.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.ok_button_text),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				});

		d.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});

		d.show();
	}

	public void dialogImeiProblem() {
		AlertDialog d = new AlertDialog.Builder(this).create();
		d.setIcon(android.R.drawable.ic_dialog_alert);
		d.setTitle(getResources().getString(R.string.infodialog_title));
		d.setMessage(getResources().getString(R.string.splash_imei_problem));

		d.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.exit_button_text),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		d.setButton(DialogInterface.BUTTON_NEGATIVE,
				this.getResources().getString(R.string.ui_contact_category_title),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						TSUtility.getInstance().emailIntent(SplashScreen.this);
					}
				});

		d.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		d.show();
	}

	/**
	 * Try again finishes this instance and starts a fresh SplashScreen, which reruns the whole
	 * check from onCreate.
	 */
	public void dialogInternetConnection() {
		AlertDialog d = new AlertDialog.Builder(this).create();
		d.setIcon(android.R.drawable.ic_dialog_alert);
		d.setTitle(getResources().getString(R.string.infodialog_title));
		d.setMessage(getResources().getString(R.string.network_problem_warning));

		d.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.splash_tryagain_text),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						Intent mIntent = new Intent(getApplicationContext(), SplashScreen.class);
						startActivity(mIntent);
					}
				});

		d.setButton(DialogInterface.BUTTON_NEGATIVE, this.getResources().getString(R.string.exit_button_text),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						finish();
					}
				});

		d.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		d.show();
	}

	private void mainProcess() {
		// The handler is created here, so it is still null in onDestroy when this step was never
		// reached.
		mAppLunchHandler = new Handler();
		mAppLunchHandler.postDelayed(appLaunchTask, 3000);
	}

	/**
	 * CLEAR_TOP and NEW_TASK, followed by finish, mean the splash is not left behind SignIn in the
	 * back stack.
	 */
	private void Next() {
		Intent mIntent = new Intent(getApplicationContext(), SignIn.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(mIntent);
		finish();
	}

	private void checkNeedShowEula() {
		mVersionInfo = TSUtility.getInstance().getPackageInfo();
		mDeviceID = TSUtility.getInstance().getDeviceID();
		// The agreement flag is a boolean stored under this key. A missing key reads as false, so
		// the dialog appears on first run and again whenever the flag was never saved.
		mEulaKey = "1.0";

		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		isShownOnce = mPreferences.getBoolean(mEulaKey, false);
		if (!isShownOnce) {
			AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AboutDialog)).create();
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setTitle(getResources().getString(R.string.infodialog_title));
			SpannableString eulaText = new SpannableString(getResources().getString(R.string.eula_description));
			Linkify.addLinks(eulaText, Linkify.ALL);
			View eulaLayout = View.inflate(new ContextThemeWrapper(this, R.style.AboutDialog),
					R.layout.custom_dialog, null);
			alert.setView(eulaLayout);
			TextView tv = (TextView) eulaLayout.findViewById(R.id.custom_message);
			tv.setText(eulaText);
			tv.setTextSize(15);
			tv.setTextColor(Color.WHITE);
			tv.setMovementMethod(LinkMovementMethod.getInstance());

			// The positive button declines and the negative button accepts. Declining reports "0"
			// with the version name and finishes without saving anything, so the dialog returns
			// next launch.
			alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.eula_decline),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							TSquareAPI.getInstance().setAgreement(mDeviceID, "0", mVersionInfo.versionName);
							finish();
						}
					});

			alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.eula_accept),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/**
							 * User has accepted, save to shared preferences
							 */
							TSquareAPI.getInstance().setAgreement(mDeviceID, "1", mVersionInfo.versionName);
							// Accepting saves the flag, the language defaults and the traffic
							// refresh flag in one commit, then starts the delayed launch.
							Editor editor = mPreferences.edit();
							editor.putBoolean(mEulaKey, true);
							// Default Language
							if (Locale.getDefault().getLanguage().equals("th")) {
								editor.putBoolean("language_thai", true);
								editor.putBoolean("language_english", false);
								editor.putBoolean("language_japan", false);
							} else if (Locale.getDefault().getLanguage().equals("ja")) {
								editor.putBoolean("language_thai", false);
								editor.putBoolean("language_english", false);
								editor.putBoolean("language_japan", true);
							} else {
								editor.putBoolean("language_thai", false);
								editor.putBoolean("language_english", true);
								editor.putBoolean("language_japan", false);
							}
							editor.putBoolean("TSQ_TRAFFIC_REFRESH", true);
							// commit writes synchronously, so the flag is already stored when the
							// dismiss listener rereads it.
							editor.commit(); // save the preference
							mainProcess();
						}
					});

			alert.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dismiss also fires after either button click. Rereading the stored flag
					// separates accept from decline or back-press, and only the latter two finish
					// the activity here.
					isShownOnce = mPreferences.getBoolean(mEulaKey, false);
					// enable orientation changes
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					if (!isShownOnce) {
						finish();
					}
				}
			});
			alert.show();
		} else {
			mainProcess();
		}
	}

	/**
	 * The first run of each version clears the install flag's effect: for versionCode 12 the key
	 * is "TSQ_MAP12", and if it is unset both map files are deleted. The key is saved before any
	 * copy runs, but a partly written file is still caught later by the length check.
	 */
	private void checkToInstallMap() {
		mVersionInfo = TSUtility.getInstance().getPackageInfo();
		mMapInstallPref = MAP_PREF_CONSTANT + mVersionInfo.versionCode;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isMapFlagSet = mPreferences.getBoolean(mMapInstallPref, false);
		if (!isMapFlagSet) {
			TSUtility.getInstance().deleteFiles(
					Environment.getExternalStorageDirectory() + "/TSquare_Libra/tsthaimap_th.map");
			TSUtility.getInstance().deleteFiles(
					Environment.getExternalStorageDirectory() + "/TSquare_Libra/tsthaimap_en.map");
			Editor editor = mPreferences.edit();
			editor.putBoolean(mMapInstallPref, true);
			editor.commit();
		}

		// Thai is checked first. Each file is reinstalled when it is missing or its length differs
		// from the constant, and English is checked here only when Thai already passes. Otherwise
		// the Thai task's onPostExecute repeats the English check.
		File mapFileThai = new File(Environment.getExternalStorageDirectory() + "/TSquare_Libra/tsthaimap_th.map");
		if (!mapFileThai.exists()) {
			installMapFileThai();
		} else {
			if (mapFileThai.length() != 4440541) {
				installMapFileThai();
			} else {
				File mapFileEng = new File(Environment.getExternalStorageDirectory()
						+ "/TSquare_Libra/tsthaimap_en.map");
				if (!mapFileEng.exists()) {
					installMapFileEng();
				} else {
					if (mapFileEng.length() != 4118266) {
						installMapFileEng();
					} else {
						if (TSUtility.getInstance().checkInternetConnection()) {
							checkNeedShowEula();
						} else {
							dialogInternetIndicator();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the given message. OK dismisses the dialog and finishes, which is how space shortages
	 * and failed copies end startup.
	 */
	public void terminateAppWithReason(String pMessage) {
		AlertDialog d = new AlertDialog.Builder(this).create();
		d.setIcon(android.R.drawable.ic_dialog_alert);
		d.setTitle(this.getResources().getString(R.string.infodialog_title));
		d.setMessage(pMessage);
		d.setButton(AlertDialog.BUTTON_POSITIVE,
				this.getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							dialog.dismiss();
							finish();
						} catch (Error e) {
							e.printStackTrace();
						}
					}
				});
		d.show();
	}

	private void installMapFileThai() {
		File extdir = Environment.getExternalStorageDirectory();
		StatFs stats = new StatFs(extdir.getAbsolutePath());
		// Free space is counted in whole MB with integer division. For example, 1000 blocks of
		// 4096 bytes is 4,096,000 bytes, which gives 3 MB, below the 5 MB needed for the Thai map.
		if (((long) stats.getAvailableBlocks() * (long) stats.getBlockSize()) / (1024 * 1024) < 5) {
			// Not enough free space ends startup here, without touching the existing file.
			terminateAppWithReason(this.getResources().getString(R.string.splash_no_space_left_for_map));
		} else {
			// Configured as a 0–100 percentage bar to match the values the task publishes.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(this.getResources().getString(R.string.splash_map_thai_installation));
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// A running copy is interrupted and dropped before a new task is created, since an
			// AsyncTask instance can be executed only once.
			if (mInstallMapThaiFile != null) {
				mInstallMapThaiFile.cancel(true);
				mInstallMapThaiFile = null;
			}
			mInstallMapThaiFile = new installMapThaiTask();
			// The argument is both the output file name and the base name of the asset parts.
			mInstallMapThaiFile.execute("tsthaimap_th.map");

		}
	}

	private void installMapFileEng() {
		File extdir = Environment.getExternalStorageDirectory();
		StatFs stats = new StatFs(extdir.getAbsolutePath());
		// Each map needs its size rounded up to whole MB free: 4 MB here, against 5 MB for the Thai map.
		if (((long) stats.getAvailableBlocks() * (long) stats.getBlockSize()) / (1024 * 1024) < 4) {
			terminateAppWithReason(this.getResources().getString(R.string.splash_no_space_left_for_map));
		} else {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(this.getResources().getString(R.string.splash_map_eng_installation));
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			if (mInstallMapEngFile != null) {
				mInstallMapEngFile.cancel(true);
				mInstallMapEngFile = null;
			}
			mInstallMapEngFile = new installMapEngTask();
			mInstallMapEngFile.execute("tsthaimap_en.map");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts an analytics session that onStop ends, pairing the two callbacks.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		if (mAppLunchHandler != null) {
			mAppLunchHandler.removeCallbacks(appLaunchTask);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // Only this request code continues to SignIn; other results are ignored.
	    if (requestCode == TUTORIAL_REQUEST_CODE){
	    	Next();
	    }
	}

	/**
	 * Concatenates assets tsthaimap_en.map.001 to .003 into one file under TSquare_Libra on a
	 * background thread. It returns true only when every part was copied and the stream closed;
	 * any exception yields false.
	 */
	private class installMapEngTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... filename) {
			try {
				AssetManager assetManager = SplashScreen.this.getAssets();
				File tsquareDirectory = new File(Environment.getExternalStorageDirectory() + "/TSquare_Libra");
				// mkdir creates only the last folder level and quietly returns false when it
				// already exists, which the code does not check.
				tsquareDirectory.mkdir();
				// Opening the stream truncates any existing file, so a wrong-length file is
				// overwritten rather than appended to.
				OutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory()
						+ "/TSquare_Libra/" + filename[0]);
				int read = 0;
				byte[] buffer = new byte[1024];
				// the map is shipped as numbered asset parts: name.001, name.002, ...
				for (int i = 1; i <= 3; i++) {
					InputStream in = assetManager.open(filename[0] + "." + String.format("%03d", i));
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					// Progress after each part is 33, 66 and 100, because integer division turns
					// 1*100/3 into 33.
					publishProgress((i * 100) / 3);
					in.close();
				}
				out.flush();
				out.close();
				return true;
			} catch (Exception e) {
				// installation failed
			}
			return false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Success goes on to the network check and agreement. Failure ends startup with the
			// install-problem message.
			if (result) {
				mProgressDialog.dismiss();
				if (TSUtility.getInstance().checkInternetConnection()) {
					checkNeedShowEula();
				} else {
					dialogInternetIndicator();
				}
			} else {
				terminateAppWithReason(SplashScreen.this.getResources().getString(R.string.splash_map_install_problem));
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			mProgressDialog.setProgress(progress[0]);
		}
	}

	/**
	 * Same copy scheme as the English task but with four parts, publishing 25, 50, 75 and 100.
	 */
	private class installMapThaiTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... filename) {
			try {
				AssetManager assetManager = SplashScreen.this.getAssets();
				File tsquareDirectory = new File(Environment.getExternalStorageDirectory() + "/TSquare_Libra");
				tsquareDirectory.mkdir();
				OutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory()
						+ "/TSquare_Libra/" + filename[0]);
				int read = 0;
				byte[] buffer = new byte[1024];
				// the map is shipped as numbered asset parts: name.001, name.002, ...
				for (int i = 1; i <= 4; i++) {
					InputStream in = assetManager.open(filename[0] + "." + String.format("%03d", i));
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					publishProgress((i * 100) / 4);
					in.close();
				}
				out.flush();
				out.close();
				return true;
			} catch (Exception e) {
				// installation failed
			}
			return false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				mProgressDialog.dismiss();
				// Repeats checkToInstallMap's English branch so startup continues the same way
				// after the Thai copy.
				File mapFileEng = new File(Environment.getExternalStorageDirectory()
						+ "/TSquare_Libra/tsthaimap_en.map");
				if (!mapFileEng.exists()) {
					installMapFileEng();
				} else {
					if (mapFileEng.length() != 4118266) {
						installMapFileEng();
					} else {
						if (TSUtility.getInstance().checkInternetConnection()) {
							checkNeedShowEula();
						} else {
							dialogInternetIndicator();
						}
					}
				}
			} else {
				terminateAppWithReason(SplashScreen.this.getResources().getString(R.string.splash_map_install_problem));
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			mProgressDialog.setProgress(progress[0]);
		}
	}
}
